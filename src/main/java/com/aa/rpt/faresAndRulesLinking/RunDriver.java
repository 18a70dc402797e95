/*
 * Runs the fares-and-rules linking job on Spark using settings from the faresAndRules resource
 * bundle. It loads current and previous fares and rules text files and merges them through
 * FaresAndRulesLinkingInputCreator into one fares input and one rules input holding Record1,
 * Record2 and Record3 lines. It then links them as of today. Property flags choose the outputs: an
 * advance-purchase filtered file, a test-format file, a grid save or plain text files, optionally
 * an advance-purchase MFD file, and a grid save of the unlinked records. Static fields hold the
 * settings, the start time used in the timing logs and the Spark handles.
 */
package com.aa.rpt.faresAndRulesLinking;

import com.aa.rpt.faresAndRules.DummyMFD;
import com.aa.rpt.faresAndRules.InternationalFare;
import com.aa.rpt.faresAndRules.InternationalFareAndRules;
import com.aa.rpt.faresAndRules.Record1;
import com.aa.rpt.faresAndRules.Record2;
import com.aa.rpt.faresAndRules.Record3;
import com.aa.rpt.faresAndRulesPreLinking.FaresAndRulesLinkingInputCreator;

import java.lang.invoke.MethodHandles;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.stream.IntStream;

import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.sql.SparkSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class RunDriver {

	private static Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());
	static { logger.info("Completed initializing logger"); };

	/**
	 * Loaded once at class initialization; a missing bundle fails class loading, and each
	 * getString call below throws if its key is absent.
	 */
	private static ResourceBundle faresAndRulesProperties;
	/**
	 * Set when the class is initialized, so every logged duration counts from class load, not from
	 * the start of main.
	 */
	private static LocalDateTime start;
	private static SparkSession sparkSession;
	private static JavaSparkContext  sparkContext;
	
	static {
	   faresAndRulesProperties = ResourceBundle.getBundle("faresAndRules");
	   start = LocalDateTime.now();
	}

	public static void main(String[] argv) {
		sparkSession = SparkObjects.sparkSession();
		sparkContext = SparkObjects.sparkContext();

		String faresFilename = faresAndRulesProperties.getString("faresFilename"); 
		String rulesFilename = faresAndRulesProperties.getString("rulesFilename");             
		String outputDir = faresAndRulesProperties.getString("outputDir");             
		String previousFaresFilename = faresAndRulesProperties.getString("previousFaresFilename");  
		String previousRulesFilename = faresAndRulesProperties.getString("previousRulesFilename"); 
		String faresInputSaveDir = faresAndRulesProperties.getString("faresInputSaveDir"); 
		String rulesInputSaveDir = faresAndRulesProperties.getString("rulesInputSaveDir");              
		
		// Only the current fares and rules are repartitioned into 50 partitions; the previous
		// inputs keep whatever partitioning SparkHelper gives them.
		JavaRDD<String> faresTextRdd =  new SparkHelper().getRddOfStrings(faresFilename).repartition(50);
		// Boolean.valueOf yields true only for "true" in any letter case; any other value,
		// including a typo, means no caching.
		if (Boolean.valueOf(faresAndRulesProperties.getString("cacheRdd"))){
			logger.info("caching faresTextRdd");
			faresTextRdd.cache();
		} else {
			logger.info("not caching faresTextRdd");
		}
		JavaRDD<String> rulesTextRdd =  new SparkHelper().getRddOfStrings(rulesFilename).repartition(50);
		if (Boolean.valueOf(faresAndRulesProperties.getString("cacheRdd"))){
			logger.info("caching rulesTextRdd");
			rulesTextRdd.cache();
		} else {
			logger.info("not caching rulesTextRdd");
		}
		JavaRDD<String> previousFaresTextRdd =  new SparkHelper().getRddOfStrings(previousFaresFilename);
		if (Boolean.valueOf(faresAndRulesProperties.getString("cacheRdd"))){
			logger.info("caching previousfaresTextRdd");
			previousFaresTextRdd.cache();
		} else {
			logger.info("not caching previousfaresTextRdd");
		}
		JavaRDD<String> previousRulesTextRdd =  new SparkHelper().getRddOfStrings(previousRulesFilename);
		if (Boolean.valueOf(faresAndRulesProperties.getString("cacheRdd"))){
			logger.info("caching previousRulesTextRdd");
			previousRulesTextRdd.cache();
		} else {
			logger.info("not caching previousRulesTextRdd");
		}

		FaresAndRulesLinkingInputCreator inputMerger = new FaresAndRulesLinkingInputCreator(
				previousFaresTextRdd, previousRulesTextRdd, faresTextRdd, rulesTextRdd);
		
		JavaRDD<String> mergedFaresTextRdd =  inputMerger.createFaresInput();
		JavaRDD<String> mergedRulesTextRdd =  inputMerger.createRecord1Input();
		
		// After the two unions, the rules input holds Record3, Record2 and Record1 lines in a
		// single RDD.
		mergedRulesTextRdd = inputMerger.createRecord2Input().union(mergedRulesTextRdd);
		
		mergedRulesTextRdd = inputMerger.createRecord3Input().union(mergedRulesTextRdd);

		RddOfStringsFareToRulesLinker linker = 
				new RddOfStringsFareToRulesLinker(mergedFaresTextRdd, mergedRulesTextRdd, 'I', sparkSession, sparkContext);
		
		// Linking uses today's date, so runs on different days can link the same input
		// differently.
		JavaRDD<InternationalFareAndRules> faresAndRulesRdd = linker.link(LocalDate.now());
		// Caching matters here because faresAndRulesRdd can feed several actions below, such as a
		// file or grid save followed by the MFD run.
		if (Boolean.valueOf(faresAndRulesProperties.getString("cacheRdd"))){
			logger.info("caching faresAndRulesRdd");
			faresAndRulesRdd.cache();
		} else {
			logger.info("not caching faresAndRulesRdd");
		}
		
		if (Boolean.valueOf(faresAndRulesProperties.getString("useAdvancePurchaseFilter"))) {
			// Requires exactly three digits with the first in 0–3, so "090" gives 90 days while
			// "90" or "400" fails the test, and then nothing is written in this branch.
			if (faresAndRulesProperties.getString("APOutputNumberDaysFollowingStartDate").matches("[0-3][0-9][0-9]")){
				logger.info("filtering by AP dates");
				int numberOfDays = Integer.valueOf(faresAndRulesProperties.getString("APOutputNumberDaysFollowingStartDate"));
				// range excludes its end: 90 days yields offsets 1 through 89, which is 89 values.
				List<Integer> listIntegers = IntStream.range(1,numberOfDays).collect(ArrayList::new, ArrayList::add, ArrayList::addAll);
				linker.doAPLocationAndPerTravelDateRange(faresAndRulesRdd, listIntegers).saveAsTextFile(outputDir);		
			}
	     } else { 
	    	 
			// testFormat is only read when the AP filter is off; savePojosToGrid is read here and again below.
			if(Boolean.valueOf(faresAndRulesProperties.getString("testFormat"))){
				faresAndRulesRdd.map(fr -> fr.formatForTest()).saveAsTextFile(outputDir);
			} else {
				if (Boolean.valueOf(faresAndRulesProperties.getString("savePojosToGrid"))){
					GridRddHelper.saveToGrid(faresAndRulesRdd, GridRddHelper.getClassTag(InternationalFareAndRules.class));
					logger.info("done saving linked data to grid: " + Duration.between(start, LocalDateTime.now()).toString());
				} else {
					faresAndRulesRdd.saveAsTextFile(outputDir);
					// Only this path saves the linker's parsed input fares and rules to the file
					// system.
					linker.saveInputFaresToFileSystem(faresInputSaveDir);
					linker.saveInputRulesToFileSystem(rulesInputSaveDir);
					logger.info("done saving all data to file system: " + Duration.between(start, LocalDateTime.now()).toString());
				}
			}
		}
	

		if (Boolean.valueOf(faresAndRulesProperties.getString("doAPMFD"))){
			// Unlike the AP filter, this read has no format check: "090" and "90" both give 90,
			// and a non-numeric value throws NumberFormatException.
			int numberOfDays = Integer.valueOf(faresAndRulesProperties.getString("APOutputNumberDaysFollowingStartDate"));
			List<Integer> listIntegers = IntStream.range(1,numberOfDays).collect(ArrayList::new, ArrayList::add, ArrayList::addAll);
			// Passes the current fares RDD from before merging alongside the linked data.
			JavaRDD<DummyMFD> mfds = linker.produceAdvancedPurchaseMFD(faresAndRulesRdd, listIntegers, faresTextRdd); 
			// Its own folder beside outputDir, which an earlier branch may have written.
			mfds.saveAsTextFile(outputDir + "MFD");
			logger.info("done running advanced purchase MFD: " + Duration.between(start, LocalDateTime.now()).toString());
		}
		
		// save all rdds to grid
		if (Boolean.valueOf(faresAndRulesProperties.getString("savePojosToGrid"))){
			// The linked records may already have been saved to the grid above; here the linker's
			// unlinked Record1, Record2, Record3 and fare RDDs follow.
			GridRddHelper.saveToGrid(linker.getRecord1Rdd(),GridRddHelper.getClassTag(Record1.class));
			GridRddHelper.saveToGrid(linker.getRecord2Rdd(),GridRddHelper.getClassTag(Record2.class));
			GridRddHelper.saveToGrid(linker.getRecord3Rdd(),GridRddHelper.getClassTag(Record3.class));
			GridRddHelper.saveToGrid(linker.getFareRdd(),GridRddHelper.getClassTag(InternationalFare.class));

			logger.info("done saving unlinked pojos to grid: " + Duration.between(start, LocalDateTime.now()).toString());	
		}
		// Stopping here ends the session for every RDD above, so nothing after this line may use
		// Spark.
		sparkSession.stop();
	}
		
	/**
	 * Runs only when an instance is finalized; main stops the session itself. sparkSession is null
	 * unless main has run.
	 */
	@Override
	protected void finalize() throws Throwable {
	  super.finalize();	
	  sparkSession.stop();
	}        

}
