/*
 * Builds, with Spark, text output that pairs each fare with the Record1 rule rows that apply to
 * it, using files named in the faresAndRules properties. A tariff cross-reference is collected and
 * broadcast to give each fare a rule tariff number and lookup keys, and Record1 rows get a
 * matching lookup string. createFareLinkedToRulesByRecord1Key joins fares to Record1 groups by key
 * across the cluster, then keeps the Record1 rows that performMatching accepts. Only fares with at
 * least one match reach the output directory, and the elapsed time is logged.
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

import org.apache.spark.SparkConf;
import org.apache.spark.api.java.JavaPairRDD;
import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.broadcast.Broadcast;
import org.apache.spark.sql.SparkSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.batch.item.file.mapping.DefaultLineMapper;
import org.springframework.context.support.ClassPathXmlApplicationContext;

import scala.Tuple2;

public class PerformanceQuestions2 {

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
	private static SparkConf sparkConf;
	private static JavaSparkContext sparkContext;

	public static void main(String[] args) {

		LocalDateTime start = LocalDateTime.now();

		String faresFilename = faresAndRulesProperties.getString("faresFilename");
		String record1Filename = faresAndRulesProperties.getString("record1Filename");
		String fareTariffNumberToRuleTariffNumberXrefFilename = faresAndRulesProperties
				.getString("fareTariffNumberToRuleTariffNumberXrefFilename");

		// The master comes from spark.master, as the run or submit command sets it.
		sparkConf = new SparkConf().setAppName("hello");
		// The JavaSparkContext is created from the conf first; getOrCreate then finds that running
		// SparkContext and builds the session on it, so both fields share one context.
		sparkContext = new JavaSparkContext(sparkConf);
		sparkSession = SparkSession.builder().config(sparkConf).getOrCreate();

		JavaRDD<FareToRuleCrossReference> fareToRuleTariffXRefRdd = sparkSession.read()
				.textFile(fareTariffNumberToRuleTariffNumberXrefFilename).javaRDD()
				.map(value -> tariffCrossReferenceLineMapper.mapLine(value, 1));

		// The cross-reference is collected into a plain driver map, where a repeated fare tariff
		// number keeps the last row collected, then broadcast as one read-only copy per executor.
		Map<Integer, Integer> fareToRuleXRef = new HashMap<Integer, Integer>();
		fareToRuleTariffXRefRdd.collect().forEach(xref -> {
			fareToRuleXRef.put(xref.getFareTariffNumber(), xref.getRuleTariffNumber());
		});
		Broadcast<Map<Integer, Integer>> fareToRuleXrefbroadcastVar = sparkContext.broadcast(fareToRuleXRef);

		JavaRDD<Fare> fareRdd = sparkSession.read().textFile(faresFilename).javaRDD().filter(value -> {
			return !value.startsWith("PIT") && value.length() > 250;
		}).map(value -> fareLineMapper.mapLine(value, 1)).map(f -> {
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
				.filter(value -> value.startsWith("1")).map(value -> record1LineMapper.mapLine(value, 1))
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

		logger.info("runtime duration: " + Duration.between(start, LocalDateTime.now()).toString());

		sparkSession.stop();
	}

	/**
	 * Both sides are keyed by the same concatenated string, the fare's Record1 key and the Record1
	 * lookup string, and joined through a shuffle, so neither data set has to fit on the driver.
	 */
	private static JavaRDD<Tuple2<Fare, List<Record1>>> createFareLinkedToRulesByRecord1Key(JavaRDD<Fare> fareRdd,
			JavaRDD<Record1> record1Rdd) {
		JavaPairRDD<String, Fare> farePairRdd = fareRdd.mapToPair(f -> {
			return new Tuple2<String, Fare>(f.getRecord1Key(), f);
		});

		JavaPairRDD<String, Iterable<Record1>> record1PairRdd = record1Rdd
				.groupBy(value -> value.getFareLookupString());

		// An inner join, so fares whose key has no Record1 group are dropped here; because groupBy
		// yields one group per key, each fare row pairs with exactly one whole group.
		JavaPairRDD<String, Tuple2<Fare, Iterable<Record1>>> innerJoinedData = farePairRdd.join(record1PairRdd);
		return innerJoinedData.map(t -> {
			Iterable<Record1> itrec1 = t._2._2;
			if (itrec1 != null) {
				Iterator<Record1> rec1Iterator = itrec1.iterator();
				List<Record1> rec1List = StreamSupport
						.stream(Spliterators.spliteratorUnknownSize(rec1Iterator, Spliterator.ORDERED), false)
						.collect(Collectors.toList());
				// keep only the Record1 entries that match the joined fare
				List<Record1> matchedRec1List = rec1List.stream()
						.filter(r -> Record1ToFareMatchingFunctions.performMatching(t._2._1, r))
						.collect(Collectors.toList());
				// A fare whose group has no row accepted by performMatching comes back with a null
				// list, which the caller's filter then removes.
				if (matchedRec1List != null && matchedRec1List.size() > 0) {
					return new Tuple2<Fare, List<Record1>>(t._2._1, matchedRec1List);
				} else {
					return new Tuple2<Fare, List<Record1>>(t._2._1, null);
				}
			} else {
				return new Tuple2<Fare, List<Record1>>(t._2._1, null);
			}
		});
	}
}
