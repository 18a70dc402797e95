/*
 * Builds FaresAndRulesLinkingInputCreatorUsingPojo twice. The first creator has only the previous
 * sample files, and its create methods turn them into record RDDs. The second gets those record
 * RDDs as previous inputs, beside the current raw files. Its inputs must hold every current record
 * plus those previous records whose identity has no current one. Fares also carry the date and
 * time given in HEADER.
 */
package com.aa.rpt.faresAndRulesPreLinking;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.aa.rpt.faresAndRules.InternationalFare;
import com.aa.rpt.faresAndRules.Record1;
import com.aa.rpt.faresAndRulesLinking.SparkHelper;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.spark.api.java.JavaRDD;
import org.junit.jupiter.api.Test;

class FaresAndRulesLinkingInputCreatorUsingPojoTest {

	private static final String HEADER = "PIT1802011300";

	@Test
	void currentRecordsPlusPreviousOnesWhoseIdentityIsNotCurrent() {
		System.setProperty("spark.master", "local[2]");
		SparkHelper helper = new SparkHelper();
		JavaRDD<String> rules = helper.getRddOfStrings("src/main/resources/sampleData/rules.txt");
		// The six record inputs are null; only the two previous raw files are given.
		FaresAndRulesLinkingInputCreatorUsingPojo previous = new FaresAndRulesLinkingInputCreatorUsingPojo(null, null, null, null, null,
				null, helper.getRddOfStrings("src/main/resources/sampleData/previousFares.txt"),
				helper.getRddOfStrings("src/main/resources/sampleData/previousRules.txt"));
		FaresAndRulesLinkingInputCreatorUsingPojo creator = new FaresAndRulesLinkingInputCreatorUsingPojo(
				previous.createFaresInput(HEADER), previous.createRecord1Input(HEADER), previous.createRecord2Input(HEADER),
				previous.createRecord2FootnoteInput(HEADER), previous.createRecord3Input(HEADER), previous.createRecord3Cat14Input(HEADER),
				helper.getRddOfStrings("src/main/resources/sampleData/fares.txt"), rules);

		List<InternationalFare> fares = creator.createFaresInput(HEADER).collect();
		assertEquals(7, fares.size());
		// The DFW Y26 fare is in both files, and the current amount 1234.50 wins.
		assertEquals("1234.50", fares.stream().filter(f -> f.getFareClassCode().equals("Y26") && f.getOriginCity().equals("DFW"))
				.findFirst().get().getOriginCityFareAmount().toString());
		// The V fare exists only in the previous file and is kept exactly once.
		assertEquals(1, fares.stream().filter(f -> f.getFareClassCode().equals("V")).count());
		// Both date and time come from HEADER, not from the files' own header lines.
		assertEquals("180201 1300", fares.get(0).getFareFileHeaderDate() + " " + fares.get(0).getFareFileHeaderTime());

		List<Record1> record1s = creator.createRecord1Input(HEADER).collect();
		assertEquals(7, record1s.size());
		assertEquals("1", record1s.stream().filter(r -> r.getSequenceNumber() == 2).findFirst().get().getLocation1AreaCode());
		assertEquals(4, creator.createRecord2Input(HEADER).count());
		assertEquals(3, creator.createRecord2FootnoteInput(HEADER).count());
		assertEquals(2, creator.createRecord3Cat14Input(HEADER).count());
		// Table 00000001 keeps its current minimum of 14; the tables are sorted so RDD order does
		// not matter.
		assertEquals("00000001:14,00000002:0,00000009:30", creator.createRecord3Input(HEADER).collect().stream()
				.map(r -> r.getTableNumber() + ":" + r.getMinimumAdvancePurchaseDays()).sorted().collect(Collectors.joining(",")));
	}
}
