package com.aa.rpt.faresAndRules;

import java.io.Serializable;

/**
 * One data table reference of a Record 2: category (3) and table number (8), both kept as text so
 * that they build the same key as the Record 3 they point at.
 */
public class DataTableString implements Serializable {

	private static final long serialVersionUID = 1L;

	private String categoryNumber;
	private String tableNumber;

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

	@Override
	public String toString() {
		return categoryNumber + tableNumber;
	}
}
