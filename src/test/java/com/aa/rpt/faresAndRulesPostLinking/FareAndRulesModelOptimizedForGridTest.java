/*
 * Checks that FareAndRulesModelOptimizedForGrid keeps each distinct Record 1 and Record 2 only
 * once, given linked fares. It also rewrites every fare to name its rules by identity key. Two
 * fares here share one Record 1 and one Record 2. A third fare has its own Record 1 and no Record
 * 2.
 */
package com.aa.rpt.faresAndRulesPostLinking;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.aa.rpt.faresAndRules.InternationalFareAndRules;
import com.aa.rpt.faresAndRules.LineMapper;
import com.aa.rpt.faresAndRulesLinking.SparkObjects;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class FareAndRulesModelOptimizedForGridTest {

	private static InternationalFareAndRules linked(String fareClass, String record1Line, String record2Line) {
		LineMapper lm = new LineMapper();
		InternationalFareAndRules fr = new InternationalFareAndRules();
		// Only the ten-character fare class slot changes; route, amount and dates stay the same
		// for every fare.
		fr.setFare(lm.mapFare("021AA DFWUSLHRGB2   " + fareClass + "00001000011000XEX00000123450USD180101999999"));
		fr.setRecord1(lm.mapRecord1(record1Line));
		// A null line leaves the fare with no Record 2.
		fr.setRecord2(record2Line == null ? null : lm.mapRecord2(record2Line));
		return fr;
	}

	@Test
	void eachRuleRecordOnceAndTheFaresNameThemByIdentity() {
		System.setProperty("spark.master", "local[2]");
		String y26 = "1 008AA 1000Y26     0000001200001NUS NGB  180101999999";
		String r2 = "2 008AA 10000050000010Y-                   NUS NGB 1801019999990100500000001";
		FareAndRulesModelOptimizedForGrid model = new FareAndRulesModelOptimizedForGrid(SparkObjects.sparkContext().parallelize(List.of(
				linked("Y26       ", y26, r2), linked("Y26X      ", y26, r2),
				linked("BEE       ", "1 008AA 1000BEE     0000001               180101999999", null))));

		// Y26 and Y26X share one Record 1 and BEE has another, so there are two distinct ones.
		assertEquals(2, model.getUniqueRecord1s().count());
		assertEquals(List.of("008AA 10000050000010"), model.getUniqueRecord2s().map(r -> r.identity()).collect());
		// The fare with no Record 2 gets the key null. Fare class codes come back without their
		// padding, and the joined keys are sorted so partition order does not matter.
		assertEquals("BEE:008AA 1000BEE     0000001:null,Y26:008AA 1000Y26     0000001:008AA 10000050000010,"
				+ "Y26X:008AA 1000Y26     0000001:008AA 10000050000010", model.getLinkedFaresWithRuleKeys().collect().stream()
						.map(f -> f.getFare().getFareClassCode() + ":" + f.getRecord1Key() + ":" + f.getRecord2Key())
						.sorted().collect(Collectors.joining(",")));
	}
}
