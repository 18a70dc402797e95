package com.aa.rpt.faresAndRulesLinking;

import com.aa.rpt.faresAndRules.InternationalFare;
import com.aa.rpt.faresAndRules.InternationalFareAndRules;
import com.aa.rpt.faresAndRules.Record2Footnote;
import com.aa.rpt.faresAndRules.Record3Cat14;

import java.lang.invoke.MethodHandles;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.broadcast.Broadcast;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Links each footnoted fare to its category 14 footnote (Record 2 footnote) and the footnote's
 * category 14 Record 3s, as of a given date. Only the 'I' indicator produces a linked result.
 */
public class RddOfPojoFareToFootnoteLinker {

	private static Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

	static {
		logger.info("Completed initializing logger");
	}

	private char internationalOrDomesticIndicator; // valid values are 'I' and 'D'
	private JavaRDD<InternationalFare> faresRdd;
	private JavaRDD<Record2Footnote> record2FootnoteRdd;
	private JavaRDD<Record3Cat14> record3Cat14Rdd;
	private JavaRDD<String> locationTextRdd;

	/**
	 * @param locationTextRdd lines of the location file: city,country,area,zone
	 * @param internationalOrDomesticIndicator 'I' or 'D'
	 * @throws RuntimeException for any other indicator
	 */
	public RddOfPojoFareToFootnoteLinker(JavaRDD<InternationalFare> faresRdd, JavaRDD<Record2Footnote> record2FootnoteRdd, JavaRDD<Record3Cat14> record3Cat14Rdd, JavaRDD<String> locationTextRdd, char internationalOrDomesticIndicator) throws RuntimeException {
		if (!(internationalOrDomesticIndicator == 'I' || internationalOrDomesticIndicator == 'D')) {
			throw new RuntimeException("5th param must be either D or I");
		}

		this.internationalOrDomesticIndicator = internationalOrDomesticIndicator;
		this.faresRdd = faresRdd;
		this.record2FootnoteRdd = record2FootnoteRdd;
		this.record3Cat14Rdd = record3Cat14Rdd;
		this.locationTextRdd = locationTextRdd;
	}

	/**
	 * For 'I' the footnoted fares with a matching footnote; for 'D' null.
	 */
	public JavaRDD<InternationalFareAndRules> link(LocalDate linkAsOfDate) {
		JavaRDD<InternationalFareAndRules> linked = null;
		if (internationalOrDomesticIndicator == 'I') {
			linked = doLink(linkAsOfDate);
		} else if (internationalOrDomesticIndicator == 'D') {
			logger.info("not implemented yet");
		}
		return linked;
	}

	/**
	 * Locations, footnotes (by fare tariff + carrier + footnote code) and Record 3s (by category +
	 * table number) are collected to the driver and broadcast as maps. Fares with no matching
	 * footnote are left out.
	 */
	private JavaRDD<InternationalFareAndRules> doLink(LocalDate linkAsOfDate) {

		// city -> city, country, area, zone
		Broadcast<Map<String, String[]>> locationMap = SparkObjects.sparkContext().broadcast(locationTextRdd
				.map(line -> line.split(",")).collect().stream()
				.collect(Collectors.toMap(columns -> columns[0].trim(), columns -> columns)));

		Broadcast<Map<String, List<Record2Footnote>>> footnoteMap = SparkObjects.sparkContext().broadcast(record2FootnoteRdd
				.groupBy(fn -> fn.getFareTariffNumber() + fn.getCarrierCode() + fn.getFootNoteCode()).collect().stream()
				.collect(Collectors.toMap(entry -> entry._1, entry -> toList(entry._2))));

		Broadcast<Map<String, List<Record3Cat14>>> record3Map = SparkObjects.sparkContext().broadcast(record3Cat14Rdd
				.groupBy(r3 -> r3.getCategoryNumber() + r3.getTableNumber()).collect().stream()
				.collect(Collectors.toMap(entry -> entry._1, entry -> toList(entry._2))));

		return faresRdd.filter(fare -> fare.getFareFootnoteCode() != null && !fare.getFareFootnoteCode().isBlank())
				.map(fare -> {
					InternationalFareAndRules fr = new InternationalFareAndRules();
					fr.setFare(fare);
					fr.setFareFileHeaderDate(fare.getFareFileHeaderDate());
					fr.setFareFileHeaderTime(fare.getFareFileHeaderTime());

					List<Record2Footnote> candidates = footnoteMap.getValue()
							.get(fare.getTariffNumber() + fare.getCarrierCode() + fare.getFareFootnoteCode());
					if (candidates != null) {
						// the matching footnote with the lowest sequence number is used
						Optional<Record2Footnote> footnote = candidates.stream()
								.filter(fn -> performMatching(fare, fn, linkAsOfDate, locationMap.getValue()))
								.min(Comparator.comparing(Record2Footnote::getSequenceNumber));
						if (footnote.isPresent()) {
							fr.setRecord2Footnote(footnote.get());
							fr.setRecord3Cat14List(getMatchedRecord3Cat14List(footnote.get(), record3Map.getValue()));
						}
					}
					return fr;
				})
				.filter(fr -> fr.getRecord2Footnote() != null);
	}

	/**
	 * The two footnote locations cover origin and destination in either direction, and the date
	 * window holds. Any exception counts as no match.
	 */
	private static boolean performMatching(InternationalFare f, Record2Footnote fn, LocalDate date, Map<String, String[]> locations) {
		try {
			boolean locationMatch = (locationCovers(fn.getLocation1Type(), fn.getLocation1Code(), f.getOriginCity(), locations)
					&& locationCovers(fn.getLocation2Type(), fn.getLocation2Code(), f.getDestinationCity(), locations))
					|| (locationCovers(fn.getLocation1Type(), fn.getLocation1Code(), f.getDestinationCity(), locations)
					&& locationCovers(fn.getLocation2Type(), fn.getLocation2Code(), f.getOriginCity(), locations));

			return locationMatch && DateMatcher.isDateInWindowAllowedByFareAndRule(
					date,
					f.getEffectiveDate(),
					fn.getEffectiveDate(),
					f.getDiscontinueDate(),
					fn.getDiscontinueDate());
		} catch (Exception e) {
			logger.info("got exception:" + e);
			return false;
		}
	}

	/**
	 * Blank type: any city. C: the city itself. N, A, Z: the city's country, area or zone in the
	 * location file; a city not in the file is not covered.
	 */
	private static boolean locationCovers(String type, String code, String city, Map<String, String[]> locations) {
		int column;
		switch (type) {
		case "": return true;
		case "C": return code.equals(city);
		case "N": column = 1; break;
		case "A": column = 2; break;
		case "Z": column = 3; break;
		default: return false;
		}
		String[] location = locations.get(city);
		return location != null && code.equals(location[column].trim());
	}

	/**
	 * The Record 3s the footnote's data tables name, in table order; an empty list if none.
	 */
	private static List<Record3Cat14> getMatchedRecord3Cat14List(Record2Footnote footnote, Map<String, List<Record3Cat14>> record3Map) {
		List<Record3Cat14> record3List = new ArrayList<Record3Cat14>();
		if (footnote.getDataTableStrings() != null) {
			footnote.getDataTableStrings().forEach(dt -> {
				List<Record3Cat14> record3s = record3Map.get(dt.getCategoryNumber() + dt.getTableNumber());
				if (record3s != null) {
					record3List.addAll(record3s);
				}
			});
		}
		return record3List;
	}

	private static <T> List<T> toList(Iterable<T> iterable) {
		return StreamSupport.stream(iterable.spliterator(), false).collect(Collectors.toList());
	}

	public JavaRDD<Record2Footnote> getFootnoteRdd() {
		return this.record2FootnoteRdd;
	}

	public JavaRDD<Record3Cat14> getRecord3Cat14Rdd() {
		return this.record3Cat14Rdd;
	}
}
