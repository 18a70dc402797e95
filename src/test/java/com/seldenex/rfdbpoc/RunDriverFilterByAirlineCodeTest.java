/*
 * Runs RunDriverFilterByAirlineCode's main and checks that target/test-output/linked3 holds
 * exactly the lines of the sample fares file, compared sorted. It then deletes that folder.
 */
package com.seldenex.rfdbpoc;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.aa.rpt.faresAndRules.TestSettings;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

import org.junit.jupiter.api.Test;

class RunDriverFilterByAirlineCodeTest {

	@Test
	void mainCopiesTheFaresFileIntoOutputDir3() throws Exception {
		System.setProperty("spark.master", "local[2]");
		TestSettings.use(Map.of());
		RunDriverFilterByAirlineCode.main(new String[0]);
		// Sorted on both sides, since Spark output part files need not keep input order.
		assertEquals(Files.readAllLines(Paths.get("src/main/resources/sampleData/fares.txt")).stream().sorted().toList(),
				TestSettings.readOutput("target/test-output/linked3").sorted().toList());
		// Reached only when the assertion passes, so a failing run leaves the folder behind.
		TestSettings.delete(Paths.get("target/test-output/linked3"));
	}
}
