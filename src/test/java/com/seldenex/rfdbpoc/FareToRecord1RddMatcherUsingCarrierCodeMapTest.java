package com.seldenex.rfdbpoc;

import com.aa.rpt.faresAndRules.TestSettings;

import java.util.Map;

import org.junit.jupiter.api.Test;

class FareToRecord1RddMatcherUsingCarrierCodeMapTest {

	/** The casey files hold a BA fare that matches no Record 1 of BA: the job drops it and goes on. */
	@Test
	void mainGoesThroughEveryCarrierWhenAFareMatchesNoRecord1() throws Exception {
		System.setProperty("spark.master", "local[2]");
		TestSettings.use(Map.of());
		FareToRecord1RddMatcherUsingCarrierCodeMap.main(new String[0]);
	}
}
