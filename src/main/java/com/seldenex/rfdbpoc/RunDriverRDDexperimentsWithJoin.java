/*
 * Joins fares to Record1 rules as an experiment. The static initializer logs each system property
 * and each faresAndRules bundle entry, reads the output directory and starts the timer. main picks
 * a Spark session, parses fares and Record1 lines from the configured files, inner-joins them on
 * their lookup keys and writes the joined pairs as text, logging the run time.
 */
package com.seldenex.rfdbpoc;

import com.aa.rpt.faresAndRules.InternationalFare;
import com.aa.rpt.faresAndRules.LineMapper;
import com.aa.rpt.faresAndRules.Record1;
import com.aa.rpt.faresAndRulesLinking.SparkObjects;

import java.lang.invoke.MethodHandles;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ResourceBundle;

import org.apache.spark.api.java.JavaPairRDD;
import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.sql.SparkSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import scala.Tuple2;

public class RunDriverRDDexperimentsWithJoin {

    //single point of creation for logger
    private static Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());
    private static ResourceBundle faresAndRulesProperties;
    private static String outputDir;

    private static LocalDateTime start;
    private static SparkSession sparkSession;
    private static JavaSparkContext sparkContext;

    //logger initialization
    static {
        logger.info("Completed initializing logger");
        logger.info("----------- System.properties -----------------");
        // Dumps all JVM system properties before any Spark object exists, one key/value line each.
        System.getProperties().entrySet().stream().forEach(
                t -> logger.info(String.format("key:%s, value:%s",t.getKey().toString(),t.getValue().toString()))
        );

        logger.info("----------- end System.properties -----------------");

        //initialize properties
        faresAndRulesProperties=ResourceBundle.getBundle("faresAndRules");
        logger.info("----------- faresAndRulesProperties -----------------");
        faresAndRulesProperties.keySet().stream()
                .forEach(
                        t -> logger.info(String.format("key:%s, value:%s",t,faresAndRulesProperties.getString(t)))
                );
        logger.info("----------- end faresAndRulesProperties -----------------");

        // Read during class initialization, so a missing "outputDir" key throws
        // MissingResourceException before main runs.
        outputDir=faresAndRulesProperties.getString("outputDir");
        //start timer to measure entire program runtime
        start=LocalDateTime.now();



    }

    public static void main(String[] argv){



        // Boolean.valueOf is true only for "true", ignoring case, so a value such as "yes" takes
        // the builder branch; getString throws if the key is absent.
        if ( Boolean.valueOf(faresAndRulesProperties.getString("savePojosToGrid"))) {

            sparkSession = SparkObjects.sparkSession();
            sparkContext = SparkObjects.sparkContext();
        }else{
            // getOrCreate returns an active session if there is one, else builds one named after
            // this class.
            sparkSession=SparkSession
                    .builder()
                    .appName(MethodHandles.lookup().lookupClass().getName())
                    .getOrCreate();
            sparkContext = JavaSparkContext.fromSparkContext(sparkSession.sparkContext());
        }

        // Both inputs are read with repartition(50), so fares and rules are each shuffled into 50
        // partitions before filtering.
        String faresFilename=faresAndRulesProperties.getString("faresFilename");
        String rulesFilename=faresAndRulesProperties.getString("rulesFilename");

        //Begin Spark logic
        LineMapper lm = new LineMapper();

        //Map "Fares" by RecordKey into RDD<InternationalFare>
        //  get the Fare > Record1 relationship by mapping "Fares" by RecordKey into RDD<String,InternationalFare>
        JavaPairRDD<String,InternationalFare> fareJavaPairRDD =  sparkSession.read().textFile( faresFilename).javaRDD().repartition(50).filter(
                line ->!line.startsWith("PIT")
        ).map (
                line -> lm.mapFare(line)
        ).mapToPair(
                f-> new Tuple2<String, InternationalFare>(f.getRecord1Key(),f)
        );

        //Map "Rules" by Record1 key into RDD<String,Record1>
        JavaPairRDD<String,Record1> record1JavaPairRDD=
                sparkSession.read().textFile(
                        rulesFilename
                ).javaRDD().repartition(50).filter(
                        //only interested in Record1
                        line -> line.startsWith("1")
                                //skip rows too short to hold a full Record1
                                && line.length()>106
                ).map(
                        t -> lm.mapRecord1(t)
                ).mapToPair(
                        r1-> new Tuple2<String,Record1>(r1.getFareLookupString(),r1)
                );


       // Inner join: fares whose getRecord1Key equals no Record1 getFareLookupString are dropped,
       // and a key shared by n fares and m Record1 rows yields n×m pairs, so 2 and 3 give 6. Each
       // pair is written as its Tuple2 toString.
       fareJavaPairRDD.join(record1JavaPairRDD).saveAsTextFile(outputDir);

        // The duration counts from class initialization, so it includes logging the properties and
        // setting up Spark.
        logger.info("done saving joined fares to record1 to file system: "+
                Duration.between(
                        start,
                        LocalDateTime.now()
                ).toString()
        );



    }



    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        sparkSession.stop();
    }
}
