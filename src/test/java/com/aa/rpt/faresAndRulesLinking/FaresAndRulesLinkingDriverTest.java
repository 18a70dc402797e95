package com.aa.rpt.faresAndRulesLinking;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.aa.rpt.faresAndRules.InternationalFareAndRules;
import com.aa.rpt.faresAndRules.TestSettings;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

import org.junit.jupiter.api.Test;

class FaresAndRulesLinkingDriverTest {

	@Test
	void mainWritesTheMfdAndTheLinkedFaresWithTheirFootnote() throws Exception {
		System.setProperty("spark.master", "local[2]");
		TestSettings.use(Map.of("doAPMFD", "true", "saveLinkedDataSerializedToFileSystem", "true"));
		// main sleeps a minute once its work is done, so it runs aside and the test waits for the last output
		Thread driver = new Thread(() -> {
			try {
				FaresAndRulesLinkingDriver.main(new String[0]);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		});
		driver.setDaemon(true);
		driver.start();
		for (int i = 0; i < 300 && !Files.exists(Paths.get("target/test-output/linkedlinkedObjects/_SUCCESS")); i++) {
			Thread.sleep(1000);
		}

		assertTrue(TestSettings.readOutput("target/test-output/linked").anyMatch(line -> line.contains("market=DFWLHR")));
		InternationalFareAndRules footnoted = SparkObjects.sparkContext()
				.<InternationalFareAndRules>objectFile("target/test-output/linkedlinkedObjects").collect().stream()
				.filter(fr -> fr.getFare().getFareClassCode().equals("BEE")).findFirst().get();
		assertEquals("1 00000011", footnoted.getRecord2Footnote().getSequenceNumber() + " "
				+ footnoted.getRecord3Cat14List().get(0).getTableNumber());
	}
}
