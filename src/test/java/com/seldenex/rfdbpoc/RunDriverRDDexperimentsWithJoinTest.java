/*
 * Runs the join driver end to end on a local Spark master, then compares the linked output it
 * writes against the expected fare lines.
 */
package com.seldenex.rfdbpoc;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.aa.rpt.faresAndRules.TestSettings;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class RunDriverRDDexperimentsWithJoinTest {

	@Test
	void mainWritesEachFareWithEveryRecord1OfItsKey() throws Exception {
		// Two local threads keep the run in-process.
		System.setProperty("spark.master", "local[2]");
		TestSettings.use(Map.of());
		RunDriverRDDexperimentsWithJoin.main(new String[0]);
		// A fare key with two record-1 matches, such as DFWLHRAAY2610008, yields two lines,
		// numbered 1 and 2.
		assertEquals(List.of("DFWLHRAABEE10008 1", "DFWLHRAAQEE10008 1", "DFWLHRAAY2610008 1", "DFWLHRAAY2610008 2",
				"JFKCDGAAY2610008 1", "JFKCDGAAY2610008 2", "JFKLHRBAK200012 1", "LHRNRTBAM200012 1"),
				LinkedOutput.read("target/test-output/linked"));
	}
}
