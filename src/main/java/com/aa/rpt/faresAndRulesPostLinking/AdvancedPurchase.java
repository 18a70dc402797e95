package com.aa.rpt.faresAndRulesPostLinking;

import com.aa.rpt.faresAndRules.InternationalFareAndRules;
import com.aa.rpt.faresAndRules.Record2;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;

/**
 * The advance-purchase (category 5) filter of a linked fare.
 */
public class AdvancedPurchase {

	/**
	 * True when every category 5 Record3 of the linked Record2 allows the days from purchase to
	 * travel: at least its minimum, and at most its maximum when it has one. A fare with no Record2
	 * or no such Record3 passes.
	 */
	public static boolean filterFareAndRulesByAdvancedPurchaseRules(InternationalFareAndRules fareAndRules, LocalDate purchaseDate, LocalDate travelDate) {
		Record2 record2 = fareAndRules.getRecord2();
		if (record2 == null || record2.getRecord3List() == null) {
			return true;
		}
		long days = ChronoUnit.DAYS.between(purchaseDate, travelDate);
		return record2.getRecord3List().stream().filter(r3 -> "005".equals(r3.getCategoryNumber()))
				.allMatch(r3 -> days >= r3.getMinimumAdvancePurchaseDays()
						&& (r3.getMaximumAdvancePurchaseDays() == null || days <= r3.getMaximumAdvancePurchaseDays()));
	}
}
