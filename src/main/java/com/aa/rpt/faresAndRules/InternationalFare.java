/*
 * Extends Fare with a lookup key and the header date and time of the file the fare came from.
 * mapFare fills the key. Nothing in mapFare sets the two header fields, so they stay null until
 * the caller fills them.
 */
package com.aa.rpt.faresAndRules;

/**
 * A fare as LineMapper.mapFare reads it, with the header date and time of its fares file.
 */
public class InternationalFare extends Fare {

	private static final long serialVersionUID = 1L;

	/**
	 * Origin and destination followed by the same parts as record1Key. For example "DFW", "LHR"
	 * and record1Key "AAYOW123421" give "DFWLHRAAYOW123421".
	 */
	private String key;
	private String fareFileHeaderDate;
	private String fareFileHeaderTime;

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getFareFileHeaderDate() {
		return fareFileHeaderDate;
	}

	public void setFareFileHeaderDate(String fareFileHeaderDate) {
		this.fareFileHeaderDate = fareFileHeaderDate;
	}

	public String getFareFileHeaderTime() {
		return fareFileHeaderTime;
	}

	public void setFareFileHeaderTime(String fareFileHeaderTime) {
		this.fareFileHeaderTime = fareFileHeaderTime;
	}

	@Override
	public String toString() {
		return "InternationalFare [" + super.toString() + ", key=" + key + ", fareFileHeaderDate="
				+ fareFileHeaderDate + ", fareFileHeaderTime=" + fareFileHeaderTime + "]";
	}
}
