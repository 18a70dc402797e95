package com.aa.rpt.faresAndRulesLinking;

/**
 * Matches a fare's one-way/round-trip indicator against a rule's.
 */
public class OneWayRoundTripMatcher {

	/**
	 * A blank rule indicator matches any fare; otherwise the two must be equal.
	 */
	public static boolean oneWayRoundTripMatch(String fareIndicator, String ruleIndicator) {
		return ruleIndicator.isBlank() || ruleIndicator.equals(fareIndicator);
	}
}
