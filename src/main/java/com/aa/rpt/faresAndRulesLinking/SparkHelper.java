package com.aa.rpt.faresAndRulesLinking;

import org.apache.spark.api.java.JavaRDD;

/**
 * Reads text input through the shared Spark context.
 */
public class SparkHelper {

	/**
	 * The lines of a file (or of every file a path pattern names).
	 */
	public JavaRDD<String> getRddOfStrings(String filename) {
		return SparkObjects.sparkContext().textFile(filename);
	}
}
