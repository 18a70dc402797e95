/*
 * Holds one parsed fare line as plain mutable fields. LineMapper.mapFare fills the columns from
 * fixed positions, looks up the rule tariff through the fare-to-rule cross-reference, and then
 * derives record1Key from carrier, fare class, rule number and rule tariff. That key uses the same
 * field order as Record1.fareLookupString, so equal strings pair a fare with its Record 1s.
 * identity() and toString() only read the fields, and toString() leaves out the class name so that
 * wrapping classes can add their own brackets.
 */
package com.aa.rpt.faresAndRules;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * One fare line of the fares file (layout in LineMapper). The Spring fareLineMapper fills the
 * text and tariff fields; ruleTariffNumber, record1Key and fareKey are set by the drivers.
 */
public class Fare implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Parsed with Integer.parseInt from columns 0-3, so a blank or non-numeric tariff throws
	 * during mapping instead of becoming "" like the text fields.
	 */
	private int tariffNumber;
	private String carrierCode;
	private String originCity;
	private String originCountry;
	private String destinationCity;
	private String destinationCountry;
	private String oneWayOrRoundTripIndicator;
	private String fareClassCode;
	private String fareFootnoteCode;
	private String routingNumber;
	private String linkNumber;
	private String ruleNumber;
	private String fareType;
	/**
	 * mapFare reads the 11-digit column as an unscaled integer with scale 2, so "00000012345"
	 * becomes 123.45; BigDecimal keeps the cents exact, with no floating-point rounding.
	 */
	private BigDecimal originCityFareAmount;
	private String currencyCode;
	/**
	 * Kept as the 6-character text of the line; neither date is parsed, so any comparison on them
	 * is a string comparison.
	 */
	private String effectiveDate;
	private String discontinueDate;

	/**
	 * Boxed so it can be null before a driver or mapFare sets it. mapFare stores 0 for an unknown
	 * fare tariff, and that 0 then appears inside record1Key and key.
	 */
	private Integer ruleTariffNumber;
	/**
	 * Carrier, fare class, rule number and rule tariff joined with no separator. For example "AA",
	 * "YOW", "1234" and 21 give "AAYOW123421", which is the same string Record1.fareLookupString
	 * builds for the matching Record 1.
	 */
	private String record1Key;
	/**
	 * mapFare does not set this; the route-prefixed key it builds is stored in
	 * InternationalFare.key instead.
	 */
	private String fareKey;

	public int getTariffNumber() {
		return tariffNumber;
	}

	public void setTariffNumber(int tariffNumber) {
		this.tariffNumber = tariffNumber;
	}

	public String getCarrierCode() {
		return carrierCode;
	}

	public void setCarrierCode(String carrierCode) {
		this.carrierCode = carrierCode;
	}

	public String getOriginCity() {
		return originCity;
	}

	public void setOriginCity(String originCity) {
		this.originCity = originCity;
	}

	public String getOriginCountry() {
		return originCountry;
	}

	public void setOriginCountry(String originCountry) {
		this.originCountry = originCountry;
	}

	public String getDestinationCity() {
		return destinationCity;
	}

	public void setDestinationCity(String destinationCity) {
		this.destinationCity = destinationCity;
	}

	public String getDestinationCountry() {
		return destinationCountry;
	}

	public void setDestinationCountry(String destinationCountry) {
		this.destinationCountry = destinationCountry;
	}

	public String getOneWayOrRoundTripIndicator() {
		return oneWayOrRoundTripIndicator;
	}

	public void setOneWayOrRoundTripIndicator(String oneWayOrRoundTripIndicator) {
		this.oneWayOrRoundTripIndicator = oneWayOrRoundTripIndicator;
	}

	public String getFareClassCode() {
		return fareClassCode;
	}

	public void setFareClassCode(String fareClassCode) {
		this.fareClassCode = fareClassCode;
	}

	public String getFareFootnoteCode() {
		return fareFootnoteCode;
	}

	public void setFareFootnoteCode(String fareFootnoteCode) {
		this.fareFootnoteCode = fareFootnoteCode;
	}

	public String getRoutingNumber() {
		return routingNumber;
	}

	public void setRoutingNumber(String routingNumber) {
		this.routingNumber = routingNumber;
	}

	public String getLinkNumber() {
		return linkNumber;
	}

	public void setLinkNumber(String linkNumber) {
		this.linkNumber = linkNumber;
	}

	public String getRuleNumber() {
		return ruleNumber;
	}

	public void setRuleNumber(String ruleNumber) {
		this.ruleNumber = ruleNumber;
	}

	public String getFareType() {
		return fareType;
	}

	public void setFareType(String fareType) {
		this.fareType = fareType;
	}

	public BigDecimal getOriginCityFareAmount() {
		return originCityFareAmount;
	}

	public void setOriginCityFareAmount(BigDecimal originCityFareAmount) {
		this.originCityFareAmount = originCityFareAmount;
	}

	public String getCurrencyCode() {
		return currencyCode;
	}

	public void setCurrencyCode(String currencyCode) {
		this.currencyCode = currencyCode;
	}

	public String getEffectiveDate() {
		return effectiveDate;
	}

	public void setEffectiveDate(String effectiveDate) {
		this.effectiveDate = effectiveDate;
	}

	public String getDiscontinueDate() {
		return discontinueDate;
	}

	public void setDiscontinueDate(String discontinueDate) {
		this.discontinueDate = discontinueDate;
	}

	public Integer getRuleTariffNumber() {
		return ruleTariffNumber;
	}

	public void setRuleTariffNumber(Integer ruleTariffNumber) {
		this.ruleTariffNumber = ruleTariffNumber;
	}

	public String getRecord1Key() {
		return record1Key;
	}

	public void setRecord1Key(String record1Key) {
		this.record1Key = record1Key;
	}

	public String getFareKey() {
		return fareKey;
	}

	public void setFareKey(String fareKey) {
		this.fareKey = fareKey;
	}

	/**
	 * The fare's identity, as performPricingDelta builds it: carrier, origin, destination, fare
	 * class, tariff, rule and link.
	 */
	public String identity() {
		// No separators and no padding, and trimmed blanks add nothing. Tariff 21, "AA", "DFW",
		// "LHR", "Y", "1234" and a blank link give "AADFWLHRY211234".
		return carrierCode + originCity + destinationCity + fareClassCode + tariffNumber + ruleNumber + linkNumber;
	}

	@Override
	public String toString() {
		// Bracketless, so InternationalFare and FareAndRules can wrap it in their own "[...]".
		return "tariffNumber=" + tariffNumber + ", carrierCode=" + carrierCode + ", originCity=" + originCity
				+ ", originCountry=" + originCountry + ", destinationCity=" + destinationCity + ", destinationCountry="
				+ destinationCountry + ", oneWayOrRoundTripIndicator=" + oneWayOrRoundTripIndicator + ", fareClassCode="
				+ fareClassCode + ", fareFootnoteCode=" + fareFootnoteCode + ", routingNumber=" + routingNumber
				+ ", linkNumber=" + linkNumber + ", ruleNumber=" + ruleNumber + ", fareType=" + fareType
				+ ", originCityFareAmount=" + originCityFareAmount + ", currencyCode=" + currencyCode
				+ ", effectiveDate=" + effectiveDate + ", discontinueDate=" + discontinueDate + ", ruleTariffNumber="
				+ ruleTariffNumber + ", record1Key=" + record1Key + ", fareKey=" + fareKey;
	}
}
