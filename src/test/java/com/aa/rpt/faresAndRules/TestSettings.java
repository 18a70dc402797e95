package com.aa.rpt.faresAndRules;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Stream;

/**
 * The programs read their settings once, from faresAndRules.properties on the classpath. Every
 * test class runs in a JVM of its own, so a test that starts a program first writes the test
 * settings, with its own values over them, where that JVM will read them.
 */
public class TestSettings {

	/**
	 * Writes src/test/resources/faresAndRules.properties with the given values into the test
	 * classpath and empties target/test-output.
	 */
	public static void use(Map<String, String> values) throws IOException {
		Properties settings = new Properties();
		try (Reader in = Files.newBufferedReader(Paths.get("src/test/resources/faresAndRules.properties"))) {
			settings.load(in);
		}
		settings.putAll(values);
		try (Writer out = Files.newBufferedWriter(Paths.get("target/test-classes/faresAndRules.properties"))) {
			settings.store(out, "written by TestSettings");
		}
		delete(Paths.get("target/test-output"));
	}

	/**
	 * Deletes a file or a folder with all it holds, if it is there.
	 */
	public static void delete(Path path) throws IOException {
		if (Files.exists(path)) {
			try (Stream<Path> paths = Files.walk(path)) {
				paths.sorted((a, b) -> b.compareTo(a)).forEach(p -> p.toFile().delete());
			}
		}
	}

	/**
	 * The lines of every part file of a Spark output folder.
	 */
	public static Stream<String> readOutput(String folder) throws IOException {
		try (Stream<Path> parts = Files.list(Paths.get(folder))) {
			return parts.filter(p -> p.getFileName().toString().startsWith("part-")).sorted().flatMap(p -> {
				try {
					return Files.readAllLines(p).stream();
				} catch (IOException e) {
					throw new RuntimeException(e);
				}
			}).toList().stream();
		}
	}
}
