/*
 * Checks Record2ToFareAndRecord1MatchingFunctions. Sample fare 1 and its Record 1 are held in one
 * InternationalFareAndRules, and sample Record 2 lines are changed one field at a time.
 * performMatching must pass for the untouched Record 2 seq 10. It must fail when any one of nine
 * fields is altered: location, direction, routing, footnote, fare type, fare class, discontinue
 * date, season or day of week. getMatchedRecord3List finds a Record 2's Record 3s in a map keyed
 * by Record 3 identity.
 */
package com.aa.rpt.faresAndRulesLinking;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.aa.rpt.faresAndRules.InternationalFareAndRules;
import com.aa.rpt.faresAndRules.LineMapper;
import com.aa.rpt.faresAndRules.Record2;
import com.aa.rpt.faresAndRules.Record3;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;

class Record2ToFareAndRecord1MatchingFunctionsTest {

	private static final LineMapper LM = new LineMapper();

	private static List<String> lines(String file) throws Exception {
		return Files.readAllLines(Paths.get("src/main/resources/sampleData", file));
	}

	/** A sample Record 2 line, changed by slip. */
	private static Record2 record2(int line, Consumer<Record2> slip) throws Exception {
		Record2 r = LM.mapRecord2(lines("rules.txt").get(line));
		slip.accept(r);
		// Location is set up after the change, so changed location codes are what the match sees.
		r.setupLocationAfterPropertiesSet();
		return r;
	}

	@Test
	void performMatchingNeedsEveryFareAndRecord1Rule() throws Exception {
		// sample fare 1 (AA DFW-LHR Y26) with its Record 1 seq 1, and Record 2 seq 10 (line 8)
		InternationalFareAndRules fr = new InternationalFareAndRules();
		fr.setFare(LM.mapFare(lines("fares.txt").get(1)));
		fr.setRecord1(LM.mapRecord1(lines("rules.txt").get(1)));
		LocalDate date = LocalDate.of(2020, 1, 1);
		assertTrue(Record2ToFareAndRecord1MatchingFunctions.performMatching(fr, record2(8, r -> {}), date));
		for (Consumer<Record2> slip : List.<Consumer<Record2>>of(r -> r.setLocation2Code("FR"),
				r -> r.setOneWayOrRoundTripIndicator("1"), r -> r.setRoutingNumber("00009"), r -> r.setFootnoteCode("F9"),
				r -> r.setFareType("XPX"), r -> r.setFareClassCode("B-"), r -> r.setDiscontinueDate("191231"),
				r -> r.setSeasonType("L"), r -> r.setDayOfWeekType("1"))) {
			// Every one-field change must fail on its own; for example, class pattern B- cannot
			// match Y26.
			assertFalse(Record2ToFareAndRecord1MatchingFunctions.performMatching(fr, record2(8, slip), date));
		}
	}

	@Test
	void getMatchedRecord3ListFollowsTheDataTables() throws Exception {
		Record3 r3 = LM.mapRecord3(lines("rules.txt").get(11));
		Map<String, List<Record3>> record3Map = Map.of(r3.identity(), List.of(r3));
		assertEquals(List.of(r3), Record2ToFareAndRecord1MatchingFunctions.getMatchedRecord3List(record2(8, r -> {}), record3Map));
		assertEquals(List.of(), Record2ToFareAndRecord1MatchingFunctions.getMatchedRecord3List(record2(10, r -> {}), record3Map));
		assertEquals(List.of(), Record2ToFareAndRecord1MatchingFunctions.getMatchedRecord3List(record2(9, r -> {}), record3Map));
	}
}
