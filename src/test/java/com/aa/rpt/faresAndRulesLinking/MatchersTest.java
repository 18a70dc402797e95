/*
 * Checks the static matchers on small hand-made inputs. It covers one-way/round-trip and routing
 * matches, location matching of a DFW to LHR fare by nation, area and zone in either direction,
 * and the date window check.
 */
package com.aa.rpt.faresAndRulesLinking;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.time.format.DateTimeParseException;

import org.junit.jupiter.api.Test;

class MatchersTest {

	@Test
	void blankRuleIndicatorOrRoutingMatchesAnyElseEqual() {
		// The first argument is the fare's value and the second the rule's; a blank rule value
		// matches anything.
		assertTrue(OneWayRoundTripMatcher.oneWayRoundTripMatch("1", ""));
		assertTrue(OneWayRoundTripMatcher.oneWayRoundTripMatch("2", "2"));
		assertFalse(OneWayRoundTripMatcher.oneWayRoundTripMatch("1", "2"));
		assertTrue(RoutingNumberMatcher.routingNumberMatch("00001", ""));
		assertTrue(RoutingNumberMatcher.routingNumberMatch("00001", "00001"));
		assertFalse(RoutingNumberMatcher.routingNumberMatch("00001", "00009"));
	}

	/** Fare DFW(US) to LHR(GB); locations.csv puts DFW in area 1 zone 000, LHR in area 2 zone 210. */
	private static boolean dfwToLhr(String type1, String type2, String code1, String code2) {
		// Each code goes only into the slots for its own type (area, zone or nation), and the
		// others get null; the fare's destination LHR/GB is passed before its origin DFW/US.
		return LocationMatcher.locationMatch("LHR", "GB", "DFW", "US", type1, type2,
				type1.equals("A") ? code1 : null, type2.equals("A") ? code2 : null,
				type1.equals("Z") ? code1 : null, type2.equals("Z") ? code2 : null,
				type1.equals("N") ? code1 : null, type2.equals("N") ? code2 : null);
	}

	@Test
	void locationsCoverTheFareEndsInEitherDirection() {
		assertTrue(dfwToLhr("", "", null, null));
		assertTrue(dfwToLhr("N", "", "US", null));
		assertTrue(dfwToLhr("N", "N", "US", "GB"));
		// The reversed pair also matches, since either end may fill either location.
		assertTrue(dfwToLhr("N", "N", "GB", "US"));
		assertFalse(dfwToLhr("N", "N", "US", "FR"));
		assertTrue(dfwToLhr("A", "A", "2", "1"));
		// Area 3 is neither end's area, so the pair fails.
		assertFalse(dfwToLhr("A", "A", "1", "3"));
		assertTrue(dfwToLhr("Z", "N", "000", "GB"));
		// Zone 220 is not LHR's zone 210.
		assertFalse(dfwToLhr("Z", "Z", "000", "220"));
	}

	@Test
	void dateMustLieInBothWindowsBoundsIncluded() {
		LocalDate date = LocalDate.of(2018, 6, 1);
		assertTrue(DateMatcher.isDateInWindowAllowedByFareAndRule(date, "", "", "", "999999"));
		// June 1 equals both the fare's start and the rule's end, so the bounds are inclusive.
		assertTrue(DateMatcher.isDateInWindowAllowedByFareAndRule(date, "180601", "180101", "180601", "999999"));
		// The first two date arguments act as earliest dates and the last two as latest: a start
		// of 180602 or an end of 180531 each excludes June 1 2018.
		assertFalse(DateMatcher.isDateInWindowAllowedByFareAndRule(date, "180602", "", "", ""));
		assertFalse(DateMatcher.isDateInWindowAllowedByFareAndRule(date, "", "", "", "180531"));
		assertFalse(DateMatcher.isDateInWindowAllowedByFareAndRule(date, "", "180602", "", ""));
		assertFalse(DateMatcher.isDateInWindowAllowedByFareAndRule(date, "", "", "180531", ""));
		// A malformed date string throws DateTimeParseException instead of being read as no bound,
		// as the blank arguments are.
		assertThrows(DateTimeParseException.class,
				() -> DateMatcher.isDateInWindowAllowedByFareAndRule(date, "180602", "", "", "18AB01"));
	}
}
