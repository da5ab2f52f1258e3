/*
 * Drives the capella_db console command against two repositories that are started once for the
 * class on the shared test server. Each test reads the text that TestServer.console returns. It
 * checks the printed messages, the final SUCCESS or FAILURE word and the backup files left in the
 * folder.
 */
package com.galtador.mde.melody.collab.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

public class MelodyDbCommandProviderTest {

	@BeforeClass
	public static void startRepositories() throws Exception {
		TestServer.context();
		// The backup assertions look for files of these two names, so both repositories must be
		// online before any test runs.
		ExampleServer.startRepository(TestServer.FOLDER, "commandA");
		ExampleServer.startRepository(TestServer.FOLDER, "commandB");
	}

	private static void assertBackedUp(String output, File folder) {
		assertTrue(output, output.startsWith("Backup process started"));
		assertTrue(output, output.trim().endsWith("SUCCESS"));
		for (String repository : new String[] { "commandA", "commandB" }) {
			// The pattern is the quoted folder path and repository name, then an eight-digit and a
			// six-digit group, as in commandA.12345678.123456-sql.zip.
			final String file = Pattern.quote(new File(folder, repository).getPath()) + "\\.\\d{8}\\.\\d{6}-sql\\.zip";
			assertTrue(output, Pattern.compile("Backup " + repository + " created the file " + file).matcher(output).find());
			// Exactly one matching file per repository is expected, which holds only because each
			// test backs up into a folder of its own.
			assertEquals(1, folder.listFiles((dir, name) -> name.matches(repository + "\\.\\d{8}\\.\\d{6}-sql\\.zip")).length);
		}
	}

	@Test
	public void backupEveryRepositoryIntoTheFolderArgumentOrTheSystemProperty() throws Exception {
		final File folder = new File(TestServer.FOLDER, "commandBackup");
		assertBackedUp(TestServer.console("capella_db backup " + folder), folder);

		final File propertyFolder = new File(TestServer.FOLDER, "commandBackupProperty");
		// With no argument, the folder comes from this property. It is cleared in finally so that
		// later calls without an argument, as in the failure test, find no folder.
		System.setProperty("collab.db.backupFolder", propertyFolder.getPath());
		try {
			assertBackedUp(TestServer.console("capella_db backup"), propertyFolder);
		} finally {
			System.clearProperty("collab.db.backupFolder");
		}
	}

	@Test
	public void backupWithoutAUsableFolderFails() throws Exception {
		String output = TestServer.console("capella_db backup");
		// With neither an argument nor the property set, the failure names commandA, the first
		// repository that was reported.
		assertTrue(output, output.contains("Impossible to launch Backup commandA job : no folder specified"));
		assertTrue(output, output.trim().endsWith("FAILURE"));

		final File file = new File(TestServer.FOLDER, "commandFile");
		// An existing plain file passed as the folder is rejected.
		file.createNewFile();
		output = TestServer.console("capella_db backup " + file);
		assertTrue(output, output.contains("Impossible to launch Backup commandA job : commandFile must be a valid folder."));
		assertTrue(output, output.trim().endsWith("FAILURE"));
	}

	@Test
	public void helpAndStatusWords() throws Exception {
		// The bare word prints the usage, and an unknown sub-word such as restore prints the help
		// as well, while success and failed print only their status word.
		assertTrue(TestServer.console("capella_db").contains("capella_db backup backup_folder_path - backup database"));
		assertTrue(TestServer.console("capella_db restore").contains("capella_db backup - backup database for all H2 repositories"));
		assertEquals("SUCCESS", TestServer.console("capella_db success").trim());
		assertEquals("FAILURE", TestServer.console("capella_db failed").trim());
	}
}
