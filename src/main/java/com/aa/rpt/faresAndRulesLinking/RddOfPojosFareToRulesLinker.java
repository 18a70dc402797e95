/*
 * Links each fare to its rule records on Spark and then evaluates advanced purchase (AP) rules
 * over the linked result. The constructor stores the fare, record1, record2 and record3 RDDs.
 * link(date) runs doLink only for indicator 'I'. doLink joins fares to record1 groups by a lookup
 * string and collects record2 and record3 to the driver as broadcast maps. It then picks, per
 * fare, the lowest-sequence matching record1 and record2 and attaches record3 data. The linked RDD
 * is kept in a field for the getter. The AP methods pair every day offset in a list with every
 * linked row, using today's date as the purchase date.
 */
package com.aa.rpt.faresAndRulesLinking;

import com.aa.rpt.faresAndRules.DummyMFD;
import com.aa.rpt.faresAndRules.FareRuleNumberToRuleTariffNumberXRef;
import com.aa.rpt.faresAndRules.InternationalFare;
import com.aa.rpt.faresAndRules.InternationalFareAndRules;
import com.aa.rpt.faresAndRules.Record1;
import com.aa.rpt.faresAndRules.Record2;
import com.aa.rpt.faresAndRules.Record3;
import com.aa.rpt.faresAndRulesPostLinking.AdvancedPurchase;

import java.lang.invoke.MethodHandles;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.apache.spark.api.java.JavaPairRDD;
import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.api.java.function.Function;
import org.apache.spark.api.java.function.PairFunction;
import org.apache.spark.broadcast.Broadcast;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import scala.Tuple2;

public  class RddOfPojosFareToRulesLinker  {
	
	/**
	 * The logger is static and its class is taken from MethodHandles.lookup(), so it resolves to
	 * this class without naming it.
	 */
	private  static Logger logger = LoggerFactory
			.getLogger(MethodHandles.lookup().lookupClass());
	
	/**
	 * Checked and set once by the constructor; link() reads it, and only 'I' produces a result.
	 */
	private   char internationalOrDomesticIndicator; // valid values are
											// 'I' and 'D'
	private JavaRDD<Record1> record1Rdd;
	private JavaRDD<Record2> record2Rdd;
	private JavaRDD<Record3> record3Rdd;
	private JavaRDD<InternationalFare> faresRdd;
	
	/**
	 * Assigned only inside doLink, so getLinkedFaresAndRules returns null until link has run with
	 * 'I'.
	 */
	private JavaRDD<InternationalFareAndRules> linkedFaresAndRules; // fares, record1, 2, and 3 linked/combined together
	
	

    static {
        
        logger.info("Completed initializing logger");
    }
   /**	 
	 * constructor for this linker. simple validation & storage of semantic inputs. i.e., rdds
	 * 
	 * @param faresRdd
	 * @param record1Rdd
	 * @param record2Rdd
	 * @param record3Rdd
	 * @param internationalOrDomesticIndicator 'I' or 'D'
	 * @throws RuntimeException
	 */	
	public  RddOfPojosFareToRulesLinker(JavaRDD<InternationalFare> faresRdd, JavaRDD<Record1> record1Rdd, JavaRDD<Record2> record2Rdd, JavaRDD<Record3> record3Rdd, char internationalOrDomesticIndicator) throws RuntimeException {
		// Rejects any indicator other than 'I' or 'D' before any field is stored; the RDD
		// arguments are not checked.
		if (!(internationalOrDomesticIndicator == 'I' ||internationalOrDomesticIndicator == 'D' )) {
			throw new RuntimeException("4th param must be either D or I");
		}
		
	
		this.internationalOrDomesticIndicator = internationalOrDomesticIndicator;
		this.record1Rdd = record1Rdd;
		this.record2Rdd = record2Rdd;
		this.record3Rdd = record3Rdd;
		this.faresRdd = faresRdd;		
		

		
	} 
	
	
	
	/**
	 * Apart from the two collect() calls for the record2 and record3 broadcasts, which run
	 * immediately on the driver, the pipeline is lazy. The join is inner, so fares whose key has
	 * no record1 group drop out. Fares whose group holds no record1 passing the matching rules
	 * leave the mapping with record1 null and are removed by the final filter. Collectors.toMap
	 * cannot hit a duplicate key here because groupBy has already made the keys unique.
	 */
	private JavaRDD<InternationalFareAndRules> doLink(JavaRDD<Record1> record1Rdd, JavaRDD<Record2> record2Rdd, JavaRDD<Record3> record3Rdd, JavaRDD<InternationalFare> faresRdd, LocalDate linkAsOfDate) {
		
		 // group records 1 by fare lookup string
		JavaPairRDD<String, List<Record1>> record1PairRdd = record1Rdd.groupBy( r1 -> r1.getFareLookupString()).mapToPair(convertIterableToRddPairOfListRecord1());

			// records 2 grouped by record 2 key, broadcast for linking
			Broadcast<Map<String,List<Record2>>> record2MapbroadcastVar = SparkObjects.sparkContext().broadcast(record2Rdd.groupBy(getRecord2Key()).map(convertIterableRecord2ToListRecord2()).collect().stream()
			.collect(Collectors.toMap(entry -> entry._1, entry -> entry._2)));
		          
			// records 3 grouped by record 3 key, broadcast for linking
			Broadcast<Map<String, List<Record3>>> record3MapbroadcastVar = SparkObjects.sparkContext().broadcast(record3Rdd.groupBy( getRecord3Key()).map(convertIterableRecord3ToListRecord3()).collect().stream()
					.collect(Collectors.toMap(entry -> entry._1, entry -> entry._2)));
		              
			 //join fare with record1 
		// since more than one record1 could match, each fare is joined with the list and filtered
				
		linkedFaresAndRules	=faresRdd.mapToPair(createJavaPairRDDofRecord1KeyWithFare()).join(record1PairRdd)
			  			//result is in the form of fare, list of r1 with same fare lookup key
			  			.mapToPair(createJavaPairRDDofRecord2KeyWithFareAndListOfRecord1())
			  			.map(linkFareToRecord1Record2Record3(linkAsOfDate, record2MapbroadcastVar, record3MapbroadcastVar))
			  			.filter(fr -> fr.getRecord1() != null)
			  ;
		
			// The same RDD is also kept in linkedFaresAndRules.
			return linkedFaresAndRules;

	}

	
	/**
	 * The predicate keeps every line that does not start with "PIT".
	 */
	private Function<String, Boolean> filterOutFareHeader() {
		return line -> !line.startsWith("PIT");
				}


	/**
	 * The returned closure captures the date and both broadcast handles, and Spark serializes it
	 * to the executors. Per fare, it picks a record1, then a record2 only if a record1 was found,
	 * then a record3 list for that record2.
	 */
	private Function<Tuple2<String, Tuple2<InternationalFare, List<Record1>>>, InternationalFareAndRules> linkFareToRecord1Record2Record3(LocalDate linkAsOfDate, Broadcast<Map<String,List<Record2>>> record2MapbroadcastVar, Broadcast<Map<String,List<Record3>>> record3MapbroadcastVar) {
			return fareWithR1List -> {
				// The input is (record2 key, (fare, record1 list)) as produced by
				// createJavaPairRDDofRecord2KeyWithFareAndListOfRecord1.
				InternationalFare fare = fareWithR1List._2._1;
			 	// there could be multiple records meeting joining criteria, including being in valid date range. find min seq number
				Optional<Record1> record1Optional = fareWithR1List._2._2.stream().filter(r1 -> {
					return (Record1ToFareMatchingFunctions.performMatching(fare, r1, linkAsOfDate)) ;
				}).min(Comparator.comparing(Record1::getSequenceNumber));
				

				InternationalFareAndRules fr = new InternationalFareAndRules();
				
					// The header date must be exactly six characters. The exception fails the
					// Spark task, and so the action that evaluates this RDD.
					if (fare.getFareFileHeaderDate() == null || fare.getFareFileHeaderDate().length() != 6)
					{throw new RuntimeException("header info not properly initialized, exiting");}
					
					
					fr.setFareFileHeaderDate(fare.getFareFileHeaderDate());
					fr.setFareFileHeaderTime(fare.getFareFileHeaderTime());	
					fr.setFare(fare);
					
				// When no record1 passes the matching rules, fr keeps a null record1, the record2
				// step below is skipped and doLink filters the row out.
				if (record1Optional.isPresent()) {
					fr.setRecord1(record1Optional.get());
				} 
				
				// This is the same concatenation as getRecord2Key, with no separator, so the
				// lookup hits groups built from record2: for example "XX" + "1234" + 5 gives
				// "XX12345".
				String record2Key = fare.getCarrierCode() + fare.getRuleNumber()
				+ fare.getRuleTariffNumber();
				
				// get returns null when no record2 group has this key; the following condition
				// covers that case as well as an empty list.
				List<Record2> r2List = record2MapbroadcastVar.getValue().get(record2Key);

				// the matching record 2 with the lowest sequence number is used
				if ((r2List != null) && (r2List.size() > 0) && fr.getRecord1() != null) {
					
					Optional<Record2> record2Optional = r2List.stream().
						filter(r2 -> 
						{
							return Record2ToFareAndRecord1MatchingFunctions.performMatching(fr, r2, linkAsOfDate);
						})
					.min( Comparator.comparing(Record2::getSequenceNumber));

					if(record2Optional.isPresent()) {
						Record2 rec2 = record2Optional.get();
						
						fr.setRecord2(rec2);
						
						// A null result leaves the record3 list already on rec2 as it was.
						List<Record3> rec3List = Record2ToFareAndRecord1MatchingFunctions.getMatchedRecord3List(rec2, record3MapbroadcastVar.getValue());
						if (rec3List != null) {
							rec2.setRecord3List(rec3List);
						}
					}
				}
				
				return fr;
			};
			
		}





	
	
	/**
	 * Re-keys each joined pair by carrier code + rule number + rule tariff number while carrying
	 * the fare and its record1 list along unchanged.
	 */
	private PairFunction<Tuple2<String, Tuple2<InternationalFare, List<Record1>>>, String, Tuple2<InternationalFare, List<Record1>>> createJavaPairRDDofRecord2KeyWithFareAndListOfRecord1() {
		return frsp -> {
			InternationalFare f = frsp._2._1;
			
			
			int ruleTariffNumber = f.getRuleTariffNumber();
			String record2Key = f.getCarrierCode() + f.getRuleNumber() + ruleTariffNumber ;
									
			return new Tuple2<String, Tuple2<InternationalFare, List<Record1>>>(record2Key, new Tuple2<InternationalFare, List<Record1>>(f, frsp._2._2));
		};
			
		
	}
	
	
	/**
	 * The join in doLink pairs a fare with a record1 group only when this concatenated string
	 * equals that group's fare lookup string.
	 */
	private PairFunction<InternationalFare, String, InternationalFare> createJavaPairRDDofRecord1KeyWithFare() {
		return f -> {
			FareRuleNumberToRuleTariffNumberXRef.getRuleTariffNumber(Integer.valueOf(f.getTariffNumber()));
			

			Tuple2< String, InternationalFare> intTuple =  new Tuple2<String, InternationalFare>(f.getCarrierCode() +  f.getFareClassCode() + f.getRuleNumber()  + f.getRuleTariffNumber(), f);
			return intTuple;
		};
	}
	
	
	

	/**
	 * Record3 rows are grouped under category number + table number. The broadcast map built from
	 * these groups is what getMatchedRecord3List receives.
	 */
	private Function<Record3, String> getRecord3Key() {
		return r3 -> r3.getCategoryNumber() + r3.getTableNumber();
	}
	
	/**
	 * True for lines starting with "3" whose characters at index 2 to 4 equal "005"; substring
	 * throws on lines shorter than five characters.
	 */
	private Function<String, Boolean> extractRecord3Data() {
		return line -> line.startsWith("3") && line.substring(2, 5).equals("005");
	}


	/**
	 * Copies the grouped Iterable into an ArrayList, in iteration order, so the broadcast map can
	 * hold plain Lists.
	 */
	private Function<Tuple2<String,Iterable<Record3>>, Tuple2<String, List<Record3>>> convertIterableRecord3ToListRecord3() {
		return ir3 ->
		{
			List<Record3> r3List =  new ArrayList<Record3>();

			ir3._2.forEach(r3 -> 
			{
				r3List.add(r3);

			} );

			
			return new Tuple2<String, List<Record3>>(ir3._1, r3List);
			
	};
	}


	private Function<Record2, String> getRecord2Key() {
		return r2 -> r2.getCarrierCode() + r2.getRuleNumber()
		+ r2.getRuleTariffNumber();
	}


	/**
	 * True for lines starting with "2" whose characters at index 12 to 14 equal "005"; lines
	 * shorter than 15 characters make substring throw.
	 */
	private Function<String, Boolean> extractRecord2Data() {
		return line -> line.startsWith("2")
				&& line.substring(12, 15).equals("005");
	}


	
	
	/** 
	 * Make a list of records 1 with the same fare lookup key
	 */
	private PairFunction<Tuple2<String, Iterable<Record1>>, String, List<Record1>> convertIterableToRddPairOfListRecord1() {
		
		// Gives the join a List rather than the Iterable from groupBy, so the linking step can
		// stream and filter it.
		return t -> {
			List<Record1> r1List =  new ArrayList<Record1>();

			t._2.forEach(r1 -> 
			{
				r1List.add(r1);

			} );

			
			return new Tuple2<String, List<Record1>>(t._1, r1List);
			
	};
	}

	/**
	 * Does the same conversion as for record3, for the record2 broadcast map.
	 */
	private Function<Tuple2<String,Iterable<Record2>>, Tuple2<String, List<Record2>>> convertIterableRecord2ToListRecord2() {
		return irs ->
		{
			List<Record2> r2List =  new ArrayList<Record2>();

			irs._2.forEach(r2 -> 
			{
				r2List.add(r2);

			} );

			
			return new Tuple2<String, List<Record2>>(irs._1, r2List);
			
	};
	}


	


	

	/**
	 * True for lines starting with "1" that are longer than 106 characters.
	 */
	private Function<String, Boolean> extractRecord1Data() {
		return line -> line.startsWith("1")
				&& line.length() > 106;
	}

	
	/**
	 * Links using the RDDs stored by the constructor.
	 */
	private JavaRDD<InternationalFareAndRules> linkInternational(LocalDate linkAsOfDate) {
		return doLink(this.record1Rdd, this.record2Rdd, this.record3Rdd, this.faresRdd, linkAsOfDate);
	}

	/**
	 * For 'D' this only logs and returns null. For 'I' the returned RDD is evaluated only when an
	 * action runs, though building it already collects record2 and record3.
	 */
	public JavaRDD<InternationalFareAndRules> link(LocalDate linkAsOfDate) {
		JavaRDD<InternationalFareAndRules> internationalFandRsparkRdd =  null;
		if (internationalOrDomesticIndicator == 'I') {
			
			
				internationalFandRsparkRdd =linkInternational(linkAsOfDate);
		
		} else if (internationalOrDomesticIndicator ==  'D') {
			logger.info("not implemented yet");
		}
		
		return internationalFandRsparkRdd;
	}
	
	
	
	

    /**
     * pair each AP with the linked fares and rules that pass its advanced purchase rules
     * @param linkedRdd linked fares and rules
     * @param listIntegers list of APs in days
     */
    public JavaPairRDD<Integer, InternationalFareAndRules> doAPLocationAndPerTravelDateRange(JavaRDD<InternationalFareAndRules> linkedRdd, List<Integer> listIntegers ) {
        
    	// filter is a transformation, so the duration logged below covers building the plan, not
    	// evaluating the AP rules.
    	LocalDateTime startAP = LocalDateTime.now();
    	// The purchase date is read once on the driver and captured by the closure, so every task
    	// uses the same date.
    	LocalDate purchaseDate = LocalDate.now();

        JavaSparkContext sparkContext = SparkObjects.sparkContext();
        JavaRDD<Integer> iRdd = sparkContext.parallelize(listIntegers);
        
        // cartesian yields every (days, row) combination: 3 AP values times 1000 linked rows gives
        // 3000 pairs to filter.
        JavaPairRDD<Integer, InternationalFareAndRules> apData = iRdd.cartesian(linkedRdd).filter(tfr -> 
            {
                int days = tfr._1;
                // Travel date is the purchase date plus the AP days, for example 14 gives two weeks
                // ahead. Purchase date is fixed when the method is called.
                LocalDate travelDate = purchaseDate.plusDays(days);
                InternationalFareAndRules tmpfr = tfr._2;
                return AdvancedPurchase.filterFareAndRulesByAdvancedPurchaseRules(tmpfr, purchaseDate, travelDate);
            }
        );
        
        logger.info("AP runtime duration: "+ Duration.between(startAP, LocalDateTime.now()).toString());

        // A linked row appears once for each AP value whose rules it passes.
        return apData;

    }
    
    
    /**
     * produce MFD JavaRDD
     * @param linkedRdd linked fares and rules
     * @param listIntegers list of APs in days
     * @param changedFaresRdd fares whose markets are included; all markets if empty
     * @return
     */
    public JavaRDD<DummyMFD> produceAdvancedPurchaseMFD(JavaRDD<InternationalFareAndRules> linkedRdd, List<Integer> listIntegers, JavaRDD<InternationalFare> changedFaresRdd ) {
    	
    	
    	// The purchase date is fixed on the driver for all markets and AP values.
    	LocalDate purchaseDate = LocalDate.now();
    	
        // create a broadcast variable for market list
    	Broadcast<Map<String, String>> marketList = SparkObjects.sparkContext().broadcast(changedFaresRdd.groupBy(f -> f.getOriginCity() + f.getDestinationCity())
    	.map(ft -> new Tuple2<>(ft._1, ft._1))
    	.collect().stream()
    	.collect(Collectors.toMap(entry -> entry._1, entry -> entry._2)))
    	  ;
    	
    	// The broadcast map keys each origin+destination of the changed fares to itself and is
    	// used as a set. When it is empty, the filter below keeps every market.
    	int marketListSize =  marketList.getValue().size();
    	logger.info("marketList size:" + marketListSize);
    	
    	// Rows are grouped by origin + destination + first character of the fare class code, so
    	// "DFW", "LHR" and "YOW" give "DFWLHRY". charAt(0) throws on an empty fare class code.
    	JavaPairRDD<String, List<InternationalFareAndRules>> faresAndRulesByMarket = linkedRdd.filter(fr -> marketListSize == 0 ||  marketList.getValue().get(fr.getFare().getOriginCity() + fr.getFare().getDestinationCity() ) != null) //if market list has zero elem, then take all fares, else limit to those in list
                .groupBy(fr -> 
                (fr.getFare().getOriginCity() + fr.getFare().getDestinationCity()  
                        + fr.getFare().getFareClassCode().charAt(0)))
        .mapToPair(frt -> {
            List<InternationalFareAndRules> listFR = StreamSupport
                    .stream(frt._2.spliterator(), false)
                    .collect(Collectors.toList());
            return new Tuple2<String, List<InternationalFareAndRules>>(
                    frt._1, listFR);
        });

        
    		 // Builds one DummyMFD per market and fare class group.
    		 JavaRDD<DummyMFD> mfds = faresAndRulesByMarket.map(frByMarket -> {
    			 List<InternationalFareAndRules> listFaresAndRules = frByMarket._2;
    			 
    			 DummyMFD mfd = new DummyMFD();
    			 // The key's last character is the fare class letter and the rest is the market,
    			 // so "DFWLHRY" becomes 'Y' and "DFWLHR".
    			 mfd.setFareClass(frByMarket._1.charAt(frByMarket._1.length() -1));
    			 mfd.setMarket(frByMarket._1.substring(0, frByMarket._1.length()-1));
    			 
    			 	 // per AP: lowest fare passing the AP rules, else lowest fare of the market
    			 	 Map<Integer, InternationalFare> intsWithminFare = listIntegers.stream().map(i -> {
    				 // For AP value i, keep the rows that pass the AP rules with travel date
    				 // purchaseDate + i days.
    				 List<InternationalFareAndRules> apFR = listFaresAndRules.stream().filter(fr -> {
    					 LocalDate travelDate = purchaseDate.plusDays(i);
    					return AdvancedPurchase.filterFareAndRulesByAdvancedPurchaseRules(fr, purchaseDate, travelDate);
    				 } ).collect(Collectors.toList());
    				 
    				InternationalFare minFare;
					// groupBy never creates an empty group, so when no row passes, the cheapest
					// fare of the whole group always exists and get() cannot fail.
					if (apFR.size() == 0) {
						 minFare = listFaresAndRules.stream().min(Comparator.comparing( fr -> fr.getFare().getOriginCityFareAmount())).get().getFare();
					} else {
						minFare  = apFR.stream().min(Comparator.comparing( fr -> fr.getFare().getOriginCityFareAmount())).get().getFare();
					}
					
					    return new Tuple2<>(i, minFare);
    			 }).collect(Collectors.toMap(tf -> tf._1, tf -> tf._2));

    			 // The map is keyed by AP value, so duplicate values in listIntegers make
    			 // Collectors.toMap throw IllegalStateException.
    			 mfd.setQualifyingFares(intsWithminFare);
    			 
    			 return mfd;
    		 });
    		 


    	
    		return mfds;
    	
    }

    /**
     * Write the fares and rules that pass the AP rules as text files
     * @param linkedRdd linked fares and rules
     * @param listIntegers list of APs in days
     * @param outputCSVDirectory
     */
    public void doAPLocationAndPerTravelDateRange(JavaRDD<InternationalFareAndRules> linkedRdd, List<Integer> listIntegers, String outputCSVDirectory ) {
        
    	// saveAsTextFile is an action, so here the logged duration includes evaluating the AP
    	// filter and writing each passing row's toString output. Rows that pass for several AP
    	// values are written once per value.
    	LocalDateTime startAP = LocalDateTime.now();
    	LocalDate purchaseDate = LocalDate.now();

        JavaSparkContext sparkContext = SparkObjects.sparkContext();
        JavaRDD<Integer> iRdd = sparkContext.parallelize(listIntegers);
        
        iRdd.cartesian(linkedRdd).filter(tfr -> 
            {
                int days = tfr._1;
                LocalDate travelDate = purchaseDate.plusDays(days);
                InternationalFareAndRules tmpfr = tfr._2;
                return AdvancedPurchase.filterFareAndRulesByAdvancedPurchaseRules(tmpfr, purchaseDate, travelDate);
            }).
        map(tfr -> tfr._2)
        
        .saveAsTextFile(outputCSVDirectory);
        logger.info("AP runtime duration: "+ Duration.between(startAP, LocalDateTime.now()).toString());

    }


    /**
     * The getters return the references held by this linker as they were stored.
     */
    public JavaRDD<Record1> getRecord1Rdd() {
        return this.record1Rdd;
    }

    public JavaRDD<Record2> getRecord2Rdd() {
        return this.record2Rdd;
    }

    public JavaRDD<Record3> getRecord3Rdd() {
        return this.record3Rdd;
    }

    public JavaRDD<InternationalFare> getFareRdd() {
        return this.faresRdd;
    }
    
    /**
     * Returns null until link has run with 'I'.
     */
    public JavaRDD<InternationalFareAndRules> getLinkedFaresAndRules() {
        return this.linkedFaresAndRules;
    }


}
