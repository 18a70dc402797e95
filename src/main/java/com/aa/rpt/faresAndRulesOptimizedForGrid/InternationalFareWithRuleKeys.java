package com.aa.rpt.faresAndRulesOptimizedForGrid;

import com.aa.rpt.faresAndRules.InternationalFare;

import java.io.Serializable;

/**
 * A linked fare that names its Record 1 and Record 2 by their identity keys instead of holding
 * them, so that each rule record is stored in the grid once.
 */
public class InternationalFareWithRuleKeys implements Serializable {

	private static final long serialVersionUID = 1L;

	private InternationalFare fare;
	private String record1Key;
	private String record2Key;

	public InternationalFare getFare() {
		return fare;
	}

	public void setFare(InternationalFare fare) {
		this.fare = fare;
	}

	public String getRecord1Key() {
		return record1Key;
	}

	public void setRecord1Key(String record1Key) {
		this.record1Key = record1Key;
	}

	public String getRecord2Key() {
		return record2Key;
	}

	public void setRecord2Key(String record2Key) {
		this.record2Key = record2Key;
	}

	@Override
	public String toString() {
		return "InternationalFareWithRuleKeys [fare=" + fare + ", record1Key=" + record1Key + ", record2Key="
				+ record2Key + "]";
	}
}
