/*
 * Holds one parsed Record 1 line. mapRecord1 fills the fields and builds fareLookupString in the
 * same order as Fare.record1Key, and equal strings link this record to a fare. identity() rebuilds
 * the fixed-width columns 2-27 from the trimmed values, so padding is restored and the result can
 * be compared with the raw line.
 */
package com.aa.rpt.faresAndRules;

/**
 * Record 1: the fare class application of a rule (layout in LineMapper).
 */
public class Record1 extends RuleRecordWithLocations {

	private static final long serialVersionUID = 1L;

	/**
	 * The field name keeps its spelling, and the accessors follow it.
	 */
	private int ruleTarriffNumber;
	private String carrierCode;
	private String ruleNumber;
	private String fareClassCode;
	private int sequenceNumber;
	private String oneWayOrRoundTripIndicator;
	private String routingNumber;
	private String seasonType;
	/**
	 * Carrier, fare class, rule number and rule tariff. For example "AA", "YOW", "1234" and 21
	 * give "AAYOW123421".
	 */
	private String fareLookupString;

	/**
	 * Columns 2-27 of the line: rule tariff, carrier, rule number, fare class and sequence.
	 */
	public String identity() {
		// Zero-pads the numbers and left-justifies the text with spaces. For example 21, "AA",
		// "1234", "Y" and 10 give "021AA 1234Y       0000010", which is 25 characters.
		return String.format("%03d%-3s%-4s%-8s%07d", ruleTarriffNumber, carrierCode, ruleNumber, fareClassCode,
				sequenceNumber);
	}

	public int getRuleTarriffNumber() {
		return ruleTarriffNumber;
	}

	public void setRuleTarriffNumber(int ruleTarriffNumber) {
		this.ruleTarriffNumber = ruleTarriffNumber;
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

	public String getFareClassCode() {
		return fareClassCode;
	}

	public void setFareClassCode(String fareClassCode) {
		this.fareClassCode = fareClassCode;
	}

	public int getSequenceNumber() {
		return sequenceNumber;
	}

	public void setSequenceNumber(int sequenceNumber) {
		this.sequenceNumber = sequenceNumber;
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

	public String getSeasonType() {
		return seasonType;
	}

	public void setSeasonType(String seasonType) {
		this.seasonType = seasonType;
	}

	public String getFareLookupString() {
		return fareLookupString;
	}

	public void setFareLookupString(String fareLookupString) {
		this.fareLookupString = fareLookupString;
	}

	@Override
	public String toString() {
		// Includes the inherited location fields through super.toString().
		return "Record1 [ruleTarriffNumber=" + ruleTarriffNumber + ", carrierCode=" + carrierCode + ", ruleNumber="
				+ ruleNumber + ", fareClassCode=" + fareClassCode + ", sequenceNumber=" + sequenceNumber
				+ ", oneWayOrRoundTripIndicator=" + oneWayOrRoundTripIndicator + ", routingNumber=" + routingNumber
				+ ", seasonType=" + seasonType + ", " + super.toString() + ", fareLookupString=" + fareLookupString
				+ "]";
	}
}
