/*
 * Reads fare lines, rule lines holding records 1, 2 and 3, and a fare-tariff to rule-tariff cross
 * reference into memory, then links each international fare to its lowest-sequence matching
 * Record1 and Record2 and to the Record3 list for that Record2. The constructors only validate the
 * indicator and load lines, and link() chooses a path from the indicator. doLink groups the rule
 * lines into maps keyed by concatenated fixed-width columns, then streams the fares through two
 * join steps. The returned stream is lazy, so parsing, matching and writing all happen while
 * Files.write consumes it.
 */
package com.seldenex.rfdbpoc;

import com.aa.rpt.faresAndRules.InternationalFare;
import com.aa.rpt.faresAndRules.InternationalFareAndRules;
import com.aa.rpt.faresAndRules.LineMapper;
import com.aa.rpt.faresAndRules.Record1;
import com.aa.rpt.faresAndRules.Record2;
import com.aa.rpt.faresAndRules.Record3;
import com.aa.rpt.faresAndRulesLinking.Record1ToFareMatchingFunctions;
import com.aa.rpt.faresAndRulesLinking.Record2ToFareAndRecord1MatchingFunctions;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.invoke.MethodHandles;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PureJavaFareToRecord1Record2Record3DriverRefactored {

  private static Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());
  static {
    logger.info("Completed initializing logger");
  }

  /**
   * Holds only 'I' or 'D'; the constructor rejects anything else.
   */
  private char internationalOrDomesticIndicator;
  /**
   * The raw lines are held as lists rather than streams, so doLink can stream them again each time
   * link is called.
   */
  private List<String> fareXrefListStrings;
  private List<String> rulesListStrings;
  private List<String> faresListStrings;

  private static DateTimeFormatter yyyyMMddFormatter = DateTimeFormatter.ofPattern("yyyyMMdd");

  public PureJavaFareToRecord1Record2Record3DriverRefactored(Stream<String> faresStream,
                                                             Stream<String> rulesStream,
                                                             String fareTariffNumberToRuleTariffNumberXrefFilename,
                                                             char internationalOrDomesticIndicator) {
    // The check runs before the streams are collected and before the cross-reference file is read.
    if (internationalOrDomesticIndicator != 'I' && internationalOrDomesticIndicator != 'D') {
      throw new RuntimeException("4th param must be either D or I");
    }
    this.internationalOrDomesticIndicator = internationalOrDomesticIndicator;
    // Collecting consumes the caller's streams, so the caller cannot reuse them.
    faresListStrings = faresStream.collect(Collectors.toList());
    rulesListStrings = rulesStream.collect(Collectors.toList());
    fareXrefListStrings = readLines(Paths.get(fareTariffNumberToRuleTariffNumberXrefFilename));
  }

  /**
   * rulesFilenamesPattern is a folder and a glob for the file names in it, such as
   * src/main/resources/sampleData/*ules.txt; the lines of every matching file are read.
   */
  public PureJavaFareToRecord1Record2Record3DriverRefactored(String faresFilename,
                                                             String rulesFilenamesPattern,
                                                             String fareTariffNumberToRuleTariffNumberXrefFilename,
                                                             char internationalOrDomesticIndicator) throws RuntimeException {
    this(readLines(Paths.get(faresFilename)).stream(), readRulesFiles(rulesFilenamesPattern),
        fareTariffNumberToRuleTariffNumberXrefFilename, internationalOrDomesticIndicator);
  }

  /**
   * Files.readAllLines decodes the whole file as UTF-8. IOException, including malformed input, is
   * rethrown unchecked so this can be called inside the this(...) arguments and inside lambdas.
   */
  private static List<String> readLines(Path path) {
    try {
      return Files.readAllLines(path);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  private static Stream<String> readRulesFiles(String rulesFilenamesPattern) {
    // toAbsolutePath gives a bare glob such as "*ules.txt" a parent, the working directory;
    // without it getParent would return null.
    Path pattern = Paths.get(rulesFilenamesPattern).toAbsolutePath();
    List<String> lines = new ArrayList<>();
    // The last path element is used as a glob over file names in the parent folder. Lines are
    // appended in the order the directory stream yields files, and if no file matches, the stream
    // is empty.
    try (DirectoryStream<Path> files = Files.newDirectoryStream(pattern.getParent(), pattern.getFileName().toString())) {
      files.forEach(file -> lines.addAll(readLines(file)));
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
    // All lines are gathered first, so the directory stream is already closed when the returned
    // stream is used.
    return lines.stream();
  }

  /**
   * Only 'I' runs the linking and writes every fare it builds, one toString line each, to
   * outputCSVDirectory/part-00000. Any other indicator just logs the duration.
   */
  public void link(String outputCSVDirectory) {

    LocalDateTime start = LocalDateTime.now();

    if (internationalOrDomesticIndicator == 'I') {
      try {
        Files.createDirectories(Paths.get(outputCSVDirectory));
        // The lazy fare stream is adapted to an Iterable through its iterator, so it can be
        // consumed only once. An exception from mapping or matching surfaces here, while writing.
        // An existing part-00000 is truncated and rewritten as UTF-8.
        Files.write(Paths.get(outputCSVDirectory, "part-00000"),
            (Iterable<String>) linkInternational().map(InternationalFareAndRules::toString)::iterator);
      } catch (IOException e) {
        throw new UncheckedIOException(e);
      }
    } else if (internationalOrDomesticIndicator == 'D') {
      //TODO: Need to write domestic processing at some point
      logger.info("not implemented yet");
    }

    // The duration is logged on both paths, including 'D', which does no work.
    logger.info("runtime duration: " + Duration.between(start, LocalDateTime.now()).toString());
  }

  private Stream<InternationalFareAndRules> linkInternational() {
    return doLink(fareXrefListStrings, rulesListStrings, faresListStrings);
  }

  private Stream<InternationalFareAndRules> doLink(List<String> fareXrefLines,
                                                   List<String> rulesLines,
                                                   List<String> faresLines) {

    LineMapper lm = new LineMapper();
    // Formatting today's date as yyyyMMdd and parsing it back yields today's date. It is computed
    // once and used for every Record1 match.
    LocalDate date = LocalDate.parse(LocalDate.now().format(yyyyMMddFormatter), yyyyMMddFormatter);

    // Collectors.toMap throws IllegalStateException if a fare tariff number appears twice in the
    // cross reference. Record1 lines are then grouped by columns 5–8, 12–20 and 8–12 plus the
    // number in columns 2–5; Record2 lines by columns 5–8 and 8–12 plus that number.
    // Integer.valueOf drops leading zeros, so "005" contributes "5".
    Map<Integer, Integer> fareToRuleXRef = fareXrefLines
        .stream()
        .map(line -> lm.mapFareToRuleCrossReference(line))
        .collect(Collectors.toMap(xref -> xref.getFareTariffNumber(), xref -> xref.getRuleTariffNumber()));

    //Record1s
    Map<String, List<String>> record1PairMap = rulesLines
        .stream()
        .filter(line -> line.startsWith("1") && line.length() > 106)
        .collect(Collectors.groupingBy(line ->
            line.substring(5, 8).trim() +
                line.substring(12, 20).trim() +
                line.substring(8, 12).trim() +
                Integer.valueOf(line.substring(2, 5).trim())));

    //Record2s
    Map<String, List<String>> record2PairMap = rulesLines
        .stream()
        .filter(line -> line.startsWith("2") && line.substring(12, 15).equals("005"))
        .collect(Collectors.groupingBy(line ->
                line.substring(5, 8).trim() +
                    line.substring(8, 12).trim() +
                    Integer.valueOf(line.substring(2, 5).trim())
        ));

    //Record3s
    Map<String, List<Record3>> record3PairMap = rulesLines
        .stream()
        .filter(line -> line.startsWith("3") && line.substring(2, 5).equals("005"))
        .map(line -> lm.mapRecord3(line))
        .map(r3 -> {
          // Keys each Record3 by its category and table numbers, the lookup that
          // getMatchedRecord3List uses. The TreeMap keeps the keys sorted.
          r3.setRecord2LookupString(r3.getCategoryNumber() + r3.getTableNumber());
          return r3;
        })
        .collect(Collectors.groupingBy(Record3::getRecord2LookupString, TreeMap::new, Collectors.toList()));

    // map each fare row and set its rule tariff number from the cross reference, which is used to get to the records 1
    Stream<InternationalFareAndRules> joinedFareAndRules = faresLines
        .stream()
        //full dataset has PIT and other crud lines
        .filter(line -> !line.startsWith("PIT") && line.length() > 250)
        .map(line -> lm.mapFare(line))
        .map(f -> {
          // A fare whose tariff number is absent from the cross reference gets rule tariff 0. Its
          // keys then end in "0" and find no group unless rule lines carry tariff 0.
          int ruleTariffNumber = 0;
          if (fareToRuleXRef.containsKey(f.getTariffNumber())) {
            ruleTariffNumber = fareToRuleXRef.get(f.getTariffNumber());
          }
          f.setRuleTariffNumber(ruleTariffNumber);
          // This must equal a Record1 grouping key. For example, carrier "AA", fare class "Y",
          // rule "1234" and tariff 5 give "AAY12345".
          f.setRecord1Key(f.getCarrierCode() + f.getFareClassCode() + f.getRuleNumber() + f.getRuleTariffNumber());
          f.setKey(f.getOriginCity() + f.getDestinationCity() + f.getCarrierCode() + f.getFareClassCode() + f.getRuleNumber() + f.getRuleTariffNumber());
          return f;
        })
        //Join the fare from the line with the corresponding record1
        //Logic goes like this
        //   for each InternationalFare, find the matching Record1 with the lowest sequence number
        //   then find the matching Record2 with the lowest sequence number
        //   for that Record2 attach the matched Record3 list

        //List join to record1s
        .map(f -> {
          // Every fare yields one result, even with no match; record1 and record2 then stay unset.
          InternationalFareAndRules fr = new InternationalFareAndRules();
          fr.setFare(f);
          // A missing key yields an empty list, and the stream then finds no Record1. Matching
          // lines are parsed again for every fare that shares the key.
          Optional<Record1> optr1 = record1PairMap.getOrDefault(f.getRecord1Key(), Collections.emptyList())
              .stream()
              .filter(t -> t != null)
              .map(line -> {
                Record1 r1 = lm.mapRecord1(line);
                try {
                  // An exception from setup or from building the lookup string is only logged at
                  // info. The partly set-up Record1 is still offered to matching.
                  r1.setupLocationAfterPropertiesSet();
                  r1.setFareLookupString(r1.getCarrierCode() + r1.getFareClassCode() + r1.getRuleNumber() + r1.getRuleTarriffNumber());
                } catch (Exception e) {
                  logger.info(e.toString());
                }
                return r1;
              })
              .filter(r1 -> Record1ToFareMatchingFunctions.performMatching(f, r1, date))
              .min(Comparator.comparing(Record1::getSequenceNumber))
              ;
          // Among matches, min keeps the lowest sequence number; on a tie it keeps the earlier
          // line.
          if (optr1.isPresent()) {
            fr.setRecord1(optr1.get());
          }
          return fr;
        })
        //Join to record2
        .map(fr -> {
          InternationalFare fare = fr.getFare();
          // The Record2 key omits the fare class, so it is carrier + rule + rule tariff. This step
          // runs even when no Record1 was found, and then passes a result without a Record1.
          String lookupStr = fare.getCarrierCode() + fare.getRuleNumber() + fare.getRuleTariffNumber();
          // Record2 matching takes LocalDate.now() afresh for each fare, rather than the date
          // computed at the start.
          Optional<Record2> optr2 = record2PairMap.getOrDefault(lookupStr, Collections.emptyList())
              .stream()
              .filter(t -> t != null)
              .map(line -> lm.mapRecord2(line))
              .peek(Record2::setupLocationAfterPropertiesSet)
              .filter(r2 -> Record2ToFareAndRecord1MatchingFunctions.performMatching(fr, r2, LocalDate.now()))
              .min(Comparator.comparing(Record2::getSequenceNumber))
              ;
          if (optr2.isPresent()) {
            Record2 rec2 = optr2.get();
            fr.setRecord2(rec2);
            //join to record3
            List<Record3> rec3List = Record2ToFareAndRecord1MatchingFunctions.getMatchedRecord3List(rec2, record3PairMap);
            // A null list leaves the Record2's Record3 list as the mapper built it.
            if (rec3List != null) {
              rec2.setRecord3List(rec3List);
            }
          }
          return fr;
        });

    // Nothing has run yet; the whole pipeline executes when the caller consumes this stream.
    return joinedFareAndRules;
  }

}
