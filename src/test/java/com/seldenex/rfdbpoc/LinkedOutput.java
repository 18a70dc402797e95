package com.seldenex.rfdbpoc;

import com.aa.rpt.faresAndRules.TestSettings;

import java.nio.file.Paths;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * What a driver wrote to a Spark output folder, for the driver tests.
 */
class LinkedOutput {

	private static final Pattern FIELDS = Pattern.compile("(?:\\bkey|fareKey|sequenceNumber|tableNumber)=(?!null)(\\w+)");

	/**
	 * One line per record written, sorted: the fare keys, then the sequence numbers of the Record 1s
	 * and 2s and the table numbers of the Record 3s linked to them. Deletes the folder afterwards.
	 */
	static List<String> read(String folder) throws Exception {
		List<String> lines = TestSettings.readOutput(folder)
				.map(line -> FIELDS.matcher(line).results().map(m -> m.group(1)).collect(Collectors.joining(" ")))
				.sorted().toList();
		TestSettings.delete(Paths.get(folder));
		return lines;
	}
}
