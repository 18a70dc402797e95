/*
 * Checks AdvancedPurchase's filter. It passes a linked fare only when the days from purchase to
 * travel fall within the minimum and maximum of every category 005 Record 3.
 */
package com.aa.rpt.faresAndRulesPostLinking;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.aa.rpt.faresAndRules.InternationalFareAndRules;
import com.aa.rpt.faresAndRules.Record2;
import com.aa.rpt.faresAndRules.Record3;

import java.time.LocalDate;
import java.util.List;

import org.junit.jupiter.api.Test;

class AdvancedPurchaseTest {

	private static Record3 record3(String category, int minimum, Integer maximum) {
		Record3 r3 = new Record3();
		r3.setCategoryNumber(category);
		r3.setMinimumAdvancePurchaseDays(minimum);
		r3.setMaximumAdvancePurchaseDays(maximum);
		return r3;
	}

	@Test
	void everyCategory5Record3MustAllowTheDaysBeforeTravel() {
		InternationalFareAndRules fr = new InternationalFareAndRules();
		LocalDate purchase = LocalDate.of(2020, 1, 1);
		// A fare with no Record 2 passes even at zero days.
		assertEquals(true, AdvancedPurchase.filterFareAndRulesByAdvancedPurchaseRules(fr, purchase, purchase));
		fr.setRecord2(new Record2());
		// The two 005 records combine to a range of 14 to 30 days. The 014 record's 99-day minimum
		// is ignored, since 14 days still passes.
		fr.getRecord2().setRecord3List(List.of(record3("005", 14, null), record3("005", 0, 30), record3("014", 99, null)));
		boolean[] expected = { false, true, true, false };
		// 13 fails the 14-day minimum and 31 fails the 30-day maximum; 14 and 30 pass, so both
		// ends are inclusive.
		int[] days = { 13, 14, 30, 31 };
		for (int i = 0; i < days.length; i++) {
			assertEquals(expected[i], AdvancedPurchase.filterFareAndRulesByAdvancedPurchaseRules(fr, purchase, purchase.plusDays(days[i])),
					days[i] + " days");
		}
	}
}
