package com.seldenex.rfdbpoc;

import com.aa.rpt.faresAndRules.TestSettings;

import java.util.Map;

import org.junit.jupiter.api.Test;

class FareToRecord1RddMatcherUsingCarrierCodeMapTest {

	/** A fare of the casey files without a matching Record 1 of its carrier fails the job. */
	@Test
	void mainMatchesEveryFareOfEachCarrier() throws Exception {
		System.setProperty("spark.master", "local[2]");
		TestSettings.use(Map.of());
		FareToRecord1RddMatcherUsingCarrierCodeMap.main(new String[0]);
	}
}
