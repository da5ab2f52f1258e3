/*
 * Exports one CDO DB store to a zip-compressed H2 SQL script in a backup folder and adapts the
 * delay between backups to the space left there. Each run validates the folder, rebuilds the base
 * file name, derives the next delay from the watcher's folder size, exports under the lock shared
 * with restores, records the new file's size and reschedules itself. Between runs, done() fires on
 * each FolderWatcher tick and reschedules sooner when the computed delay shrinks.
 */
package com.galtador.mde.melody.collab.server.repository.db.job;

import com.ibm.icu.text.DurationFormat;
import com.ibm.icu.util.ULocale;
import com.galtador.mde.melody.collab.adm.services.utils.FileUtils;
import com.galtador.mde.melody.collab.server.repository.db.Activator;
import com.galtador.mde.melody.collab.server.repository.db.DBRepositoryUtils;

import java.io.File;
import java.sql.SQLException;
import java.util.Date;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.emf.cdo.server.internal.db.DBStore;

public class BackupJob extends AbstractJob {

	public static final String COLLAB_DB_BACKUP_FOLDER = "collab.db.backupFolder";
	private static final String COLLAB_DB_BACKUP_FREQUENCY_IN_SECONDS = "collab.db.backupFrequencyInSeconds";
	private static final String COLLAB_DB_BACKUP_FOLDER_MAX_SIZE = "collab.db.backupFolderMaxSize";
	private static final int MAX_PERIOD = 16;
	/**
	 * How many upcoming backups the size forecast looks ahead; also caps the exponent that
	 * shortens the delay.
	 */
	private static final int ALERT_NB_BEFORE_MAX_PERIOD = 5;

	// period: the delay (in milliseconds) before the next run.
	private long period;
	// periodDefault: the delay (in milliseconds) define in collab.db.backupFrequencyInSeconds property
	private long periodDefault;
	// folderMaxSize: folder maximum size (in bytes) define in collab.db.backupFolderMaxSize property
	private long folderMaxSize;
	// lastFileSize: the size in bytes of last backup files set
	private long lastFileSize;

	/**
	 * Base path of the next backup without extension: folder path, separator, repository name and,
	 * unless the folder is full, a timestamp to the second.
	 */
	protected StringBuffer filename;
	/**
	 * Set when done() fails to compute the remaining space, so a later tick reschedules even if
	 * the delay did not shrink.
	 */
	protected boolean reSchedule = false;
	/*
	 * autoSchedule is initialized to 'true'. It is set to 'false' in init method when the frequency computed from
	 * collab.db.backupFrequencyInSeconds system property is 0.
	 */
	protected boolean autoSchedule = true;

	public BackupJob(DBStore dbStore) {
		super("Backup " + dbStore.getRepository().getName(), System.getProperty(COLLAB_DB_BACKUP_FOLDER));
		init(dbStore);
	}

	public BackupJob(DBStore dbStore, String dbBackupFolder) {
		super("Backup " + dbStore.getRepository().getName(), dbBackupFolder);
		init(dbStore);
	}

	/**
	 * A maximum size of 0 is taken as no limit; a period of 0 turns off autoSchedule, so run does
	 * not reschedule itself.
	 */
	private void init(DBStore dbStore) {
		this.dbStore = dbStore;

		this.folderMaxSize = FileUtils.folderMaxSize(System.getProperty(COLLAB_DB_BACKUP_FOLDER_MAX_SIZE));
		if (folderMaxSize == 0L) {
			this.folderMaxSize = Long.MAX_VALUE;
		}
		this.period = DBRepositoryUtils.frequency(System.getProperty(COLLAB_DB_BACKUP_FREQUENCY_IN_SECONDS));
		this.periodDefault = period;
		if (period == 0L) {
			autoSchedule = false;
		}
	}

	// Synchronized like computeBackupFolderRemainingSpace(), so a watcher tick's done() does not
	// rebuild filename while a backup writes and measures it.
	@Override
	protected synchronized IStatus run(IProgressMonitor monitor) {
		IStatus status = this.validate();

		if (Status.OK_STATUS.equals(status)) {
			int priority = this.getThread().getPriority();
			try {
				this.getThread().setPriority(Thread.MIN_PRIORITY);

				this.period = computeBackupFolderRemainingSpace(); // sets the value of backup file pattern & compute

				status = this.process();

				// Measured after the export so the next forecast uses this backup's size; if no
				// file was written, File.length gives 0.
				computeBackupFilesSize();
				String duration = DurationFormat.getInstance(ULocale.ENGLISH).formatDurationFromNow(period);
				if (autoSchedule) {
					Activator.getInstance().log(this.getName() + " job will be launched in " + duration);
					this.schedule(period);
				}
			} catch (Exception e) {
				status = new Status(IStatus.ERROR, Activator.PLUGIN_ID, this.getName() + " job will fail, please check the folder " + folder.getName());
				Activator.getInstance().getLog().log(status);
			} finally {
				this.getThread().setPriority(priority);
			}
		} else {
			Activator.getInstance().getLog().log(status);
		}
		return status;
	}

	protected IStatus process() {
		IStatus status = null;
		// The lock is static in AbstractJob, so every backup and restore job runs its processing
		// one at a time.
		synchronized (exclusiveProcess) {
			Activator.getInstance().log(this.getName() + " processing starts.");
			try {
				// single quotes are doubled to keep the path inside the SQL string literal
				DBRepositoryUtils.executeQuery(dbStore, "SCRIPT TO '" + (filename.toString() + BACKUP_SQL_EXT).replace("'", "''") + "' compression zip");
				String statusMessage = this.getName() + " created the file " + filename.toString() + BACKUP_SQL_EXT;
				Activator.getInstance().log(statusMessage);
				status = new Status(IStatus.OK, Activator.PLUGIN_ID, statusMessage);
			} catch (SQLException e) {
				String statusMessage = this.getName() + " process failed while running SCRIPT TO command";
				Activator.getInstance().logError(statusMessage, e);
				status = new Status(IStatus.ERROR, Activator.PLUGIN_ID, statusMessage, e);
			}
			Activator.getInstance().log(this.getName() + " processing ends.");
		}
		return status;
	}

	private void computeBackupFilesSize() {
		File file = new File(filename.toString() + BACKUP_SQL_EXT);
		lastFileSize = file.length();
	}

	@Override
	protected IStatus validate() {
		IStatus status = super.validate();
		if (autoSchedule && folderMaxSize == 0L) {
			String message = "Impossible to launch the job " + this.getName() + ": no folder maximum size specified: Please check the property "
					+ COLLAB_DB_BACKUP_FOLDER_MAX_SIZE + " in .ini file in installation directory";
			status = new Status(IStatus.ERROR, Activator.PLUGIN_ID, message);
		}
		return status;
	}

	/**
	 * Called on each FolderWatcher completion, about every 20 seconds, because the superclass
	 * constructor registers this job as the watcher's listener.
	 */
	@Override
	public void done(IJobChangeEvent event) {
		super.done(event);

		try {
			long newPeriod = computeBackupFolderRemainingSpace();
			// Only a shorter delay or an earlier failure triggers this; cancel then schedule
			// restarts the countdown from now, e.g. dropping from the configured period to 2 hours
			// once the folder nears its limit.
			if (reSchedule || newPeriod < period) {
				reSchedule = false;
				period = newPeriod;
				String duration = DurationFormat.getInstance(ULocale.ENGLISH).formatDurationFromNow(period);
				if (autoSchedule) {
					Activator.getInstance().log(this.getName() + " job has detected new free space in the backup folder, it will be restarted in " + duration);
					this.cancel();
					this.schedule(period);
				}
			}
		} catch (Exception e) {
			Activator.getInstance().logError("Next " + this.getName() + " job will fail, please check the folder " + folder.getName());
			reSchedule = true;
		}
	}

	protected synchronized long computeBackupFolderRemainingSpace() throws Exception {
		// Rebuilds filename on every call; no separator is added when the folder name already ends
		// with one.
		filename = new StringBuffer(folder.getAbsolutePath());
		filename.append(folder.getName().endsWith(System.getProperty("file.separator")) ? "" : System.getProperty("file.separator"));
		filename.append(dbStore.getRepository().getName());

		long folderSize = folderWatcher.getFolderSize();
		int newAlert = 0;
		// newAlert ends as the smallest n from 0 to 5 for which the folder plus 5 - n more backups
		// of the last size fit in folderMaxSize, else 5. With a 1000-byte limit, 700 used and 100
		// per backup: n=0 gives 1200, n=1 gives 1100, n=2 gives 1000, which fits, so newAlert is
		// 2.
		while (folderSize + (ALERT_NB_BEFORE_MAX_PERIOD - newAlert) * lastFileSize > folderMaxSize && newAlert < ALERT_NB_BEFORE_MAX_PERIOD) {
			newAlert++;
		}

		if (newAlert > 0) {
			String message = null;
			if (newAlert < ALERT_NB_BEFORE_MAX_PERIOD) {
				filename.append(NAME_DATE_SEPARATOR).append(dateFormat.format(new Date()));
				message = this.getName() + " job will reach the specified maxium size for the backup folder! (" + folderMaxSize + " bytes) in the next "
						+ (ALERT_NB_BEFORE_MAX_PERIOD - newAlert) + " backup process. Please clean the folder " + folder.getName() + ".";
			} else {
				// At the maximum alert no timestamp is added, so every backup writes the same name
				// and replaces the last one.
				message = this.getName() + " job has reached the maximum size for the backup folder! (" + folderMaxSize + " bytes). The files "
						+ filename.toString() + BACKUP_SQL_EXT + " will be replaced! Please clean the folder " + folder.getName() + ".";
			}
			Activator.getInstance().logError(message);
		} else {
			filename.append(NAME_DATE_SEPARATOR).append(dateFormat.format(new Date()));
		}

		// The delay halves per step below the maximum: newAlert 5 gives 16 hours, 4 gives 8, 2
		// gives 2 and 1 gives 1 hour.
		long newPeriod = periodDefault;
		if (newAlert > 0) {
			// 5.76E07 ms = 16 hours
			newPeriod = (long) (5.76E07 / (Math.pow(2, ALERT_NB_BEFORE_MAX_PERIOD - newAlert)));
		}
		return newPeriod;
	}
}
