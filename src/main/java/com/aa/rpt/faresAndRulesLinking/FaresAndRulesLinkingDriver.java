/*
 * Reads fare and rule text files into Spark, merges them with optional earlier data, links fares
 * to rules and to footnotes, joins the two link results, then writes outputs chosen by boolean
 * properties. Everything is static. A static initializer loads the properties and the start time.
 * main sets the two header lines and calls run. run calls executeLinking, which builds cat5linker
 * and cat14linker. Every later output block in run reads those two linkers, so linking must finish
 * first. performPricingDelta compares a previous and a current linked RDD by a composite fare key.
 */
package com.aa.rpt.faresAndRulesLinking;

import com.aa.rpt.faresAndRules.DummyMFD;
import com.aa.rpt.faresAndRules.InternationalFare;
import com.aa.rpt.faresAndRules.InternationalFareAndRules;
import com.aa.rpt.faresAndRules.Record1;
import com.aa.rpt.faresAndRules.Record2;
import com.aa.rpt.faresAndRules.Record2Footnote;
import com.aa.rpt.faresAndRules.Record3;
import com.aa.rpt.faresAndRules.Record3Cat14;
import com.aa.rpt.faresAndRulesOptimizedForGrid.InternationalFareWithRuleKeys;
import com.aa.rpt.faresAndRulesPostLinking.FareAndRulesModelOptimizedForGrid;
import com.aa.rpt.faresAndRulesPreLinking.FaresAndRulesLinkingInputCreatorUsingPojo;

import java.lang.invoke.MethodHandles;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.StreamSupport;

import org.apache.spark.api.java.JavaPairRDD;
import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.broadcast.Broadcast;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.support.ClassPathXmlApplicationContext;

import scala.Tuple2;

/**
 * Has only static members and one instance method. All state lives in static fields that the
 * initializer, main and the private executeLinking fill in a fixed order.
 */
public class FaresAndRulesLinkingDriver {

	/**
	 * lookupClass() resolves to this class, so the logger is named after it without repeating the
	 * class literal.
	 */
	static private Logger logger = LoggerFactory.getLogger(MethodHandles
			.lookup().lookupClass());
	/**
	 * Holds every option the driver reads. getString throws MissingResourceException for an absent
	 * key, so each flag read below must exist in the bundle. Boolean.valueOf yields true only for
	 * "true" in any case; any other text turns the option off.
	 */
	private static ResourceBundle faresAndRulesProperties;

	/**
	 * Used as a bare string prefix: run appends names such as "record1" straight onto it.
	 */
	private static String outputDir;
	/**
	 * Set once, when the class is initialized. Every "Duration.between" log line measures elapsed
	 * time from this instant.
	 */
	private static LocalDateTime start;
	/**
	 * Assigned only inside the private executeLinking. run reads it for the MFD, input-save,
	 * optimized and delta outputs, so it is non-null there only because run links first.
	 */
	private static RddOfPojosFareToRulesLinker cat5linker;
	/**
	 * Assigned next to cat5linker in the private executeLinking and read by run's two input-data
	 * save blocks.
	 */
	private static RddOfPojoFareToFootnoteLinker cat14linker;
	/**
	 * Only main assigns this and rulesHeaderLine. It does so before run, and the private
	 * executeLinking then passes them to the input creator.
	 */
	private static String fareHeaderLine;
	private static String rulesHeaderLine;

	static {

		// The logger is initialized first in static order, so it can already report on the rest of
		// this block.
		logger.info("Completed initializing logger");

		logger.info("----------- System.properties -----------------");
		// Dumps every JVM system property at startup, each as one "key:…, value:…" line.
		System.getProperties().entrySet().stream()
				.forEach(t -> logger.info(String.format("key:%s, value:%s",
						t.getKey().toString(), t.getValue().toString())));
		logger.info("----------- end System.properties -----------------");

		// A missing "faresAndRules" bundle makes getBundle throw here, which fails class
		// initialization before main can run.
		faresAndRulesProperties = ResourceBundle.getBundle("faresAndRules");
		logger.info("----------- faresAndRulesProperties -----------------");
		faresAndRulesProperties.keySet()
				.stream()
				.forEach(
						t -> logger.info(String.format("key:%s, value:%s", t,
								faresAndRulesProperties.getString(t))));
		logger.info("----------- end faresAndRulesProperties -----------------");

		// Read once at class load, so changing the property needs a new JVM.
		outputDir = faresAndRulesProperties.getString("outputDir");

		start = LocalDateTime.now();
	}

	// this is where everything starts.
	public static void main(String[] argv) throws InterruptedException {

		// Both file names come from the bundle; main takes no command-line arguments.
		String faresFilename = faresAndRulesProperties.getString("faresFilename");
		String rulesFilename = faresAndRulesProperties.getString("rulesFilename");
		
		// Each call builds a new SparkHelper just to read one file as an RDD of strings.
		JavaRDD<String> faresTextRdd = new SparkHelper().getRddOfStrings(faresFilename);
		JavaRDD<String> rulesTextRdd = new SparkHelper().getRddOfStrings(rulesFilename);

		// take(1) returns a list of at most one element. An empty input file makes get(0) throw
		// IndexOutOfBoundsException before any linking starts.
		fareHeaderLine = faresTextRdd.take(1).get(0);
		rulesHeaderLine = rulesTextRdd.take(1).get(0);

		// run does the linking and every enabled output step. The returned RDD is the joined
		// result of both linkers.
		JavaRDD<InternationalFareAndRules> linkedFaresAndRules = run(faresTextRdd, rulesTextRdd);

		logger.info("about to call cache on linked RDD.");
		// cache() is lazy: count() computes the RDD, so it shows up in storage.
		linkedFaresAndRules.cache().count();

		logger.info("now just sleeping just to be able to see size in storage page of spark web ui.");
		// Keeps the application, and so its web UI, alive for 60 seconds after the cached count.
		Thread.sleep(60 * 1000);
		// Stops the session only after the sleep, so the cached data stays visible until then.
		SparkObjects.sparkSession().stop();
	}

	/**
	 * Links first because every later block reads cat5linker or cat14linker. After that, each
	 * property-gated block runs independently in the order written, so several outputs can come
	 * from one run.
	 */
	public static JavaRDD<InternationalFareAndRules> run(JavaRDD<String> currentFaresTextRdd, JavaRDD<String> currentRulesTextRdd) {

		// //////////////////////////////////////////////////
		// Start the actual linking
		// //////////////////////////////////////////////////
		JavaRDD<InternationalFareAndRules> linkingResult = executeLinking(currentFaresTextRdd, currentRulesTextRdd);
		

		// //////////////////////////////////////////////////
		//
		// Produce Advanced Purchase MFD
		//
		// //////////////////////////////////////////////////
		if (Boolean.valueOf(faresAndRulesProperties.getString("doAPMFD"))) {
			logger.info("done linking, starting APMFD: " + Duration.between(start, LocalDateTime.now()).toString());

			// Integer.valueOf throws NumberFormatException if the property is not a plain integer.
			int numberOfDays = Integer.valueOf(faresAndRulesProperties.getString("APOutputNumberDaysFollowingStartDate"));
			
			// range excludes its end. A value of 5 yields [1, 2, 3, 4], and any value of 1 or less
			// yields an empty list.
			List<Integer> listIntegers = IntStream.range(1, numberOfDays).collect(
					ArrayList::new, ArrayList::add, ArrayList::addAll);
			
			// Takes the cat5-linked result and the merged fare RDD from the linker, not the joined
			// linkingResult that run returns.
			JavaRDD<DummyMFD> mfds = cat5linker.produceAdvancedPurchaseMFD(
					cat5linker.getLinkedFaresAndRules(), listIntegers,
					cat5linker.getFareRdd());
			// Writes directly to outputDir itself, unlike the later saves, which add a suffix.
			mfds.saveAsTextFile(outputDir);

			logger.info("done APMFD: " + Duration.between(start, LocalDateTime.now()).toString());
		}

		// //////////////////////////////////////////////////
		//
		// save to Grid
		//
		// //////////////////////////////////////////////////
		if (Boolean.valueOf(faresAndRulesProperties
				.getString("saveLinkedDataToGrid"))) {

			logger.info("About to save to Grid InternationalFareAndRules: "
					+ Duration.between(start, LocalDateTime.now()).toString());

			// Chooses between a Spring-wired transactional saver and the static GridRddHelper
			// path. Both store the same RDD under the InternationalFareAndRules class tag.
			if (Boolean.valueOf(faresAndRulesProperties.getString("useGridRddSaveToGridTransactional"))) {
				// try-with-resources closes the Spring context once the save returns, so the bean
				// must not be used after this block.
				try (ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext("applicationContext.xml")) {
					// The bean name must match an entry in applicationContext.xml, and that bean
					// must be a GridRddSaveToGridTransactional or the cast fails.
					GridRddSaveToGridTransactional gh = (GridRddSaveToGridTransactional) context
							.getBean("GridRddSaveToGridTransactional");
					gh.saveToGridTransactional(linkingResult,
							GridRddHelper.getClassTag(InternationalFareAndRules.class));
				}
			} else {
				GridRddHelper.saveToGrid(linkingResult, GridRddHelper.getClassTag(InternationalFareAndRules.class));
			}

			logger.info("Done saving to Grid InternationalFareAndRules: "
					+ Duration.between(start, LocalDateTime.now()).toString());
		}

		// Stores the merged, unlinked inputs from both linkers, one RDD per record type, each
		// under its own class tag.
		if (Boolean.valueOf(faresAndRulesProperties.getString("saveInputDataToGrid"))) {

			logger.info("about to input data to grid: " + Duration.between(start, LocalDateTime.now()).toString());

			GridRddHelper.saveToGrid(cat5linker.getRecord1Rdd(),
					GridRddHelper.getClassTag(Record1.class));
			GridRddHelper.saveToGrid(cat5linker.getRecord2Rdd(),
					GridRddHelper.getClassTag(Record2.class));
			GridRddHelper.saveToGrid(cat5linker.getRecord3Rdd(),
					GridRddHelper.getClassTag(Record3.class));
			GridRddHelper.saveToGrid(cat5linker.getFareRdd(),
					GridRddHelper.getClassTag(InternationalFare.class));
			GridRddHelper.saveToGrid(cat14linker.getFootnoteRdd(),
					GridRddHelper.getClassTag(Record2Footnote.class));
			GridRddHelper.saveToGrid(cat14linker.getRecord3Cat14Rdd(),
					GridRddHelper.getClassTag(Record3Cat14.class));

			logger.info("done saving unlinked pojos to grid: " + Duration.between(start, LocalDateTime.now()).toString());
		}

		// //////////////////////////////////////////////////
		//
		// save linked data to filesystem
		//
		// //////////////////////////////////////////////////
		if (Boolean.valueOf(faresAndRulesProperties.getString("saveLinkedDataSerializedToFileSystem"))){
			logger.info("about to save InternatinalFareAndRules serialized to file system: "
					+ Duration.between(start, LocalDateTime.now()).toString());

			// Paths are built by plain concatenation, so outputDir needs a trailing separator for
			// these to be subdirectories.
			linkingResult.saveAsObjectFile(outputDir + "linkedObjects");
			
			logger.info("done save to file system serialized InternationalFareAndRules: "
					+ Duration.between(start, LocalDateTime.now()).toString());
		}
		
		
		// Suffixes here match the names the file-system branch of executeLinking reads after
		// "previousData/outputDir". For example, "record3cat14" is written as outputDir +
		// "record3cat14" and read back from "previousData/outputDirrecord3cat14".
		if (Boolean.valueOf(faresAndRulesProperties.getString("saveInputDataSerializedToFileSystem"))){
			logger.info("about to save input data to file system serialized : "
					+ Duration.between(start, LocalDateTime.now()).toString());

			cat5linker.getRecord1Rdd().saveAsObjectFile(outputDir + "record1");
			cat5linker.getRecord2Rdd().saveAsObjectFile(outputDir + "record2");
			cat5linker.getRecord3Rdd().saveAsObjectFile(outputDir + "record3");
			cat5linker.getFareRdd().saveAsObjectFile(outputDir + "fares");
			cat14linker.getFootnoteRdd().saveAsObjectFile(outputDir + "record2footnote");
			cat14linker.getRecord3Cat14Rdd().saveAsObjectFile(outputDir + "record3cat14");
			
			logger.info("done saving input data to file system serialized : "
					+ Duration.between(start, LocalDateTime.now()).toString());
		}
		
		
		// //////////////////////////////////////////////////
		//
		// save to grid optimized "index" data.
		//
		// //////////////////////////////////////////////////
		if (Boolean.valueOf(faresAndRulesProperties.getString("saveLinkOptimizedDataToGrid"))) {

			logger.info("about to start creating link optimized RDDs: "
					+ Duration.between(start, LocalDateTime.now()).toString());

			// Builds the grid-optimized model from the cat5 result only. The output types are
			// unique Record1s, unique Record2s and fares carrying rule keys.
			FareAndRulesModelOptimizedForGrid om = new FareAndRulesModelOptimizedForGrid(
					cat5linker.getLinkedFaresAndRules());
			
			logger.info("done creating link optimized RDDs, now about to save them to Grid: "
					+ Duration.between(start, LocalDateTime.now()).toString());

			GridRddHelper.saveToGrid(om.getUniqueRecord1s(),
					GridRddHelper.getClassTag(Record1.class));

			GridRddHelper.saveToGrid(om.getUniqueRecord2s(),
					GridRddHelper.getClassTag(Record2.class));

			GridRddHelper.saveToGrid(om.getLinkedFaresWithRuleKeys(),
					GridRddHelper.getClassTag(InternationalFareWithRuleKeys.class));

			logger.info("done save to Grid Optimized For Grid Linked Fares and Rules objects: "
					+ Duration.between(start, LocalDateTime.now()).toString());
		}

		// //////////////////////////////////////////////////
		//
		// save link optimized data to filesystem
		//
		// //////////////////////////////////////////////////
		if (Boolean.valueOf(faresAndRulesProperties.getString("saveLinkOptimizedDataToFileSystem"))) {

			logger.info("about to start creating link optimized RDDs: "
					+ Duration.between(start, LocalDateTime.now()).toString());

			// om is local to each block, so when both optimized flags are on, the model is built a
			// second time here.
			FareAndRulesModelOptimizedForGrid om = new FareAndRulesModelOptimizedForGrid(
					cat5linker.getLinkedFaresAndRules());
			
			logger.info("done creating link optimized RDDs, now about to save them to FileSystem: "
					+ Duration.between(start, LocalDateTime.now()).toString());
			
			om.getLinkedFaresWithRuleKeys().saveAsObjectFile(outputDir + "optimizedLinkedObjects");
			om.getUniqueRecord1s().saveAsObjectFile(outputDir + "optimizedRecord1");
			om.getUniqueRecord2s().saveAsObjectFile(outputDir + "optimizedRecord2");
			
			logger.info("done save to File System Optimized For Grid Linked Fares and Rules objects: "
					+ Duration.between(start, LocalDateTime.now()).toString());

		}

		// //////////////////////////////////////////////////
		//
		// pricing delta and append
		//
		// //////////////////////////////////////////////////
		if (Boolean.valueOf(faresAndRulesProperties.getString("doPricingDeltaAppend"))) {
			// get previous version of pricing from grid.
			JavaRDD<InternationalFareAndRules> previousFR = GridRddHelper.getGridRdd(GridRddHelper.getClassTag(InternationalFareAndRules.class));
			// Compares against cat5linker's linked RDD, and only the new or changed entries are
			// stored back into the grid.
			JavaRDD<InternationalFareAndRules> newOrChangedFR = performPricingDelta(previousFR, cat5linker.getLinkedFaresAndRules());

			// save new or changed to grid
			GridRddHelper.saveToGrid(newOrChangedFR, GridRddHelper.getClassTag(InternationalFareAndRules.class));
		}

		
		// //////////////////////////////////////////////////
		//
		// just logging runtime.
		//
		// //////////////////////////////////////////////////
		logger.info("total runtime: " + Duration.between(start, LocalDateTime.now()).toString());
	
		return linkingResult;
	}

	/**
	 * Chooses where earlier data comes from. The grid wins when readPreviousPojosFromGrid is true.
	 * Object files are used only when readPreviousData is true and the grid flag is false. With
	 * both flags off, all six previous RDDs stay null.
	 */
	public static JavaRDD<InternationalFareAndRules> executeLinking(
			JavaRDD<String> currentFaresTextRdd,
			JavaRDD<String> currentRulesTextRdd) {

		
		// null here stands for "no previous data" for that record type when handed to the input
		// creator.
		JavaRDD<InternationalFare> previousFaresRdd = null;
		JavaRDD<Record1> previousRecord1Rdd = null;
		JavaRDD<Record2> previousRecord2Rdd = null;
		JavaRDD<Record3> previousRecord3Rdd = null;
		JavaRDD<Record2Footnote> previousRecord2FootnoteRdd = null;
		JavaRDD<Record3Cat14> previousRecord3Cat14Rdd = null;

		
		// This flag is read twice, here and in the next condition, so both conditions see the same
		// value.
		if (Boolean.valueOf(faresAndRulesProperties.getString("readPreviousPojosFromGrid"))) {
			//Get previous fares and rules as java objects
			
			logger.info("about to start reading input from grid: "
					+ Duration.between(start, LocalDateTime.now()).toString());

			previousFaresRdd = GridRddHelper.getGridRdd(GridRddHelper.getClassTag(InternationalFare.class));
			previousRecord1Rdd = GridRddHelper.getGridRdd(GridRddHelper.getClassTag(Record1.class));
			previousRecord2Rdd = GridRddHelper.getGridRdd(GridRddHelper.getClassTag(Record2.class));
			previousRecord3Rdd = GridRddHelper.getGridRdd(GridRddHelper.getClassTag(Record3.class));
			previousRecord2FootnoteRdd = GridRddHelper.getGridRdd(GridRddHelper.getClassTag(Record2Footnote.class));
			previousRecord3Cat14Rdd = GridRddHelper.getGridRdd(GridRddHelper.getClassTag(Record3Cat14.class));
		}
		
		
		if (Boolean.valueOf(faresAndRulesProperties.getString("readPreviousData"))
				&& !Boolean.valueOf(faresAndRulesProperties.getString("readPreviousPojosFromGrid"))) {
			//option of just creating pojos from file system.
			
			previousFaresRdd = SparkObjects.sparkContext().objectFile("previousData/outputDirfares");
			// These paths are relative, so they resolve against the default file system's working
			// directory.
			previousRecord1Rdd = SparkObjects.sparkContext().objectFile("previousData/outputDirrecord1");
			previousRecord2Rdd = SparkObjects.sparkContext().objectFile("previousData/outputDirrecord2");
			previousRecord3Rdd = SparkObjects.sparkContext().objectFile("previousData/outputDirrecord3");
			previousRecord2FootnoteRdd = SparkObjects.sparkContext().objectFile("previousData/outputDirrecord2footnote");
			previousRecord3Cat14Rdd = SparkObjects.sparkContext().objectFile("previousData/outputDirrecord3cat14");
		}
		
		// The argument order differs from the declaration order above: footnotes come before
		// Record3, which matches the private overload's parameters.
		JavaRDD<InternationalFareAndRules> linkingResult = executeLinking(
				previousFaresRdd, 
				previousRecord1Rdd, 
				previousRecord2Rdd,
				previousRecord2FootnoteRdd, 
				previousRecord3Rdd, 
				previousRecord3Cat14Rdd,
				currentFaresTextRdd,
				currentRulesTextRdd);
		return linkingResult;
	}

	/**
	 * Returns the current fares whose key is new or whose pricing values
	 * differ from the previous version.
	 */
	public static JavaRDD<InternationalFareAndRules> performPricingDelta(JavaRDD<InternationalFareAndRules> previousFR,	JavaRDD<InternationalFareAndRules> currentFR) {
		
		// Key is seven fare fields concatenated with no separator. Value is amount, footnote code,
		// routing number, effective date and discontinue date, also concatenated. Both strings
		// must be built identically for the previous side.
		JavaPairRDD<String, String> currentFareKeys = currentFR.mapToPair(fr -> {
			return new Tuple2<String, String>(
					fr.getFare().getCarrierCode() + fr.getFare().getOriginCity() + fr.getFare().getDestinationCity() +
					fr.getFare().getFareClassCode() + fr.getFare().getTariffNumber() + fr.getFare().getRuleNumber() + fr.getFare().getLinkNumber(), String.valueOf(fr.getFare().getOriginCityFareAmount())
							+ fr.getFare().getFareFootnoteCode() + String.valueOf(fr.getFare().getRoutingNumber())
							+ fr.getFare().getEffectiveDate() + fr.getFare().getDiscontinueDate());
		}).groupByKey()
		  .mapToPair(frt -> {
			  			// Gathers every value seen for one key within this version, sorted, so that a key
			  			// with several fares compares as one value.
			  			List<String> listVals = StreamSupport.stream(frt._2().spliterator(), false).sorted().collect(Collectors.toList());
			  			// The key is kept and the sorted values are handed on to be joined into
			  			// one string.
			  			return new Tuple2<String, List<String>>(frt._1(), listVals); 
		  				})
		  .mapToPair(t -> new Tuple2<String,String>(t._1(), String.join("|", t._2())));
		
		// Builds the same key and value as the current side. Any drift between the two builders
		// would make unchanged fares look new.
		JavaPairRDD<String, String> previousFareKeys = previousFR.mapToPair(fr -> {
			return new Tuple2<String, String>(fr.getFare().getCarrierCode() + fr.getFare().getOriginCity() + fr.getFare().getDestinationCity() +
					fr.getFare().getFareClassCode() + fr.getFare().getTariffNumber() + fr.getFare().getRuleNumber() + fr.getFare().getLinkNumber(), 
					String.valueOf(fr.getFare().getOriginCityFareAmount()) + fr.getFare().getFareFootnoteCode() + String.valueOf(fr.getFare().getRoutingNumber())
							+ fr.getFare().getEffectiveDate() + fr.getFare().getDiscontinueDate());
						}).groupByKey()
		  		 .mapToPair(frt -> {
		  					  List<String> listVals = StreamSupport.stream(frt._2().spliterator(), false).sorted().collect(Collectors.toList());
		  					  return new Tuple2<String, List<String>>(frt._1(), listVals); 
		  					  })
		  		 .mapToPair( t -> new Tuple2<String,String>(t._1(), String.join("|", t._2())));
		  
		
		// After union and groupBy each key holds one value per side it is on. Two different
		// values mean changed. One value means present on only one side. Two equal values mean
		// unchanged and are dropped. For example, amounts "100.0…" against "110.0…" give size 2
		// and unequal, so the key is kept.
		JavaRDD<String> newOrChangedFaresKeys = currentFareKeys.union(previousFareKeys)
				.groupBy( t ->  t._1())
				.filter( t -> {
					// Order inside a group does not matter, since only the list size and the
					// equality of two entries are tested.
					List<String> fareList = StreamSupport.stream(t._2().spliterator(), false).map(t2 -> t2._2()).collect(Collectors.toList());
					
					// Keys found only on the previous side also pass as size 1, but the final
					// filter over currentFR keeps only current records, so they never reach the
					// result.
					return (fareList.size() ==2 && !fareList.get(0).equals(fareList.get(1)) || fareList.size() == 1);
				}).map( t -> t._1());

		//Java 8 collect to Java map
		Broadcast<Map<String, String>> newOrChangedFareKeysMap = SparkObjects.sparkContext().broadcast(newOrChangedFaresKeys.collect()
				.stream()
				.collect(Collectors.toMap(key -> key, key -> "doesn't matter")));

		// Every new or changed key is collected to the driver and broadcast. Each current record
		// then rebuilds the same seven-field key and is kept only if it is in that map.
		JavaRDD<InternationalFareAndRules> newOrChangedInternationalFareAndRules = currentFR.filter(fr -> {
			 
			return newOrChangedFareKeysMap.getValue().containsKey(
				fr.getFare().getCarrierCode() + fr.getFare().getOriginCity() + fr.getFare().getDestinationCity() + fr.getFare().getFareClassCode() 
				+ fr.getFare().getTariffNumber() + fr.getFare().getRuleNumber() + fr.getFare().getLinkNumber());
			});
		
		return newOrChangedInternationalFareAndRules;

	}

	/**
	 * Merges previous and current inputs, runs the cat5 linker, then the cat14 linker, and joins
	 * their outputs. It assigns both static linker fields as a side effect.
	 */
	private static JavaRDD<InternationalFareAndRules> executeLinking(
			JavaRDD<InternationalFare> previousFaresRdd,
			JavaRDD<Record1> previousRecord1Rdd,
			JavaRDD<Record2> previousRecord2Rdd,
			JavaRDD<Record2Footnote> previousRecord2Footnote,
			JavaRDD<Record3> previousRecord3Rdd,
			JavaRDD<Record3Cat14> previousRecord3Cat14,
			JavaRDD<String> currentFaresTextRdd,
			JavaRDD<String> currentRulesTextRdd) {
		
		// The input creator receives the previous RDDs, which may be null, together with the
		// current text RDDs, and produces merged POJO RDDs.
		FaresAndRulesLinkingInputCreatorUsingPojo inputCreator = new FaresAndRulesLinkingInputCreatorUsingPojo(
				previousFaresRdd,
				previousRecord1Rdd,
				previousRecord2Rdd,
				previousRecord2Footnote,
				previousRecord3Rdd,
				previousRecord3Cat14,
				currentFaresTextRdd,
				currentRulesTextRdd);
		
		
		// Fares use the fare file's header line, and all five rule record types use the rules
		// file's header line.
		JavaRDD<InternationalFare> mergedFaresRdd = inputCreator.createFaresInput(fareHeaderLine);		
		JavaRDD<Record1> mergedRecord1Rdd = inputCreator.createRecord1Input(rulesHeaderLine);	
		JavaRDD<Record2> mergedRecord2Rdd = inputCreator.createRecord2Input(rulesHeaderLine);
		JavaRDD<Record2Footnote> mergedRecord2FootnoteRdd = inputCreator.createRecord2FootnoteInput(rulesHeaderLine);
		JavaRDD<Record3> mergedRecord3Rdd = inputCreator.createRecord3Input(rulesHeaderLine);
		JavaRDD<Record3Cat14> mergedRecord3Cat14Rdd = inputCreator.createRecord3Cat14Input(rulesHeaderLine);

		// //////////////////////////////////////////////////
		//
		// Start the linking
		//
		// //////////////////////////////////////////////////
		cat5linker = new RddOfPojosFareToRulesLinker(
				mergedFaresRdd, 
				mergedRecord1Rdd,
				mergedRecord2Rdd,
				mergedRecord3Rdd, 
				'I');
		// One linkDate is shared by both linkers, so cat5 and cat14 link against the same day even
		// across midnight.
		LocalDate linkDate = LocalDate.now();
		cat5linker.link(linkDate);

		// //////////////////////////////////////////////////
		//
		// link cat 14 into linked cat 5s
		//
		// //////////////////////////////////////////////////		
		String locationFilename = faresAndRulesProperties.getString("locationFilename");
		// The location file is read only here, and only the footnote linker uses it.
		JavaRDD<String> locationRdd = new SparkHelper().getRddOfStrings(locationFilename);

		// Reuses the same merged fares RDD given to cat5linker, along with the merged footnote and
		// Record3Cat14 inputs. It gets the same 'I' argument.
		cat14linker = new RddOfPojoFareToFootnoteLinker(
				mergedFaresRdd, 
				mergedRecord2FootnoteRdd, 
				mergedRecord3Cat14Rdd,
				locationRdd, 
				'I');

		
		JavaRDD<InternationalFareAndRules> faresAndRulesRddCat14 = cat14linker.link(linkDate);
		// Joins the cat5 result held by cat5linker with the cat14 result. This joined RDD is what
		// run returns and saves as linkingResult.
		return Cat5Cat14Joiner.joinCat5andCat14(cat5linker.getLinkedFaresAndRules(), faresAndRulesRddCat14);
	}


	/**
	 * Runs only if an instance of this class is garbage-collected. It then stops the shared Spark
	 * session.
	 */
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		
		SparkObjects.sparkSession().stop();
	}

	/**
	 * Pattern "MMddyyHHmmss" needs exactly 12 digits: month, day, two-digit year, 24-hour hour,
	 * minute and second. Two-digit years map into 2000–2099, and other input throws
	 * DateTimeParseException.
	 */
	private static LocalDateTime convertStringToDateTime(String s ) {
		DateTimeFormatter formatter = DateTimeFormatter.ofPattern("MMddyyHHmmss", Locale.ENGLISH);
		return LocalDateTime.parse(s, formatter);
	}
	
}
