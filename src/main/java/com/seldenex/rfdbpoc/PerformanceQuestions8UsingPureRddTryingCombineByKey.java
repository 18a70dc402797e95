/*
 * Spark job that links fares to Record1 rule lines read from three files named in the
 * faresAndRules bundle. Cross-reference rows are collected on the driver and broadcast, so each
 * fare can get a rule tariff number and a join key. Fares and Record1s are each grouped per key
 * with combineByKey, unioned, and combined again so one value holds both lists. For each fare, the
 * lowest-sequence Record1 that matches on today's date is kept, and the results are counted and
 * written as text. main assigns sparkSession and sparkContext, which
 * createFareLinkedToRulesByRecord1Key needs before it can be called.
 */
package com.seldenex.rfdbpoc;

import com.aa.rpt.faresAndRules.FareToRuleCrossReference;
import com.aa.rpt.faresAndRules.InternationalFare;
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
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.apache.spark.api.java.JavaPairRDD;
import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.api.java.function.Function;
import org.apache.spark.api.java.function.Function2;
import org.apache.spark.broadcast.Broadcast;
import org.apache.spark.sql.SparkSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.batch.item.file.mapping.DefaultLineMapper;
import org.springframework.context.support.ClassPathXmlApplicationContext;

import scala.Tuple2;

public class PerformanceQuestions8UsingPureRddTryingCombineByKey {

    /**
     * Built when the class loads, so a missing applicationContext.xml or missing line-mapper bean
     * fails class initialisation before main runs.
     */
    private static ClassPathXmlApplicationContext springContext = new ClassPathXmlApplicationContext("applicationContext.xml");
    private static DefaultLineMapper<Record1> record1LineMapper = springContext.getBean("record1LineMapper",DefaultLineMapper.class);
    private static DefaultLineMapper<FareToRuleCrossReference> tariffCrossReferenceLineMapper = springContext.getBean("tariffCrossReferenceLineMapper", DefaultLineMapper.class);
    /**
     * Supplies the three input paths that main reads; a missing key makes getString throw.
     */
    private static ResourceBundle faresAndRulesProperties = ResourceBundle.getBundle("faresAndRules");
    private static Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());
    /**
     * Both Spark fields stay null until main sets them; the static helper below broadcasts through
     * sparkContext.
     */
    private static SparkSession sparkSession;
    private static JavaSparkContext sparkContext;
    private static DateTimeFormatter yyyyMMddFormatter;
    static {
        logger.info("Completed initializing logger");
        yyyyMMddFormatter = DateTimeFormatter.ofPattern("yyyyMMdd");
    }

    public static void main(String[] args) {

        LocalDateTime start = LocalDateTime.now();
        String faresFilename = faresAndRulesProperties.getString("faresFilename");
        String record1Filename = faresAndRulesProperties.getString("record1Filename");
        String fareTariffNumberToRuleTariffNumberXrefFilename = faresAndRulesProperties.getString("fareTariffNumberToRuleTariffNumberXrefFilename");
        sparkSession = SparkSession.builder().appName(MethodHandles.lookup().lookupClass().getName()).getOrCreate();

        sparkContext = JavaSparkContext.fromSparkContext(sparkSession.sparkContext());

        // The line number passed to mapLine is always 1, whatever the line's real position in the
        // file.
        JavaRDD<FareToRuleCrossReference> fareToRuleTariffXRefRdd = sparkSession.read().textFile(fareTariffNumberToRuleTariffNumberXrefFilename).javaRDD()
                .map(line->tariffCrossReferenceLineMapper.mapLine(line,1));

        // Filled on the driver from the collected rows; if a fare tariff number appears twice, the
        // row put last wins.
        Map<Integer,Integer> fareToRuleXRef = new HashMap<>();

        fareToRuleTariffXRefRdd.collect().forEach(xref->{
            fareToRuleXRef.put(xref.getFareTariffNumber(), xref.getRuleTariffNumber()); });

        // Broadcasting ships one read-only copy of the map to each executor instead of capturing
        // it in every task closure.
        Broadcast<Map<Integer,Integer>> fareToRuleXrefbroadcastVar = sparkContext.broadcast(fareToRuleXRef);

        LineMapper lm = new LineMapper();
        // Formatting today as yyyyMMdd and parsing it back gives today's LocalDate; it is captured
        // once on the driver, so every task matches against the same day.
        LocalDate date = LocalDate.parse(LocalDate.now().format(yyyyMMddFormatter),yyyyMMddFormatter);

        // Keeps only lines that do not start with "PIT" and are longer than 250 characters before
        // they are parsed as fares.
        JavaPairRDD<String,InternationalFare> fareRdd = sparkSession.read().textFile(faresFilename).javaRDD().filter(line->!line.startsWith("PIT")&&line.length()>250)
                .map(line->lm.mapFare(line)).mapToPair(f->{
                    // A fare tariff with no cross-reference entry gets rule tariff 0, so its keys
                    // end in "0".
                    int ruleTariffNumber=0;
                    if(fareToRuleXrefbroadcastVar.getValue().containsKey(f.getTariffNumber())){
                        ruleTariffNumber = fareToRuleXrefbroadcastVar.getValue().get(f.getTariffNumber());
                    }
                    f.setRuleTariffNumber(ruleTariffNumber);
                    // The Record1 key is the trimmed carrier, fare class and rule number followed
                    // by the rule tariff; e.g. "XX", "ABC", "0100" and 21 give "XXABC010021". The
                    // wider key also puts origin and destination in front.
                    f.setRecord1Key(f.getCarrierCode().trim()+f.getFareClassCode().trim()+f.getRuleNumber().trim()+f.getRuleTariffNumber());
                    f.setKey(f.getOriginCity().trim()+f.getDestinationCity().trim()+f.getCarrierCode().trim()+f.getFareClassCode().trim()+f.getRuleNumber().trim()+f.getRuleTariffNumber());
                    return new Tuple2<>(f.getRecord1Key(),f);//returns a tuple with key of carrier+fareClass+ruleNumber+ruleTariffNumb
                });

        JavaPairRDD<String,Record1> record1Rdd = sparkSession.read().textFile(record1Filename).javaRDD().filter(line->line.startsWith("1"))
                .map(line->record1LineMapper.mapLine(line,1))
                .map(r->{
                    // Called on each parsed record before its lookup string is built from the
                    // record's fields.
                    r.setupLocationAfterPropertiesSet();
                    return r;
                })
                .mapToPair(r->{
                    // This string must equal a fare's record1Key for the two to meet in the later
                    // combineByKey; here the fields are joined as returned, without trim().
                    r.setFareLookupString(r.getCarrierCode()+r.getFareClassCode()+r.getRuleNumber()+r.getRuleTarriffNumber());
                    return new Tuple2<>(r.getFareLookupString(),r);
                });

        // createCombiner for fares: wraps the first fare of a key in a one-element list and leaves
        // the Record1 list unset, which later steps read as "no Record1s".
        Function<InternationalFare, InternationalFaresOrRulesByRecord1Key> fareToFareOrRule = f->{
            InternationalFaresOrRulesByRecord1Key fr = new InternationalFaresOrRulesByRecord1Key();
            List<InternationalFare> list = new ArrayList<>();
            list.add(f);
            fr.setFaresList(list);
            return fr;
        };

        // mergeValue appends further fares of the same key within a partition, mutating and
        // returning the accumulator.
        Function2<InternationalFaresOrRulesByRecord1Key, InternationalFare,InternationalFaresOrRulesByRecord1Key > mergeFareWithFareOrRule = (fr,fare)->{
            fr.getFaresList().add(fare);
            return fr;
        };

        // mergeCombiners concatenates accumulators from different partitions into fr1.
        Function2<InternationalFaresOrRulesByRecord1Key,InternationalFaresOrRulesByRecord1Key,InternationalFaresOrRulesByRecord1Key> combineFareOrRuleWithFareOrRule = (fr1,fr2)->{
            fr1.getFaresList().addAll(fr2.getFaresList());
            return fr1;
        };

        JavaPairRDD<String,InternationalFaresOrRulesByRecord1Key> combinedRdd =
                fareRdd.combineByKey(fareToFareOrRule, mergeFareWithFareOrRule,combineFareOrRuleWithFareOrRule);

        // Same three-function pattern as for fares, but only the Record1 list is set, so each
        // accumulator here carries Record1s alone.
        Function<Record1,InternationalFaresOrRulesByRecord1Key> record1ToFareOrRule = r1->{
            InternationalFaresOrRulesByRecord1Key fr = new InternationalFaresOrRulesByRecord1Key();
            List<Record1> list = new ArrayList<>();
            list.add(r1);
            fr.setRecord1List(list);
            return fr;
        };

        Function2<InternationalFaresOrRulesByRecord1Key, Record1,InternationalFaresOrRulesByRecord1Key > mergeRecord1WithFareOrRule = (fr,r1)->{
            fr.getRecord1List().add(r1);
            return fr;
        };

        Function2<InternationalFaresOrRulesByRecord1Key,InternationalFaresOrRulesByRecord1Key,InternationalFaresOrRulesByRecord1Key> combineFareOrRuleWithFareOrRule2 = (fr1,fr2)->{
            fr1.getRecord1List().addAll(fr2.getRecord1List());
            return fr1;
        };

        JavaPairRDD<String,InternationalFaresOrRulesByRecord1Key> combinedR1Rdd =
                record1Rdd.combineByKey(record1ToFareOrRule, mergeRecord1WithFareOrRule,combineFareOrRuleWithFareOrRule2);

        // union does not merge keys; a key present on both sides appears twice, once with fares
        // and once with Record1s.
        JavaPairRDD<String,InternationalFaresOrRulesByRecord1Key> combinedFaresOrRules = combinedRdd.union(combinedR1Rdd);

        // Each input carries just one list kind, so the new value adopts whichever list is
        // non-null, reusing that list object rather than copying it.
        Function<InternationalFaresOrRulesByRecord1Key, InternationalFaresAndRulesByRecord1Key2> faresOrRulesToFaresAndRulesInit = fr-> {
            InternationalFaresAndRulesByRecord1Key2 fandr = new InternationalFaresAndRulesByRecord1Key2();
            if(fr.getFaresList()!=null)//checks the record that is being sent to see if it is a fare or rule,
                fandr.setFaresList(fr.getFaresList());
            else
                fandr.setRecord1List(fr.getRecord1List());

            return fandr;
        };

        // For each list kind, the value adopts the incoming list if it has none yet, or appends to
        // it; null incoming lists are skipped.
        Function2<InternationalFaresAndRulesByRecord1Key2, InternationalFaresOrRulesByRecord1Key,InternationalFaresAndRulesByRecord1Key2 > mergeFareOrRuleWithFareAndRule = (fandr,forr)->{
            if(fandr.getFaresList()==null && forr.getFaresList()!=null)
                fandr.setFaresList(forr.getFaresList());
            else
            if(fandr.getFaresList()!=null && forr.getFaresList()!=null)
                fandr.getFaresList().addAll(forr.getFaresList());
            if(fandr.getRecord1List()==null && forr.getRecord1List()!=null)
                fandr.setRecord1List(forr.getRecord1List());
            else
            if(fandr.getRecord1List()!=null && forr.getRecord1List()!=null)
                fandr.getRecord1List().addAll(forr.getRecord1List());
            return fandr;
        };

        // Null lists on either side are replaced with empty ones before addAll, so after a merge
        // both lists are non-null even if one side had none; such a key passes the next filter and
        // yields an empty result that the final filter drops.
        Function2<InternationalFaresAndRulesByRecord1Key2,InternationalFaresAndRulesByRecord1Key2,InternationalFaresAndRulesByRecord1Key2> combineFareAndRuleWithFareAndRule = (fr1,fr2)->{
            if(fr1.getFaresList()==null){
                List<InternationalFare> tmpList = new ArrayList();
                fr1.setFaresList(tmpList);
            }
            if(fr2.getFaresList()==null){
                List<InternationalFare> tmpList = new ArrayList();
                fr2.setFaresList(tmpList);
            }
            fr1.getFaresList().addAll(fr2.getFaresList());

            if(fr1.getRecord1List()==null){
                List<Record1> tmpList = new ArrayList();
                fr1.setRecord1List(tmpList);
            }
            if(fr2.getRecord1List()==null){
                List<Record1> tmpList = new ArrayList();
                fr2.setRecord1List(tmpList);
            }
            fr1.getRecord1List().addAll(fr2.getRecord1List());
            return fr1;
        };

        // Combining the union brings each key's fares and Record1s into one value.
        JavaRDD<List<InternationalFareAndRules>> matchedFaresToRecord1Rdd = combinedFaresOrRules.combineByKey(faresOrRulesToFaresAndRulesInit,mergeFareOrRuleWithFareAndRule,combineFareAndRuleWithFareAndRule)
                .filter(pair->{//keep only keys that have both fares and Record1s
                    return pair._2.getFaresList()!=null && pair._2.getRecord1List()!=null;
                })
                .map(pair->{
                    // For every fare, the key's Record1s are filtered with performMatching on the
                    // captured date and the one with the smallest sequence number wins; e.g.
                    // matches with sequence 300 and 100 give the 100 record. Fares with no
                    // matching Record1 are left out.
                    List<InternationalFareAndRules> listMatchFound = new ArrayList<>();
                    pair._2.getFaresList().stream().forEach(f->{
                        InternationalFareAndRules fandr = new InternationalFareAndRules();
                                Optional<Record1> record1Optional = pair._2.getRecord1List().stream().filter(r->Record1ToFareMatchingFunctions.performMatching(f,r,date))
                                        .min(Comparator.comparing(Record1::getSequenceNumber));
                        if(record1Optional.isPresent()) {
                            fandr.setFare(f);
                            fandr.setRecord1(record1Optional.get());
                            listMatchFound.add(fandr);
                        }
                    });
                    return listMatchFound;
                })
                .filter(matched->matched.size()>0);//if no matchRecord was found of each fare in the list, remove the list for further processing

        // count is the first action and runs the whole lineage; the RDD is not cached, so
        // saveAsTextFile below computes it again.
        logger.info("count matchedFaresToRecord1Rdd:"+matchedFaresToRecord1Rdd.count());

        // Writes one part file per partition under the relative directory "debugoutput", each line
        // the toString of a list; Hadoop output fails if that directory already exists.
        matchedFaresToRecord1Rdd.saveAsTextFile("debugoutput");


        // The measured span starts before the Spark session is created, so it includes startup
        // time.
        logger.info("runtime duration: " + Duration.between(start, LocalDateTime.now()).toString());

        sparkSession.stop();
    }

    /**
     * Broadcast-join variant: Record1s are grouped by lookup string, pulled to the driver and
     * broadcast, then each fare is looked up by its record1Key. Unlike main, it keeps every
     * matching Record1 rather than the lowest sequence, and pairs the fare with null when the key
     * is absent or nothing matches. sparkContext must already be set by main.
     */
    private static JavaRDD<Tuple2<InternationalFare,List<Record1>>> createFareLinkedToRulesByRecord1Key(JavaRDD<InternationalFare> fareRdd, JavaRDD<Record1> record1Rdd) {

        logger.info("starting groupby and collect to map for record1");

        // collectAsMap moves every group to the driver, so all Record1s must fit in driver memory.
        Map<String,Iterable<Record1>> mapRecord1 = record1Rdd.groupBy(record->record.getFareLookupString())
                .collectAsMap();

        logger.info("done groupby and collect to map for record1, now starting broadcast of map");

        Broadcast<Map<String,Iterable<Record1>>> record1MapbroadcastVar = sparkContext.broadcast(mapRecord1);

        logger.info("done broadcast of map, starting loop of fairs to join to rec1s");

        LocalDate date = LocalDate.parse(LocalDate.now().format(yyyyMMddFormatter),yyyyMMddFormatter);
        return fareRdd.map(f->{
            logger.debug(String.format("carrier:%s,orig:%s,dest:%sfareClass:%s,ruleNum:%s,ruleTariffNumb:%s",
                    f.getCarrierCode(), f.getOriginCity(),f.getDestinationCity(),f.getFareClassCode(),f.getRuleNumber(),f.getRuleTariffNumber()));

            // Lookup uses the fare's record1Key, which main sets; a fare without one finds no
            // group.
            Iterable<Record1> itrec1 = record1MapbroadcastVar.getValue().get(f.getRecord1Key());

            if(itrec1!=null) {
                Iterator<Record1> rec1Iterator = itrec1.iterator();
                // The grouped Iterable is turned into a List so it can be streamed and filtered.
                List<Record1> rec1List = StreamSupport.stream(Spliterators.spliteratorUnknownSize(rec1Iterator, Spliterator.ORDERED), false).collect(Collectors.toList());
                List<Record1> matchedRec1List = rec1List.stream().filter(r -> Record1ToFareMatchingFunctions.performMatching(f, r, date)).collect(Collectors.toList());
                if (matchedRec1List != null && matchedRec1List.size() > 0) {
                    return new Tuple2<InternationalFare, List<Record1>>(f, matchedRec1List);
                }
                return new Tuple2<InternationalFare, List<Record1>>(f,null);
            }
            return new Tuple2<InternationalFare, List<Record1>>(f,null);
        });
    }
}
