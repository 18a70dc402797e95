/*
 * Reads a fare-to-rule tariff cross-reference, a fare file and a Record1 file into Spark RDDs,
 * then, for each distinct carrier, pairs each fare with the first Record1 of that carrier that
 * passes the matching function. The cross-reference is collected into a driver-side map and
 * broadcast so each fare can be given its rule tariff number. Each carrier's Record1 rows are
 * pulled to the driver with lookup and broadcast as well. main must run first, because it assigns
 * the static Spark context and session that the other methods use. Matches are counted and logged.
 */
package com.seldenex.rfdbpoc;

import com.aa.rpt.faresAndRules.Fare;
import com.aa.rpt.faresAndRules.FareToRuleCrossReference;
import com.aa.rpt.faresAndRules.Record1;
import com.aa.rpt.faresAndRulesLinking.Record1ToFareMatchingFunctions;

import java.lang.invoke.MethodHandles;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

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

public class FareToRecord1RddMatcherUsingCarrierCodeMap {
	
	/**
	 * Built when the class loads, in every JVM that loads it, so the line mappers used inside
	 * Spark lambdas come from that JVM's own Spring context rather than being shipped with the
	 * closure.
	 */
	private static ClassPathXmlApplicationContext springContext = new ClassPathXmlApplicationContext("applicationContext.xml");
	private static DefaultLineMapper<Fare> fareLineMapper = (DefaultLineMapper) springContext.getBean("fareLineMapper");
	private static DefaultLineMapper<Record1> record1LineMapper = (DefaultLineMapper) springContext.getBean("record1LineMapper");
	private static DefaultLineMapper<FareToRuleCrossReference> tariffCrossReferenceLineMapper = (DefaultLineMapper) springContext.getBean("tariffCrossReferenceLineMapper");
	
	private static ResourceBundle faresAndRulesProperties = ResourceBundle.getBundle("faresAndRules");
	
	private static Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass() ); 
	
	static {
		logger.info("Completed initializing logger");
	}

	/**
	 * Assigned only in main; the static helpers below read these fields and assume main has
	 * already run.
	 */
	private static SparkSession sparkSession;
	
	private static SparkConf sparkConf;

	private static JavaSparkContext sparkContext;

	public static void main(String[] args) {
        String internationalFaresSample2018_02_01 = "src/test/resources/QAA.PROD.S01AFPC.D180201.T1300.txt.casey";
        String record1Sample2018_02_01 = "src/test/resources/QAA.PROD.S01IREC.D180201.T1300.txt.casey";
        String intFareTariffNumberToRuleTariffNumberXref = "src/test/resources/int_atp_g16.csv";
        
		// The master comes from spark.master, as the run command sets it.
		sparkConf = new SparkConf().setAppName("hello");
		sparkContext = new JavaSparkContext(sparkConf);
		
		sparkSession = SparkSession.builder().config(sparkConf).getOrCreate();

        JavaRDD<FareToRuleCrossReference> fareToRuleTariffXRefRdd = sparkSession.read().textFile(intFareTariffNumberToRuleTariffNumberXref).javaRDD()
                .map(line -> tariffCrossReferenceLineMapper.mapLine(line, 1));
		
        // If two rows share a fare tariff number, the row collected later overwrites the earlier
        // one; collect returns rows in partition order.
        Map<Integer, Integer> fareToRuleXRef = new HashMap<>();
        fareToRuleTariffXRefRdd.collect().forEach(xref -> {
			fareToRuleXRef.put(xref.getFareTariffNumber(), xref.getRuleTariffNumber());
        });
		
        // Broadcasting ships the map once per executor instead of once per task that uses the
        // closure.
        Broadcast<Map<Integer, Integer>> fareToRuleXrefbroadcastVar = sparkContext.broadcast(fareToRuleXRef);
        
        JavaPairRDD<String, Fare> farePairRdd = sparkSession.read().textFile(internationalFaresSample2018_02_01).javaRDD()
        		.filter(line -> !line.startsWith("PIT"))
                .map(line -> fareLineMapper.mapLine(line, 1))
                .mapToPair(fare -> new Tuple2<>(fare.getCarrierCode(), fare));

        farePairRdd = farePairRdd.mapToPair(pair -> {
        	// The key joins origin, destination, carrier, fare class, tariff number and rule
        	// number with no separator.
        	pair._2.setFareKey(pair._2.getOriginCity()+ 
        			pair._2.getDestinationCity()+ 
        			pair._2.getCarrierCode()+ 
        			pair._2.getFareClassCode()+ 
        			pair._2.getTariffNumber()+ 
        			pair._2.getRuleNumber());
        	return pair;
        });

        farePairRdd = farePairRdd.mapToPair(pair -> {
        	// When the fare's tariff number has no cross-reference entry, get returns null.
        	Integer ruleTariffNumber = fareToRuleXrefbroadcastVar.getValue().get(pair._2.getTariffNumber());
        	pair._2.setRuleTariffNumber(ruleTariffNumber);
        	return pair;
        });

        // Collecting brings every fare to the driver just to log it.
        farePairRdd.collect().stream()
        	.forEach(t -> logger.info(String.format("fare key:%s, ruleTariffNumber:%s\n", t._2.getFareKey(), 
        			t._2.getRuleTariffNumber())));
        
        JavaPairRDD<String, Record1> record1PairRdd = sparkSession.read().textFile(record1Sample2018_02_01).javaRDD()
                .filter(line -> line.startsWith("1"))
                .map(line -> record1LineMapper.mapLine(line, 1))
                .mapToPair(record1 -> new Tuple2<>(record1.getCarrierCode(), record1));
                
        createFareLinkedToRulesByCarrier(farePairRdd, record1PairRdd);
        
        sparkSession.stop();
        
	}
	
	private static void createFareLinkedToRulesByCarrier(JavaPairRDD<String, Fare> farePairRdd,
			JavaPairRDD<String, Record1> record1PairRdd) {
		
		@SuppressWarnings("unused")
		JavaRDD<Tuple2<Fare, Record1>> joined = sparkContext.emptyRDD();
        
        // Every fare's carrier code is collected to the driver before distinct runs, so the driver
        // holds one string per fare.
        List<String> carrierList = farePairRdd.keys()
        		.collect()
        		.stream()
        		.distinct()
        		.collect(Collectors.toList());
        
        // Each carrier starts its own set of Spark jobs, one after another, on the driver thread.
        carrierList.stream()
    		.peek(t -> logger.info(t))
    		.forEach(carrier -> joinFareToRecord1ByCarrier(carrier, farePairRdd, record1PairRdd));
		
	}

	private static JavaRDD<Tuple2<Fare, Record1>> joinFareToRecord1ByCarrier(final String carrier, JavaPairRDD<String, Fare> farePairRdd,
			JavaPairRDD<String, Record1> record1PairRdd) {

		// The filter runs over the whole fare RDD once per carrier, so total work grows with
		// carriers times fares.
		JavaRDD<Fare> fareRdd = farePairRdd.map(pair -> pair._2);
		fareRdd = fareRdd.filter(fare -> fare.getCarrierCode().equals(carrier));

		
		// lookup brings all Record1 values for this carrier key to the driver; if there are none,
		// the list is empty and every fare of the carrier is dropped by the later null filter.
		List<Record1> record1List = record1PairRdd.lookup(carrier);
		
		Broadcast<List<Record1>> record1broadcastVar = sparkContext.broadcast(record1List);
		
        JavaRDD<Tuple2<Fare, Record1>> joined;
        // count triggers a full evaluation of the filtered fare RDD.
        logger.info(String.format("fare records %d, record1 records %s\n", fareRdd.count(), record1List.size()));

        // A fare that matches no Record1 of its carrier gets null, and the filter drops it.
        joined = fareRdd.map(fare -> {
        	
        	// Every Record1 of the carrier is tested; only the first match, in lookup order, is
        	// kept.
        	List<Record1> newRec1 = record1broadcastVar.getValue().stream()
        			.filter(r -> MatchExecutor.match(fare, r, (t, s) -> {return Record1ToFareMatchingFunctions.performMatching(t, s);}))
        			.collect(Collectors.toList());
           	
        	return new Tuple2<Fare, Record1>(fare, newRec1.isEmpty() ? null : newRec1.get(0));
        	
        }).filter(t -> t._2 != null);
        
        // count evaluates the map again, because joined is not cached.
        logger.info("count here:"+ joined.count());
        
        // foreach runs on the executors, so these lines go to the executor logs rather than the
        // driver log.
        joined.foreach( t -> {
        	logger.info(t._1.getDestinationCity()+t._2.getRuleTarriffNumber());
        });
		return joined;
	}


}
