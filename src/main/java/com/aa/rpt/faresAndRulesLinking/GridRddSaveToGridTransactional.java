package com.aa.rpt.faresAndRulesLinking;

import org.apache.spark.api.java.JavaRDD;

import scala.reflect.ClassTag;

/**
 * Spring bean (applicationContext.xml) that saves to the grid as GridRddHelper.saveToGrid does,
 * but each partition in one grid transaction. Creating it does not connect to the grid.
 */
public class GridRddSaveToGridTransactional {

	public <T> void saveToGridTransactional(JavaRDD<T> rdd, ClassTag<T> classTag) {
		GridRddHelper.save(rdd, classTag, true);
	}
}
