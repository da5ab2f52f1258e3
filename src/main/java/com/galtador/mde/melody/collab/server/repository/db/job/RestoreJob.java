/*
 * Restores one repository's DB store from a backup zip in a restore folder, either an H2 binary
 * backup or a compressed SQL script. A run checksums the first matching file and, if one exists,
 * drops all tables and loads it under the lock shared with backups, then renames the file. Between
 * runs, done() on each watcher tick rechecks the folder and logs when a file has kept its
 * checksum, asking for a server restart.
 */
package com.galtador.mde.melody.collab.server.repository.db.job;

import com.galtador.mde.melody.collab.adm.services.utils.FileUtils;
import com.galtador.mde.melody.collab.server.repository.db.Activator;
import com.galtador.mde.melody.collab.server.repository.db.DBRepositoryUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.sql.Connection;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.emf.cdo.server.IRepository;
import org.eclipse.emf.cdo.server.internal.db.DBStore;
import org.h2.tools.Restore;

public class RestoreJob extends AbstractJob {

	public static final String COLLAB_DB_RESTORE_FOLDER = "collab.db.restoreFolder";
	/**
	 * Unless this is "false", ignoring case, the source file is renamed after a restore attempt so
	 * the filter no longer matches it.
	 */
	private static final String COLLAB_DB_RESTORE_RENAME_SOURCE_FILE = "collab.db.restore.rename.source.file";
	protected static final String RESTORED_EXT = ".restored";
	protected static final String RESTORED_ERROR_EXT = ".error";

	protected boolean done = false;
	protected File fileToRestore;
	/**
	 * MD5 of fileToRestore as last seen by run or done(); null when no matching file exists.
	 */
	protected String checksum;
	protected IRepository repository;

	/**
	 * @param repository
	 *            the repository to restore
	 */
	public RestoreJob(IRepository repository) {
		super("Restore " + repository.getName(), System.getProperty(COLLAB_DB_RESTORE_FOLDER));
		this.repository = repository;
		this.dbStore = (DBStore) repository.getStore();
	}

	@Override
	protected IStatus run(IProgressMonitor monitor) {
		IStatus status = this.validate();

		if (Status.OK_STATUS.equals(status)) {
			try {
				checksum = computeFileChecksumFromRestoreFolder();
				// With no matching file the OK status from validate is returned and nothing is
				// restored.
				if (checksum != null) {
					status = process();
				}
			} catch (Exception e) {
				status = new Status(IStatus.ERROR, Activator.PLUGIN_ID, this.getName() + " job will fail, please check the folder " + folder.getName());
				Activator.getInstance().getLog().log(status);
			}
		} else {
			Activator.getInstance().getLog().log(status);
		}
		return status;
	}

	protected IStatus process() {
		IStatus status = null;
		synchronized (exclusiveProcess) {
			Activator.getInstance().log(this.getName() + " processing starts.");
			try {
				DBRepositoryUtils.dropAllTables(dbStore);
				
				if (fileToRestore.getName().endsWith(BACKUP_BIN_EXT)) {
					// Strips the "jdbc:h2:" prefix and then the last path segment. For example,
					// "jdbc:h2:/data/db/repo" gives "/data/db".
					// Closed so that H2 closes the database before its files are replaced.
					Connection connection = dbStore.getConnection();
					String directoryName = connection.getMetaData().getURL().substring("jdbc:h2:".length());
					DBRepositoryUtils.closeSilently(connection);
					// A URL with no forward slash does not match and is left unchanged.
					directoryName = directoryName.replaceAll("(.*)/([^/]+)$", "$1");
					Restore.execute(fileToRestore.getAbsolutePath(),directoryName,null,false);
				} else if (fileToRestore.getName().endsWith(BACKUP_SQL_EXT)) {
					// single quotes are doubled to keep the path inside the SQL string literal
					DBRepositoryUtils.executeQuery(dbStore, "RUNSCRIPT FROM '" + fileToRestore.getAbsolutePath().replace("'", "''") + "' compression zip");
				} else {
					String statusMessage = this.getName() + " job failed: backup file must ends with " + BACKUP_BIN_EXT + " or " + BACKUP_SQL_EXT
							+ ". Please check the file " + fileToRestore.getName();
					Activator.getInstance().logError(statusMessage);
					status = new Status(IStatus.ERROR, Activator.PLUGIN_ID, statusMessage);
					return status;
				}
				Activator.getInstance().log(getName() + " restored database from: " + fileToRestore.getAbsolutePath());
			} catch (Exception e) {
				String statusMessage = this.getName() + " job failed while processing the file " + fileToRestore.getName();
				Activator.getInstance().logError(statusMessage, e);
				// The .error suffix keeps a failed file from being picked up again.
				if (! "false".equalsIgnoreCase(System.getProperty(COLLAB_DB_RESTORE_RENAME_SOURCE_FILE))) {
					fileToRestore.renameTo(new File(fileToRestore.getAbsolutePath() + RESTORED_ERROR_EXT));
				}
				status = new Status(IStatus.ERROR, Activator.PLUGIN_ID, statusMessage, e);
				return status;
			}
			String newFilename = fileToRestore.getAbsolutePath() + RESTORED_EXT;
			if (! "false".equalsIgnoreCase(System.getProperty(COLLAB_DB_RESTORE_RENAME_SOURCE_FILE))) {
				fileToRestore.renameTo(new File(newFilename));
				// If the rename failed the file still exists and is deleted, so it is not restored
				// twice.
				if (fileToRestore.exists()) {
					fileToRestore.delete();
				}
			}
			String statusMessage = this.getName() + " processing ends. The file has been moved to " + newFilename;
			Activator.getInstance().log(statusMessage);
			status = new Status(IStatus.OK, Activator.PLUGIN_ID, statusMessage);
			done = true;
		}
		return status;
	}

	@Override
	public void done(IJobChangeEvent event) {
		super.done(event);
		// Holding exclusiveProcess keeps this check from reading the folder while a restore drops
		// tables or renames the file.
		synchronized (exclusiveProcess) {
			try {
				String newChecksum = computeFileChecksumFromRestoreFolder();
				// Logs only when the same content is seen on two consecutive checks; the first
				// sighting just stores the checksum.
				if ((fileToRestore != null) && (newChecksum != null) && newChecksum.equals(checksum)) {
					Activator.getInstance().log(
							this.getName() + " has detected the file " + fileToRestore.getAbsolutePath()
									+ " in the restore folder. Please restart the server to restore the database.");
				}
				checksum = newChecksum;
			} catch (Exception e) {
				Activator.getInstance().logError("ERROR: the restore process will fail, please check the folder " + folder.getName());
			}
		}
	}

	private synchronized String computeFileChecksumFromRestoreFolder() throws Exception {
		FilenameFilter filter = new FilenameFilter() {
			public boolean accept(File dir, String filename) {
				// Accepts names that start with the repository name and a dot, such as the
				// timestamped files BackupJob writes; a full-folder backup named with no timestamp
				// has no dot after the name and is skipped.
				if ((filename.endsWith(BACKUP_BIN_EXT) || filename.endsWith(BACKUP_SQL_EXT)) && filename.startsWith(repository.getName() + ".")) {
					return true;
				}
				return false;
			}
		};

		// File.listFiles returns null on an I/O error, so files.length throws and the callers
		// catch it; with several matches the chosen file is unspecified.
		File[] files = folder.listFiles(filter);
		if (files.length > 0) {
			fileToRestore = files[0];
			return FileUtils.getMD5Checksum(fileToRestore);
		}

		fileToRestore = null;
		return null;
	}

	public boolean isDone() {
		synchronized (exclusiveProcess) {
			return done;
		}
	}
}
