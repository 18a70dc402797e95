package com.aa.rpt.faresAndRulesLinking;

import com.aa.rpt.faresAndRules.DummyMFD;
import com.aa.rpt.faresAndRules.InternationalFare;
import com.aa.rpt.faresAndRules.InternationalFareAndRules;
import com.aa.rpt.faresAndRules.LineMapper;
import com.aa.rpt.faresAndRules.Record1;
import com.aa.rpt.faresAndRules.Record2;
import com.aa.rpt.faresAndRules.Record3;
import com.aa.rpt.faresAndRulesPreLinking.FaresAndRulesLinkingInputCreatorUsingPojo;

import java.lang.invoke.MethodHandles;
import java.time.LocalDate;
import java.util.List;

import org.apache.spark.api.java.JavaPairRDD;
import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.sql.SparkSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The text-input form of RddOfPojosFareToRulesLinker: maps the fares and rules text to POJOs with
 * LineMapper and hands the linking, the advance-purchase pairs and the MFD on to it.
 */
public class RddOfStringsFareToRulesLinker {

	private static Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

	private JavaRDD<String> faresTextRdd;
	private JavaRDD<String> rulesTextRdd;
	private RddOfPojosFareToRulesLinker pojosLinker;

	/**
	 * Fares are the non-PIT lines, each given the date and time of the PIT header line, which is
	 * read here. Record 1/2/3 are the category 5 lines of the rules text.
	 * sparkSession and sparkContext are not used: the POJO linker works through SparkObjects.
	 *
	 * @param internationalOrDomesticIndicator 'I' or 'D'
	 * @throws RuntimeException
	 */
	public RddOfStringsFareToRulesLinker(JavaRDD<String> faresTextRdd, JavaRDD<String> rulesTextRdd, char internationalOrDomesticIndicator, SparkSession sparkSession, JavaSparkContext sparkContext) throws RuntimeException {
		if (!(internationalOrDomesticIndicator == 'I' || internationalOrDomesticIndicator == 'D')) {
			throw new RuntimeException("3rd param must be either D or I");
		}
		this.faresTextRdd = faresTextRdd;
		this.rulesTextRdd = rulesTextRdd;

		String header = faresTextRdd.filter(line -> line.startsWith("PIT")).first();
		logger.info("fares header: " + header);
		// the text mapped as FaresAndRulesLinkingDriver maps it, with no previous input; the rules text
		// has no header line (RunDriver merges the records only)
		FaresAndRulesLinkingInputCreatorUsingPojo input = new FaresAndRulesLinkingInputCreatorUsingPojo(null, null, null,
				null, null, null, faresTextRdd, rulesTextRdd);
		pojosLinker = new RddOfPojosFareToRulesLinker(input.createFaresInput(header), input.createRecord1Input(null),
				input.createRecord2Input(null), input.createRecord3Input(null), internationalOrDomesticIndicator);
	}

	/**
	 * null for 'D', as in RddOfPojosFareToRulesLinker.
	 */
	public JavaRDD<InternationalFareAndRules> link(LocalDate linkAsOfDate) {
		return pojosLinker.link(linkAsOfDate);
	}

	public JavaPairRDD<Integer, InternationalFareAndRules> doAPLocationAndPerTravelDateRange(JavaRDD<InternationalFareAndRules> linkedRdd, List<Integer> listIntegers) {
		return pojosLinker.doAPLocationAndPerTravelDateRange(linkedRdd, listIntegers);
	}

	/**
	 * The MFD over the markets of the fare lines of faresTextRdd (all markets if it has none).
	 */
	public JavaRDD<DummyMFD> produceAdvancedPurchaseMFD(JavaRDD<InternationalFareAndRules> linkedRdd, List<Integer> listIntegers, JavaRDD<String> faresTextRdd) {
		LineMapper lm = new LineMapper();
		return pojosLinker.produceAdvancedPurchaseMFD(linkedRdd, listIntegers,
				faresTextRdd.filter(line -> !line.startsWith("PIT")).map(line -> lm.mapFare(line)));
	}

	public JavaRDD<Record1> getRecord1Rdd() {
		return pojosLinker.getRecord1Rdd();
	}

	public JavaRDD<Record2> getRecord2Rdd() {
		return pojosLinker.getRecord2Rdd();
	}

	public JavaRDD<Record3> getRecord3Rdd() {
		return pojosLinker.getRecord3Rdd();
	}

	public JavaRDD<InternationalFare> getFareRdd() {
		return pojosLinker.getFareRdd();
	}

	/**
	 * Saves the fares text this linker was given.
	 */
	public void saveInputFaresToFileSystem(String directory) {
		faresTextRdd.saveAsTextFile(directory);
	}

	/**
	 * Saves the rules text this linker was given.
	 */
	public void saveInputRulesToFileSystem(String directory) {
		rulesTextRdd.saveAsTextFile(directory);
	}
}
