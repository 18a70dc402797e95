package com.aa.rpt.faresAndRulesLinking;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.aa.rpt.faresAndRules.TestSettings;

import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class RunDriverTest {

	@Test
	void linksTheMergedSampleInputInTestFormat() throws Exception {
		System.setProperty("spark.master", "local[2]");
		TestSettings.use(Map.of("testFormat", "true", "doAPMFD", "true"));

		RunDriver.main(new String[0]);

		// fare 1 at its current amount, BA LHR-CDG V from the previous files; QEE and M link no Record 1
		assertEquals(Set.of("AADFWLHRY2621100000001,1234.50,1,10,00000001,", "AADFWLHRBEE21100000002,650.00,1,20,,",
				"AAJFKCDGY2621100000003,980.00,2,20,,", "BAJFKLHRK33200000007,880.00,1,10,00000002,",
				"BALHRCDGV33200000006,200.00,1,,,"),
				TestSettings.readOutput("target/test-output/linked").collect(Collectors.toSet()));
		// the market fare display goes beside the test-format output
		assertTrue(TestSettings.readOutput("target/test-output/linkedMFD").anyMatch(line -> line.contains("market=DFWLHR")));
	}
}
