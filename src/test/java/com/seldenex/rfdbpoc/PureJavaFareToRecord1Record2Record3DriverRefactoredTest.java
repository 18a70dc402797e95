/*
 * Runs PureJavaFareToRecord1Record2Record3DriverRefactored both from file paths and from line
 * streams, writing to target/test-output/pureJavaLinked. With 'I', every fare is written with the
 * Record 1, Record 2 and Record 3 numbers it found. With 'D', no output folder appears. Any other
 * tariff type is rejected by the stream constructor.
 */
package com.seldenex.rfdbpoc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.aa.rpt.faresAndRules.TestSettings;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class PureJavaFareToRecord1Record2Record3DriverRefactoredTest {

	private static final String DATA = "src/main/resources/sampleData/";
	/**
	 * Fare tariff to rule tariff cross-reference, passed as the third argument to each
	 * constructor.
	 */
	private static final String XREF = DATA + "fareTariffToRuleTariff.csv";
	private static final String OUT = "target/test-output/pureJavaLinked";

	@BeforeEach
	void settings() throws Exception {
		TestSettings.use(Map.of());
	}

	@Test
	void linkWritesEveryFareWithItsRules() throws Exception {
		new PureJavaFareToRecord1Record2Record3DriverRefactored(DATA + "fares.txt", DATA + "r*les.txt", XREF, 'I').link(OUT);
		// fares 4 and 5 are written too, with no Record 1 (fare 4 still takes Record 2 seq 20)
		assertEquals(List.of("DFWLHRAABEE10008 1 20", "DFWLHRAAQEE10008 20", "DFWLHRAAY2610008 1 10 00000001",
				"JFKCDGAAY2610008 2 20", "JFKLHRBAK200012 1 10 00000002", "LHRNRTBAM200012"), LinkedOutput.read(OUT));
	}

	@Test
	void streamConstructorKeepsOnlyIAndD() throws Exception {
		new PureJavaFareToRecord1Record2Record3DriverRefactored(Files.lines(Paths.get(DATA + "fares.txt")),
				Files.lines(Paths.get(DATA + "rules.txt")), XREF, 'D').link(OUT);
		// LinkedOutput.read removes OUT after reading, so a folder here could only come from this
		// 'D' run.
		assertFalse(Files.exists(Paths.get(OUT)));
		RuntimeException e = assertThrows(RuntimeException.class,
				() -> new PureJavaFareToRecord1Record2Record3DriverRefactored(Stream.empty(), Stream.empty(), XREF, 'X'));
		// The exact message is checked, not just the exception type.
		assertEquals("4th param must be either D or I", e.getMessage());
	}
}
