package com.aa.rpt.faresAndRulesLinking;

import com.aa.rpt.faresAndRules.InternationalFareAndRules;

import org.apache.spark.api.java.JavaRDD;

/**
 * Joins the category 14 linking result onto the category 5 one.
 */
public class Cat5Cat14Joiner {

	/**
	 * Every cat 5 linked fare, carrying the footnote and its Record 3s of the cat 14 result for
	 * the same fare identity when there is one (left outer join).
	 */
	public static JavaRDD<InternationalFareAndRules> joinCat5andCat14(JavaRDD<InternationalFareAndRules> cat5Linked, JavaRDD<InternationalFareAndRules> cat14Linked) {
		return cat5Linked.keyBy(fr -> fr.getFare().identity())
				.leftOuterJoin(cat14Linked.keyBy(fr -> fr.getFare().identity()))
				.map(joined -> {
					InternationalFareAndRules fr = joined._2._1;
					if (joined._2._2.isPresent()) {
						fr.setRecord2Footnote(joined._2._2.get().getRecord2Footnote());
						fr.setRecord3Cat14List(joined._2._2.get().getRecord3Cat14List());
					}
					return fr;
				});
	}
}
