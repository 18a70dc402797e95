package com.aa.rpt.faresAndRules;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * The fare-tariff to rule-tariff cross-reference of the file named by
 * fareTariffNumberToRuleTariffNumberXrefFilename, read once per JVM.
 */
public class FareRuleNumberToRuleTariffNumberXRef {

	private static Map<Integer, Integer> xref;

	/**
	 * The rule tariff of a fare tariff, 0 when the cross-reference does not hold it.
	 */
	public static synchronized int getRuleTariffNumber(Integer fareTariffNumber) {
		if (xref == null) {
			String filename = ResourceBundle.getBundle("faresAndRules")
					.getString("fareTariffNumberToRuleTariffNumberXrefFilename");
			LineMapper lm = new LineMapper();
			try (Stream<String> lines = Files.lines(Paths.get(filename))) {
				xref = lines.filter(line -> !line.isBlank()).map(lm::mapFareToRuleCrossReference).collect(
						Collectors.toMap(FareToRuleCrossReference::getFareTariffNumber,
								FareToRuleCrossReference::getRuleTariffNumber, (first, last) -> last));
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
		return xref.getOrDefault(fareTariffNumber, 0);
	}
}
