/*
 * Decides whether a Record1 rule applies to a fare by requiring every matcher it calls to agree:
 * the one-way/round-trip indicator, origin and destination against the rule's two locations, the
 * routing number and, for international fares only, a date window. Each performMatching overload
 * joins its checks with && so evaluation stops at the first failure, and any exception raised
 * while reading fields or matching is logged and becomes no match. The whichRuleFails overloads
 * run the same matchers without short-circuiting or exception handling and report each result, so
 * a caller can see which check rejected a pair.
 */
package com.aa.rpt.faresAndRulesLinking;

import com.aa.rpt.faresAndRules.Fare;
import com.aa.rpt.faresAndRules.InternationalFare;
import com.aa.rpt.faresAndRules.Record1;

import java.lang.invoke.MethodHandles;
import java.time.LocalDate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Record1ToFareMatchingFunctions {

	private static Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());
	static { logger.info("Completed initializing logger"); };
	
	/**
	 * Returns true only when all four checks pass; the given date is checked against both the
	 * fare's and the rule's effective and discontinue dates. Example: the indicator matches but
	 * routing does not, so DateMatcher is never called and the result is false.
	 */
	public static boolean performMatching(    
			InternationalFare f,             
			Record1  r,
			LocalDate date
		){
		// Overwritten on every path, so the result always comes from the match outcome or the
		// catch block.
		boolean omit = false;
		
		// fails sometimes if incoming date string to segment is invalid.. should be trapped
		// prevent null pointer exception
		try{
			
			if (! (OneWayRoundTripMatcher.oneWayRoundTripMatch(f.getOneWayOrRoundTripIndicator(), r.getOneWayOrRoundTripIndicator()) &&

				   LocationMatcher.locationMatch(
						 f.getDestinationCity(), 
						 f.getDestinationCountry(), 
						 f.getOriginCity(), 
	                     f.getOriginCountry(), 
						 r.getLocation1Type(), 
						 r.getLocation2Type(), 
						 r.getLocation1AreaCode(), 
						 r.getLocation2AreaCode(), 
						 r.getLocation1ZoneCode(), 
						 r.getLocation2ZoneCode(), 
						 r.getLocation1CountryCode(), 
						 r.getLocation2CountryCode()
						 ) &&

				   RoutingNumberMatcher.routingNumberMatch(f.getRoutingNumber(), r.getRoutingNumber()) &&

			       DateMatcher.isDateInWindowAllowedByFareAndRule(
				             date, 
					         f.getEffectiveDate(), 
				             r.getEffectiveDate(), 
				             f.getDiscontinueDate(), 
				             r.getDiscontinueDate())))  {
				    omit=true; 
				} else {
					omit=false; 
				} 
		} catch (Exception e)
		{
			// Only the exception's text is logged, not the fare or rule, and the pair then counts
			// as not matching.
			logger.info("got exception:" + e );
			omit=true;
		}
		return ! omit;
	}

	/**
	 * Same matching as the international overload minus the date window, with routing checked
	 * before location, so rules link regardless of validity dates.
	 */
	public static boolean performMatching(    
			Fare f,             
			Record1  r
		){
		boolean omit = false;
		
		// fails sometimes if incoming date string to segment is invalid.. should be trapped
		// prevent null pointer exception
		try{
			
			if (! (OneWayRoundTripMatcher.oneWayRoundTripMatch(f.getOneWayOrRoundTripIndicator(), r.getOneWayOrRoundTripIndicator()) &&

				   RoutingNumberMatcher.routingNumberMatch(f.getRoutingNumber(), r.getRoutingNumber()) &&
				   
				   LocationMatcher.locationMatch(
						 f.getDestinationCity(), 
						 f.getDestinationCountry(), 
						 f.getOriginCity(), 
	                     f.getOriginCountry(), 
						 r.getLocation1Type(), 
						 r.getLocation2Type(), 
						 r.getLocation1AreaCode(), 
						 r.getLocation2AreaCode(), 
						 r.getLocation1ZoneCode(), 
						 r.getLocation2ZoneCode(), 
						 r.getLocation1CountryCode(), 
						 r.getLocation2CountryCode()
						 )
			   )
			 )  {
				    omit=true; 
				} else {
					omit=false; 
				} 
		} catch (Exception e)
		{
			logger.info("got exception:" + e );
			omit=true;
		}
		return ! omit;
	}

	/**
	 * Evaluates all three matchers even after one fails, giving for example "owrt: true,
	 * routing:false, loc:true"; unlike performMatching, any exception reaches the caller.
	 */
	public static String whichRuleFails(    
			Fare f,             
			Record1  r
		){
			return String.format("owrt: %s, routing:%s, loc:%s", 
					OneWayRoundTripMatcher.oneWayRoundTripMatch(f.getOneWayOrRoundTripIndicator(), r.getOneWayOrRoundTripIndicator()),
					RoutingNumberMatcher.routingNumberMatch(f.getRoutingNumber(), r.getRoutingNumber()),
					LocationMatcher.locationMatch(
							 f.getDestinationCity(), 
							 f.getDestinationCountry(), 
							 f.getOriginCity(), 
							 f.getOriginCountry(), 
							 r.getLocation1Type(), 
							 r.getLocation2Type(), 
							 r.getLocation1AreaCode(), 
							 r.getLocation2AreaCode(), 
							 r.getLocation1ZoneCode(), 
							 r.getLocation2ZoneCode(), 
							 r.getLocation1CountryCode(), 
							 r.getLocation2CountryCode()
							 )
					);
	}
	
	public static String whichRuleFails(    
			InternationalFare f,             
			Record1  r
		){
		// The date entry is checked against today's date rather than a supplied one, so it can
		// differ from a performMatching call made with another date.
		return String.format("owrt: %s, routing:%s, loc:%s, date:%s", 
					OneWayRoundTripMatcher.oneWayRoundTripMatch(f.getOneWayOrRoundTripIndicator(), r.getOneWayOrRoundTripIndicator()),
					RoutingNumberMatcher.routingNumberMatch(f.getRoutingNumber(), r.getRoutingNumber()),
					LocationMatcher.locationMatch(
							 f.getDestinationCity(), 
							 f.getDestinationCountry(), 
							 f.getOriginCity(), 
							 f.getOriginCountry(), 
							 r.getLocation1Type(), 
							 r.getLocation2Type(), 
							 r.getLocation1AreaCode(), 
							 r.getLocation2AreaCode(), 
							 r.getLocation1ZoneCode(), 
							 r.getLocation2ZoneCode(), 
							 r.getLocation1CountryCode(), 
							 r.getLocation2CountryCode()
							 ),
					DateMatcher.isDateInWindowAllowedByFareAndRule(
				             LocalDate.now(), 
					         f.getEffectiveDate(), 
				             r.getEffectiveDate(), 
				             f.getDiscontinueDate(), 
				             r.getDiscontinueDate())
				);
	}
	
}
