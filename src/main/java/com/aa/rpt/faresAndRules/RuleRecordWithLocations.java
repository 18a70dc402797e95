/*
 * Holds the two rule locations, each a raw type and code, the country, area and zone codes derived
 * from them, and an effective/discontinue date window. setupLocationAfterPropertiesSet must run
 * after both types and codes are set; until then the derived codes keep whatever their own setters
 * gave them. Matching code can then read a location's country, area or zone code directly.
 */
package com.aa.rpt.faresAndRules;

import java.io.Serializable;

/**
 * The two locations and the date window that Record 1, Record 2 and the Record 2 footnote share.
 * The raw location codes are read as they stand; setupLocationAfterPropertiesSet copies each one
 * into the country, area or zone code that its type names.
 */
public abstract class RuleRecordWithLocations implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Raw type and code of location 1 as read; the type picks which derived code setup fills.
	 */
	private String location1Type;
	private String location1Code;
	private String location2Type;
	private String location2Code;
	/**
	 * Setup assigns at most one of these per location and never clears the other two. Calling it
	 * again after changing a type can therefore leave an older derived code in place.
	 */
	private String location1CountryCode;
	private String location1AreaCode;
	private String location1ZoneCode;
	private String location2CountryCode;
	private String location2AreaCode;
	private String location2ZoneCode;
	/**
	 * Kept as text exactly as set; nothing in this class parses or checks the dates.
	 */
	private String effectiveDate;
	private String discontinueDate;

	/**
	 * Type N is a nation (country code), A an area, Z a zone; any other type leaves the three codes
	 * as they are.
	 */
	public void setupLocationAfterPropertiesSet() {
		// A switch on a null String throws NullPointerException, so location1Type must be set
		// before this call, even if only to a blank. Example: type "A" and code "X1" set
		// location1AreaCode to "X1" and leave the country and zone codes unchanged.
		switch (location1Type) {
		case "N": location1CountryCode = location1Code; break;
		case "A": location1AreaCode = location1Code; break;
		case "Z": location1ZoneCode = location1Code; break;
		default: break;
		}
		// Location 2 is handled independently of location 1, so the two may resolve to different
		// kinds, e.g. a country and a zone.
		switch (location2Type) {
		case "N": location2CountryCode = location2Code; break;
		case "A": location2AreaCode = location2Code; break;
		case "Z": location2ZoneCode = location2Code; break;
		default: break;
		}
	}

	public String getLocation1Type() {
		return location1Type;
	}

	public void setLocation1Type(String location1Type) {
		this.location1Type = location1Type;
	}

	public String getLocation1Code() {
		return location1Code;
	}

	public void setLocation1Code(String location1Code) {
		this.location1Code = location1Code;
	}

	public String getLocation2Type() {
		return location2Type;
	}

	public void setLocation2Type(String location2Type) {
		this.location2Type = location2Type;
	}

	public String getLocation2Code() {
		return location2Code;
	}

	public void setLocation2Code(String location2Code) {
		this.location2Code = location2Code;
	}

	public String getLocation1CountryCode() {
		return location1CountryCode;
	}

	public void setLocation1CountryCode(String location1CountryCode) {
		this.location1CountryCode = location1CountryCode;
	}

	public String getLocation1AreaCode() {
		return location1AreaCode;
	}

	public void setLocation1AreaCode(String location1AreaCode) {
		this.location1AreaCode = location1AreaCode;
	}

	public String getLocation1ZoneCode() {
		return location1ZoneCode;
	}

	public void setLocation1ZoneCode(String location1ZoneCode) {
		this.location1ZoneCode = location1ZoneCode;
	}

	public String getLocation2CountryCode() {
		return location2CountryCode;
	}

	public void setLocation2CountryCode(String location2CountryCode) {
		this.location2CountryCode = location2CountryCode;
	}

	public String getLocation2AreaCode() {
		return location2AreaCode;
	}

	public void setLocation2AreaCode(String location2AreaCode) {
		this.location2AreaCode = location2AreaCode;
	}

	public String getLocation2ZoneCode() {
		return location2ZoneCode;
	}

	public void setLocation2ZoneCode(String location2ZoneCode) {
		this.location2ZoneCode = location2ZoneCode;
	}

	public String getEffectiveDate() {
		return effectiveDate;
	}

	public void setEffectiveDate(String effectiveDate) {
		this.effectiveDate = effectiveDate;
	}

	public String getDiscontinueDate() {
		return discontinueDate;
	}

	public void setDiscontinueDate(String discontinueDate) {
		this.discontinueDate = discontinueDate;
	}

	@Override
	public String toString() {
		// Lists every field, raw and derived, without a class name or brackets around it.
		return "location1Type=" + location1Type + ", location1Code=" + location1Code + ", location2Type="
				+ location2Type + ", location2Code=" + location2Code + ", location1CountryCode=" + location1CountryCode
				+ ", location1AreaCode=" + location1AreaCode + ", location1ZoneCode=" + location1ZoneCode
				+ ", location2CountryCode=" + location2CountryCode + ", location2AreaCode=" + location2AreaCode
				+ ", location2ZoneCode=" + location2ZoneCode + ", effectiveDate=" + effectiveDate
				+ ", discontinueDate=" + discontinueDate;
	}
}
