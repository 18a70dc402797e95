/*
 * Checks Record1ToFareMatchingFunctions against sample fare 1 and its Record 1. Each copy of the
 * Record 1 is changed by one field before its location is set up. performMatching with a date must
 * pass every rule, dates included, and it returns false on an unparseable date instead of
 * throwing. The two-argument Fare overload leaves the date out. whichRuleFails labels each rule's
 * result, and only the dated InternationalFare overload adds the date.
 */
package com.aa.rpt.faresAndRulesLinking;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.aa.rpt.faresAndRules.Fare;
import com.aa.rpt.faresAndRules.InternationalFare;
import com.aa.rpt.faresAndRules.LineMapper;
import com.aa.rpt.faresAndRules.Record1;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.List;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;

class Record1ToFareMatchingFunctionsTest {

	private static final LocalDate DATE = LocalDate.of(2020, 1, 1);

	/** Sample fare 1 (AA DFW-LHR Y26, round trip, routing 00001). */
	private static InternationalFare fare() throws Exception {
		return new LineMapper().mapFare(Files.readAllLines(Paths.get("src/main/resources/sampleData/fares.txt")).get(1));
	}

	/** Its Record 1 seq 1 (round trip, routing 00001, N US / N GB, 180101-999999), changed by slip. */
	private static Record1 record1(Consumer<Record1> slip) throws Exception {
		Record1 r = new LineMapper().mapRecord1(Files.readAllLines(Paths.get("src/main/resources/sampleData/rules.txt")).get(1));
		slip.accept(r);
		// Location fields are derived after the change, so a changed location code takes effect in
		// the match.
		r.setupLocationAfterPropertiesSet();
		return r;
	}

	@Test
	void performMatchingNeedsEveryRuleAndCountsAnExceptionAsNoMatch() throws Exception {
		InternationalFare f = fare();
		assertTrue(Record1ToFareMatchingFunctions.performMatching(f, record1(r -> {}), DATE));
		// The discontinue date 180102 is earlier than DATE, yet the Fare overload still matches,
		// so it does not check dates.
		assertTrue(Record1ToFareMatchingFunctions.performMatching((Fare) f, record1(r -> r.setDiscontinueDate("180102"))));
		// Each single change (one-way indicator, second location, routing, an earlier discontinue
		// date, or a malformed effective date such as 18AB01) must be enough to fail the match.
		for (Consumer<Record1> slip : List.<Consumer<Record1>>of(r -> r.setOneWayOrRoundTripIndicator("1"),
				r -> r.setLocation2Code("FR"), r -> r.setRoutingNumber("00009"), r -> r.setDiscontinueDate("191231"),
				r -> r.setEffectiveDate("18AB01"))) {
			assertFalse(Record1ToFareMatchingFunctions.performMatching(f, record1(slip), DATE));
		}
		// The undated overload still checks location.
		assertFalse(Record1ToFareMatchingFunctions.performMatching((Fare) f, record1(r -> r.setLocation2Code("FR"))));
	}

	@Test
	void whichRuleFailsShowsEachResultUnderItsOwnLabel() throws Exception {
		Record1 r = record1(r1 -> {
			r1.setRoutingNumber("00009");
			r1.setDiscontinueDate("180102");
		});
		// Routing fails while direction and location pass; the undated overload prints no date
		// part.
		assertEquals("owrt: true, routing:false, loc:true", Record1ToFareMatchingFunctions.whichRuleFails((Fare) fare(), r));
		// Discontinue date 180102 is before DATE, so the dated overload appends date:false.
		assertEquals("owrt: true, routing:false, loc:true, date:false", Record1ToFareMatchingFunctions.whichRuleFails(fare(), r));
	}
}
