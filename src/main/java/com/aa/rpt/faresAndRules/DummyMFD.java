package com.aa.rpt.faresAndRules;

import java.io.Serializable;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for a market fare display: for one market and first letter of the fare class, the
 * qualifying fare per advance-purchase day count.
 */
public class DummyMFD implements Serializable {

	private static final long serialVersionUID = 1L;

	private char fareClass;
	private String market;
	private Map<Integer, InternationalFare> qualifyingFares;

	public char getFareClass() {
		return fareClass;
	}

	public void setFareClass(char fareClass) {
		this.fareClass = fareClass;
	}

	public String getMarket() {
		return market;
	}

	public void setMarket(String market) {
		this.market = market;
	}

	public Map<Integer, InternationalFare> getQualifyingFares() {
		return qualifyingFares;
	}

	public void setQualifyingFares(Map<Integer, InternationalFare> qualifyingFares) {
		this.qualifyingFares = qualifyingFares;
	}

	@Override
	public String toString() {
		return "DummyMFD [fareClass=" + fareClass + ", market=" + market + ", qualifyingFares="
				+ (qualifyingFares == null ? null : new TreeMap<>(qualifyingFares)) + "]";
	}
}
