/*
 * Runs PerformanceQuestions8UsingPureRddTryingCombineByKey's main and checks debugoutput. The Y26
 * fares from DFW and JFK share one written line, each with its Record 1 sequence. Every other line
 * holds a single fare.
 */
package com.seldenex.rfdbpoc;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.aa.rpt.faresAndRules.TestSettings;

import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class PerformanceQuestions8UsingPureRddTryingCombineByKeyTest {

	@Test
	void mainWritesPerRecord1KeyTheFaresWithTheirFirstMatchingRecord1() throws Exception {
		System.setProperty("spark.master", "local[2]");
		TestSettings.use(Map.of());
		// Cleared first, so no earlier run's part files are read.
		TestSettings.delete(Paths.get("debugoutput"));
		PerformanceQuestions8UsingPureRddTryingCombineByKey.main(new String[0]);
		assertEquals(List.of("DFWLHRAABEE10008 1", "DFWLHRAAY2610008 1 JFKCDGAAY2610008 2", "JFKLHRBAK200012 1"),
				LinkedOutput.read("debugoutput"));
	}
}
