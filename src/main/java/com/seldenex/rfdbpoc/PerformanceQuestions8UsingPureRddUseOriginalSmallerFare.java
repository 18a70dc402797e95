/*
 * Joins fare lines to the Record1 rule lines that govern them, using Spark and broadcast lookup
 * maps instead of RDD joins. A fare-tariff to rule-tariff cross-reference is collected to the
 * driver and broadcast, so each parsed fare can get its rule tariff number and two concatenated
 * keys. Record1 lines are grouped by a lookup string built the same way as the fare's record1 key,
 * collected and broadcast. Each fare is then checked against the Record1 entries under its key,
 * and only fares with at least one match are written to the "output" directory. main must set the
 * static Spark fields before the linking method runs, because that method broadcasts through
 * sparkContext.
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

/**
 * use output line mapper in spring batch as mapper
 * performance tuning:
 * 1.broadcast faretoRuleTariffFareCrossreference rdd (instead of join) done
 * 2.broadcast record1 rdd group by (instead of join) done
 * 3.filter out non rr fares done
 *  
 */
public class PerformanceQuestions8UsingPureRddUseOriginalSmallerFare {
	
	/**
	 * The context loads when the class initializes, and the three line mappers are taken from it;
	 * being static fields rather than captured values, they are not shipped inside the Spark
	 * lambdas, so each JVM that runs those lambdas builds them when it first uses the class.
	 */
	private static ClassPathXmlApplicationContext springContext = new ClassPathXmlApplicationContext("applicationContext.xml");
	private static DefaultLineMapper<Fare> fareLineMapper = springContext.getBean("fareLineMapper",
			DefaultLineMapper.class);
	private static DefaultLineMapper<Record1> record1LineMapper = springContext.getBean("record1LineMapper",
			DefaultLineMapper.class);
	private static DefaultLineMapper<FareToRuleCrossReference> tariffCrossReferenceLineMapper = springContext.getBean("tariffCrossReferenceLineMapper",
			DefaultLineMapper.class);

	private static ResourceBundle faresAndRulesProperties = ResourceBundle.getBundle("faresAndRules");
	private static Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());
	static {
		logger.info("Completed initializing logger");
	}
	/**
	 * Assigned in main; createFareLinkedToRulesByRecord1Key reads sparkContext, so it must only be
	 * called after main has set it.
	 */
	private static SparkSession sparkSession;
	private static JavaSparkContext sparkContext;
	
	public static void main(String[] args) {
		LocalDateTime start = LocalDateTime.now();

		String faresFilename = faresAndRulesProperties.getString("faresFilename");
		String record1Filename = faresAndRulesProperties.getString("record1Filename");
		String fareTariffNumberToRuleTariffNumberXrefFilename = faresAndRulesProperties.getString("fareTariffNumberToRuleTariffNumberXrefFilename");

		sparkSession = SparkSession.builder().appName(MethodHandles.lookup().lookupClass().getName()).getOrCreate();
		sparkContext = JavaSparkContext.fromSparkContext(sparkSession.sparkContext());
 
        JavaRDD<FareToRuleCrossReference> fareToRuleTariffXRefRdd = 
        		sparkSession.read().textFile(fareTariffNumberToRuleTariffNumberXrefFilename)
        	       .javaRDD()
        	       .map(line -> tariffCrossReferenceLineMapper.mapLine(line,1));
        
        // A plain driver-side map built from collect(); if a fare tariff number appears twice, the
        // later put overwrites the earlier one.
        Map<Integer, Integer> fareToRuleXRef = new HashMap<Integer, Integer>(); 
        fareToRuleTariffXRefRdd.collect().forEach(xref -> {
        	fareToRuleXRef.put(xref.getFareTariffNumber(), xref.getRuleTariffNumber());
        });
        
        // Broadcasting ships one read-only copy of the cross-reference to each executor, so fares
        // can look up their rule tariff without a shuffle join.
        Broadcast<Map<Integer,Integer>> fareToRuleXrefbroadcastVar = sparkContext.broadcast(fareToRuleXRef);

        
      //filter fare lines
        JavaRDD<Fare> fareRdd = sparkSession.read().textFile(faresFilename)
        	       .javaRDD()
        	       .filter(x-> !x.startsWith("PIT") && x.length()>250)
        	       .map(x -> fareLineMapper.mapLine(x,1))
        	       .map(
        	           f-> {
        	        	   // A fare whose tariff number is absent from the cross-reference keeps
        	        	   // 0, so its keys end in 0 and only find Record1 entries filed under
        	        	   // rule tariff 0.
        	        	   int ruleTariffNumber = 0; //0 is temp placeholder value
        	        	   if(fareToRuleXrefbroadcastVar.getValue().containsKey(f.getTariffNumber())){
        	        		   ruleTariffNumber = fareToRuleXrefbroadcastVar.getValue().get(f.getTariffNumber());
        	        	   }
        	        	         	   
        	        	   f.setRuleTariffNumber(ruleTariffNumber);
            	           // The order carrier, fare class, rule number, rule tariff must match
            	           // the Record1 lookup string built below; for example "AB"+"Y"+"100"+12
            	           // gives "ABY10012" on both sides.
            	           f.setRecord1Key(f.getCarrierCode()+f.getFareClassCode()+f.getRuleNumber()+f.getRuleTariffNumber());
            	           f.setFareKey(f.getOriginCity()+f.getDestinationCity()+f.getCarrierCode()+f.getFareClassCode()+f.getRuleNumber()+f.getRuleTariffNumber());
            	           return f;
        	           }
        	       );
        
        //keep record1 lines only
        JavaRDD<Record1> record1Rdd = sparkSession.read().textFile(record1Filename)
        	       .javaRDD()
        	       .filter(x->x.startsWith("1"))
        	       .map(x -> record1LineMapper.mapLine(x,1))
        	       .map(
        	           r1-> {
            	           r1.setupLocationAfterPropertiesSet();
            	           return r1;
        	           }
        	       )
        	       .map(
        	           r1-> {
            	           // Must mirror the fare's record1 key composition exactly, since this
            	           // string becomes the groupBy key that fares look up.
            	           r1.setFareLookupString(r1.getCarrierCode()+r1.getFareClassCode()+r1.getRuleNumber()+r1.getRuleTarriffNumber());
            	           return r1;
        	           }
        	       );
        
	        // Pairs whose list is null, meaning fares with no matching Record1, are dropped here,
	        // so unmatched fares are never written.
	        createFareLinkedToRulesByRecord1Key(fareRdd, record1Rdd)
	         .filter(t->t!=null && t._2!=null && t._1!=null)
	         .map(t->{FareAndRules fr = new FareAndRules(); fr.setFare(t._1); fr.setRecord1List(t._2); return fr;})
	         .filter(fr->fr!=null)
	         .saveAsTextFile("output");
	        	        
			// Measured after saveAsTextFile returns, so it covers the whole job including the
			// write.
			logger.info("runtime duration: "+Duration.between(start, LocalDateTime.now()).toString());
				
       sparkSession.stop();


	}
	
	/**
	 * Groups all Record1 entries by lookup string, pulls the grouped map onto the driver and
	 * broadcasts it; each fare then reads its own group and keeps every entry that passes
	 * performMatching, pairing the fare with a null list when there is no group or no match.
	 */
	private static JavaRDD<Tuple2<Fare, List<Record1>>> createFareLinkedToRulesByRecord1Key(JavaRDD<Fare> fareRdd, JavaRDD<Record1> record1Rdd) {

		logger.info("starting groupby and collect to map for record1");
		// collectAsMap brings every Record1 to the driver, so the whole grouped set has to fit in
		// driver memory.
		Map<String, Iterable<Record1>> mapRecord1 = record1Rdd.groupBy(x->x.getFareLookupString()).collectAsMap();
		logger.info("done groupby and collect to map for record1, now starting broadcast of map");
		
		Broadcast<Map<String,Iterable<Record1>>> record1MapbroadcastVar = sparkContext.broadcast(mapRecord1);
		logger.info("done broadcast of map, starting loop of fairs to join to rec1s");

		JavaRDD<Tuple2<Fare, List<Record1>>> matchedRec1Rdd = fareRdd.map(
			    f -> {
			        
			    	// Null when no Record1 shares the fare's key.
			    	Iterable<Record1> itrec1 = record1MapbroadcastVar.getValue().get(f.getRecord1Key());
			        if(itrec1!=null){
			          Iterator<Record1> rec1Iterator = itrec1.iterator();
			          // The grouped value is only an Iterable, so it is copied into a List to
			          // allow stream filtering.
			          List<Record1> rec1List = StreamSupport.stream(Spliterators.spliteratorUnknownSize(
			        		  rec1Iterator, Spliterator.ORDERED), false) .collect(Collectors.toList());
			          // All matching entries are kept, not just the first, so one fare can carry
			          // several Record1s.
			          List<Record1> matchedRec1List = rec1List.stream()
			        	        .filter(r -> Record1ToFareMatchingFunctions.performMatching(f, r)).collect(Collectors.toList());
			          if(matchedRec1List !=null && matchedRec1List.size()>0) {
			        	  return new Tuple2<>(f,matchedRec1List);
			          } else {
			        	  return new Tuple2<>(f,null);
			          }
			        } else {
                  	    return new Tuple2<>(f,null);
                    }
			        
			    }
			);	

		return matchedRec1Rdd;
	}

}
