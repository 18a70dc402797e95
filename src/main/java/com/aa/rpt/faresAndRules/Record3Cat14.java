/*
 * Holds one parsed Record 3 category 14 line, the travel-date window of one data table.
 * mapRecord3Cat14 fills all four fields as trimmed text. identity() uses the same
 * category-plus-table form as Record3 and DataTableString, so a footnote's data tables can be
 * matched by equal strings.
 */
package com.aa.rpt.faresAndRules;

import java.io.Serializable;

/**
 * Record 3, category 14 (travel restrictions): the window of travel dates, yyMMdd, each blank
 * when open.
 */
public class Record3Cat14 implements Serializable {

	private static final long serialVersionUID = 1L;

	private String categoryNumber;
	private String tableNumber;
	/**
	 * Never null after mapping, because a blank or missing column trims to "". An open end of the
	 * window is therefore an empty string.
	 */
	private String earliestTravelDate;
	private String latestTravelDate;

	/**
	 * Columns 2-13 of the line: category and table number.
	 */
	public String identity() {
		// For example category "014" and table "00054321" give "01400054321".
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

	public String getEarliestTravelDate() {
		return earliestTravelDate;
	}

	public void setEarliestTravelDate(String earliestTravelDate) {
		this.earliestTravelDate = earliestTravelDate;
	}

	public String getLatestTravelDate() {
		return latestTravelDate;
	}

	public void setLatestTravelDate(String latestTravelDate) {
		this.latestTravelDate = latestTravelDate;
	}

	@Override
	public String toString() {
		return "Record3Cat14 [categoryNumber=" + categoryNumber + ", tableNumber=" + tableNumber
				+ ", earliestTravelDate=" + earliestTravelDate + ", latestTravelDate=" + latestTravelDate + "]";
	}
}
