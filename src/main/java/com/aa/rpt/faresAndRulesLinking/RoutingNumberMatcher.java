package com.aa.rpt.faresAndRulesLinking;

/**
 * Matches a fare's routing number against a rule's.
 */
public class RoutingNumberMatcher {

	/**
	 * A blank rule routing number matches any fare; otherwise the two must be equal.
	 */
	public static boolean routingNumberMatch(String fareRoutingNumber, String ruleRoutingNumber) {
		return ruleRoutingNumber.isBlank() || ruleRoutingNumber.equals(fareRoutingNumber);
	}
}
