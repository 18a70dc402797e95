/*
 * Decides whether a Record2 rule applies to a fare paired with its Record1 (which may be null),
 * and gathers the Record3 tables a Record2 refers to. performMatching first runs the
 * fare-to-Record2 checks (location, one-way/round-trip, routing, footnote, fare type, fare basis
 * code, date window), and only when all of them pass does it run the Record1-to-Record2 season and
 * day-of-week checks. For the footnote, fare type, season, day-of-week and one-way/round-trip
 * fields, an empty Record2 value acts as a wildcard. The whichRuleFails methods rerun the same
 * checks without short-circuiting and report each outcome as text.
 */
package com.aa.rpt.faresAndRulesLinking;

import com.aa.rpt.faresAndRules.InternationalFare;
import com.aa.rpt.faresAndRules.InternationalFareAndRules;
import com.aa.rpt.faresAndRules.Record1;
import com.aa.rpt.faresAndRules.Record2;
import com.aa.rpt.faresAndRules.Record3;
import com.sample.rfdbpoc.FareBasisCodeMatcher;

import java.lang.invoke.MethodHandles;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Record2ToFareAndRecord1MatchingFunctions {
 
	private static Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());
	static { logger.info("Completed initializing logger"); };

	// an empty record2 footnote code matches any fare
	private static boolean footNoteMatch(
			String fareFootnoteCode,
			String record2footnoteCode
		){
		// A null Record2 code throws NullPointerException, which the callers' try blocks turn into
		// a failed match. Example: rule code "" matches fare "F1"; rule code "F1" matches only
		// "F1".
		return record2footnoteCode.equals("") ||
			   record2footnoteCode.equals(fareFootnoteCode)
		;
	}

	private static boolean fareTypeMatch(
			String fareFareType,
			String record2FareType
		){
		return record2FareType.equals("") ||
		       record2FareType.equals(fareFareType)
		;
	}
	
	// an empty record2 season type matches everything; otherwise a parent record1 is required
	private static boolean seasonTypeMatch(
			Record1 record1,
			String record2SeasonType
		){
		
		// Example: an empty season passes even with no Record1; season "H" with a null Record1
		// fails; otherwise the Record1's season type must equal it exactly.
		if (record2SeasonType.equals("")) {
			return true;
		} else if (record1 == null) {
			return false;
		} else {
			// should add code to check list of dates elements
			return record1.getSeasonType().equals(record2SeasonType) ;
		}
	}

	private static boolean dayOfWeekMatch(
			Record1 record1,
			String record2DayOfWeek
		){
		// An empty value passes without touching record1; any other value requires record1 to be
		// non-null, since it is dereferenced with no guard.
		return record2DayOfWeek.equals("") ||
			   record1.getSeasonType().equals(record2DayOfWeek)
		;
	}

	public static String whichRuleFails(
			 InternationalFareAndRules fr,
			 Record2 r2	
			 ){ 
		// Joins the Record1 and fare reports with a comma; if the fare part threw, it shows as the
		// text "null".
		return String.format(
				"%s,%s", 
				whichRuleFailsMatchingRecord1ToRecord2Rules(fr,r2),
				whichRuleFailsMatchingFareToRecord2OnlyRules(fr,r2));
	}
	
	private static String whichRuleFailsMatchingRecord1ToRecord2Rules(
				InternationalFareAndRules fr,
				Record2 record2
			){
		return String.format("seasonTypeMatch:%s,dayOfWeekMatch:%s", 
				seasonTypeMatch(fr.getRecord1(),record2.getSeasonType()),
				dayOfWeekMatch(fr.getRecord1(),record2.getDayOfWeekType())
		);
	}
	
	public static String whichRuleFailsMatchingFareToRecord2OnlyRules(
				InternationalFareAndRules fr,
				Record2 r
			){ 
		String res = null;
		// prevent null pointer exception
		try{
			InternationalFare f = fr.getFare();
			// All seven checks are evaluated even after one fails; the one-way/round-trip entry is
			// true outright for an empty Record2 indicator, and the date entry uses today's date,
			// not a date given to performMatching.
			res = String.format(
					"locationMatch:%s,owrt:%s,routingNumberMatch:%s,footNoteMatch:%s,fareTypeMatch:%s,fareBasisCodeMatcher:%s,dateMatch:%s", 

						LocationMatcher.locationMatch(
								 // from Fare
								 f.getDestinationCity(), 
								 f.getDestinationCountry(), 
								 f.getOriginCity(), 
								 f.getOriginCountry(), 
								 // from Record2
								 r.getLocation1Type(),
								 r.getLocation2Type(), 
								 r.getLocation1AreaCode(), 
								 r.getLocation2AreaCode(), 
								 r.getLocation1ZoneCode(), 
								 r.getLocation2ZoneCode(), 
								 r.getLocation1CountryCode(), 
								 r.getLocation2CountryCode()
							),
	
							r.getOneWayOrRoundTripIndicator().equals("") || 
						    OneWayRoundTripMatcher.oneWayRoundTripMatch(f.getOneWayOrRoundTripIndicator(), r.getOneWayOrRoundTripIndicator()),

							RoutingNumberMatcher.routingNumberMatch(f.getRoutingNumber(), r.getRoutingNumber()),   
								
							footNoteMatch(f.getFareFootnoteCode(), r.getFootnoteCode()),
								
							fareTypeMatch(f.getFareType(), r.getFareType()),
								
							new FareBasisCodeMatcher().match(r.getFareClassCode(), f.getFareClassCode()),
								
							DateMatcher.isDateInWindowAllowedByFareAndRule(
							     LocalDate.now(), 
							     fr.getFare().getEffectiveDate(), 
							     r.getEffectiveDate(), 
							     fr.getFare().getDiscontinueDate(), 
							     r.getDiscontinueDate())

				);
		} catch (Exception e)
		{
			logger.info("got exception:" + e );
			return null;
		}
		return res;
	}

	
 	public static boolean performMatching(    
			InternationalFareAndRules fr,             
			Record2 r,
			LocalDate date
		)
		{
		// The && order matters: Record1 checks run only after the fare checks pass, and since they
		// have no exception handling, an exception from them propagates to the caller instead of
		// meaning no match.
		return (performMatchingFareToRecord2OnlyRules(fr,r,date) && performMatchingRecord1ToRecord2Rules(fr,r));
	}

	private static boolean performMatchingRecord1ToRecord2Rules(
			InternationalFareAndRules fr,
			Record2 record2
			) {
		return seasonTypeMatch(fr.getRecord1(), record2.getSeasonType()) &&
			   dayOfWeekMatch(fr.getRecord1(), record2.getDayOfWeekType())
		;
		}
	
	public static boolean performMatchingFareToRecord2OnlyRules(    
			InternationalFareAndRules fr,         
			Record2  r,
			LocalDate date
		){
		boolean omit = false;
		
		// prevent null pointer exception
		try{

		InternationalFare f = fr.getFare();

		// Checks run in the written order and stop at the first false, so later matchers,
		// including the FareBasisCodeMatcher created on each call, are skipped.
		if (! (	LocationMatcher.locationMatch(
					 // from Fare
					 f.getDestinationCity(), 
					 f.getDestinationCountry(), 
					 f.getOriginCity(), 
					 f.getOriginCountry(), 
					 // from Record2
					 r.getLocation1Type(),
					 r.getLocation2Type(), 
					 r.getLocation1AreaCode(), 
					 r.getLocation2AreaCode(), 
					 r.getLocation1ZoneCode(), 
					 r.getLocation2ZoneCode(), 
					 r.getLocation1CountryCode(), 
					 r.getLocation2CountryCode()
				) &&

					(r.getOneWayOrRoundTripIndicator().equals("") || 
				     OneWayRoundTripMatcher.oneWayRoundTripMatch(f.getOneWayOrRoundTripIndicator(), r.getOneWayOrRoundTripIndicator()))
				     &&

					RoutingNumberMatcher.routingNumberMatch(f.getRoutingNumber(), r.getRoutingNumber())
					  &&
					 
					footNoteMatch(f.getFareFootnoteCode(), r.getFootnoteCode())
					  &&
					 
					fareTypeMatch(f.getFareType(), r.getFareType()) 
					  &&
					 
					new FareBasisCodeMatcher().match(r.getFareClassCode(), f.getFareClassCode())
					  &&
					 
					DateMatcher.isDateInWindowAllowedByFareAndRule(
					     date, 
					     fr.getFare().getEffectiveDate(), 
					     r.getEffectiveDate(), 
					     fr.getFare().getDiscontinueDate(), 
					     r.getDiscontinueDate())
			 ))  {
				    omit=true; 
				}
		  } catch (Exception e)
		  {
			logger.info("got exception:" + e );
			omit=true;
		  }
		  return ! omit;
	}
	
	/**
	 * Returns a new list, empty when the Record2 has no data tables or none of their keys are in
	 * record3Map; Record3s are added one by one and the map's lists are left unchanged.
	 */
	public static List<Record3> getMatchedRecord3List(Record2 record2, Map<String, List<Record3>> record3Map){
		
		List<Record3> rec3List = new ArrayList<Record3>();

		if (record2.getDataTableStrings() != null ){
			if (record2.getDataTableStrings().size()>0){
			  record2.getDataTableStrings().stream().forEach( dt -> {
					  // The key is category number + table number and must be built the same way
					  // as record3Map's keys; two data-table entries with the same key add that
					  // key's Record3s twice, in table order.
					  String record3Lookup = dt.getCategoryNumber()+dt.getTableNumber(); 
					  List<Record3> rec3s = record3Map.get(record3Lookup);
					  if (rec3s!=null && rec3s.size()>0) rec3s.forEach(r3 -> {
						  rec3List.add(r3);
					  	});
				  	});
			}
		}
		return rec3List; 
	}



}
