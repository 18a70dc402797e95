/*
 * Links fare lines to rule records with Spark. The constructor stores the fare and rule text RDDs,
 * the indicator, and a fare-tariff-to-rule-tariff cross-reference RDD; link then dispatches on the
 * indicator to doLink. doLink collects the cross-reference to the driver and broadcasts the
 * Record2 and Record3 groups as maps. It inner-joins fares to Record1 groups on a composed string
 * key, then for each fare picks the lowest-sequence matching Record1 and Record2 and attaches
 * Record3 lists. The two doAPLocationAndPerTravelDateRange overloads take linked records, pair
 * each with each day offset and keep the pairs that pass advance-purchase rules, either returning
 * them or writing them as text.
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
import com.aa.rpt.faresAndRulesLinking.SparkHelper;
import com.aa.rpt.faresAndRulesPostLinking.AdvancedPurchase;

import java.lang.invoke.MethodHandles;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.spark.api.java.JavaPairRDD;
import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.broadcast.Broadcast;
import org.apache.spark.sql.SparkSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import scala.Tuple2;

public class RddFareToRecord1Record2Record3DriverRefactoredSaveBeforeMajorRefactor {

    //single point of creation for logger
    private static Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());
    /**
     * Held so finalize can stop it; sparkContext below is used to broadcast the lookup maps and to
     * parallelize the day offsets.
     */
    private SparkSession sparkSession;
    private JavaSparkContext sparkContext;

    /**
     * Only 'I' or 'D', enforced by the constructor; link runs doLink only for 'I'.
     */
    private char internationalOrDomesticIndicator;

    /**
     * Cross-reference lines, read from a file path in the constructor; doLink maps each through
     * LineMapper and collects them into a map.
     */
    private JavaRDD<String> fareXrefRdd;
    private JavaRDD<String> rulesRdd;
    private JavaRDD<String> faresRdd;

    //logger initialization
    static {
        logger.info("Completed initializing logger");
    }


    public RddFareToRecord1Record2Record3DriverRefactoredSaveBeforeMajorRefactor(JavaRDD<String> faresTextRdd,
                                                                                 JavaRDD<String> rulesTextRdd,
                                                                                 String fareTariffNumberToRuleTariffNumberXrefFilename,
                                                                                 char internationalOrDomesticIndicator,
                                                                                 SparkSession sparkSession,
                                                                                 JavaSparkContext sparkContext
    ) throws RuntimeException{
        // Checked before any field is set or the cross-reference file is opened, so a bad
        // indicator fails before any Spark work.
        if (internationalOrDomesticIndicator != 'I' && internationalOrDomesticIndicator != 'D') {
            throw new RuntimeException("4th param must be either D or I");
        }

        this.internationalOrDomesticIndicator = internationalOrDomesticIndicator;

        this.sparkSession = sparkSession;

        this.sparkContext = sparkContext;

        // The cross-reference comes from a file name, while fares and rules arrive as RDDs the
        // caller has already built.
        fareXrefRdd = new SparkHelper().getRddOfStrings(fareTariffNumberToRuleTariffNumberXrefFilename);
        rulesRdd=rulesTextRdd;
        faresRdd=faresTextRdd;
    }

    /**
     * this method uses a hybrid approach of for loops, functional programming, spark.
     */
    private JavaRDD<InternationalFareAndRules> doLink(JavaRDD<String> fareXrefRdd,
                                                      JavaRDD<String> rulesRdd,
                                                      JavaRDD<String> faresRdd, LocalDate linkAsOfDate) {

        // Captured by the executor-side lambdas below, so Spark has to serialize it along with
        // each task.
        LineMapper lm = new LineMapper();

        // Collects the whole cross-reference to the driver as fare tariff number to rule tariff
        // number; Collectors.toMap throws IllegalStateException if two lines share a fare tariff
        // number. The closures below capture this map, so each task receives its own copy.
        Map<Integer, Integer> fareToRuleXRef=
                fareXrefRdd.map(
                        line -> lm.mapFareToRuleCrossReference(line)
                )
                        .collect().stream().collect(Collectors.toMap(
                        xref -> xref.getFareTariffNumber(),
                        xref -> xref.getRuleTariffNumber())
                );

        // Groups Record1 lines (starting with '1' and longer than 106 chars) by a composite key.
        // Integer.valueOf drops leading zeros from the tariff field: carrier "XX", fare class
        // "Y1", rule "0100" and tariff "012" give "XXY1010012", which matches a fare key built
        // from the int 12.
        JavaPairRDD<String, List<String>> record1PairRdd =
                rulesRdd
                .filter(
                        line -> (line.startsWith("1") && line.length() > 106)

                ).groupBy(
                        // key = carrier, fare class, rule number, rule tariff number
                        //this model could be made cleaner by using a POJO (without Row or Bean annotations)
                        //  and then applying spark Encoding and column labels
                        line -> line.substring(5, 8).trim() +
                                line.substring(12, 20).trim() +
                                line.substring(8, 12).trim() +
                                Integer.valueOf(line.substring(2, 5).trim())

                ).mapToPair( t ->{
                    // Copies the grouped Iterable into a List, so the pair value has the
                    // List<String> type that record1PairRdd declares.
                    List<String> strList= new ArrayList<>();
                    t._2.forEach(
                            str ->{
                                strList.add(str);
                            }
                    );
                    return new Tuple2<String,List<String>>(t._1,strList);
                });



        // Record2 lines with "005" at chars 12-15, keyed without the fare class. The groups are
        // collected to the driver and broadcast, so the whole map must fit in driver memory.
        // groupBy already makes the keys unique, so toMap never meets a duplicate.
        Broadcast<Map<String,List<String>>> record2MapbroadcastVar =
                sparkContext.broadcast(
                        rulesRdd.filter(
                                line -> line.startsWith("2") && line.substring(12, 15).equals("005")
                        ).groupBy(
                                // key = carrier, rule number, rule tariff number
                                line -> line.substring(5, 8).trim() +
                                        line.substring(8, 12).trim() +
                                        Integer.valueOf(line.substring(2, 5).trim())
                        ).map(
                                irs->{
                                    List<String> r2StrList=new ArrayList<>();
                                    irs._2.forEach(r2str -> r2StrList.add(r2str));
                                    return new Tuple2<String,List<String>>(irs._1,r2StrList);
                                }
                        ).collect()
                                .stream()
                                .collect(
                                        Collectors.toMap(
                                                t -> t._1,
                                                t -> t._2
                                        )
                                )
                );



        // Record3 lines with "005" at chars 2-5 are parsed on the executors and grouped by
        // category number combined with table number; the broadcast map is later passed to
        // getMatchedRecord3List.
        Broadcast<Map<String,List<Record3>>> record3MapbroadcastVar=
                sparkContext.broadcast(
                        rulesRdd.filter(
                                line -> line.startsWith("3") && line.substring(2, 5).equals("005")
                        ).map(
                                line -> lm.mapRecord3(line)
                        ).groupBy(
                                r3-> r3.getCategoryNumber()+r3.getTableNumber()
                        ).map(
                                ir3 -> {
                                    List<Record3> r3List= new ArrayList<>();
                                    ir3._2.forEach( r3 -> r3List.add(r3));
                                    return new Tuple2<String, List<Record3>>(ir3._1,r3List);
                                }
                        ).collect()
                                .stream()
                                .collect(
                                        Collectors.toMap(
                                                t -> t._1,
                                                t -> t._2
                                        )
                                )
                );





        // Fare lines starting with "PIT" are skipped; each other line is keyed in the same shape
        // as record1PairRdd so the join can pair it with its Record1 group.
        JavaRDD<InternationalFareAndRules> result=
                faresRdd.filter(
                        line -> !line.startsWith("PIT")
                )
                        .mapToPair(
                        f -> {

                            //determine ruleTariffNumber
                            int ruleTariffNumber=0;
                            //use substring not LineMapper
                            int tariffNumber=Integer.valueOf(f.substring(0, 3).trim());
                            // A fare tariff with no cross-reference entry keeps rule tariff 0, so
                            // its key ends in "0" and can only join Record1 lines whose tariff
                            // field parses to 0. Tariff 7 with an entry 7→12 ends the key in "12".
                            if (fareToRuleXRef.containsKey(
                                    tariffNumber
                                    )
                            ){
                                ruleTariffNumber=fareToRuleXRef.get(
                                        tariffNumber
                                );
                            }

                            // key = carrier, fare class, rule number, rule tariff number
                            return new Tuple2<String, String>(
                                    //use substring not LineMapper
                                    f.substring(3, 6).trim() +
                                            f.substring(20, 28).trim() +
                                            f.substring(40, 44).trim() +
                                            String.valueOf(
                                                    ruleTariffNumber
                                            ),
                                    f
                            );
                        }
        )
        .join(
                record1PairRdd
        )
        .mapToPair(
                frsp -> {

                    // The join is an inner join: fares with no Record1 group under the same key
                    // are dropped, and each surviving element carries the fare line and the full
                    // list of candidate Record1 lines.
                    String fareString=frsp._2._1;
                    //determine ruleTariffNumber
                    int ruleTariffNumber=0;
                    //use substring not LineMapper
                    int tariffNumber=Integer.valueOf(fareString.substring(0, 3).trim());
                    if (fareToRuleXRef.containsKey(
                            tariffNumber
                            )
                    ){
                        ruleTariffNumber=fareToRuleXRef.get(
                                tariffNumber
                        );
                    }

                    // Carrier, rule number and rule tariff, the same shape as the Record2
                    // broadcast key.
                    String record2Key=fareString.substring(3, 6).trim()
                            + fareString.substring(40, 44).trim()
                            + String.valueOf(ruleTariffNumber);

                    return new Tuple2<String, Tuple2<String, List<String>>>(
                            record2Key,
                            new Tuple2<String,List<String>>(fareString, frsp._2._2)
                    );
                }
        )
        .map(
                frs -> {

                    // The rule tariff number is not read from the fare line. It comes from the
                    // cross-reference and is set on the fare before matching, with 0 when the
                    // tariff has no entry.
                    InternationalFare fare = lm.mapFare(frs._2._1);

                    //determine ruleTariffNumber
                    int ruleTariffNumber=0;
                    int tariffNumber=fare.getTariffNumber();
                    if (fareToRuleXRef.containsKey(
                                    tariffNumber
                            )
                    ){
                        ruleTariffNumber=fareToRuleXRef.get(
                                    tariffNumber
                            );
                    }

                    // set on the fare object
                    fare.setRuleTariffNumber(
                            ruleTariffNumber
                    );

                    // Each candidate Record1 gets its lookup string and location set up; a failure
                    // there is only logged, and the record still goes to matching. Among
                    // candidates that match the fare at linkAsOfDate, the lowest sequence number
                    // wins, so matching sequences 300 and 150 pick 150. No match gives an empty
                    // Optional.
                    Optional<Record1> record1Optional=  frs._2._2.stream().map(
                            r1s-> lm.mapRecord1(r1s)
                    ).map(
                            r1 ->{
                                try {
                                    r1.setFareLookupString(
                                            r1.getCarrierCode()+
                                            r1.getFareClassCode()+
                                            r1.getRuleNumber()+
                                            r1.getRuleTarriffNumber()
                                    );
                                    r1.setupLocationAfterPropertiesSet();
                                }catch(Exception e){
                                    logger.info(e.toString());
                                }
                                return r1;
                            }
                    ).filter(
                            r1 -> Record1ToFareMatchingFunctions.performMatching(fare,r1,linkAsOfDate)
                    ).min(
                            Comparator.comparing(Record1::getSequenceNumber)
                    );

                    // fr is built even with no Record1 so the Record2 step can read it; such
                    // records are removed by the final filter.
                    InternationalFareAndRules fr=new InternationalFareAndRules();
                    fr.setFare(fare);
                    if ( record1Optional.isPresent()) {
                        fr.setRecord1(record1Optional.get());
                    }

                    // Same key shape as the Record2 broadcast map: carrier, rule number, then the
                    // rule tariff number set above.
                    String record2Key=fare.getCarrierCode()+
                            fare.getRuleNumber()+
                            fare.getRuleTariffNumber();

                    List<String> r2List=record2MapbroadcastVar.getValue().get(record2Key);
                    // Record2 matching runs only when a Record1 was chosen, because the matching
                    // function receives fr with its Record1. A key absent from the map gives null
                    // and skips the step.
                    if ( r2List!=null && r2List.size() > 0 && fr.getRecord1()!=null ) {
                        // Record2 candidates are parsed, set up and matched at linkAsOfDate. Setup
                        // failures are logged and the record is kept, and the lowest sequence
                        // number among the matches is chosen.
                        Optional<Record2> record2Optional = r2List.stream().map(
                                line -> lm.mapRecord2(line)
                        ).map(
                                r2 ->{
                                    try {
                                        r2.setupLocationAfterPropertiesSet();
                                    }catch(Exception e){
                                        logger.info(e.toString());
                                    }
                                    r2.setFareLookUpString(
                                            r2.getCarrierCode()+
                                                    r2.getRuleNumber()+
                                                    r2.getRuleTariffNumber());
                                    return r2;
                                }
                        ).filter(
                                r2 -> Record2ToFareAndRecord1MatchingFunctions.performMatching(fr, r2,linkAsOfDate)
                        ).min(
                                Comparator.comparing(Record2::getSequenceNumber)
                        );
                        //add Record2 to fareAndRules object if there is one
                        if (record2Optional.isPresent()) {
                            Record2 rec2 = record2Optional.get();
                            fr.setRecord2(rec2);
                            // The Record3 list is attached to the chosen Record2, not to fr, and
                            // only when the lookup returns non-null.
                            List<Record3> rec3List = Record2ToFareAndRecord1MatchingFunctions.getMatchedRecord3List(rec2,record3MapbroadcastVar.getValue());
                            if (rec3List!=null) {
                                rec2.setRecord3List(rec3List);
                            }
                        }
                    }

                    return fr;
                }
        )
        //keep only fares that matched a Record1 from the Rules file
        .filter(
                fr -> fr.getRecord1()!=null
        );

        // The join and the per-fare mapping are transformations, so they run only when the caller
        // triggers an action. The collects for the cross-reference and the broadcast maps have
        // already run on the driver.
        return result;
    }


    /**
     * Works on the three RDDs stored by the constructor.
     */
    private JavaRDD<InternationalFareAndRules> linkInternational(LocalDate linkAsOfDate){
        return doLink(fareXrefRdd,rulesRdd,faresRdd,linkAsOfDate);
    }


    /**
     * For 'D' this only logs a message and returns null; only 'I' yields a linked RDD.
     */
    public JavaRDD<InternationalFareAndRules> link(LocalDate linkAsOfDate){
        JavaRDD<InternationalFareAndRules> internationalFandRsparkRdd = null;
        if ( internationalOrDomesticIndicator=='I' ) {
            internationalFandRsparkRdd = linkInternational(linkAsOfDate);
        } else if ( internationalOrDomesticIndicator=='D' ) {
            logger.info("not implemented yet");
        }
        return internationalFandRsparkRdd;
    }


    /**
     * Pairs each day offset with each linked record through cartesian, so 3 offsets and 1000
     * records give 3000 pairs. A pair is kept when the advance-purchase rules accept it for
     * purchase today and travel that many days later; offset 14 means travel two weeks after
     * purchase. The result stays keyed by offset, so one record can appear under several offsets.
     */
    public JavaPairRDD<Integer, InternationalFareAndRules> doAPLocationAndPerTravelDateRange(
                                                JavaRDD<InternationalFareAndRules>  linkedRdd,
                                                List<Integer> listIntegers){
        LocalDateTime startAP=LocalDateTime.now();
        // Purchase date is fixed on the driver at call time; travel date is the purchase date plus
        // the offset, whenever the filter runs.
        LocalDate purchaseDate=LocalDate.now();

        //get a RDD of daysInAdvance/fareAndRules
        JavaPairRDD<Integer, InternationalFareAndRules> apData = sparkContext.parallelize(listIntegers
        ).cartesian(
                linkedRdd
        ).filter(
                tfr ->{
                    int days=tfr._1;
                    LocalDate travelDate=purchaseDate.plusDays(days);
                    InternationalFareAndRules tmpfr=tfr._2;
                    return AdvancedPurchase.filterFareAndRulesByAdvancedPurchaseRules(tmpfr,purchaseDate,travelDate);
                }

        );
        // cartesian and filter are lazy transformations, so this duration covers building the RDD,
        // not evaluating the rules.
        logger.info("AP runtime duration: "+ Duration.between(
                startAP,
                LocalDateTime.now()
        ).toString());
        return apData;
    }

    /**
     * Same filtering as the overload above, but the offset is dropped and each surviving record is
     * written through saveAsTextFile as its toString, once per accepted offset. Spark fails if
     * outputCSVDirectory already exists.
     */
    public void doAPLocationAndPerTravelDateRange(
            JavaRDD<InternationalFareAndRules>  linkedRdd,
            List<Integer> listIntegers,
            String outputCSVDirectory){
        LocalDateTime startAP=LocalDateTime.now();
        LocalDate purchaseDate=LocalDate.now();

        //get a RDD of daysInAdvance/fareAndRules
        sparkContext.parallelize(listIntegers
        ).cartesian(
                linkedRdd
        ).filter(
                tfr ->{
                    int days=tfr._1;
                    LocalDate travelDate=purchaseDate.plusDays(days);
                    InternationalFareAndRules tmpfr=tfr._2;
                    return AdvancedPurchase.filterFareAndRulesByAdvancedPurchaseRules(tmpfr,purchaseDate,travelDate);
                }

        ).map(
                tfr -> tfr._2()
        ).saveAsTextFile(outputCSVDirectory);

        // Here saveAsTextFile is an action, so the measured time includes running the whole filter
        // job.
        logger.info("AP runtime duration: "+ Duration.between(
                startAP,
                LocalDateTime.now()
        ).toString());
    }



    /**
     * Stops the Spark session when the garbage collector finalizes this object; Java gives no
     * guarantee when, or whether, that happens.
     */
    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        sparkSession.stop();
    }
}
