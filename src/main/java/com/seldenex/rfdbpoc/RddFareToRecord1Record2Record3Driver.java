/*
 * A Spark job that links international fares to their rule records. File names come from the
 * faresAndRules bundle. The cross reference and the grouped records 1, 2 and 3 are collected on
 * the driver and broadcast. Each fare is then mapped on the executors to its lowest-sequence
 * matching Record1, then Record2 and its Record3 list. Only fares that found a Record1 are saved
 * as text, after which the driver sleeps until interrupted. The rules file is read three times,
 * once for each record type.
 */
package com.seldenex.rfdbpoc;

import com.aa.rpt.faresAndRules.InternationalFare;
import com.aa.rpt.faresAndRules.InternationalFareAndRules;
import com.aa.rpt.faresAndRules.LineMapper;
import com.aa.rpt.faresAndRules.Record1;
import com.aa.rpt.faresAndRules.Record2;
import com.aa.rpt.faresAndRules.Record3;
import com.aa.rpt.faresAndRulesLinking.Record1ToFareMatchingFunctions;
import com.aa.rpt.faresAndRulesLinking.Record2ToFareAndRecord1MatchingFunctions;

import java.lang.invoke.MethodHandles;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.broadcast.Broadcast;
import org.apache.spark.sql.SparkSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import scala.Tuple2;

//Spark test program linking fares to their record 1s, record 2s and record 3s

public class RddFareToRecord1Record2Record3Driver {

  /**
   * The bundle is loaded from the classpath when the class initializes. Each getString throws
   * MissingResourceException if its key is absent.
   */
  private static ResourceBundle faresAndRulesProperties =
      ResourceBundle
          .getBundle("faresAndRules");

  private static Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());
  static {
    logger.info("Completed initializing logger");
  }

  /**
   * Both fields are used only on the driver; lambdas capture the broadcast handles instead.
   */
  private static SparkSession sparkSession;
  private static JavaSparkContext sparkContext;

  private static DateTimeFormatter yyyyMMddFormatter = DateTimeFormatter.ofPattern("yyyyMMdd");

  public static void main(String[] args) {

    LocalDateTime start = LocalDateTime.now();

    String faresFilename = faresAndRulesProperties.getString("faresFilename");
    // This one file supplies all three record types; each pipeline filters it by the line's
    // leading digit.
    String rulesFilename = faresAndRulesProperties.getString("record1Filename");
    String fareTariffNumberToRuleTariffNumberXrefFilename = faresAndRulesProperties.getString("fareTariffNumberToRuleTariffNumberXrefFilename");

    sparkSession = SparkSession
        .builder()
        .appName(MethodHandles.lookup().lookupClass().getName())
        .getOrCreate();

    sparkContext = JavaSparkContext.fromSparkContext(sparkSession.sparkContext());
    // The lambdas capture this mapper, so Spark serializes it into every task closure.
    LineMapper lm = new LineMapper();

    // Formatting today as yyyyMMdd and parsing it back yields today's date. It is fixed on the
    // driver and shipped to every Record1 match.
    LocalDate date =
        LocalDate.parse(LocalDate.now().format(yyyyMMddFormatter), yyyyMMddFormatter);

    //Broadcast and use FareToRuleXRef
    Broadcast<Map<Integer, Integer>> fareToRuleXrefbroadcastVar = sparkContext.broadcast(sparkSession.read()
        .textFile(fareTariffNumberToRuleTariffNumberXrefFilename).javaRDD()
        .map(
            line -> lm.mapFareToRuleCrossReference(line)
        )
        .collect()
        .stream()
        .collect(Collectors.toMap(xref -> xref.getFareTariffNumber(), xref -> xref.getRuleTariffNumber()))
    );

    //Fares
    JavaRDD<InternationalFare> fareRdd =
        sparkSession.read().textFile(faresFilename)
            .javaRDD()
            .filter(line -> !line.startsWith("PIT") && line.length() > 250)
            .map(line -> lm.mapFare(line))
            .map(f -> {
              //setting ruleTarriffNumber on the fare
              int ruleTariffNumber = 0;

              // The broadcast map was built on the driver with toMap, so a repeated fare tariff
              // number stops the job before this point. A tariff missing from it leaves rule
              // tariff 0.
              if (fareToRuleXrefbroadcastVar.getValue().containsKey(f.getTariffNumber())) {
                ruleTariffNumber = fareToRuleXrefbroadcastVar.getValue().get(f.getTariffNumber());
              }
              f.setRuleTariffNumber(ruleTariffNumber);
              // Each part is trimmed. The result must equal a Record1 fareLookupString exactly,
              // because it is the key into the broadcast Record1 map. For example, "AA ", "Y ",
              // "1234" and 5 give "AAY12345".
              f.setRecord1Key(f.getCarrierCode().trim() + f.getFareClassCode().trim() + f.getRuleNumber().trim() + f.getRuleTariffNumber());

              f.setKey(f.getOriginCity().trim() + f.getDestinationCity().trim() +
                  f.getCarrierCode().trim() + f.getFareClassCode().trim() +
                  f.getRuleNumber().trim() + f.getRuleTariffNumber());

              return f;
            });

    //Record1s
    JavaRDD<Record1> record1Rdd =
        sparkSession.read().textFile(rulesFilename)
            .javaRDD()
            .filter(line -> (line.startsWith("1") && line.length() > 106))
            .map(line -> lm.mapRecord1(line))
            //set fields based off of externalizable data
            .map(r -> {
              // An exception from setup is not caught here, so it fails the Spark task.
              r.setupLocationAfterPropertiesSet();
              return r;
            })
            //tie back to the fare based off of carrier fareClassCode RuleNumber Rule Tariff Number
            //InternationalFare has fields - fareClassCode, carrier, ruleNumber, RuleTariffnumber
            .map(r -> {
              r.setFareLookupString(r.getCarrierCode() + r.getFareClassCode() + r.getRuleNumber() + r.getRuleTarriffNumber());
              return r;
            })
        ;

    // count() is an action that runs the whole Record1 pipeline. The RDD is not cached, so groupBy
    // later reads and parses the file again.
    logger.info("count of rec1 in rdd:" + record1Rdd.count());

    //Record2s
    JavaRDD<Record2> record2Rdd =
        sparkSession.read().textFile(rulesFilename)
            .javaRDD()
            .filter(line -> (line.startsWith("2") && line.substring(12, 15).equals("005")))
            .map(line -> lm.mapRecord2(line))
            .map(r2 -> {
              r2.setupLocationAfterPropertiesSet();
              return r2;
            })
            .map(r2 -> {
              // Carrier + rule + rule tariff, without the fare class, which matches the lookup
              // string that fares build for Record2.
              r2.setFareLookUpString(r2.getCarrierCode() + r2.getRuleNumber() + r2.getRuleTariffNumber());
              return r2;
            })
        ;

    //Record3s
    JavaRDD<Record3> record3Rdd =
        sparkSession.read().textFile(rulesFilename)
            .javaRDD()
            .filter(line -> (line.startsWith("3") && line.substring(2, 5).equals("005")))
            .map(line -> lm.mapRecord3(line))
            .map(r3 -> {
              r3.setRecord2LookupString(r3.getCategoryNumber() + r3.getTableNumber());
              return r3;
            });

    logger.info("starting groupby and collect to map for record1");
    // groupBy shuffles the records and each group's Iterable is copied into an ArrayList. All
    // groups are then collected into driver memory. Keys are unique after groupBy, so toMap cannot
    // hit a duplicate here.
    Map<String, List<Record1>> mapRecord1 =
        record1Rdd.groupBy(r -> r.getFareLookupString())
            .map(tuple -> {
              List<Record1> r1List = new ArrayList<>();
              tuple._2.forEach(r1 -> r1List.add(r1));
              return new Tuple2<String, List<Record1>>(tuple._1, r1List);
            })
            .collect()
            .stream()
            .collect(Collectors.toMap(t -> t._1, t -> t._2));

    logger.info("done groupby and collect to map for record1, now starting broadcast of map");
    // Broadcasting ships one read-only copy to each executor, and the fare lambdas read it through
    // getValue.
    Broadcast<Map<String, List<Record1>>> record1MapbroadcastVar = sparkContext.broadcast(mapRecord1);

    logger.info("starting groupby and collect to map for record2");
    Map<String, List<Record2>> mapRecord2 =
        record2Rdd.groupBy(r2 -> r2.getFareLookUpString())
            .map(tuple -> {
              List<Record2> r2List = new ArrayList<>();
              tuple._2.forEach(r2 -> r2List.add(r2));
              return new Tuple2<String, List<Record2>>(tuple._1, r2List);
            })
            .collect()
            .stream()
            .collect(Collectors.toMap(t -> t._1, t -> t._2));

    logger.info("done groupby and collect to map for record2, now starting broadcast record2 of map");
    Broadcast<Map<String, List<Record2>>> record2MapbroadcastVar = sparkContext.broadcast(mapRecord2);

    logger.info("starting groupby and collect to map for record3");
    // Same pattern as for Record1, keyed by category and table numbers, which are what
    // getMatchedRecord3List looks up.
    Map<String, List<Record3>> mapRecord3 =
        record3Rdd.groupBy(r3 -> r3.getRecord2LookupString())
            .map(tuple -> {
              List<Record3> r3List = new ArrayList<>();
              tuple._2.forEach(r3 -> r3List.add(r3));
              return new Tuple2<String, List<Record3>>(tuple._1, r3List);
            })
            .collect()
            .stream()
            .collect(Collectors.toMap(t -> t._1, t -> t._2));

    logger.info("done groupby and collect to map for record3, now starting broadcast record3 of map");
    Broadcast<Map<String, List<Record3>>> record3MapbroadcastVar = sparkContext.broadcast(mapRecord3);

    logger.info("done broadcast of map, starting loop of fairs to join to rec1s");

    // fareRdd is lazy; reading, mapping and matching of fares all run inside the saveAsTextFile
    // action.
    fareRdd
        //match record 1s. For every fare, a fare and r1 are produced
        .map(f -> {

          InternationalFareAndRules fr = new InternationalFareAndRules();
          fr.setFare(f);

          // A fare whose key has no group keeps a null Record1 and is dropped by the later filter.
          if (record1MapbroadcastVar.getValue().get(f.getRecord1Key()) != null) {

            // Among matches, the lowest sequence number wins. Which of several equal numbers wins
            // depends on the order of the group's list.
            Optional<Record1> record1Optional =
                record1MapbroadcastVar.getValue().get(f.getRecord1Key())
                    .stream()
                    .filter(r1 -> Record1ToFareMatchingFunctions.performMatching(f, r1, date))
                    .min(Comparator.comparing(Record1::getSequenceNumber))
                    ;

            if (record1Optional.isPresent()) {
              // Record2 matching is attempted only once a Record1 has been chosen.
              fr.setRecord1(record1Optional.get());

              //Match record 2s. For every record 2 produce Fare record1 and record2
              String lookupStr = f.getCarrierCode() + f.getRuleNumber() + f.getRuleTariffNumber();

              if (record2MapbroadcastVar.getValue().get(lookupStr) != null) {
                List<Record2> r2List = record2MapbroadcastVar.getValue().get(lookupStr);
                if (r2List != null && r2List.size() > 0) {
                  // LocalDate.now() is read on the executor for each Record2 candidate, not taken
                  // from the driver's date.
                  Optional<Record2> record2Optional =
                      r2List
                          .stream()
                          .filter(r2 -> Record2ToFareAndRecord1MatchingFunctions.performMatching(fr, r2, LocalDate.now()))
                          .min(Comparator.comparing(Record2::getSequenceNumber))
                      ;

                  if (record2Optional.isPresent()) {
                    Record2 rec2 = record2Optional.get();
                    fr.setRecord2(rec2);

                    //Match Record3s. For every record3 produce Fare, Record1, Record2 and Record 3s
                    List<Record3> rec3List = Record2ToFareAndRecord1MatchingFunctions.getMatchedRecord3List(rec2, record3MapbroadcastVar.getValue());
                    //TODO: check into if possibility of multiple of the same key mapping to the optional

                    if (rec3List != null) {
                      // A null list leaves the Record2's Record3 list as the mapper built it.
                      rec2.setRecord3List(rec3List);
                    }
                  }
                }
              }
            }
          }
          // A fare is kept even when no Record2 matched. Only fares with a Record1 reach the
          // relative "newoutput" directory, one part file per partition; Spark refuses to write if
          // that directory already exists.
          return fr;
        })
        .filter(f -> f.getRecord1() != null)
        .saveAsTextFile("newoutput");

    // saveAsTextFile blocks until the job ends, so this duration covers the whole run.
    logger.info("runtime duration: " + Duration.between(start, LocalDateTime.now()).toString());

    // main never returns normally; the loop repeats every minute.
    while (true) {
      logger.info("sleeping until killed:" + LocalDateTime.now());
      try {
        Thread.sleep(60000);
      } catch (InterruptedException e) {
        // Only an interrupt of the main thread stops the Spark session and exits the JVM with
        // status 0.
        logger.info("Got interrupted exception, exiting.");
        sparkSession.stop();
        System.exit(0);
      }
    }
  }

}
