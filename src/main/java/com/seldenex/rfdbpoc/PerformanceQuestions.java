/*
 * Builds, with Spark, text output that pairs each fare with the Record1 rule rows that apply to
 * it. main reads three files named in the faresAndRules properties. The tariff cross-reference is
 * collected and broadcast, fares get a rule tariff number and lookup keys, and Record1 rows get a
 * matching lookup string. createFareLinkedToRulesByRecord1Key collects the Record1 rows grouped by
 * that string, broadcasts them, and tests each fare against its group with performMatching. Fares
 * with at least one match are saved as FareAndRules text.
 */
package com.seldenex.rfdbpoc;

import com.aa.rpt.faresAndRules.Fare;
import com.aa.rpt.faresAndRules.FareAndRules;
import com.aa.rpt.faresAndRules.FareToRuleCrossReference;
import com.aa.rpt.faresAndRules.Record1;
import com.aa.rpt.faresAndRulesLinking.Record1ToFareMatchingFunctions;

import java.lang.invoke.MethodHandles;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.broadcast.Broadcast;
import org.apache.spark.sql.SparkSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.batch.item.file.mapping.DefaultLineMapper;
import org.springframework.context.support.ClassPathXmlApplicationContext;

import scala.Tuple2;

public class PerformanceQuestions {

	/**
	 * The Spring context and line mappers are static, so the Spark lambdas read them rather than
	 * capture them, and each JVM that runs those lambdas builds its own context when the class
	 * initializes.
	 */
	private static ClassPathXmlApplicationContext springContext = new ClassPathXmlApplicationContext(
			"applicationContext.xml");
	private static DefaultLineMapper<Fare> fareLineMapper = (DefaultLineMapper<Fare>) springContext
			.getBean("fareLineMapper", DefaultLineMapper.class);
	private static DefaultLineMapper<Record1> record1LineMapper = (DefaultLineMapper<Record1>) springContext
			.getBean("record1LineMapper", DefaultLineMapper.class);
	private static DefaultLineMapper<FareToRuleCrossReference> tariffCrossReferenceLineMapper = (DefaultLineMapper<FareToRuleCrossReference>) springContext
			.getBean("tariffCrossReferenceLineMapper", DefaultLineMapper.class);

	private static ResourceBundle faresAndRulesProperties = ResourceBundle.getBundle("faresAndRules");
	private static Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

	static {
		logger.info("Completed initializing logger");
	}

	private static SparkSession sparkSession;
	private static JavaSparkContext sparkContext;

	public static void main(String[] args) {

		LocalDateTime start = LocalDateTime.now();

		String faresFilename = faresAndRulesProperties.getString("faresFilename");
		String record1Filename = faresAndRulesProperties.getString("record1Filename");
		String fareTariffNumberToRuleTariffNumberXrefFilename = faresAndRulesProperties
				.getString("fareTariffNumberToRuleTariffNumberXrefFilename");

		sparkSession = SparkSession.builder().appName("PerformanceQuestions").getOrCreate();
		sparkContext = JavaSparkContext.fromSparkContext(sparkSession.sparkContext());

		JavaRDD<FareToRuleCrossReference> fareToRuleTariffXRefRdd = sparkSession.read()
				.textFile(fareTariffNumberToRuleTariffNumberXrefFilename).javaRDD().map(value -> tariffCrossReferenceLineMapper.mapLine(value,1));

		// The cross-reference is collected into a plain driver map, where a repeated fare tariff
		// number keeps the last row collected, then broadcast as one read-only copy per executor.
		Map<Integer, Integer> fareToRuleXRef = new HashMap<Integer, Integer>();
		fareToRuleTariffXRefRdd.collect().forEach(xref -> {
			fareToRuleXRef.put(xref.getFareTariffNumber(), xref.getRuleTariffNumber());
		});
		Broadcast<Map<Integer, Integer>> fareToRuleXrefbroadcastVar = sparkContext.broadcast(fareToRuleXRef);

		JavaRDD<Fare> fareRdd = sparkSession.read().textFile(faresFilename).javaRDD().filter(value -> {
			return !value.startsWith("PIT") && value.length() > 250;
		}).map(value -> fareLineMapper.mapLine(value,1)).map(f -> {
			// A fare whose tariff number has no cross-reference entry gets rule tariff 0, which
			// then ends both of its keys.
			int ruleTariffNumber = 0;

			if (fareToRuleXrefbroadcastVar.getValue().containsKey(f.getTariffNumber())) {
				ruleTariffNumber = fareToRuleXrefbroadcastVar.getValue().get(f.getTariffNumber());
			}
			f.setRuleTariffNumber(ruleTariffNumber);
			// The Record1 key concatenates carrier, fare class, rule number and rule tariff in the
			// same order Record1 builds its lookup string, so equal fields give equal strings;
			// parts AA, Y, 1234 and 5 both give AAY12345.
			f.setRecord1Key(f.getCarrierCode() + f.getFareClassCode() + f.getRuleNumber() + f.getRuleTariffNumber());
			f.setFareKey(f.getOriginCity() + f.getDestinationCity() + f.getCarrierCode() + f.getFareClassCode()
					+ f.getRuleNumber() + f.getRuleTariffNumber());
			return f;
		});

		JavaRDD<Record1> record1Rdd = sparkSession.read().textFile(record1Filename).javaRDD()
				.filter(value -> value.startsWith("1")).map(value -> record1LineMapper.mapLine(value,1))
				.map(r -> {
					r.setupLocationAfterPropertiesSet();
					return r;
				}).map(r -> {
					r.setFareLookupString(r.getCarrierCode() + r.getFareClassCode() + r.getRuleNumber()
							+ r.getRuleTarriffNumber());
					return r;
				});

		// saveAsTextFile is the action that runs the whole pipeline; the filter keeps only pairs
		// with a non-null list, meaning at least one Record1 matched. Spark fails the save if the
		// output directory already exists.
		createFareLinkedToRulesByRecord1Key(fareRdd, record1Rdd).filter(value -> {
			return value != null && value._2 != null && value._1 != null;
		}).map(value -> {
			FareAndRules fr = new FareAndRules();
			fr.setFare(value._1);
			fr.setRecord1List(value._2);
			return fr;
		}).filter(value -> value != null).saveAsTextFile("output");

		// Logged after the save returns, so the duration covers reading, linking and writing.
		logger.info("runtime duration: " + Duration.between(start, LocalDateTime.now()).toString());

		sparkSession.stop();
	}

	/**
	 * collectAsMap pulls every Record1 group into driver memory before broadcasting, so Record1
	 * must fit on the driver and on each executor, while fares are linked by map lookup without a
	 * shuffle. Each fare yields one tuple holding its matched list, or null when its key has no
	 * group or nothing in the group matches.
	 */
	private static JavaRDD<Tuple2<Fare, List<Record1>>> createFareLinkedToRulesByRecord1Key(JavaRDD<Fare> fareRdd,
			JavaRDD<Record1> record1Rdd) {
		Map<String, Iterable<Record1>> mapRecord1 = record1Rdd.groupBy(value -> value.getFareLookupString())
				.collectAsMap();

		Broadcast<Map<String, Iterable<Record1>>> record1MapbroadcastVar = sparkContext.broadcast(mapRecord1);
		logger.info("map class:" + record1MapbroadcastVar.getValue().getClass().getName());
		return fareRdd.map(f -> {
			Iterable<Record1> itrec1 = record1MapbroadcastVar.getValue().get(f.getRecord1Key());
			if (itrec1 != null) {
				Iterator<Record1> rec1Iterator = itrec1.iterator();
				List<Record1> rec1List = StreamSupport
						.stream(Spliterators.spliteratorUnknownSize(rec1Iterator, Spliterator.ORDERED), false)
						.collect(Collectors.toList());
				// keep only the Record1 entries that match this fare
				List<Record1> matchedRec1List = rec1List.stream()
						.filter(r -> Record1ToFareMatchingFunctions.performMatching(f, r))
						.collect(Collectors.toList());
				if (matchedRec1List != null && matchedRec1List.size() > 0) {
					return new Tuple2<Fare, List<Record1>>(f, matchedRec1List);
				} else {
					return new Tuple2<Fare, List<Record1>>(f, null);
				}
			} else {
				return new Tuple2<Fare, List<Record1>>(f, null);
			}
		});
	}
}
