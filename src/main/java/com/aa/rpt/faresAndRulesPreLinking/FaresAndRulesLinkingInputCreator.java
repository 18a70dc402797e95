package com.aa.rpt.faresAndRulesPreLinking;

import java.lang.invoke.MethodHandles;

import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.function.Function;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Merges the previous and the current text input into the input of one linking run: every current
 * line, plus each previous line whose identity no current line has. Identities are read from the
 * text columns.
 */
public class FaresAndRulesLinkingInputCreator {

	private static Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

	private JavaRDD<String> previousFaresTextRdd;
	private JavaRDD<String> previousRulesTextRdd;
	private JavaRDD<String> currentFaresTextRdd;
	private JavaRDD<String> currentRulesTextRdd;

	public FaresAndRulesLinkingInputCreator(JavaRDD<String> previousFaresTextRdd, JavaRDD<String> previousRulesTextRdd, JavaRDD<String> currentFaresTextRdd, JavaRDD<String> currentRulesTextRdd) {
		this.previousFaresTextRdd = previousFaresTextRdd;
		this.previousRulesTextRdd = previousRulesTextRdd;
		this.currentFaresTextRdd = currentFaresTextRdd;
		this.currentRulesTextRdd = currentRulesTextRdd;
	}

	/**
	 * The current PIT header line, every current fare line and each previous fare line whose
	 * identity (carrier, origin, destination, fare class, tariff, rule, link) no current line has.
	 * The previous header is dropped.
	 */
	public JavaRDD<String> createFaresInput() {
		Function<String, Boolean> isFare = line -> !line.startsWith("PIT");
		Function<String, String> fareIdentity = line -> line.substring(3, 6) + line.substring(6, 9) + line.substring(11, 14)
				+ line.substring(20, 28) + line.substring(0, 3) + line.substring(40, 44) + line.substring(35, 40);
		logger.info("merging previous and current fares");
		return currentFaresTextRdd.filter(line -> line.startsWith("PIT"))
				.union(merge(previousFaresTextRdd.filter(isFare), currentFaresTextRdd.filter(isFare), fareIdentity));
	}

	/**
	 * The Record 1 lines, merged by columns 2-27.
	 */
	public JavaRDD<String> createRecord1Input() {
		Function<String, Boolean> isRecord1 = line -> line.startsWith("1");
		return merge(previousRulesTextRdd.filter(isRecord1), currentRulesTextRdd.filter(isRecord1), line -> line.substring(2, 27));
	}

	/**
	 * The Record 2 category 5 lines, merged by columns 2-22.
	 */
	public JavaRDD<String> createRecord2Input() {
		Function<String, Boolean> isRecord2 = line -> line.startsWith("2") && line.substring(12, 15).equals("005");
		return merge(previousRulesTextRdd.filter(isRecord2), currentRulesTextRdd.filter(isRecord2), line -> line.substring(2, 22));
	}

	/**
	 * The Record 3 category 5 lines, merged by columns 2-13.
	 */
	public JavaRDD<String> createRecord3Input() {
		Function<String, Boolean> isRecord3 = line -> line.startsWith("3") && line.substring(2, 5).equals("005");
		return merge(previousRulesTextRdd.filter(isRecord3), currentRulesTextRdd.filter(isRecord3), line -> line.substring(2, 13));
	}

	/**
	 * The current lines, then the previous lines whose identity no current line has.
	 */
	private static JavaRDD<String> merge(JavaRDD<String> previousLines, JavaRDD<String> currentLines, Function<String, String> identity) {
		return currentLines.union(previousLines.keyBy(identity).subtractByKey(currentLines.keyBy(identity)).values());
	}
}
