/*
 * Checks FareBasisCodeMatcher. A dash in the pattern matches any run of characters, even an empty
 * one, and the pattern must cover the whole fare class.
 */
package com.sample.rfdbpoc;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class FareBasisCodeMatcherTest {

	@Test
	void dashStandsForAnyRunOverTheWholeFareClass() {
		FareBasisCodeMatcher m = new FareBasisCodeMatcher();
		assertTrue(m.match("", "Y26"));
		assertTrue(m.match("Y26", "Y26"));
		assertTrue(m.match("Y-", "Y26"));
		assertTrue(m.match("Y-", "Y"));
		assertTrue(m.match("-EE", "YEE"));
		assertTrue(m.match("B-E", "BEE"));
		// Without a dash, Y is not a prefix match for Y26.
		assertFalse(m.match("Y", "Y26"));
		assertFalse(m.match("Y-", "BEE"));
		// The end must match too, so the trailing X rejects YEEX.
		assertFalse(m.match("-EE", "YEEX"));
	}
}
