package com.aa.rpt.faresAndRules;

import java.util.List;

/**
 * Record 2 footnote, category 14 (layout in LineMapper). It is found by the fare's own tariff,
 * carrier and footnote code; its location types add C (city) to those of Record 1.
 */
public class Record2Footnote extends RuleRecordWithLocations {

	private static final long serialVersionUID = 1L;

	private int fareTariffNumber;
	private String carrierCode;
	private String footNoteCode;
	private String categoryNumber;
	private int sequenceNumber;
	private List<DataTableString> dataTableStrings;

	/**
	 * Columns 2-22 of the line: fare tariff, carrier, footnote code, two blanks, category and
	 * sequence.
	 */
	public String identity() {
		return String.format("%03d%-3s%-2s  %-3s%07d", fareTariffNumber, carrierCode, footNoteCode, categoryNumber,
				sequenceNumber);
	}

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

	public String getCategoryNumber() {
		return categoryNumber;
	}

	public void setCategoryNumber(String categoryNumber) {
		this.categoryNumber = categoryNumber;
	}

	public int getSequenceNumber() {
		return sequenceNumber;
	}

	public void setSequenceNumber(int sequenceNumber) {
		this.sequenceNumber = sequenceNumber;
	}

	public List<DataTableString> getDataTableStrings() {
		return dataTableStrings;
	}

	public void setDataTableStrings(List<DataTableString> dataTableStrings) {
		this.dataTableStrings = dataTableStrings;
	}

	@Override
	public String toString() {
		return "Record2Footnote [fareTariffNumber=" + fareTariffNumber + ", carrierCode=" + carrierCode
				+ ", footNoteCode=" + footNoteCode + ", categoryNumber=" + categoryNumber + ", sequenceNumber="
				+ sequenceNumber + ", " + super.toString() + ", dataTableStrings=" + dataTableStrings + "]";
	}
}
