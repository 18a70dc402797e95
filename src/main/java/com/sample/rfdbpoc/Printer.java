package com.sample.rfdbpoc;

import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Writes lines to PrinterOutput.csv in the working directory. A new Printer starts the file
 * afresh; print may be called from many threads at once; stop flushes and closes the file.
 */
public class Printer {

	private static final String FILENAME = "PrinterOutput.csv";

	private static PrintWriter writer;

	public Printer() throws IOException {
		open(new PrintWriter(Files.newBufferedWriter(Paths.get(FILENAME))));
	}

	private static synchronized void open(PrintWriter printWriter) {
		writer = printWriter;
	}

	/**
	 * Writes the line and a line break; lines of different threads never interleave.
	 */
	public void print(String line) {
		synchronized (Printer.class) {
			writer.println(line);
		}
	}

	public static synchronized void stop() {
		writer.close();
	}
}
