package com.aa.rpt.faresAndRulesLinking;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

/**
 * Checks a date against the effective/discontinue windows of a fare and a rule (yyMMdd text).
 */
public class DateMatcher {

	private static final DateTimeFormatter YYMMDD = DateTimeFormatter.ofPattern("yyMMdd");

	/**
	 * True when the date lies in both windows, bounds included. A blank effective date and a blank
	 * or 999999 discontinue date are open; a malformed date throws DateTimeParseException.
	 */
	public static boolean isDateInWindowAllowedByFareAndRule(LocalDate date, String fareEffectiveDate, String ruleEffectiveDate,
			String fareDiscontinueDate, String ruleDiscontinueDate) {
		// & rather than &&, so that all four dates are read and a malformed one always throws
		return inWindow(date, fareEffectiveDate, fareDiscontinueDate) & inWindow(date, ruleEffectiveDate, ruleDiscontinueDate);
	}

	private static boolean inWindow(LocalDate date, String effectiveDate, String discontinueDate) {
		LocalDate from = effectiveDate.isBlank() ? LocalDate.MIN : LocalDate.parse(effectiveDate, YYMMDD);
		LocalDate to = discontinueDate.isBlank() || discontinueDate.equals("999999") ? LocalDate.MAX
				: LocalDate.parse(discontinueDate, YYMMDD);
		return !date.isBefore(from) && !date.isAfter(to);
	}
}
