/*
 * Exercises DBRepositoryExtension's restore at repository start and its periodic backup, both
 * driven by collab.db.* system properties set before ExampleServer.startRepository. Each test uses
 * its own repository and folder names under the shared server folder. A MARKER table written with
 * plain SQL shows whether a restore brought the backed-up database back. The renamed source files
 * show how each restore ended.
 */
package com.galtador.mde.melody.collab.server.repository.db;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.galtador.mde.melody.collab.server.ExampleServer;
import com.galtador.mde.melody.collab.server.TestServer;
import com.galtador.mde.melody.collab.server.repository.db.job.RestoreJob;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Arrays;

import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.emf.cdo.server.IRepository;
import org.eclipse.net4j.util.lifecycle.LifecycleUtil;
import org.h2.tools.Backup;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

public class DBRepositoryExtensionTest {

	@BeforeClass
	public static void startServer() throws Exception {
		TestServer.context();
	}

	@After
	public void clearProperties() {
		// Every collab.db. property is cleared after each test so that restore or backup settings
		// do not apply to the next repository started.
		for (String property : System.getProperties().stringPropertyNames()) {
			if (property.startsWith("collab.db.")) {
				System.clearProperty(property);
			}
		}
	}

	private static int markers(String repository) throws Exception {
		try (Connection connection = TestServer.database(repository);
				ResultSet count = connection.createStatement().executeQuery("SELECT COUNT(*) FROM MARKER")) {
			count.next();
			return count.getInt(1);
		}
	}

	private static IRepository startWithMarker(String name) throws Exception {
		final IRepository repository = ExampleServer.startRepository(TestServer.FOLDER, name);
		// MARKER is written over JDBC, outside CDO, and its row count after a restart tells
		// whether the restored data replaced the dropped table.
		TestServer.sql(name, "CREATE TABLE MARKER(ID INT); INSERT INTO MARKER VALUES(1)");
		return repository;
	}

	private static void startWithPeriodicBackup(String name, File folder) throws Exception {
		System.setProperty("collab.db.backup", "true");
		System.setProperty("collab.db.backupFolder", folder.getPath());
		System.setProperty("collab.db.backupFrequencyInSeconds", "1");
		ExampleServer.startRepository(TestServer.FOLDER, name);
	}

	private static void restart(String name, File restoreFolder) throws Exception {
		System.setProperty("collab.db.restore", "true");
		System.setProperty("collab.db.restoreFolder", restoreFolder.getPath());
		ExampleServer.startRepository(TestServer.FOLDER, name);
	}

	private static String[] files(File folder, String repository) {
		// The trailing dot keeps restoreSql from matching restoreSqlOther files.
		final String[] names = folder.list((dir, name) -> name.startsWith(repository + "."));
		Arrays.sort(names);
		// Names are sorted before the timestamps are masked, so periodic.12345678.123456-sql.zip
		// compares as periodic.DATE-sql.zip.
		return Arrays.stream(names).map(name -> name.replaceAll("\\d{8}\\.\\d{6}", "DATE")).toArray(String[]::new);
	}

	@Test
	public void restoresTheSqlBackupOfTheChosenRepositoryOnly() throws Exception {
		final File folder = new File(TestServer.FOLDER, "restoreSqlFolder");
		final IRepository repository = startWithMarker("restoreSql");
		assertTrue(TestServer.console("capella_db backup " + folder).trim().endsWith("SUCCESS"));
		LifecycleUtil.deactivate(repository);
		TestServer.sql("restoreSql", "DROP TABLE MARKER");
		// This file is a single byte and not a zip, so restoring it would fail and rename it with
		// .error, as the error test shows; it keeps its name only if the restore is limited to
		// restoreSql.
		Files.write(new File(folder, "restoreSqlOther.1-sql.zip").toPath(), new byte[] { 1 });

		System.setProperty("collab.db.restore.repository", "restoreSql");
		restart("restoreSql", folder);
		restart("restoreSqlOther", folder);

		assertEquals(1, markers("restoreSql"));
		// A restored file keeps its place with .restored appended.
		assertArrayEquals(new String[] { "restoreSql.DATE-sql.zip.restored" }, files(folder, "restoreSql"));
		assertArrayEquals(new String[] { "restoreSqlOther.1-sql.zip" }, files(folder, "restoreSqlOther"));
	}

	@Test
	public void restoresABinaryBackupOfTheDatabaseFiles() throws Exception {
		final File folder = new File(TestServer.FOLDER, "restoreBinFolder");
		LifecycleUtil.deactivate(startWithMarker("restoreBin"));
		folder.mkdir();
		// H2's Backup zips the restoreBin database files from the server folder into a -bin.zip,
		// quietly.
		Backup.execute(new File(folder, "restoreBin.1-bin.zip").getPath(), TestServer.FOLDER.getPath(), "restoreBin", true);
		TestServer.sql("restoreBin", "DROP TABLE MARKER");

		restart("restoreBin", folder);

		assertEquals(1, markers("restoreBin"));
		assertArrayEquals(new String[] { "restoreBin.1-bin.zip.restored" }, files(folder, "restoreBin"));
	}

	@Test
	public void aFailedRestoreMarksTheFileUnlessRenamingIsOff() throws Exception {
		final File folder = new File(TestServer.FOLDER, "restoreErrorFolder");
		folder.mkdir();
		Files.write(new File(folder, "restoreError.1-sql.zip").toPath(), "not a zip".getBytes());
		Files.write(new File(folder, "restoreErrorKept.1-sql.zip").toPath(), "not a zip".getBytes());

		restart("restoreError", folder);
		// With renaming off, the second broken file keeps its name, while the first one got
		// .error.
		System.setProperty("collab.db.restore.rename.source.file", "false");
		restart("restoreErrorKept", folder);

		assertArrayEquals(new String[] { "restoreError.1-sql.zip.error" }, files(folder, "restoreError"));
		assertArrayEquals(new String[] { "restoreErrorKept.1-sql.zip" }, files(folder, "restoreErrorKept"));
	}

	@Test
	public void restoreWithoutAFolderLetsTheRepositoryStart() throws Exception {
		System.setProperty("collab.db.restore", "true");
		// With restore on and no restore folder set, the repository still reaches ONLINE.
		assertEquals(IRepository.State.ONLINE, ExampleServer.startRepository(TestServer.FOLDER, "restoreNoFolder").getState());
	}

	@Test
	public void pollingARestoreWhileItsWatcherLooksAtTheFolderDoesNotHang() throws Exception {
		System.setProperty("collab.db.restoreFolder", new File(TestServer.FOLDER, "restorePollFolder").getPath());
		// The job is constructed directly and never scheduled. Two threads then call done and
		// isDone 10000 times each.
		final RestoreJob restore = new RestoreJob(ExampleServer.startRepository(TestServer.FOLDER, "restorePoll"));
		final Thread watcher = new Thread(() -> { for (int i = 0; i < 10000; i++) restore.done((IJobChangeEvent) null); });
		final Thread poller = new Thread(() -> { for (int i = 0; i < 10000; i++) restore.isDone(); });
		for (Thread thread : new Thread[] { watcher, poller }) {
			thread.setDaemon(true);
			thread.start();
		}
		// Bounded joins on daemon threads make a deadlock fail the assertion instead of hanging
		// the run.
		watcher.join(5000);
		poller.join(5000);
		assertFalse(watcher.isAlive() || poller.isAlive());
	}

	@Test
	public void backsUpPeriodicallyAfterTheRepositoryStarts() throws Exception {
		final File folder = new File(TestServer.FOLDER, "periodicFolder");
		startWithPeriodicBackup("periodic", folder);
		try {
			// The loop waits up to 100 times 100 ms, about 10 s, for two backups, with the
			// frequency set to 1 second.
			for (int i = 0; i < 100 && files(folder, "periodic").length < 2; i++) {
				Thread.sleep(100);
			}
			// Only the first two names are compared, because more backups may land before the
			// check.
			assertArrayEquals(new String[] { "periodic.DATE-sql.zip", "periodic.DATE-sql.zip" }, Arrays.copyOf(files(folder, "periodic"), 2));
		} finally {
			cancel("Backup periodic");
		}
	}

	@Test
	public void aFullBackupFolderGetsOneUndatedFile() throws Exception {
		final File folder = new File(TestServer.FOLDER, "periodicFullFolder");
		folder.mkdir();
		// The 100 bytes already exceed the 50-byte maximum set below, before any backup runs.
		Files.write(new File(folder, "old").toPath(), new byte[100]);
		System.setProperty("collab.db.backupFolderMaxSize", "50");
		startWithPeriodicBackup("periodicFull", folder);
		try {
			for (int i = 0; i < 50 && folder.list().length < 2; i++) {
				Thread.sleep(100);
			}
			// The extra 1.5 s lets further 1-second runs happen. The folder must still hold only
			// old and the undated periodicFull-sql.zip, so later runs reuse that single name.
			Thread.sleep(1500);
			final String[] names = folder.list();
			Arrays.sort(names);
			assertArrayEquals(new String[] { "old", "periodicFull-sql.zip" }, names);
		} finally {
			cancel("Backup periodicFull");
		}
	}

	private static void cancel(String jobName) {
		// find(null) returns every job, and the periodic one is matched by its name and cancelled
		// so it stops writing after the test.
		Arrays.stream(Job.getJobManager().find(null)).filter(job -> jobName.equals(job.getName())).forEach(Job::cancel);
	}
}
