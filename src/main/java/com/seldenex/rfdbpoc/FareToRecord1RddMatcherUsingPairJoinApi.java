/*
 * Reads fares, two Record1 files and a tariff cross-reference, whose paths come from the
 * faresAndRules bundle, and writes each fare with its chosen Record1 as text. The cross-reference
 * is collected into a driver map that the fare-mapping closure captures, so each fare gets a rule
 * tariff number. Record1 rows are grouped by carrier, fare class, rule number and rule tariff
 * number. Fares are keyed the same way and inner-joined to those groups. Within a group, the
 * matching Record1 with the lowest sequence number is attached. The total runtime is logged at the
 * end.
 */
package com.seldenex.rfdbpoc;

import com.aa.rpt.faresAndRules.FareToRuleCrossReference;
import com.aa.rpt.faresAndRules.InternationalFareAndRules;
import com.aa.rpt.faresAndRules.LineMapper;
import com.aa.rpt.faresAndRules.Record1;
import com.aa.rpt.faresAndRulesLinking.Record1ToFareMatchingFunctions;

import java.lang.invoke.MethodHandles;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;

import org.apache.spark.api.java.JavaPairRDD;
import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.sql.SparkSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import scala.Tuple2;

public class FareToRecord1RddMatcherUsingPairJoinApi {
	
	private static ResourceBundle faresAndRulesProperties = ResourceBundle.getBundle("faresAndRules");
	
	private static Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass() ); 
	
	static {
		logger.info("Completed initializing logger");
	}

	private static SparkSession sparkSession;

	private static DateTimeFormatter yyyyMMddFormatter = DateTimeFormatter.ofPattern("yyyyMMdd");

	static JavaRDD<FareToRuleCrossReference> fareToRuleTariffXRef;
	
	public static void main(String[] args) {
        String faresFilename = faresAndRulesProperties.getString("internationFaresFilename");
        String record1Filename1 = faresAndRulesProperties.getString("internationalRecord1Filename1");
        String record1Filename2 = faresAndRulesProperties.getString("internationalRecord1Filename2");
        String fareTariffNumberToRuleTariffNumberXrefFilename = faresAndRulesProperties.getString("internationalFareTariffNumberToRuleTariffNumberXrefFilename");
        
        LocalDateTime start = LocalDateTime.now();
        
        sparkSession = SparkSession.builder().appName(MethodHandles.lookup().lookupClass().getName()).getOrCreate();

        LineMapper lm = new LineMapper();
        // Today's date; formatting and parsing it with the same pattern gives back the same day,
        // which is passed to every match test.
        LocalDate date = LocalDate.parse(LocalDate.now().format(yyyyMMddFormatter), yyyyMMddFormatter);

    	// Captured by the fare-mapping lambda below, so Spark serializes a copy of the filled map
    	// into each task.
    	Map<Integer, Integer> fareToRuleXRef = new HashMap<>();
        // fill the cross reference on the driver so the fare mapping below sees it
        sparkSession.read().textFile(fareTariffNumberToRuleTariffNumberXrefFilename).javaRDD()
                .map(line -> lm.mapFareToRuleCrossReference(line))
                .collect()
                .forEach(xref -> {
					fareToRuleXRef.put(xref.getFareTariffNumber(), xref.getRuleTariffNumber());
                });		
        
        
        JavaPairRDD<String, List<Record1>> record1PairRdd = sparkSession.read().textFile(record1Filename1, record1Filename2).javaRDD()
                .filter(line -> line.startsWith("1")  && line.length() > 106)
                .map(line -> lm.mapRecord1(line))
                .map(r1 -> {
                	r1.setupLocationAfterPropertiesSet();
                	// Must list the same fields in the same order as the fare's record1Key, or the
                	// join finds nothing.
                	r1.setFareLookupString(r1.getCarrierCode()+ r1.getFareClassCode()+ r1.getRuleNumber()+ r1.getRuleTarriffNumber());
                	return r1;
                })
                .groupBy(r1 -> r1.getFareLookupString())
                .map(t -> {
                	List<Record1> r1List = new ArrayList<>();
                	t._2.forEach(r1 -> {
                		r1List.add(r1);
                	});
                	return r1List;
                } )
                .mapToPair(r1List -> new Tuple2<>(r1List.get(0).getFareLookupString(), r1List));


        sparkSession.read().textFile(faresFilename).javaRDD()
                .filter(line -> !line.startsWith("PIT"))
                .map(line -> lm.mapFare(line))
                .map(f ->  {
                	// Fares whose tariff number has no cross-reference entry get 0, so their join
                	// key ends in "0".
                	int ruleTariffNumber = 0;
                	if (fareToRuleXRef.containsKey(f.getTariffNumber()))
                		ruleTariffNumber = fareToRuleXRef.get(f.getTariffNumber());
                	f.setRuleTariffNumber(ruleTariffNumber);
                	f.setRecord1Key(f.getCarrierCode()+ f.getFareClassCode()+ f.getRuleNumber()+ f.getRuleTariffNumber());
                	f.setKey(f.getOriginCity()+ f.getDestinationCity()+ f.getCarrierCode()+ f.getFareClassCode()+ f.getRuleNumber()+ f.getRuleTariffNumber());
                	return f;
                })
                .mapToPair(f -> new Tuple2<>(f.getRecord1Key(), f))
                .join(record1PairRdd)
                .mapToPair(t -> {
                	InternationalFareAndRules fr = new InternationalFareAndRules();
                	fr.setFare(t._2._1);
                	
                	// Empty when no Record1 in the group matches; the fare is then written without
                	// a Record1.
                	Optional<Record1> record1Optional = 
                			t._2._2.stream()
                			.filter(r1 -> Record1ToFareMatchingFunctions.performMatching(fr.getFare(), r1, date))
                			.min(Comparator.comparing(Record1::getSequenceNumber));

                			if (record1Optional.isPresent())
                				fr.setRecord1(record1Optional.get());
                			String rec2Lookup = fr.getFare().getCarrierCode()+
                					fr.getFare().getRuleNumber()+
                					fr.getFare().getRuleTariffNumber();
                	
                        return new Tuple2<>(rec2Lookup, fr);
                })
                .map(pair -> pair._2)                
                .saveAsTextFile("joinApioutput");

		sparkSession.stop();
		
		// Measured from the start captured before the session was built, so it includes Spark
		// startup.
		logger.info("runtime duration: "+ Duration.between(start, LocalDateTime.now()).toString());
	}

}
