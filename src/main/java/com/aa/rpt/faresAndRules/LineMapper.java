package com.aa.rpt.faresAndRules;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

/**
 * Maps the text lines of the fares file, the rules file and the cross-reference to their POJOs.
 * Columns are 0-based and end-exclusive; every text field is trimmed, so a blank one becomes "".
 * Serializable, since Spark lambdas capture it.
 */
public class LineMapper implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * A fare line. ruleTariffNumber comes from the cross-reference (0 when the fare tariff is not
	 * in it), then record1Key and key are built from it.
	 */
	public InternationalFare mapFare(String line) {
		InternationalFare f = new InternationalFare();
		f.setTariffNumber(number(line, 0, 3));
		f.setCarrierCode(text(line, 3, 6));
		f.setOriginCity(text(line, 6, 9));
		f.setOriginCountry(text(line, 9, 11));
		f.setDestinationCity(text(line, 11, 14));
		f.setDestinationCountry(text(line, 14, 16));
		f.setOneWayOrRoundTripIndicator(text(line, 16, 17));
		f.setFareClassCode(text(line, 20, 28));
		f.setFareFootnoteCode(text(line, 28, 30));
		f.setRoutingNumber(text(line, 30, 35));
		f.setLinkNumber(text(line, 35, 40));
		f.setRuleNumber(text(line, 40, 44));
		f.setFareType(text(line, 44, 47));
		f.setOriginCityFareAmount(new BigDecimal(new BigInteger(text(line, 47, 58)), 2));
		f.setCurrencyCode(text(line, 58, 61));
		f.setEffectiveDate(text(line, 61, 67));
		f.setDiscontinueDate(text(line, 67, 73));
		f.setRuleTariffNumber(FareRuleNumberToRuleTariffNumberXRef.getRuleTariffNumber(f.getTariffNumber()));
		f.setRecord1Key(f.getCarrierCode() + f.getFareClassCode() + f.getRuleNumber() + f.getRuleTariffNumber());
		f.setKey(f.getOriginCity() + f.getDestinationCity() + f.getCarrierCode() + f.getFareClassCode()
				+ f.getRuleNumber() + f.getRuleTariffNumber());
		return f;
	}

	/**
	 * A Record 1 line, with its fareLookupString.
	 */
	public Record1 mapRecord1(String line) {
		Record1 r = new Record1();
		r.setRuleTarriffNumber(number(line, 2, 5));
		r.setCarrierCode(text(line, 5, 8));
		r.setRuleNumber(text(line, 8, 12));
		r.setFareClassCode(text(line, 12, 20));
		r.setSequenceNumber(number(line, 20, 27));
		r.setOneWayOrRoundTripIndicator(text(line, 27, 28));
		r.setRoutingNumber(text(line, 28, 33));
		mapLocations(r, line, 33);
		r.setSeasonType(text(line, 41, 42));
		r.setEffectiveDate(text(line, 42, 48));
		r.setDiscontinueDate(text(line, 48, 54));
		r.setFareLookupString(r.getCarrierCode() + r.getFareClassCode() + r.getRuleNumber() + r.getRuleTarriffNumber());
		return r;
	}

	/**
	 * A Record 2 category 5 line, with its data tables and fareLookUpString.
	 */
	public Record2 mapRecord2(String line) {
		Record2 r = new Record2();
		r.setRuleTariffNumber(number(line, 2, 5));
		r.setCarrierCode(text(line, 5, 8));
		r.setRuleNumber(text(line, 8, 12));
		r.setCategoryNumber(text(line, 12, 15));
		r.setSequenceNumber(number(line, 15, 22));
		r.setFareClassCode(text(line, 22, 30));
		r.setFareType(text(line, 30, 33));
		r.setSeasonType(text(line, 33, 34));
		r.setDayOfWeekType(text(line, 34, 35));
		r.setOneWayOrRoundTripIndicator(text(line, 35, 36));
		r.setRoutingNumber(text(line, 36, 41));
		r.setFootnoteCode(text(line, 41, 43));
		mapLocations(r, line, 43);
		r.setEffectiveDate(text(line, 51, 57));
		r.setDiscontinueDate(text(line, 57, 63));
		r.setDataTableStrings(mapDataTables(line, 63));
		r.setFareLookUpString(r.getCarrierCode() + r.getRuleNumber() + r.getRuleTariffNumber());
		return r;
	}

	/**
	 * A Record 2 footnote (category 14) line.
	 */
	public Record2Footnote mapRecord2Footnote(String line) {
		Record2Footnote r = new Record2Footnote();
		r.setFareTariffNumber(number(line, 2, 5));
		r.setCarrierCode(text(line, 5, 8));
		r.setFootNoteCode(text(line, 8, 10));
		r.setCategoryNumber(text(line, 12, 15));
		r.setSequenceNumber(number(line, 15, 22));
		mapLocations(r, line, 22);
		r.setEffectiveDate(text(line, 30, 36));
		r.setDiscontinueDate(text(line, 36, 42));
		r.setDataTableStrings(mapDataTables(line, 42));
		return r;
	}

	/**
	 * A Record 3 category 5 line; a blank maximum means none.
	 */
	public Record3 mapRecord3(String line) {
		Record3 r = new Record3();
		r.setCategoryNumber(text(line, 2, 5));
		r.setTableNumber(text(line, 5, 13));
		r.setMinimumAdvancePurchaseDays(text(line, 13, 16).isEmpty() ? 0 : number(line, 13, 16));
		r.setMaximumAdvancePurchaseDays(text(line, 16, 19).isEmpty() ? null : number(line, 16, 19));
		return r;
	}

	/**
	 * A Record 3 category 14 line.
	 */
	public Record3Cat14 mapRecord3Cat14(String line) {
		Record3Cat14 r = new Record3Cat14();
		r.setCategoryNumber(text(line, 2, 5));
		r.setTableNumber(text(line, 5, 13));
		r.setEarliestTravelDate(text(line, 13, 19));
		r.setLatestTravelDate(text(line, 19, 25));
		return r;
	}

	/**
	 * A cross-reference line: fareTariffNumber,ruleTariffNumber.
	 */
	public FareToRuleCrossReference mapFareToRuleCrossReference(String line) {
		String[] columns = line.split(",");
		FareToRuleCrossReference xref = new FareToRuleCrossReference();
		xref.setFareTariffNumber(Integer.parseInt(columns[0].trim()));
		xref.setRuleTariffNumber(Integer.parseInt(columns[1].trim()));
		return xref;
	}

	/**
	 * Location 1 type and code, then location 2 type and code, from column begin on.
	 */
	private static void mapLocations(RuleRecordWithLocations r, String line, int begin) {
		r.setLocation1Type(text(line, begin, begin + 1));
		r.setLocation1Code(text(line, begin + 1, begin + 4));
		r.setLocation2Type(text(line, begin + 4, begin + 5));
		r.setLocation2Code(text(line, begin + 5, begin + 8));
	}

	/**
	 * The count n at column begin (2 digits), then n times category (3) and table number (8).
	 */
	private static List<DataTableString> mapDataTables(String line, int begin) {
		List<DataTableString> tables = new ArrayList<>();
		int count = text(line, begin, begin + 2).isEmpty() ? 0 : number(line, begin, begin + 2);
		for (int i = 0, start = begin + 2; i < count; i++, start += 11) {
			DataTableString table = new DataTableString();
			table.setCategoryNumber(text(line, start, start + 3));
			table.setTableNumber(text(line, start + 3, start + 11));
			tables.add(table);
		}
		return tables;
	}

	private static String text(String line, int begin, int end) {
		return begin >= line.length() ? "" : line.substring(begin, Math.min(end, line.length())).trim();
	}

	private static int number(String line, int begin, int end) {
		return Integer.parseInt(text(line, begin, end));
	}
}
