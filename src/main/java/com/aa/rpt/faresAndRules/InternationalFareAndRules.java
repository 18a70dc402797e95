/*
 * Holds a fare together with the rule records linked to it. The category 5 path runs through
 * record2 and its Record 3 list, and the category 14 path runs through record2Footnote and
 * record3Cat14List. formatForTest flattens the object into one comma-separated line so that two
 * runs can be compared as text, with an empty field for each part that was not linked.
 */
package com.aa.rpt.faresAndRules;

import java.io.Serializable;
import java.util.List;
import java.util.stream.Collectors;

/**
 * A fare linked to its rules: Record 1, Record 2 (category 5) with its Record 3s, and the
 * category 14 part, the Record 2 footnote with its Record 3s.
 */
public class InternationalFareAndRules implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * formatForTest reads this without a null check, so it must be set before that call.
	 */
	private InternationalFare fare;
	private Record1 record1;
	private Record2 record2;
	private String fareFileHeaderDate;
	private String fareFileHeaderTime;
	private Record2Footnote record2Footnote;
	/**
	 * Kept apart from record2's Record 3 list, and formatForTest leaves it out.
	 */
	private List<Record3Cat14> record3Cat14List;

	public InternationalFare getFare() {
		return fare;
	}

	public void setFare(InternationalFare fare) {
		this.fare = fare;
	}

	public Record1 getRecord1() {
		return record1;
	}

	public void setRecord1(Record1 record1) {
		this.record1 = record1;
	}

	public Record2 getRecord2() {
		return record2;
	}

	public void setRecord2(Record2 record2) {
		this.record2 = record2;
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

	public Record2Footnote getRecord2Footnote() {
		return record2Footnote;
	}

	public void setRecord2Footnote(Record2Footnote record2Footnote) {
		this.record2Footnote = record2Footnote;
	}

	public List<Record3Cat14> getRecord3Cat14List() {
		return record3Cat14List;
	}

	public void setRecord3Cat14List(List<Record3Cat14> record3Cat14List) {
		this.record3Cat14List = record3Cat14List;
	}

	/**
	 * One line for comparing runs: fare identity, fare amount, Record 1 and Record 2 sequence
	 * numbers, the Record 3 table numbers and the footnote sequence number; a missing part is
	 * empty.
	 */
	public String formatForTest() {
		// Joined with ";" so that all table numbers stay inside one field of the comma-separated
		// line. For example tables "00012345" and "00067890" give "00012345;00067890". A null
		// record2 or a null list gives "".
		String record3Tables = record2 == null || record2.getRecord3List() == null ? ""
				: record2.getRecord3List().stream().map(Record3::getTableNumber).collect(Collectors.joining(";"));
		// Six fields. For example a fare "AADFWLHRY211234" at 123.45, with Record 1 sequence 10,
		// Record 2 sequence 20, one table "00012345" and no footnote, gives
		// "AADFWLHRY211234,123.45,10,20,00012345,".
		return String.join(",", fare.identity(), String.valueOf(fare.getOriginCityFareAmount()),
				record1 == null ? "" : String.valueOf(record1.getSequenceNumber()),
				record2 == null ? "" : String.valueOf(record2.getSequenceNumber()), record3Tables,
				record2Footnote == null ? "" : String.valueOf(record2Footnote.getSequenceNumber()));
	}

	@Override
	public String toString() {
		// Prints every linked record in full, including each Record 2's Record 3 list.
		return "InternationalFareAndRules [fare=" + fare + ", record1=" + record1 + ", record2=" + record2
				+ ", fareFileHeaderDate=" + fareFileHeaderDate + ", fareFileHeaderTime=" + fareFileHeaderTime
				+ ", record2Footnote=" + record2Footnote + ", record3Cat14List=" + record3Cat14List + "]";
	}
}
