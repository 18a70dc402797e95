/*
 * Runs RddFareToRecord1Record2Record3Driver's main in a background thread. It waits for Spark's
 * _SUCCESS marker in newoutput, then checks each fare key together with its Record 1 sequence,
 * Record 2 sequence and Record 3 table.
 */
package com.seldenex.rfdbpoc;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.aa.rpt.faresAndRules.TestSettings;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class RddFareToRecord1Record2Record3DriverTest {

	/** main sleeps once it has written, so it runs in a daemon thread that the JVM's end stops. */
	@Test
	void mainWritesTheFaresWithTheirRecord1Record2AndRecord3s() throws Exception {
		System.setProperty("spark.master", "local[2]");
		TestSettings.use(Map.of());
		// Cleared first, so the _SUCCESS marker seen below comes from this run.
		TestSettings.delete(Paths.get("newoutput"));
		Thread driver = new Thread(() -> RddFareToRecord1Record2Record3Driver.main(new String[0]));
		driver.setDaemon(true);
		driver.start();
		// Polls every 200 ms until the marker appears or main ends, whichever comes first; the
		// thread is never joined.
		while (driver.isAlive() && !Files.exists(Paths.get("newoutput/_SUCCESS"))) {
			Thread.sleep(200);
		}
		assertEquals(List.of("DFWLHRAABEE10008 1 20", "DFWLHRAAY2610008 1 10 00000001", "JFKCDGAAY2610008 2 20",
				"JFKLHRBAK200012 1 10 00000002"), LinkedOutput.read("newoutput"));
	}
}
