/*
 * Mutable holder pairing one international fare with a single Record1 and a list of Record2
 * entries, plus the rule tariff number, carrier code and rule number stored alongside them. Unlike
 * the Record1 holder, it carries no fare class code, and it has only getters and setters.
 */
package com.aa.rpt.faresAndRulesLinking;

import com.aa.rpt.faresAndRules.InternationalFare;
import com.aa.rpt.faresAndRules.Record1;
import com.aa.rpt.faresAndRules.Record2;

import java.util.List;

public class InternationalFareRecord1Record2Temp {

	/**
	 * This int reads 0 until set, and the object and list fields read null until set.
	 * setRecord2List stores the given list reference rather than a copy.
	 */
	private int ruleTariffNumber;
	private String carrierCode;
	private String ruleNumber;

	private InternationalFare fare;
	private Record1 record1;
	private List<Record2> record2List;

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

	public Record1 getRecord1() {
		return record1;
	}

	public void setRecord1(Record1 record1) {
		this.record1 = record1;
	}

	public List<Record2> getRecord2List() {
		return record2List;
	}

	public void setRecord2List(List<Record2> record2List) {
		this.record2List = record2List;
	}
}
