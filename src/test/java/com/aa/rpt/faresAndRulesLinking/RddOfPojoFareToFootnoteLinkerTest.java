/*
 * Builds fares, footnote Record 2s and their category 14 Record 3s from fixed-width lines with
 * LineMapper. It turns them, together with a small location list, into local Spark RDDs. It then
 * checks that RddOfPojoFareToFootnoteLinker links exactly one fare, and links it to the
 * lowest-sequence footnote that covers the fare's locations in either direction and its dates.
 */
package com.aa.rpt.faresAndRulesLinking;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.aa.rpt.faresAndRules.InternationalFare;
import com.aa.rpt.faresAndRules.InternationalFareAndRules;
import com.aa.rpt.faresAndRules.LineMapper;
import com.aa.rpt.faresAndRules.Record2Footnote;
import com.aa.rpt.faresAndRules.Record3Cat14;

import java.time.LocalDate;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.spark.api.java.JavaRDD;
import org.junit.jupiter.api.Test;

class RddOfPojoFareToFootnoteLinkerTest {

	@Test
	void lowestSequenceFootnoteCoveringTheFareInEitherDirectionAtTheDate() {
		// local[2] runs Spark inside this JVM with two worker threads; the property has to be in
		// place before the first context is created.
		System.setProperty("spark.master", "local[2]");
		LineMapper lm = new LineMapper();
		List<InternationalFare> fares = List.of(
				"021AA LHRGBDFWUS2   BEE     F100001000021000XPX00000065000USD180101",
				"021AA DFWUSLHRGB2   Y26       00001000011000XEX00000123450USD180101999999",
				"021AA JFKUSCDGFR1   Y26     F200002000031000XEX00000098000USD      999999")
				.stream().map(lm::mapFare).collect(Collectors.toList());
		// Every fare gets the same header date, and the linked record must carry it back as
		// 180201.
		fares.forEach(f -> f.setFareFileHeaderDate("180201"));
		List<Record2Footnote> footnotes = List.of(
				"2 021AA F1  0140000004                    0101400000012", // covers, higher sequence
				"2 021AA F1  0140000001NFR Z3101801019999990101400000012", // location fails
				"2 021AA F1  0140000002CDFWA2  1801011801310101400000012", // dates fail
				"2 021AA F1  0140000003CDFWA2  1801019999990101400000011") // covers LHR-DFW backwards
				.stream().map(lm::mapRecord2Footnote).collect(Collectors.toList());
		List<Record3Cat14> record3s = List.of("3 01400000011180101991231", "3 01400000012            ").stream()
				.map(lm::mapRecord3Cat14).collect(Collectors.toList());
		// Only DFW and LHR have a location row, one comma-separated line each.
		JavaRDD<String> locations = SparkObjects.sparkContext().parallelize(List.of("DFW,US,1,000", "LHR,GB,2,210"));

		RddOfPojoFareToFootnoteLinker linker = new RddOfPojoFareToFootnoteLinker(SparkObjects.sparkContext().parallelize(fares),
				SparkObjects.sparkContext().parallelize(footnotes), SparkObjects.sparkContext().parallelize(record3s), locations, 'I');
		// The link date 2018-02-15 is what the footnotes' date ranges are tested against.
		List<InternationalFareAndRules> linked = linker.link(LocalDate.of(2018, 2, 15)).collect();

		// Only one of the three fares comes out linked.
		assertEquals(1, linked.size());
		InternationalFareAndRules fr = linked.get(0);
		// Footnote seq 4 also covers the BEE fare, but seq 3 wins because its sequence is lower.
		assertEquals("BEE 180201 3", fr.getFare().getFareClassCode() + " " + fr.getFareFileHeaderDate() + " "
				+ fr.getRecord2Footnote().getSequenceNumber());
		// Only table 00000011, one of the two Record 3 lines, is attached to footnote seq 3.
		assertEquals("00000011", fr.getRecord3Cat14List().stream().map(Record3Cat14::getTableNumber).collect(Collectors.joining(",")));

		// With tariff type 'D' and every input null, link returns null instead of an RDD.
		assertNull(new RddOfPojoFareToFootnoteLinker(null, null, null, null, 'D').link(LocalDate.now()));
	}
}
