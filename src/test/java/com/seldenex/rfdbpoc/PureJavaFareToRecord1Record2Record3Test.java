/*
 * Runs PureJavaFareToRecord1Record2Record3's main in test format and checks PrinterOutput.csv in
 * the working directory. It must hold the four fares that found a Record 1; QEE and M are absent.
 */
package com.seldenex.rfdbpoc;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.aa.rpt.faresAndRules.TestSettings;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

class PureJavaFareToRecord1Record2Record3Test {

	@Test
	void printsEveryFareThatFoundARecord1() throws Exception {
		TestSettings.use(Map.of("testFormat", "true"));
		// Deleted first, so lines from an earlier run cannot satisfy the check.
		TestSettings.delete(Paths.get("PrinterOutput.csv"));
		PureJavaFareToRecord1Record2Record3.main(new String[0]);
		assertEquals(Set.of("AADFWLHRY2621100000001,1234.50,1,10,00000001,", "AADFWLHRBEE21100000002,650.00,1,20,,",
				"AAJFKCDGY2621100000003,980.00,2,20,,", "BAJFKLHRK33200000007,880.00,1,10,00000002,"),
				Set.copyOf(Files.readAllLines(Paths.get("PrinterOutput.csv"))));
	}
}
