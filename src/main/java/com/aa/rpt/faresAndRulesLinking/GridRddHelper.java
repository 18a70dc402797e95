package com.aa.rpt.faresAndRulesLinking;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import javax.cache.Cache;

import org.apache.ignite.Ignite;
import org.apache.ignite.IgniteCache;
import org.apache.ignite.Ignition;
import org.apache.ignite.cache.CacheAtomicityMode;
import org.apache.ignite.cache.QueryEntity;
import org.apache.ignite.cache.query.ScanQuery;
import org.apache.ignite.cache.query.SqlFieldsQuery;
import org.apache.ignite.configuration.CacheConfiguration;
import org.apache.ignite.configuration.IgniteConfiguration;
import org.apache.ignite.transactions.Transaction;
import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.rdd.RDD;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import scala.reflect.ClassTag;

/**
 * Moves RDDs of the model into the grid and back. The grid is the Ignite server started on
 * ignite-grid.xml; this class joins it as a client node of the same configuration. Each type has a
 * cache of its own, named after its class, whose simple fields form a table of that type's simple
 * name in the PUBLIC SQL schema. Reads gather the values on the driver and hand them to Spark. Every
 * call stops the client node when it is done, so that a job's JVM can end.
 */
public class GridRddHelper {

	private static Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

	private static final String CONFIGURATION = "/ignite-grid.xml";
	private static final String CLIENT_NAME = "faresAndRulesClient";

	/** The field types that become columns of a type's table (int counts as Integer). */
	private static final Set<Class<?>> SIMPLE_TYPES = Set.of(String.class, Integer.class, BigDecimal.class);

	public static <T> ClassTag<T> getClassTag(Class<T> type) {
		return scala.reflect.ClassTag$.MODULE$.apply(type);
	}

	/**
	 * Appends every element to the cache of its type, each under a new random key.
	 */
	public static <T> void saveToGrid(JavaRDD<T> rdd, ClassTag<T> classTag) {
		save(rdd, classTag, false);
	}

	/**
	 * All values of the type's cache (none when the cache is new).
	 */
	public static <T> JavaRDD<T> getGridRdd(ClassTag<T> classTag) {
		List<T> values = new ArrayList<>();
		try {
			for (Cache.Entry<String, T> entry : cache(client(), runtimeClass(classTag)).query(new ScanQuery<String, T>())) {
				values.add(entry.getValue());
			}
		} finally {
			stopClient();
		}
		JavaRDD<T> rdd = SparkObjects.sparkContext().parallelize(values);
		logger.info("read " + values.size() + " " + classTag.runtimeClass().getSimpleName() + " from grid");
		return rdd;
	}

	/**
	 * The values that the grid's SQL selects from the type's table with the given where clause,
	 * which is used as it stands, e.g. "carrierCode = 'AA'".
	 */
	@SuppressWarnings("unchecked")
	public static <T> RDD<T> getRDDFromGridWithSQLWhereClause(String whereClause, ClassTag<T> classTag) {
		Class<T> type = runtimeClass(classTag);
		List<T> values = new ArrayList<>();
		try {
			SqlFieldsQuery query = new SqlFieldsQuery("select _val from " + type.getSimpleName() + " where " + whereClause);
			for (List<?> row : cache(client(), type).query(query)) {
				values.add((T) row.get(0));
			}
		} finally {
			stopClient();
		}
		RDD<T> rdd = SparkObjects.sparkContext().parallelize(values).rdd();
		logger.info("read " + values.size() + " " + type.getSimpleName() + " from grid where " + whereClause);
		return rdd;
	}

	/**
	 * Saves each partition through the client node of its task, in one transaction per partition
	 * when asked, then stops the client node of the driver.
	 */
	static <T> void save(JavaRDD<T> rdd, ClassTag<T> classTag, boolean transactionPerPartition) {
		Class<T> type = runtimeClass(classTag);
		try {
			rdd.foreachPartition(values -> savePartition(values, type, transactionPerPartition));
		} finally {
			stopClient();
		}
		logger.info("saved " + type.getSimpleName() + " to grid" + (transactionPerPartition ? " in a transaction per partition" : ""));
	}

	private static <T> void savePartition(Iterator<T> values, Class<T> type, boolean inOneTransaction) {
		Ignite ignite = client();
		IgniteCache<String, T> cache = cache(ignite, type);
		// sorted keys keep the locks of a transactional putAll in one order
		Map<String, T> entries = new TreeMap<>();
		values.forEachRemaining(value -> entries.put(UUID.randomUUID().toString(), value));
		if (inOneTransaction) {
			try (Transaction transaction = ignite.transactions().txStart()) {
				cache.putAll(entries);
				transaction.commit();
			}
		} else {
			cache.putAll(entries);
		}
	}

	/**
	 * The client node of this JVM, started on first use.
	 */
	private static Ignite client() {
		IgniteConfiguration configuration = Ignition.loadSpringBean(GridRddHelper.class.getResource(CONFIGURATION), "ignite.cfg");
		return Ignition.getOrStart(configuration.setIgniteInstanceName(CLIENT_NAME).setClientMode(true));
	}

	private static void stopClient() {
		Ignition.stop(CLIENT_NAME, false);
	}

	/**
	 * The type's cache, created on first use: transactional, with the type's simple fields (those of
	 * its superclasses too) as SQL columns.
	 */
	private static <T> IgniteCache<String, T> cache(Ignite ignite, Class<T> type) {
		LinkedHashMap<String, String> fields = new LinkedHashMap<>();
		for (Class<?> c = type; c != Object.class; c = c.getSuperclass()) {
			for (Field field : c.getDeclaredFields()) {
				Class<?> fieldType = MethodType.methodType(field.getType()).wrap().returnType();
				if (!Modifier.isStatic(field.getModifiers()) && SIMPLE_TYPES.contains(fieldType)) {
					fields.put(field.getName(), fieldType.getName());
				}
			}
		}
		QueryEntity table = new QueryEntity(String.class.getName(), type.getName())
				.setTableName(type.getSimpleName())
				.setFields(fields);
		CacheConfiguration<String, T> configuration = new CacheConfiguration<String, T>(type.getName())
				.setAtomicityMode(CacheAtomicityMode.TRANSACTIONAL)
				.setSqlSchema("PUBLIC")
				.setQueryEntities(List.of(table));
		return ignite.getOrCreateCache(configuration);
	}

	@SuppressWarnings("unchecked")
	private static <T> Class<T> runtimeClass(ClassTag<T> classTag) {
		return (Class<T>) classTag.runtimeClass();
	}
}
