package com.aa.rpt.faresAndRulesLinking;

import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.sql.SparkSession;

/**
 * The one Spark session of the JVM and its JavaSparkContext, created on first use. The master
 * comes from the spark.master system property.
 */
public class SparkObjects {

	private static SparkSession sparkSession;
	private static JavaSparkContext sparkContext;

	public static synchronized SparkSession sparkSession() {
		if (sparkSession == null) {
			sparkSession = SparkSession.builder().appName("faresAndRules").getOrCreate();
		}
		return sparkSession;
	}

	public static synchronized JavaSparkContext sparkContext() {
		if (sparkContext == null) {
			sparkContext = JavaSparkContext.fromSparkContext(sparkSession().sparkContext());
		}
		return sparkContext;
	}
}
