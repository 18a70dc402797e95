/*
 * Runs FareToRecord1RddMatcherUsingPairJoinApi's main on the sample fares with a local Spark. It
 * checks the joinApioutput folder: each fare key, followed by the sequence number of a matched
 * Record 1 when there is one.
 */
package com.seldenex.rfdbpoc;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.aa.rpt.faresAndRules.TestSettings;

import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class FareToRecord1RddMatcherUsingPairJoinApiTest {

	@Test
	void mainWritesEveryJoinedFareWithItsFirstMatchingRecord1() throws Exception {
		System.setProperty("spark.master", "local[2]");
		TestSettings.use(Map.of("internationFaresFilename", "src/main/resources/sampleData/fares.txt"));
		// Old output is removed first, so the read below sees only this run's files.
		TestSettings.delete(Paths.get("joinApioutput"));
		FareToRecord1RddMatcherUsingPairJoinApi.main(new String[0]);
		// QEE and M are written with no sequence number.
		assertEquals(List.of("DFWLHRAABEE10008 1", "DFWLHRAAQEE10008", "DFWLHRAAY2610008 1", "JFKCDGAAY2610008 2",
				"JFKLHRBAK200012 1", "LHRNRTBAM200012"), LinkedOutput.read("joinApioutput"));
	}
}
