/*
 * Holds one parsed Record 2 category 5 line. mapRecord2 fills the fields, parses the data table
 * references, and builds fareLookUpString from carrier, rule number and rule tariff. That key has
 * no fare class, unlike the Record 1 key, so fare classes under the same carrier, rule and rule
 * tariff share it. Each DataTableString renders as category plus table number, the same form as
 * Record3.identity(), and that shared form lets the linking step fill record3List. identity()
 * rebuilds the fixed-width columns 2-22.
 */
package com.aa.rpt.faresAndRules;

import java.util.List;

/**
 * Record 2, category 5 (layout in LineMapper), with the Record 3s that its data tables point at
 * once it is linked.
 */
public class Record2 extends RuleRecordWithLocations {

	private static final long serialVersionUID = 1L;

	private int ruleTariffNumber;
	private String carrierCode;
	private String ruleNumber;
	/**
	 * Kept as the trimmed text of the line, so it matches the category text of DataTableString and
	 * Record3 only when all three come from the same column format.
	 */
	private String categoryNumber;
	private int sequenceNumber;
	private String fareClassCode;
	private String fareType;
	private String seasonType;
	private String dayOfWeekType;
	private String oneWayOrRoundTripIndicator;
	private String routingNumber;
	private String footnoteCode;
	/**
	 * mapDataTables reads a 2-digit count and then that many 11-character entries, 3 for the
	 * category and 8 for the table. A blank count gives an empty list, never null.
	 */
	private List<DataTableString> dataTableStrings;
	/**
	 * mapRecord2 leaves this null. formatForTest treats null the same as no tables.
	 */
	private List<Record3> record3List;
	/**
	 * Carrier, rule number and rule tariff. For example "AA", "1234" and 21 give "AA123421", the
	 * same value for every fare class of that rule.
	 */
	private String fareLookUpString;

	/**
	 * Columns 2-22 of the line: rule tariff, carrier, rule number, category and sequence.
	 */
	public String identity() {
		// For example 21, "AA", "1234", "005" and 10 give "021AA 12340050000010", which is 20
		// characters.
		return String.format("%03d%-3s%-4s%-3s%07d", ruleTariffNumber, carrierCode, ruleNumber, categoryNumber,
				sequenceNumber);
	}

	public int getRuleTariffNumber() {
		return ruleTariffNumber;
	}

	public void setRuleTariffNumber(int ruleTariffNumber) {
		this.ruleTariffNumber = ruleTariffNumber;
	}

	public String getCarrierCode() {
		return carrierCode;
	}

	public void setCarrierCode(String carrierCode) {
		this.carrierCode = carrierCode;
	}

	public String getRuleNumber() {
		return ruleNumber;
	}

	public void setRuleNumber(String ruleNumber) {
		this.ruleNumber = ruleNumber;
	}

	public String getCategoryNumber() {
		return categoryNumber;
	}

	public void setCategoryNumber(String categoryNumber) {
		this.categoryNumber = categoryNumber;
	}

	public int getSequenceNumber() {
		return sequenceNumber;
	}

	public void setSequenceNumber(int sequenceNumber) {
		this.sequenceNumber = sequenceNumber;
	}

	public String getFareClassCode() {
		return fareClassCode;
	}

	public void setFareClassCode(String fareClassCode) {
		this.fareClassCode = fareClassCode;
	}

	public String getFareType() {
		return fareType;
	}

	public void setFareType(String fareType) {
		this.fareType = fareType;
	}

	public String getSeasonType() {
		return seasonType;
	}

	public void setSeasonType(String seasonType) {
		this.seasonType = seasonType;
	}

	public String getDayOfWeekType() {
		return dayOfWeekType;
	}

	public void setDayOfWeekType(String dayOfWeekType) {
		this.dayOfWeekType = dayOfWeekType;
	}

	public String getOneWayOrRoundTripIndicator() {
		return oneWayOrRoundTripIndicator;
	}

	public void setOneWayOrRoundTripIndicator(String oneWayOrRoundTripIndicator) {
		this.oneWayOrRoundTripIndicator = oneWayOrRoundTripIndicator;
	}

	public String getRoutingNumber() {
		return routingNumber;
	}

	public void setRoutingNumber(String routingNumber) {
		this.routingNumber = routingNumber;
	}

	public String getFootnoteCode() {
		return footnoteCode;
	}

	public void setFootnoteCode(String footnoteCode) {
		this.footnoteCode = footnoteCode;
	}

	public List<DataTableString> getDataTableStrings() {
		return dataTableStrings;
	}

	public void setDataTableStrings(List<DataTableString> dataTableStrings) {
		this.dataTableStrings = dataTableStrings;
	}

	public List<Record3> getRecord3List() {
		return record3List;
	}

	public void setRecord3List(List<Record3> record3List) {
		this.record3List = record3List;
	}

	public String getFareLookUpString() {
		return fareLookUpString;
	}

	public void setFareLookUpString(String fareLookUpString) {
		this.fareLookUpString = fareLookUpString;
	}

	@Override
	public String toString() {
		// Prints the linked Record 3s as well, so a linked Record 2 prints in full.
		return "Record2 [ruleTariffNumber=" + ruleTariffNumber + ", carrierCode=" + carrierCode + ", ruleNumber="
				+ ruleNumber + ", categoryNumber=" + categoryNumber + ", sequenceNumber=" + sequenceNumber
				+ ", fareClassCode=" + fareClassCode + ", fareType=" + fareType + ", seasonType=" + seasonType
				+ ", dayOfWeekType=" + dayOfWeekType + ", oneWayOrRoundTripIndicator=" + oneWayOrRoundTripIndicator
				+ ", routingNumber=" + routingNumber + ", footnoteCode=" + footnoteCode + ", " + super.toString()
				+ ", dataTableStrings=" + dataTableStrings + ", record3List=" + record3List + ", fareLookUpString="
				+ fareLookUpString + "]";
	}
}
