/*
 * Holds one parsed Record 3 category 5 line, the advance-purchase limits of one data table.
 * mapRecord3 reads a blank minimum as 0 and a blank maximum as null. identity() gives category
 * plus table number in the same form as DataTableString.toString(), so a Record 2 data table finds
 * its Record 3 when the two strings are equal.
 */
package com.aa.rpt.faresAndRules;

import java.io.Serializable;

/**
 * Record 3, category 5 (advance purchase): the days allowed between purchase and travel.
 */
public class Record3 implements Serializable {

	private static final long serialVersionUID = 1L;

	private String categoryNumber;
	private String tableNumber;
	/**
	 * A primitive int, so a blank column becomes 0 and cannot be told apart from an explicit zero.
	 */
	private int minimumAdvancePurchaseDays;
	/** null when the table sets no maximum */
	private Integer maximumAdvancePurchaseDays;
	/**
	 * mapRecord3 does not set this, so it stays null after mapping.
	 */
	private String record2LookupString;

	/**
	 * Columns 2-13 of the line: category and table number.
	 */
	public String identity() {
		// For example category "005" and table "00012345" give "00500012345".
		return categoryNumber + tableNumber;
	}

	public String getCategoryNumber() {
		return categoryNumber;
	}

	public void setCategoryNumber(String categoryNumber) {
		this.categoryNumber = categoryNumber;
	}

	public String getTableNumber() {
		return tableNumber;
	}

	public void setTableNumber(String tableNumber) {
		this.tableNumber = tableNumber;
	}

	public int getMinimumAdvancePurchaseDays() {
		return minimumAdvancePurchaseDays;
	}

	public void setMinimumAdvancePurchaseDays(int minimumAdvancePurchaseDays) {
		this.minimumAdvancePurchaseDays = minimumAdvancePurchaseDays;
	}

	public Integer getMaximumAdvancePurchaseDays() {
		return maximumAdvancePurchaseDays;
	}

	public void setMaximumAdvancePurchaseDays(Integer maximumAdvancePurchaseDays) {
		this.maximumAdvancePurchaseDays = maximumAdvancePurchaseDays;
	}

	public String getRecord2LookupString() {
		return record2LookupString;
	}

	public void setRecord2LookupString(String record2LookupString) {
		this.record2LookupString = record2LookupString;
	}

	@Override
	public String toString() {
		return "Record3 [categoryNumber=" + categoryNumber + ", tableNumber=" + tableNumber
				+ ", minimumAdvancePurchaseDays=" + minimumAdvancePurchaseDays + ", maximumAdvancePurchaseDays="
				+ maximumAdvancePurchaseDays + ", record2LookupString=" + record2LookupString + "]";
	}
}
