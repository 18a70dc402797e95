/*
 * Runs FaresAndRulesLinkingDriver end to end and checks its text, serialized and link-optimized
 * output under target/test-output. It also checks performPricingDelta on small in-memory RDDs. The
 * @BeforeAll step writes the settings before any driver run, because the settings are read once
 * per JVM.
 */
package com.aa.rpt.faresAndRulesLinking;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.aa.rpt.faresAndRules.InternationalFareAndRules;
import com.aa.rpt.faresAndRules.LineMapper;
import com.aa.rpt.faresAndRules.TestSettings;

import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

import org.apache.spark.api.java.JavaSparkContext;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class FaresAndRulesLinkingDriverTest {

	@BeforeAll
	static void settings() throws Exception {
		// Set as a system property before SparkObjects builds the context, so Spark runs locally
		// on two threads.
		System.setProperty("spark.master", "local[2]");
		// Turns the three switches on over the test settings; TestSettings.use also empties
		// target/test-output, so only files from this run are found.
		TestSettings.use(Map.of("doAPMFD", "true", "saveLinkedDataSerializedToFileSystem", "true",
				"saveLinkOptimizedDataToFileSystem", "true"));
	}

	@Test
	void mainWritesTheMfdAndTheLinkedFaresWithTheirFootnote() throws Exception {
		// main sleeps a minute once its work is done, so it runs aside and the test waits for the last output
		Thread driver = new Thread(() -> {
			try {
				FaresAndRulesLinkingDriver.main(new String[0]);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		});
		// A daemon thread, so a driver still working or sleeping does not keep the JVM alive after
		// the tests.
		driver.setDaemon(true);
		driver.start();
		// Polls once a second for up to 300 seconds, stopping early when the driver thread ends or
		// the _SUCCESS marker appears; the asserts run in every case.
		for (int i = 0; i < 300 && driver.isAlive()
				&& !Files.exists(Paths.get("target/test-output/linkedoptimizedRecord2/_SUCCESS")); i++) {
			Thread.sleep(1000);
		}

		assertTrue(TestSettings.readOutput("target/test-output/linked").anyMatch(line -> line.contains("market=DFWLHR")));
		// Reads the serialized linked fares back with objectFile and picks the BEE fare, the one
		// with a footnote.
		InternationalFareAndRules footnoted = SparkObjects.sparkContext()
				.<InternationalFareAndRules>objectFile("target/test-output/linkedlinkedObjects").collect().stream()
				.filter(fr -> fr.getFare().getFareClassCode().equals("BEE")).findFirst().get();
		assertEquals("1 00000011", footnoted.getRecord2Footnote().getSequenceNumber() + " "
				+ footnoted.getRecord3Cat14List().get(0).getTableNumber());
		// the link-optimized model is saved beside the serialized linked fares
		assertTrue(Files.exists(Paths.get("target/test-output/linkedoptimizedRecord2/_SUCCESS")));
	}

	@Test
	void performPricingDeltaComparesEveryFareOfAKey() throws Exception {
		String line = Files.readAllLines(Paths.get("src/main/resources/sampleData/fares.txt")).get(1);
		InternationalFareAndRules fare = new InternationalFareAndRules();
		fare.setFare(new LineMapper().mapFare(line));
		InternationalFareAndRules sameKeyOtherAmount = new InternationalFareAndRules();
		sameKeyOtherAmount.setFare(new LineMapper().mapFare(line));
		sameKeyOtherAmount.getFare().setOriginCityFareAmount(new BigDecimal("99.00"));
		JavaSparkContext sc = SparkObjects.sparkContext();
		List<InternationalFareAndRules> current = List.of(fare, sameKeyOtherAmount);

		// a new key with two fares is new; the same two fares in both versions are unchanged
		assertEquals(2, FaresAndRulesLinkingDriver.performPricingDelta(sc.emptyRDD(), sc.parallelize(current)).count());
		assertEquals(0, FaresAndRulesLinkingDriver.performPricingDelta(sc.parallelize(current), sc.parallelize(current)).count());
	}
}
