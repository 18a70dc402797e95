/*
 * Splits an RDD of linked fares into three RDDs, all built once in the constructor. Two hold the
 * distinct Record1s and the distinct Record2s, each deduplicated by identity. The third holds one
 * light object per linked fare, carrying the fare and the identity keys of its rules. The getters
 * return these same RDDs, so a consumer can rejoin a fare to its rules by key.
 */
package com.aa.rpt.faresAndRulesPostLinking;

import com.aa.rpt.faresAndRules.InternationalFareAndRules;
import com.aa.rpt.faresAndRules.Record1;
import com.aa.rpt.faresAndRules.Record2;
import com.aa.rpt.faresAndRulesOptimizedForGrid.InternationalFareWithRuleKeys;

import org.apache.spark.api.java.JavaRDD;

/**
 * The linked fares reshaped for the grid: each Record 1 and Record 2 once, and the fares naming
 * them by identity key.
 */
public class FareAndRulesModelOptimizedForGrid {

	private JavaRDD<Record1> uniqueRecord1s;
	private JavaRDD<Record2> uniqueRecord2s;
	private JavaRDD<InternationalFareWithRuleKeys> linkedFaresWithRuleKeys;

	public FareAndRulesModelOptimizedForGrid(JavaRDD<InternationalFareAndRules> linked) {
		// Each linked fare must have a Record1, since identity is called on it. Of several records
		// with one identity, reduceByKey keeps whichever reaches the reduce first, so such records
		// are treated as interchangeable.
		uniqueRecord1s = linked.map(fr -> fr.getRecord1())
				.keyBy(Record1::identity)
				.reduceByKey((first, second) -> first)
				.values();

		// a linked fare may have no Record 2
		uniqueRecord2s = linked.filter(fr -> fr.getRecord2() != null)
				.map(fr -> fr.getRecord2())
				.keyBy(Record2::identity)
				.reduceByKey((first, second) -> first)
				.values();

		linkedFaresWithRuleKeys = linked.map(fr -> {
			InternationalFareWithRuleKeys fareWithKeys = new InternationalFareWithRuleKeys();
			fareWithKeys.setFare(fr.getFare());
			fareWithKeys.setRecord1Key(fr.getRecord1().identity());
			// A fare without a Record2 gets a null key, matching its absence from uniqueRecord2s.
			fareWithKeys.setRecord2Key(fr.getRecord2() == null ? null : fr.getRecord2().identity());
			return fareWithKeys;
		});
	}

	public JavaRDD<Record1> getUniqueRecord1s() {
		return uniqueRecord1s;
	}

	public JavaRDD<Record2> getUniqueRecord2s() {
		return uniqueRecord2s;
	}

	public JavaRDD<InternationalFareWithRuleKeys> getLinkedFaresWithRuleKeys() {
		return linkedFaresWithRuleKeys;
	}
}
