/*
 * Starts an Ignite server node from ignite-grid.xml and runs GridRddHelper against it. The cache
 * starts empty, saveToGrid stores three fares, they read back whole, and an SQL where clause
 * filters them. A transactional save of the same three fares then brings the count to six. The
 * node closes at the end of the try block, and the Spark session is stopped after it.
 */
package com.aa.rpt.faresAndRulesLinking;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.aa.rpt.faresAndRules.InternationalFare;

import java.math.BigDecimal;
import java.util.List;

import org.apache.ignite.Ignite;
import org.apache.ignite.Ignition;
import org.apache.spark.api.java.JavaRDD;
import org.junit.jupiter.api.Test;

import scala.reflect.ClassTag;

class GridRddHelperTest {

	@Test
	void savesReadsBackFiltersBySqlAndSavesInTransactions() {
		System.setProperty("spark.master", "local[2]");
		try (Ignite server = Ignition.start(GridRddHelperTest.class.getResource("/ignite-grid.xml"))) {
			ClassTag<InternationalFare> tag = GridRddHelper.getClassTag(InternationalFare.class);
			// Two partitions, so each save works on more than one partition.
			JavaRDD<InternationalFare> fares = SparkObjects.sparkContext().parallelize(List.of(fare("AA", "100"), fare("BA", "200"), fare("AA", "300")), 2);
			assertEquals(0, GridRddHelper.getGridRdd(tag).count());

			GridRddHelper.saveToGrid(fares, tag);
			assertEquals(List.of("AA100", "AA300", "BA200"), GridRddHelper.getGridRdd(tag).map(f -> f.getCarrierCode() + f.getOriginCityFareAmount()).collect().stream().sorted().toList());
			// Only AA300 passes: AA100 is under 150 and BA200 has another carrier.
			assertEquals(List.of("AA300"), GridRddHelper.getRDDFromGridWithSQLWhereClause("carrierCode = 'AA' and originCityFareAmount > 150", tag).toJavaRDD()
					.map(f -> f.getCarrierCode() + f.getOriginCityFareAmount()).collect());

			new GridRddSaveToGridTransactional().saveToGridTransactional(fares, tag);
			// The second save of the same three fares adds to the first, giving 6 entries, 4 of
			// them AA.
			assertEquals(6, GridRddHelper.getGridRdd(tag).count());
			assertEquals(4, GridRddHelper.getRDDFromGridWithSQLWhereClause("carrierCode = 'AA'", tag).count());
			// every call stops the client node it started
			assertEquals(List.of(server), Ignition.allGrids());
		}
		SparkObjects.sparkSession().stop();
	}

	private static InternationalFare fare(String carrierCode, String amount) {
		InternationalFare fare = new InternationalFare();
		fare.setCarrierCode(carrierCode);
		fare.setOriginCityFareAmount(new BigDecimal(amount));
		return fare;
	}
}
