/*
 * Checks LineMapper against the sample fares and rules files, which are read relative to the
 * working directory. One test maps a line of each record type and checks parsed fields and derived
 * keys. Another checks that the Spring DefaultLineMapper beans from applicationContext.xml give
 * the same keys and identities once those keys are filled in by hand. A third maps one line per
 * mapper 2001 times on two threads at once and expects the same result each time.
 */
package com.aa.rpt.faresAndRules;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.jupiter.api.Test;
import org.springframework.batch.item.file.mapping.DefaultLineMapper;
import org.springframework.context.support.ClassPathXmlApplicationContext;

class LineMapperTest {

	private final LineMapper lm = new LineMapper();

	/**
	 * get(n) counts from 0, so get(2) is the third line of the file.
	 */
	private static List<String> lines(String file) throws Exception {
		return Files.readAllLines(Paths.get("src/main/resources/sampleData", file));
	}

	@Test
	void mapsEveryRecordTypeOfTheSampleFiles() throws Exception {
		InternationalFare fare = lm.mapFare(lines("fares.txt").get(2));
		assertEquals(21, fare.getTariffNumber());
		assertEquals("DFW", fare.getOriginCity());
		assertEquals("BEE", fare.getFareClassCode());
		assertEquals("F1", fare.getFareFootnoteCode());
		assertEquals("", fare.getDiscontinueDate());
		assertEquals(new BigDecimal("650.00"), fare.getOriginCityFareAmount());
		// The rule tariff 8 comes from fare tariff 21, the same pair the cross-reference line
		// "21,8" maps below.
		assertEquals(8, fare.getRuleTariffNumber());
		// The Record1 key is carrier, fare class, rule number and rule tariff: AA + BEE + 1000 +
		// 8; the fare key puts the market DFWLHR in front of it.
		assertEquals("AABEE10008", fare.getRecord1Key());
		assertEquals("DFWLHRAABEE10008", fare.getKey());

		List<String> rules = lines("rules.txt");
		Record1 r1 = lm.mapRecord1(rules.get(2));
		assertEquals(2, r1.getSequenceNumber());
		assertEquals("", r1.getOneWayOrRoundTripIndicator());
		assertEquals("AAY2610008", r1.getFareLookupString());
		// The location asserts come after this call, which fills the location fields.
		r1.setupLocationAfterPropertiesSet();
		assertEquals("1", r1.getLocation1AreaCode());
		assertNull(r1.getLocation1CountryCode());

		Record2 r2 = lm.mapRecord2(rules.get(8));
		assertEquals("005", r2.getCategoryNumber());
		assertEquals("Y-", r2.getFareClassCode());
		assertEquals("AA10008", r2.getFareLookUpString());
		assertEquals("005", r2.getDataTableStrings().get(0).getCategoryNumber());
		assertEquals("00000001", r2.getDataTableStrings().get(0).getTableNumber());
		// An empty list, not null, for a Record 2 with no data table strings, since size() is
		// called on it.
		assertEquals(0, lm.mapRecord2(rules.get(9)).getDataTableStrings().size());

		Record3 r3 = lm.mapRecord3(rules.get(11));
		// The 11-character identity is category 005 followed by table 00000001, the pair the
		// Record2 above lists in its data table.
		assertEquals("00500000001", r3.identity());
		assertEquals(14, r3.getMinimumAdvancePurchaseDays());
		// With minimum 14 and no maximum, AdvancedPurchase passes a fare bought 14 or more days
		// before travel, with no upper limit.
		assertNull(r3.getMaximumAdvancePurchaseDays());

		Record2Footnote footnote = lm.mapRecord2Footnote(rules.get(14));
		assertEquals("F1", footnote.getFootNoteCode());
		assertEquals("C", footnote.getLocation1Type());
		assertEquals("DFW", footnote.getLocation1Code());
		assertEquals("01400000011", footnote.getDataTableStrings().get(0).toString());
		// The footnote identity is columns 2-22 of its line.
		assertEquals(rules.get(14).substring(2, 22), footnote.identity());

		Record3Cat14 r3c14 = lm.mapRecord3Cat14(rules.get(18));
		assertEquals("", r3c14.getEarliestTravelDate());
		assertEquals("00000012", r3c14.getTableNumber());

		// Tariff 33 maps to rule tariff 12.
		assertEquals(12, lm.mapFareToRuleCrossReference("33,12").getRuleTariffNumber());
	}

	@Test
	@SuppressWarnings("unchecked")
	void springLineMappersAgreeWithLineMapper() throws Exception {
		// Try-with-resources closes the Spring context when the test ends.
		try (ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext("applicationContext.xml")) {
			DefaultLineMapper<Fare> fareLineMapper = context.getBean("fareLineMapper", DefaultLineMapper.class);
			DefaultLineMapper<Record1> record1LineMapper = context.getBean("record1LineMapper", DefaultLineMapper.class);
			for (String line : lines("fares.txt").subList(1, 7)) {
				Fare fare = fareLineMapper.mapLine(line, 1);
				// The Spring beans fill only column fields, so the test derives the rule tariff
				// and the Record1 key itself before comparing with LineMapper.
				fare.setRuleTariffNumber(FareRuleNumberToRuleTariffNumberXRef.getRuleTariffNumber(fare.getTariffNumber()));
				fare.setRecord1Key(fare.getCarrierCode() + fare.getFareClassCode() + fare.getRuleNumber() + fare.getRuleTariffNumber());
				assertEquals(lm.mapFare(line).getRecord1Key(), fare.getRecord1Key());
				assertEquals(lm.mapFare(line).identity(), fare.identity());
			}
			for (String line : lines("rules.txt").subList(1, 7)) {
				Record1 r1 = record1LineMapper.mapLine(line, 1);
				r1.setFareLookupString(r1.getCarrierCode() + r1.getFareClassCode() + r1.getRuleNumber() + r1.getRuleTarriffNumber());
				assertEquals(lm.mapRecord1(line).getFareLookupString(), r1.getFareLookupString());
				assertEquals(lm.mapRecord1(line).identity(), r1.identity());
				// The Record1 identity is columns 2-27 of the rules line.
				assertEquals(line.substring(2, 27), r1.identity());
			}
			FareToRuleCrossReference xref = ((DefaultLineMapper<FareToRuleCrossReference>) context
					.getBean("tariffCrossReferenceLineMapper", DefaultLineMapper.class)).mapLine("21,8", 1);
			assertEquals(8, xref.getRuleTariffNumber());
		}
	}

	@Test
	@SuppressWarnings("unchecked")
	void springLineMappersMapTheSameOnTwoThreadsAtOnce() throws Exception {
		try (ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext("applicationContext.xml")) {
			// a job's tasks map fares and Record 1s at once
			List<Callable<Boolean>> tasks = List.of(
					sameEachTime(context.getBean("fareLineMapper", DefaultLineMapper.class), lines("fares.txt").get(1)),
					sameEachTime(context.getBean("record1LineMapper", DefaultLineMapper.class), lines("rules.txt").get(1)));
			// Two threads, so both mappers run at the same time; invokeAll returns once both tasks
			// are done.
			ExecutorService threads = Executors.newFixedThreadPool(2);
			for (Future<Boolean> same : threads.invokeAll(tasks)) {
				assertTrue(same.get());
			}
			threads.shutdown();
		}
	}

	private static Callable<Boolean> sameEachTime(DefaultLineMapper<?> mapper, String line) {
		// The first mapping is the reference; if any of the next 2000 toString results differs,
		// the task returns false and the assertTrue above fails.
		return () -> {
			String first = mapper.mapLine(line, 1).toString();
			for (int i = 0; i < 2000; i++) {
				if (!first.equals(mapper.mapLine(line, 1).toString())) {
					return false;
				}
			}
			return true;
		};
	}
}
