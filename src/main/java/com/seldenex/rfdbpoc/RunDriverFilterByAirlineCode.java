/*
 * Copies the configured fares file into 50 partitions under the configured output directory with
 * "3" appended, then logs the elapsed time.
 */
package com.seldenex.rfdbpoc;

import com.aa.rpt.faresAndRulesLinking.SparkHelper;
import com.aa.rpt.faresAndRulesLinking.SparkObjects;

import java.lang.invoke.MethodHandles;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ResourceBundle;

import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.sql.SparkSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class RunDriverFilterByAirlineCode {

    //single point of creation for logger
    private static Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());
    /**
     * ResourceBundle.getBundle throws MissingResourceException when "faresAndRules" is not found,
     * which fails class initialization.
     */
    private static ResourceBundle faresAndRulesProperties;
    /**
     * Set during class initialization, so the logged runtime also covers creating the Spark
     * objects.
     */
    private static LocalDateTime start;
    private static SparkSession sparkSession;
    private static JavaSparkContext sparkContext;

    //logger initialization
    static {
        logger.info("Completed initializing logger");

        //initialize properties
        faresAndRulesProperties=ResourceBundle.getBundle("faresAndRules");

        //start timer to measure entire program runtime
        start=LocalDateTime.now();
    }

    public static void main(String[] argv){

        sparkSession = SparkObjects.sparkSession();
        sparkContext= SparkObjects.sparkContext();


        String faresFilename=faresAndRulesProperties.getString("faresFilename");
        // The suffix is appended to the raw string, so an outputDir of "/data/out" writes to
        // "/data/out3".
        String outputDir=faresAndRulesProperties.getString("outputDir")+"3";

        // repartition(50) shuffles the lines, so the output directory holds 50 part files, some
        // possibly empty.
        new SparkHelper().getRddOfStrings(faresFilename).repartition(50).saveAsTextFile(
                outputDir
        );
        logger.info("runtime: "+Duration.between(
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
