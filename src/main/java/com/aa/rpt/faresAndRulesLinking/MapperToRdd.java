package com.aa.rpt.faresAndRulesLinking;

import com.aa.rpt.faresAndRules.InternationalFare;
import com.aa.rpt.faresAndRules.LineMapper;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.JavaSparkContext;
import org.springframework.batch.item.file.mapping.DefaultLineMapper;

/**
 * supports mapping of lines of string to pojo or map to spark rdd of pojos
 *
 * @param <T> type of the mapped pojo
 */
public class MapperToRdd<T> {
	

	
	
	/**
	 * Every line is mapped on the driver and collected into one list before Spark sees it, so the
	 * whole stream must fit in driver memory. A line that cannot be mapped becomes a null element
	 * of the RDD.
	 */
	public JavaRDD<T> mapToRdd(JavaSparkContext sc, Stream<String> streamOfStrings, DefaultLineMapper<T> lm) {
	  	 List<T> mappedList = streamOfStrings.map(line -> 
	  	 {
	  		try {
	  			// Line number 1 is passed for every line.
	  			T fr = lm.mapLine(line, 1);
	  			
	  			return fr;
	  		} catch( Exception e) {
	  			// lines that cannot be mapped become null entries
	  			return null;
	  		}
	  				} )
	  			.collect(Collectors.toList());
		
		JavaRDD<T> rdd = sc.parallelize(mappedList);
		
		return rdd;
	}
	
	/**
	 * this is for fares
	 */
	public JavaRDD<InternationalFare> mapToRdd(JavaSparkContext sc, Stream<String> streamOfStrings, LineMapper lm) {
	  	 List<InternationalFare> mappedList = streamOfStrings.map(line -> lm.mapFare(line))
	 			.collect(Collectors.toList());
		
		JavaRDD<InternationalFare> rdd = sc.parallelize(mappedList);
		
		return rdd;
	}
	

}
