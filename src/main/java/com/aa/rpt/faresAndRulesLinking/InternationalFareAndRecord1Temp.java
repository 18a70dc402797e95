/*
 * Mutable holder pairing one international fare with a list of Record1 entries, plus the rule
 * tariff number, carrier code, rule number and fare class code stored alongside them. It has only
 * getters and setters, with no logic or validation.
 */
package com.aa.rpt.faresAndRulesLinking;

import com.aa.rpt.faresAndRules.InternationalFare;
import com.aa.rpt.faresAndRules.Record1;

import java.util.List;

public class InternationalFareAndRecord1Temp {

	/**
	 * This int reads 0 until set, while the String, fare and list fields read null until set.
	 */
	private int ruleTariffNumber;
	private String carrierCode;
	private String ruleNumber;
	private String fareClassCode;

	private InternationalFare fare;
	/**
	 * Package-private, so code in this package can read or replace the list directly, bypassing
	 * the accessors.
	 */
	List<Record1> record1List;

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

	public int getRuleTariffNumber() {
		return ruleTariffNumber;
	}

	public void setRuleTariffNumber(int ruleTariffNumber) {
		this.ruleTariffNumber = ruleTariffNumber;
	}

	public InternationalFare getFare() {
		return fare;
	}

	public void setFare(InternationalFare fare) {
		this.fare = fare;
	}

	public List<Record1> getRecord1List() {
		return record1List;
	}

	public void setRecord1List(List<Record1> record1List) {
		this.record1List = record1List;
	}

}
