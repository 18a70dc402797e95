/*
 * Runs RddOfStringsFareToRulesLinker and FaresAndRulesLinkingInputCreator on the fixed-width
 * sample files, read as raw-line RDDs in a two-thread local Spark. The first test links chosen
 * fare lines to their rules and checks which fares survive, in test format. It then counts, per
 * fare class, how many of the advance-purchase days 1 to 29 each linked fare passes. The second
 * test checks how the current and previous files merge into the fare, Record 1, Record 2 and
 * Record 3 inputs. Line order never matters, because results are compared as sets or as sorted
 * lists.
 */
package com.aa.rpt.faresAndRulesLinking;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.aa.rpt.faresAndRules.InternationalFareAndRules;
import com.aa.rpt.faresAndRulesPreLinking.FaresAndRulesLinkingInputCreator;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.apache.spark.api.java.JavaRDD;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class RddOfStringsFareToRulesLinkerTest {

	@BeforeAll
	static void localSpark() {
		// Set once before any test, so every Spark context made in this class runs locally on two
		// threads.
		System.setProperty("spark.master", "local[2]");
	}

	/** The given lines (all when none) of a sample file. */
	private static List<String> sample(String file, int... lineNumbers) throws Exception {
		List<String> lines = Files.readAllLines(Paths.get("src/main/resources/sampleData", file));
		// With no line numbers the whole file comes back; otherwise lines are picked by zero-based
		// index, so sample("fares.txt", 0, 1) gives the header and the first fare.
		return lineNumbers.length == 0 ? lines : IntStream.of(lineNumbers).mapToObj(lines::get).toList();
	}

	private static JavaRDD<String> rdd(List<String> lines) {
		// Each RDD gets two partitions, whatever the line count.
		return SparkObjects.sparkContext().parallelize(lines, 2);
	}

	private static void assertLines(List<String> expected, JavaRDD<String> actual) {
		// Both sides are sorted first, because the order of collect follows the partitioning.
		assertEquals(expected.stream().sorted().toList(), actual.collect().stream().sorted().toList());
	}

	@Test
	void linksCategory5RulesAndPairsAdvancePurchaseDays() throws Exception {
		// header, AA DFW-LHR Y26 (minimum 14 days), AA QEE (no Record 1 matches), BA JFK-LHR K (0-300 days)
		JavaRDD<String> fares = rdd(sample("fares.txt", 0, 1, 4, 6));
		JavaRDD<String> rules = rdd(sample("rules.txt"));
		// A tariff type other than 'I' ('X' here) makes the constructor throw before any linking.
		assertThrows(RuntimeException.class, () -> new RddOfStringsFareToRulesLinker(fares, rules, 'X', null, null));

		RddOfStringsFareToRulesLinker linker = new RddOfStringsFareToRulesLinker(fares, rules, 'I', null, null);
		JavaRDD<InternationalFareAndRules> linked = linker.link(LocalDate.now());
		// Fare 4 (QEE) is missing because it matches no Record 1, and so does the header line.
		assertEquals(Set.of("AADFWLHRY2621100000001,1234.50,1,10,00000001,", "BAJFKLHRK33200000007,880.00,1,10,00000002,"),
				Set.copyOf(linked.map(InternationalFareAndRules::formatForTest).collect()));

		// Days 1 through 29, because the end of range is excluded: 29 values.
		List<Integer> days = IntStream.range(1, 30).boxed().collect(Collectors.toCollection(ArrayList::new));
		Map<String, Long> pairsPerFareClass = linker.doAPLocationAndPerTravelDateRange(linked, days)
				.map(p -> p._2.getFare().getFareClassCode()).countByValue();
		// Y26 needs at least 14 days, so it passes on days 14 to 29, which is 16 values. K allows
		// 0 to 300, so it passes on all 29.
		assertEquals(Map.of("Y26", 16L, "K", 29L), pairsPerFareClass);
	}

	@Test
	void mergeKeepsCurrentLinesAndPreviousOnlyOnes() throws Exception {
		List<String> fares = sample("fares.txt");
		List<String> rules = sample("rules.txt");
		FaresAndRulesLinkingInputCreator creator = new FaresAndRulesLinkingInputCreator(rdd(sample("previousFares.txt")),
				rdd(sample("previousRules.txt")), rdd(fares), rdd(rules));

		// fare 1's previous amount and header dropped, BA LHR-CDG V only in the previous file
		assertLines(Stream.concat(fares.stream(), sample("previousFares.txt", 6).stream()).toList(), creator.createFaresInput());
		assertLines(Stream.concat(rules.subList(1, 7).stream(), sample("previousRules.txt", 7).stream()).toList(),
				creator.createRecord1Input());
		assertLines(rules.subList(7, 11), creator.createRecord2Input());
		// table 00000001 minimum 14 (current), not 7 (previous); no category 14 lines
		assertLines(rules.subList(11, 14), creator.createRecord3Input());
	}
}
