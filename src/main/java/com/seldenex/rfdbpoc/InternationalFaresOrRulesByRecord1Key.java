/*
 * A Serializable holder for one Record1 key's fares and Record1s, with plain accessors. Its
 * toString uses the runtime class name, so a subclass prints under its own name.
 */
package com.seldenex.rfdbpoc;

import com.aa.rpt.faresAndRules.InternationalFare;
import com.aa.rpt.faresAndRules.Record1;

import java.io.Serializable;
import java.util.List;

/**
 * The fares or the Record1s of one Record1 key: combineByKey sets only one of the two lists.
 */
public class InternationalFaresOrRulesByRecord1Key implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Neither list is initialised: each stays null until its setter runs.
	 */
	private List<InternationalFare> faresList;
	private List<Record1> record1List;

	public List<InternationalFare> getFaresList() {
		return faresList;
	}

	public void setFaresList(List<InternationalFare> faresList) {
		this.faresList = faresList;
	}

	public List<Record1> getRecord1List() {
		return record1List;
	}

	public void setRecord1List(List<Record1> record1List) {
		this.record1List = record1List;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + " [faresList=" + faresList + ", record1List=" + record1List + "]";
	}
}
