/*
 * Links international fares to their Record1, Record2 and Record3 rule lines in one JVM, without
 * Spark. The fare-to-rule tariff cross-reference becomes a map, and both zipped rule files are
 * read once into a list holding only the wanted record types. That list is streamed three times to
 * build TreeMaps of Record1, Record2 and Record3 lists keyed by their lookup strings. The zipped
 * fare file is then streamed in parallel: each fare gets a rule tariff and keys, picks the
 * lowest-sequence matching Record1, then the lowest-sequence matching Record2 with its Record3
 * list, and is printed. The static count is shared progress state across these stages.
 */
package com.seldenex.rfdbpoc;

import com.aa.rpt.faresAndRules.FareToRuleCrossReference;
import com.aa.rpt.faresAndRules.InternationalFareAndRules;
import com.aa.rpt.faresAndRules.LineMapper;
import com.aa.rpt.faresAndRules.Record1;
import com.aa.rpt.faresAndRules.Record2;
import com.aa.rpt.faresAndRules.Record3;
import com.aa.rpt.faresAndRulesLinking.Record1ToFareMatchingFunctions;
import com.aa.rpt.faresAndRulesLinking.Record2ToFareAndRecord1MatchingFunctions;
import com.sample.rfdbpoc.Printer;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.invoke.MethodHandles;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PureJavaFareToRecord1Record2Record3 {

	private static ResourceBundle faresAndRulesProperties = ResourceBundle.getBundle("faresAndRules");
	private static Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());
	static {
		logger.info("Completed initializing logger");
	}
	/**
	 * Used to truncate "now" to a plain yyyyMMdd date for Record1 matching.
	 */
	private static DateTimeFormatter yyyyMMddFormatter = DateTimeFormatter.ofPattern("yyyyMMdd");

	/**
	 * Progress counter for the logging peeks; it is reset only after the unzip, so the Record1,
	 * Record2 and Record3 load counts continue on from one another.
	 */
	static int count = 0;
		
	
	public static void main(String[] args) throws IOException {
		LocalDateTime start = LocalDateTime.now();
		String faresFilename = faresAndRulesProperties.getString("internationFaresFilename");
		String rulesFilename1 = faresAndRulesProperties.getString("internationalRulesFilename1");
		String rulesFilename2 = faresAndRulesProperties.getString("internationalRulesFilename2");
		String fareTariffNumberToRuleTariffNumberXrefFilename = faresAndRulesProperties.getString("internationalFareTariffNumberToRuleTariffNumberXrefFilename");
		 	

		ZipFile zipFile1 = new ZipFile(Paths.get(rulesFilename1).toFile());
		ZipArchiveEntry entry1 = zipFile1.getEntry("QAA.PROD.S00AREA.D180218.T013000");
		
		ZipFile zipFile2 = new ZipFile(Paths.get(rulesFilename2).toFile());
		ZipArchiveEntry entry2 = zipFile2.getEntry("QAA.PROD.S00IREA.D180218.T013000");

		LineMapper lm = new LineMapper();

		// Formatting and re-parsing with the same pattern just yields today's date; Record2
		// matching below calls LocalDate.now() separately instead.
		LocalDate date = LocalDate.parse(LocalDate.now().format(yyyyMMddFormatter), yyyyMMddFormatter);

		
		//start loads
		
		//build xref from fare tariff number to rule tariff number
		Map<Integer, Integer> xrefMap = Files.readAllLines(Paths.get(fareTariffNumberToRuleTariffNumberXrefFilename)).stream().map(
				line -> lm.mapFareToRuleCrossReference(line)).collect(Collectors
						.toMap(FareToRuleCrossReference::getFareTariffNumber, FareToRuleCrossReference::getRuleTariffNumber));
		
		//combined all lines of interest (record1, record 2 and record3)
		List<String> rules = Stream
				.concat(new BufferedReader(new InputStreamReader(new BufferedInputStream(zipFile1.getInputStream(entry1)))).lines(),
						new BufferedReader(new InputStreamReader(new BufferedInputStream(zipFile2.getInputStream(entry2)))).lines())
				.filter(line -> (line.startsWith("1") && line.length() > 106) || (line.startsWith("2") 
						&& line.substring(12, 15).equals("005")) || (line.startsWith("3") && line.substring(2, 5).equals("005")))
				// unzip to local List<String>
				.peek(t->{
					// Post-increment means a line is logged when the old value is 0, 500000, and
					// so on, while the message shows 1, 500001 and so on.
					if (count++ % 500000 == 0) {
					    logger.info(t);	
						logger.info("unzipping to List<String>, and filtering for desired records 1,2,3, records found so far:" + count);
					}
				})
				.collect(Collectors.toList());
		// Safe to close here because collect() has already read both entries fully into the rules
		// list.
		zipFile1.close();
		zipFile2.close();
		count=0;
		logger.info("done transferring file data to list");
		
		//load record 1
		Map<String,List<Record1>> record1Tm = rules.stream().parallel().filter(line -> line.startsWith("1") && line.length() > 106)
				.peek(line -> {
					if (count++ % 500000 == 0) {
						logger.info("count records loaded into treemaps:" + count);
					}
				})
			.map(line -> (lm.mapRecord1(line))).map(r1 -> {
				// If setup throws, the failure is only logged and the record is still returned, so
				// it is grouped under whatever lookup string it already had.
				try {
					r1.setupLocationAfterPropertiesSet();
					r1.setFareLookupString(r1.getCarrierCode()+r1.getFareClassCode()+r1.getRuleNumber()+r1.getRuleTarriffNumber());
				} catch (Exception e) {
					logger.info(e.toString());
				}
				return r1;
			}).collect(Collectors.groupingBy(Record1::getFareLookupString, TreeMap::new, Collectors.toList()));
		logger.info("done with load record1, size:" + record1Tm.size());

		//load record2
		logger.info("starting with load record2");
		// The Record2 key leaves out fare class (carrier + rule number + rule tariff); the
		// fare-side lookupStr below is built in the same order.
		Map<String,List<Record2>> record2Tm = rules.stream().parallel().filter(line -> line.startsWith("2") && line.substring(12, 15).equals("005")).peek(line -> {
			if (count++ % 500000 == 0) {
				logger.info("count:" + count);
			}
		}).map(line -> lm.mapRecord2(line)).map(r2 -> {
			try {
				r2.setupLocationAfterPropertiesSet();
				r2.setFareLookUpString(r2.getCarrierCode() + r2.getRuleNumber() + r2.getRuleTariffNumber());
			} catch (Exception e) {
				logger.info(e.toString());
			}
			return r2;
		}).collect(Collectors.groupingBy(Record2::getFareLookUpString, TreeMap::new, Collectors.toList()));
		logger.info("done with load record2, size:" + record2Tm.size());
		
		//load record3
		logger.info("starting with load record3");
		Map<String,List<Record3>> record3Tm = rules.stream().parallel().filter(line -> line.startsWith("3") && line.substring(2, 5).equals("005")).peek(line -> {
			if (count++ % 500000 == 0) {
				logger.info("count:" + count);
			}
		}).map(line -> lm.mapRecord3(line)).map(r3 -> {
			// Record3 entries are keyed by category number plus table number, and this map is
			// handed whole to getMatchedRecord3List.
			r3.setRecord2LookupString(r3.getCategoryNumber()+r3.getTableNumber());
			return r3;
		}).collect(Collectors.groupingBy(Record3::getRecord2LookupString, TreeMap::new,Collectors.toList()));
		logger.info("done with load record3, size:" + record3Tm.size());
		
		
		//end loads
		logger.info("done load record1, record2, record3 to in memory tree map, starting fare and record1,record2,record3 matching");
		
		Printer myPrinter = new Printer();
		zipFile1 = new ZipFile(Paths.get(faresFilename).toFile());
		entry1 = zipFile1.getEntry("QAA.PROD.S00AFPA.D180218.T013000");
		// Fare lines go through the same "PIT" and length > 250 filter as in the Spark job, then
		// run as a parallel stream.
		new BufferedReader(new InputStreamReader(new BufferedInputStream(zipFile1.getInputStream(entry1)))).lines().parallel().filter(line -> !line.startsWith("PIT") && line.length() > 250)
			.map(line -> lm.mapFare(line)).map(f -> {
				
				// Unknown fare tariffs fall back to 0, so their keys end in 0.
				int ruleTariffNumber = 0; // 0 is placeholder for no rule tariffs found
				if (xrefMap.containsKey(f.getTariffNumber())) {
					ruleTariffNumber = xrefMap.get(f.getTariffNumber());
				}
				f.setRuleTariffNumber(ruleTariffNumber);
				// Must match the Record1 fareLookupString built above (carrier + fare class + rule
				// number + rule tariff) for the TreeMap lookup to hit.
				f.setRecord1Key(f.getCarrierCode()+f.getFareClassCode()+f.getRuleNumber()+f.getRuleTariffNumber());
				f.setKey(f.getOriginCity()+f.getDestinationCity()+f.getCarrierCode()+f.getFareClassCode()+f.getRuleNumber()+f.getRuleTariffNumber());
				return f;
			}).map(f -> {
				//match record1
				List<Record1> r1List = record1Tm.get(f.getRecord1Key());
				// No Record1 under this key makes the fare return null, and the filter below drops
				// it.
				if(r1List!=null) {
					// Among Record1s that match the fare on today's date, the one with the
					// smallest sequence number wins; e.g. matches with sequence 300 and 150 pick
					// 150.
					Optional<Record1> record1Optional = r1List.stream()
				        	        .filter(r1 -> Record1ToFareMatchingFunctions.performMatching(f, r1, date)).min(Comparator.comparing(Record1::getSequenceNumber));
					InternationalFareAndRules fr = new InternationalFareAndRules();
				    if(record1Optional.isPresent()) {
				    	    // Fare and Record1 are set before Record2 matching because Record2
				    	    // matching receives fr itself rather than the fare.
				    	    fr.setFare(f);
			        	    fr.setRecord1(record1Optional.get());
			        	    
						// match record2 after record1 match
						String lookupStr = f.getCarrierCode() + f.getRuleNumber() + f.getRuleTariffNumber();
						List<Record2> r2List = record2Tm.get(lookupStr);
						if (r2List != null) {
							Optional<Record2> record2Optional = r2List.stream()
									.filter(r2 -> Record2ToFareAndRecord1MatchingFunctions
											.performMatching(fr, r2, LocalDate.now()))
									.min(Comparator.comparing(Record2::getSequenceNumber));
							if (record2Optional.isPresent()) {
								Record2 rec2 = record2Optional.get();
								// Only the lowest-sequence matching Record2 is kept; the Record3
								// list is attached to it only when the lookup returns non-null.
								fr.setRecord2(record2Optional.get());
								List<Record3> rec3List = Record2ToFareAndRecord1MatchingFunctions.getMatchedRecord3List(rec2, record3Tm);
								if(rec3List!=null) {
									rec2.setRecord3List(rec3List);
								}
							}
						}
				 }
				// When no Record1 matched, fr comes back with neither fare nor Record1 set, and
				// the filter below removes it.
				return fr;
			} else {
				return null;
			}
				// end record 2 matching
			})
			.filter(fr -> fr!=null && fr.getFare()!=null && fr.getRecord1()!=null)
			.forEach(fr -> {
				// The property is reread for every fare; Boolean.valueOf gives true only for
				// "true" in any letter case, so any other value prints toString().
				if(Boolean.valueOf(faresAndRulesProperties.getString("testFormat"))) {
					myPrinter.print(fr.formatForTest());
				} else {
					myPrinter.print(fr.toString());
				}
			});
		// Called on the class, not on myPrinter, once the forEach has finished.
		Printer.stop();
		zipFile1.close();
		logger.info("done load record1, record2, record3 match to fare and write to csv");
		// Covers everything from the start of main through the last print.
		logger.info("runtime duration: " + Duration.between(start, LocalDateTime.now()).toString());
	}

}
