/*
 * Holds one parsed line of the fare-tariff to rule-tariff cross-reference. LineMapper fills both
 * ints from the two comma-separated columns. The cross-reference reader collects these objects
 * into a map keyed by fare tariff, and a later line for the same fare tariff replaces an earlier
 * one.
 */
package com.aa.rpt.faresAndRules;

import java.io.Serializable;

/**
 * One line of the fare-tariff to rule-tariff cross-reference.
 */
public class FareToRuleCrossReference implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Parsed with Integer.parseInt after trimming, so a blank or non-numeric column throws rather
	 * than defaulting.
	 */
	private int fareTariffNumber;
	private int ruleTariffNumber;

	public int getFareTariffNumber() {
		return fareTariffNumber;
	}

	public void setFareTariffNumber(int fareTariffNumber) {
		this.fareTariffNumber = fareTariffNumber;
	}

	public int getRuleTariffNumber() {
		return ruleTariffNumber;
	}

	public void setRuleTariffNumber(int ruleTariffNumber) {
		this.ruleTariffNumber = ruleTariffNumber;
	}

	@Override
	public String toString() {
		return "FareToRuleCrossReference [fareTariffNumber=" + fareTariffNumber + ", ruleTariffNumber="
				+ ruleTariffNumber + "]";
	}
}
