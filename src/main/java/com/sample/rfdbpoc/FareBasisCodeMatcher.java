package com.sample.rfdbpoc;

import java.util.Arrays;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Matches a fare's fare class against a rule's fare class pattern.
 */
public class FareBasisCodeMatcher {

	/**
	 * A blank rule fare class matches any; otherwise "-" stands for any run of characters (none
	 * included), every other character must match, over the whole fare class ("Y-" matches "Y26").
	 */
	public boolean match(String ruleFareClassCode, String fareFareClassCode) {
		return ruleFareClassCode.isBlank() || fareFareClassCode.matches(
				Arrays.stream(ruleFareClassCode.split("-", -1)).map(Pattern::quote).collect(Collectors.joining(".*")));
	}
}
