/*
 * Checks that Cat5Cat14Joiner.joinCat5andCat14 keeps each fare of its first RDD and adds the
 * footnote and category 14 Record3s from the second RDD only to the matching fare. The BEE fare,
 * with footnote code F1, comes out with sequence 1 and table 00000011. The Y26 fare, which has no
 * counterpart, comes out without a footnote.
 */
package com.aa.rpt.faresAndRulesLinking;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.aa.rpt.faresAndRules.InternationalFareAndRules;
import com.aa.rpt.faresAndRules.LineMapper;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class Cat5Cat14JoinerTest {

	private static final String FOOTNOTED = "021AA DFWUSLHRGB2   BEE     F100001000021000XPX00000065000USD180101";
	private static final String PLAIN = "021AA DFWUSLHRGB2   Y26       00001000011000XEX00000123450USD180101999999";

	/**
	 * With a null footnote line, only the Fare is set, which is the shape of the first input.
	 */
	private static InternationalFareAndRules linked(String fareLine, String footnoteLine) {
		LineMapper lm = new LineMapper();
		InternationalFareAndRules fr = new InternationalFareAndRules();
		fr.setFare(lm.mapFare(fareLine));
		if (footnoteLine != null) {
			fr.setRecord2Footnote(lm.mapRecord2Footnote(footnoteLine));
			fr.setRecord3Cat14List(List.of(lm.mapRecord3Cat14("3 01400000011180101991231")));
		}
		return fr;
	}

	@Test
	void everyCat5FareCarriesTheCat14PartOfTheSameFare() {
		System.setProperty("spark.master", "local[2]");
		List<InternationalFareAndRules> joined = Cat5Cat14Joiner.joinCat5andCat14(
				SparkObjects.sparkContext().parallelize(List.of(linked(FOOTNOTED, null), linked(PLAIN, null))),
				SparkObjects.sparkContext().parallelize(List.of(linked(FOOTNOTED, "2 021AA F1  0140000001CDFWNGB 1801019999990101400000011"))))
				.collect();

		// Sorting the per-fare summaries makes the check independent of partition order.
		assertEquals("BEE:1:00000011,Y26:-", joined.stream().map(fr -> fr.getFare().getFareClassCode() + ":"
				+ (fr.getRecord2Footnote() == null ? "-" : fr.getRecord2Footnote().getSequenceNumber() + ":"
						+ fr.getRecord3Cat14List().get(0).getTableNumber()))
				.sorted().collect(Collectors.joining(",")));
	}
}
