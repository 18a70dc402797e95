/*
 * Groups Record2 footnote records under one key of fare tariff number, carrier code, footnote code
 * and sequence number, with plain getters and setters and no logic.
 */
package com.aa.rpt.faresAndRulesLinking;

import com.aa.rpt.faresAndRules.Record2Footnote;

import java.util.List;

public class Record2FootnoteGroupedByKeyForSubs {

	private int    fareTariffNumber;
	private String carrierCode;
	private String footNoteCode;
	private String sequenceNumber;
	/**
	 * Package-private, unlike the key fields; the getter and setter pass this list reference
	 * through unchanged, so changes made through either are seen by every holder of it.
	 */
	List<Record2Footnote> record2FootnoteList;
	
	public int getFareTariffNumber() {
		return fareTariffNumber;
	}
	public void setFareTariffNumber(int fareTariffNumber) {
		this.fareTariffNumber = fareTariffNumber;
	}
	public String getCarrierCode() {
		return carrierCode;
	}
	public void setCarrierCode(String carrierCode) {
		this.carrierCode = carrierCode;
	}
	public String getFootNoteCode() {
		return footNoteCode;
	}
	public void setFootNoteCode(String footNoteCode) {
		this.footNoteCode = footNoteCode;
	}
	public String getSequenceNumber() {
		return sequenceNumber;
	}
	public void setSequenceNumber(String sequenceNumber) {
		this.sequenceNumber = sequenceNumber;
	}
	public List<Record2Footnote> getRecord2FootnoteList() {
		return record2FootnoteList;
	}
	public void setRecord2FootnoteList(List<Record2Footnote> record2FootnoteList) {
		this.record2FootnoteList = record2FootnoteList;
	}
	
	
}
