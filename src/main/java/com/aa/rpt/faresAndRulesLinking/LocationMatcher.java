package com.aa.rpt.faresAndRulesLinking;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.invoke.MethodHandles;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Matches a rule's two locations against a fare's origin and destination. Areas and zones of the
 * fare's cities come from the location file (key locationFilename: city,country,area,zone).
 */
public class LocationMatcher {

	private static Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

	/** Read once, on first use, by the JVM's class initialisation (so safe across threads). */
	private static class Locations {
		static final Map<String, String[]> BY_CITY = read();

		private static Map<String, String[]> read() {
			String filename = ResourceBundle.getBundle("faresAndRules").getString("locationFilename");
			try (Stream<String> lines = Files.lines(Paths.get(filename))) {
				Map<String, String[]> byCity = lines.filter(line -> !line.isBlank()).map(line -> line.split(","))
						.collect(Collectors.toMap(c -> c[0].trim(), c -> new String[] { c[1].trim(), c[2].trim(), c[3].trim() },
								(first, last) -> last));
				logger.info("read " + byCity.size() + " locations from " + filename);
				return byCity;
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
	}

	/**
	 * True when location 1 covers the origin and location 2 the destination, or location 1 the
	 * destination and location 2 the origin.
	 */
	public static boolean locationMatch(String destinationCity, String destinationCountry, String originCity, String originCountry,
			String location1Type, String location2Type, String location1AreaCode, String location2AreaCode,
			String location1ZoneCode, String location2ZoneCode, String location1CountryCode, String location2CountryCode) {
		return covers(location1Type, location1AreaCode, location1ZoneCode, location1CountryCode, originCity, originCountry)
				&& covers(location2Type, location2AreaCode, location2ZoneCode, location2CountryCode, destinationCity, destinationCountry)
			|| covers(location1Type, location1AreaCode, location1ZoneCode, location1CountryCode, destinationCity, destinationCountry)
				&& covers(location2Type, location2AreaCode, location2ZoneCode, location2CountryCode, originCity, originCountry);
	}

	/**
	 * Blank type covers any city; N compares the country, A and Z the area and zone of the city.
	 */
	private static boolean covers(String type, String areaCode, String zoneCode, String countryCode, String city, String country) {
		switch (type) {
		case "": return true;
		case "N": return countryCode.equals(country);
		case "A": return Locations.BY_CITY.containsKey(city) && areaCode.equals(Locations.BY_CITY.get(city)[1]);
		case "Z": return Locations.BY_CITY.containsKey(city) && zoneCode.equals(Locations.BY_CITY.get(city)[2]);
		default: return false;
		}
	}
}
