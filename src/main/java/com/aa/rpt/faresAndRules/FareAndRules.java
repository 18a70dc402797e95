/*
 * Pairs one fare with the Record 1s whose key matches it. The class only holds data and does no
 * matching itself. Its toString wraps the fare's bracketless text in "Fare [...]".
 */
package com.aa.rpt.faresAndRules;

import java.io.Serializable;
import java.util.List;

/**
 * A fare with the Record 1s that match it.
 */
public class FareAndRules implements Serializable {

	private static final long serialVersionUID = 1L;

	private Fare fare;
	/**
	 * The setter stores the caller's list reference as given, and the field is null until it is
	 * set.
	 */
	private List<Record1> record1List;

	public Fare getFare() {
		return fare;
	}

	public void setFare(Fare fare) {
		this.fare = fare;
	}

	public List<Record1> getRecord1List() {
		return record1List;
	}

	public void setRecord1List(List<Record1> record1List) {
		this.record1List = record1List;
	}

	@Override
	public String toString() {
		return "FareAndRules [fare=Fare [" + fare + "], record1List=" + record1List + "]";
	}
}
