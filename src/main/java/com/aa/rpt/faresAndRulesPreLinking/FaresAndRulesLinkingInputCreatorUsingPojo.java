/*
 * Maps the current fares and rules text to POJOs with LineMapper and merges each record kind with
 * its previous RDD: current records win, and a previous record survives only when no current
 * record shares its identity. Each create method keeps the lines of one record type and drops
 * header lines. The rules methods take the header line only to exclude it, while createFaresInput
 * reads a date and time from the fare header and stamps them on each fare. A null previous RDD
 * means the current records are used alone.
 */
package com.aa.rpt.faresAndRulesPreLinking;

import com.aa.rpt.faresAndRules.Fare;
import com.aa.rpt.faresAndRules.InternationalFare;
import com.aa.rpt.faresAndRules.LineMapper;
import com.aa.rpt.faresAndRules.Record1;
import com.aa.rpt.faresAndRules.Record2;
import com.aa.rpt.faresAndRules.Record2Footnote;
import com.aa.rpt.faresAndRules.Record3;
import com.aa.rpt.faresAndRules.Record3Cat14;

import java.lang.invoke.MethodHandles;

import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.function.Function;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds the linking input: the current fares and rules text mapped to POJOs, plus each previous
 * POJO whose identity no current one has. A previous RDD may be null (no previous data).
 */
public class FaresAndRulesLinkingInputCreatorUsingPojo {

	private static Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

	private JavaRDD<InternationalFare> previousFaresRdd;
	private JavaRDD<Record1> previousRecord1Rdd;
	private JavaRDD<Record2> previousRecord2Rdd;
	private JavaRDD<Record2Footnote> previousRecord2FootnoteRdd;
	private JavaRDD<Record3> previousRecord3Rdd;
	private JavaRDD<Record3Cat14> previousRecord3Cat14Rdd;
	/**
	 * Raw lines as read; the filters below pick record types by leading characters and fixed
	 * columns.
	 */
	private JavaRDD<String> currentFaresTextRdd;
	private JavaRDD<String> currentRulesTextRdd;

	public FaresAndRulesLinkingInputCreatorUsingPojo(JavaRDD<InternationalFare> previousFaresRdd, JavaRDD<Record1> previousRecord1Rdd,
			JavaRDD<Record2> previousRecord2Rdd, JavaRDD<Record2Footnote> previousRecord2FootnoteRdd, JavaRDD<Record3> previousRecord3Rdd,
			JavaRDD<Record3Cat14> previousRecord3Cat14Rdd, JavaRDD<String> currentFaresTextRdd, JavaRDD<String> currentRulesTextRdd) {
		this.previousFaresRdd = previousFaresRdd;
		this.previousRecord1Rdd = previousRecord1Rdd;
		this.previousRecord2Rdd = previousRecord2Rdd;
		this.previousRecord2FootnoteRdd = previousRecord2FootnoteRdd;
		this.previousRecord3Rdd = previousRecord3Rdd;
		this.previousRecord3Cat14Rdd = previousRecord3Cat14Rdd;
		this.currentFaresTextRdd = currentFaresTextRdd;
		this.currentRulesTextRdd = currentRulesTextRdd;
	}

	/**
	 * Current fares carry the header's date (columns 3-9) and time (columns 9-13).
	 */
	public JavaRDD<InternationalFare> createFaresInput(String fareHeaderLine) {
		// Read once on the driver, so the map closure captures only two strings; a header shorter
		// than 13 characters throws StringIndexOutOfBoundsException here.
		String headerDate = fareHeaderLine.substring(3, 9);
		String headerTime = fareHeaderLine.substring(9, 13);
		// The lambda captures lineMapper, so Spark ships it with each task to the executors.
		LineMapper lineMapper = new LineMapper();
		// Every line starting with PIT is dropped, not only the first.
		JavaRDD<InternationalFare> current = currentFaresTextRdd.filter(line -> !line.startsWith("PIT")).map(line -> {
			InternationalFare fare = lineMapper.mapFare(line);
			fare.setFareFileHeaderDate(headerDate);
			fare.setFareFileHeaderTime(headerTime);
			return fare;
		});
		return merge(current, previousFaresRdd, Fare::identity);
	}

	public JavaRDD<Record1> createRecord1Input(String rulesHeaderLine) {
		LineMapper lineMapper = new LineMapper();
		// Record 1 lines of 106 characters or fewer are dropped before mapping.
		JavaRDD<Record1> current = rulesLines(rulesHeaderLine).filter(line -> line.startsWith("1") && line.length() > 106)
				.map(line -> {
					Record1 r1 = lineMapper.mapRecord1(line);
					// Run on each freshly mapped record; records from previousRecord1Rdd are
					// merged as they are, with no such call.
					r1.setupLocationAfterPropertiesSet();
					return r1;
				});
		return merge(current, previousRecord1Rdd, Record1::identity);
	}

	public JavaRDD<Record2> createRecord2Input(String rulesHeaderLine) {
		LineMapper lineMapper = new LineMapper();
		JavaRDD<Record2> current = rulesLines(rulesHeaderLine)
				.filter(line -> line.startsWith("2") && line.substring(12, 15).equals("005")).map(line -> {
					Record2 r2 = lineMapper.mapRecord2(line);
					r2.setupLocationAfterPropertiesSet();
					return r2;
				});
		return merge(current, previousRecord2Rdd, Record2::identity);
	}

	public JavaRDD<Record2Footnote> createRecord2FootnoteInput(String rulesHeaderLine) {
		LineMapper lineMapper = new LineMapper();
		JavaRDD<Record2Footnote> current = rulesLines(rulesHeaderLine)
				.filter(line -> line.startsWith("2") && line.substring(12, 15).equals("014")).map(line -> {
					Record2Footnote footnote = lineMapper.mapRecord2Footnote(line);
					footnote.setupLocationAfterPropertiesSet();
					return footnote;
				});
		return merge(current, previousRecord2FootnoteRdd, Record2Footnote::identity);
	}

	public JavaRDD<Record3> createRecord3Input(String rulesHeaderLine) {
		LineMapper lineMapper = new LineMapper();
		JavaRDD<Record3> current = rulesLines(rulesHeaderLine)
				.filter(line -> line.startsWith("3") && line.substring(2, 5).equals("005")).map(lineMapper::mapRecord3);
		return merge(current, previousRecord3Rdd, Record3::identity);
	}

	public JavaRDD<Record3Cat14> createRecord3Cat14Input(String rulesHeaderLine) {
		LineMapper lineMapper = new LineMapper();
		JavaRDD<Record3Cat14> current = rulesLines(rulesHeaderLine)
				.filter(line -> line.startsWith("3") && line.substring(2, 5).equals("014")).map(lineMapper::mapRecord3Cat14);
		return merge(current, previousRecord3Cat14Rdd, Record3Cat14::identity);
	}

	/**
	 * The current rules lines without the header line.
	 */
	private JavaRDD<String> rulesLines(String rulesHeaderLine) {
		// Compares whole lines, so only a line identical to the given header is removed.
		return currentRulesTextRdd.filter(line -> !line.equals(rulesHeaderLine));
	}

	/**
	 * The current records plus each previous one whose identity no current record has.
	 */
	private static <T> JavaRDD<T> merge(JavaRDD<T> current, JavaRDD<T> previous, Function<T, String> identity) {
		// With no previous data the current records are returned unmerged, duplicates among them
		// included.
		if (previous == null) {
			logger.info("no previous data, using the current input only");
			return current;
		}
		// For example, previous {A, B} and current {B2, C}, where B2 shares B's identity, give B2,
		// C, A. Identities repeated within current are all kept, because only previous records are
		// filtered.
		return current.union(previous.keyBy(identity).subtractByKey(current.keyBy(identity)).values());
	}
}
