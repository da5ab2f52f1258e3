/*
 * Checks that Activator's log and logError reach standard output in the Eclipse log format, which
 * shows because ExampleServer sets eclipse.consoleLog.
 */
package com.galtador.mde.melody.collab.server.repository.db;

import static org.junit.Assert.assertTrue;

import com.galtador.mde.melody.collab.server.TestServer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class ActivatorTest {

	@Test
	public void logAndLogErrorShowOnTheConsole() throws Exception {
		TestServer.context();
		final PrintStream console = System.out;
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		// System.out is swapped only around the two calls and is restored in finally.
		System.setOut(new PrintStream(out, true));
		try {
			Activator.getInstance().log("activator test info");
			Activator.getInstance().logError("activator test error", new IllegalStateException("activator test cause"));
		} finally {
			System.setOut(console);
		}
		final String log = out.toString();
		// The severities follow IStatus, where 1 is INFO and 4 is ERROR.
		assertTrue(log, log.matches("(?s).*!ENTRY " + Activator.PLUGIN_ID + " 1 .*!MESSAGE activator test info.*"));
		assertTrue(log, log.matches("(?s).*!ENTRY " + Activator.PLUGIN_ID + " 4 .*!MESSAGE activator test error.*IllegalStateException: activator test cause.*"));
	}
}
