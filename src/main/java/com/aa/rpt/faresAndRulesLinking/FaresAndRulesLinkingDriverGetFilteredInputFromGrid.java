/*
 * Batch driver that loads international fares and their rule records from the grid, links fares to
 * category 5 rules and to category 14 footnote rules, joins both results, then logs the joined
 * count, the runtime and each input's count. A static initializer loads the faresAndRules resource
 * bundle before main runs. That bundle supplies the push-down where clauses, the location file
 * name and the output directory. main reads this shared static state, builds both linkers over the
 * same fare RDD and link date, and finally stops the Spark session.
 */
package com.aa.rpt.faresAndRulesLinking;

import com.aa.rpt.faresAndRules.InternationalFare;
import com.aa.rpt.faresAndRules.InternationalFareAndRules;
import com.aa.rpt.faresAndRules.Record1;
import com.aa.rpt.faresAndRules.Record2;
import com.aa.rpt.faresAndRules.Record2Footnote;
import com.aa.rpt.faresAndRules.Record3;
import com.aa.rpt.faresAndRules.Record3Cat14;

import java.lang.invoke.MethodHandles;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ResourceBundle;

import org.apache.spark.api.java.JavaRDD;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FaresAndRulesLinkingDriverGetFilteredInputFromGrid {

	/**
	 * This field must stay declared above both static blocks, because static initializers run in
	 * textual order and both blocks log through it.
	 */
	private static Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

	static {
		logger.info("Completed initializing logger");
	}

	private static ResourceBundle faresAndRulesProperties;

	private static String outputDir;
	private static LocalDateTime start;
	private static RddOfPojosFareToRulesLinker cat5linker;
	private static RddOfPojoFareToFootnoteLinker cat14linker;

	static {
		logger.info("----------- System.properties -----------------");
		System.getProperties().entrySet().stream()
				.forEach(t -> logger.info(String.format("key:%s, value:%s", t.getKey().toString(), t.getValue().toString())));
		logger.info("----------- end System.properties -----------------");

		// The bundle is loaded from the classpath; if it is missing, getBundle throws and class
		// initialization fails, so main never runs. Every getString call below also throws when
		// its key is absent.
		faresAndRulesProperties = ResourceBundle.getBundle("faresAndRules");

		logger.info("----------- faresAndRulesProperties -----------------");
		faresAndRulesProperties.keySet().stream()
				.forEach(t -> logger.info(String.format("key:%s, value:%s", t, faresAndRulesProperties.getString(t))));
		logger.info("----------- end faresAndRulesProperties -----------------");

		outputDir = faresAndRulesProperties.getString("outputDir");
		// The start time is taken at class initialization, after the property logging. The runtime
		// logged at the end therefore covers grid loading, both links and the join.
		start = LocalDateTime.now();
	}

	public static void main(String[] argv) throws InterruptedException {

		JavaRDD<InternationalFare> internationalFareJavaRDD = GridRddHelper.getRDDFromGridWithSQLWhereClause(faresAndRulesProperties.getString("pushDownPredicateForFareLinking"),
				GridRddHelper.getClassTag(InternationalFare.class)).toJavaRDD();

		JavaRDD<Record1> record1JavaRDD = GridRddHelper.getRDDFromGridWithSQLWhereClause(faresAndRulesProperties.getString("pushDownPredicateForRecord1Linking"),
				GridRddHelper.getClassTag(Record1.class)).toJavaRDD();

		JavaRDD<Record2> record2JavaRDD = GridRddHelper.getRDDFromGridWithSQLWhereClause(faresAndRulesProperties.getString("pushDownPredicateForRecord2Linking"),
				GridRddHelper.getClassTag(Record2.class)).toJavaRDD();

		// Record3 and Record3Cat14 are read with no where clause, unlike the fare, Record1,
		// Record2 and footnote inputs.
		JavaRDD<Record3> record3JavaRDD = GridRddHelper.getGridRdd(GridRddHelper.getClassTag(Record3.class));

		JavaRDD<Record2Footnote> record2FootnoteJavaRDD = GridRddHelper.getRDDFromGridWithSQLWhereClause(faresAndRulesProperties.getString("pushDownPredicateForRecord2FootnoteLinking"),
				GridRddHelper.getClassTag(Record2Footnote.class)).toJavaRDD();

		JavaRDD<Record3Cat14> record3Cat14JavaRDD = GridRddHelper.getGridRdd(GridRddHelper.getClassTag(Record3Cat14.class));

		// The same fare RDD feeds both this linker and the category 14 linker below.
		cat5linker = new RddOfPojosFareToRulesLinker(internationalFareJavaRDD, record1JavaRDD, record2JavaRDD, record3JavaRDD, 'I');

		LocalDate linkDate = LocalDate.now();
		cat5linker.link(linkDate);

		// cat 14

		String locationFilename = faresAndRulesProperties.getString("locationFilename");
		JavaRDD<String> locationRdd = new SparkHelper().getRddOfStrings(locationFilename);
		cat14linker = new RddOfPojoFareToFootnoteLinker(internationalFareJavaRDD, record2FootnoteJavaRDD, record3Cat14JavaRDD, locationRdd, 'I');
		// The same date as category 5, even for a run that crosses midnight.
		JavaRDD<InternationalFareAndRules> faresAndRulesRddCat14 = cat14linker.link(linkDate);

		// count is a Spark action, so it forces evaluation of the joined category 5 and category
		// 14 results. Only the size is logged; this statement writes nothing out.
		logger.info("result size:" + Cat5Cat14Joiner.joinCat5andCat14(cat5linker.getLinkedFaresAndRules(), faresAndRulesRddCat14).count());

		logger.info("total runtime: " + Duration.between(start, LocalDateTime.now()).toString());

		// Each count here is a separate Spark action over one input RDD. They run after the total
		// runtime has been logged, so their time is not part of that figure.
		logger.info(
				String.format("counts: internationalFareJavaRDD %d, record1JavaRDD %d, record2JavaRDD %d, record3JavaRDD %d, record2FootnoteJavaRDD %d, record3Cat14JavaRDD %d",
						internationalFareJavaRDD.count(),
						record1JavaRDD.count(),
						record2JavaRDD.count(),
						record3JavaRDD.count(),
						record2FootnoteJavaRDD.count(),
						record3Cat14JavaRDD.count()
				));

		// keep the driver alive for five minutes before exiting
		Thread.sleep(300000);
		SparkObjects.sparkSession().stop();
	}

	/**
	 * Runs only when an instance is garbage-collected; main is static, creates none and stops the
	 * session itself.
	 */
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		SparkObjects.sparkSession().stop();
	}
}
