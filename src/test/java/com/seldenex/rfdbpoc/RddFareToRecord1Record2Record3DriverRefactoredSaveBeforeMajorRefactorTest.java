/*
 * Builds the driver from Spark text files of the sample fares and rules, links them at today's
 * date and checks the result in test format. It then runs the advance-purchase step for 10, 20 and
 * 400 days twice: once returning pairs keyed by days, and once writing them to a folder.
 */
package com.seldenex.rfdbpoc;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.aa.rpt.faresAndRules.InternationalFareAndRules;
import com.aa.rpt.faresAndRules.TestSettings;
import com.aa.rpt.faresAndRulesLinking.SparkObjects;

import java.time.LocalDate;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.JavaSparkContext;
import org.junit.jupiter.api.Test;

class RddFareToRecord1Record2Record3DriverRefactoredSaveBeforeMajorRefactorTest {

	private static final String DATA = "src/main/resources/sampleData/";

	@Test
	void linksThenFiltersByAdvancePurchaseDays() throws Exception {
		TestSettings.use(Map.of());
		System.setProperty("spark.master", "local[2]");
		JavaSparkContext sc = SparkObjects.sparkContext();
		RddFareToRecord1Record2Record3DriverRefactoredSaveBeforeMajorRefactor driver =
				new RddFareToRecord1Record2Record3DriverRefactoredSaveBeforeMajorRefactor(sc.textFile(DATA + "fares.txt"),
						sc.textFile(DATA + "rules.txt"), DATA + "fareTariffToRuleTariff.csv", 'I', SparkObjects.sparkSession(), sc);
		// QEE and M match no Record 1 and are missing from the four linked fares.
		JavaRDD<InternationalFareAndRules> linked = driver.link(LocalDate.now());
		assertEquals(Set.of("AADFWLHRY2621100000001,1234.50,1,10,00000001,", "AADFWLHRBEE21100000002,650.00,1,20,,",
				"AAJFKCDGY2621100000003,980.00,2,20,,", "BAJFKLHRK33200000007,880.00,1,10,00000002,"),
				Set.copyOf(linked.map(InternationalFareAndRules::formatForTest).collect()));

		// fare 1 needs at least 14 days, fare 6 at most 300; the fares with no Record 3 always pass
		Map<Integer, Long> passedByDays = driver.doAPLocationAndPerTravelDateRange(linked, List.of(10, 20, 400))
				.keys().collect().stream().collect(Collectors.groupingBy(days -> days, Collectors.counting()));
		// Fare 1 fails at 10 days and fare 6 fails at 400, while the other two always pass, giving
		// 3, 4 and 3.
		assertEquals(Map.of(10, 3L, 20, 4L, 400, 3L), passedByDays);

		// This overload writes its pairs to the given folder instead of returning them.
		driver.doAPLocationAndPerTravelDateRange(linked, List.of(10), "target/test-output/ap");
		// One line for each of the three pairs that pass at 10 days.
		assertEquals(3, TestSettings.readOutput("target/test-output/ap").count());
	}
}
