package com.galtador.mde.melody.collab.server.repository.db.job;

import com.galtador.mde.melody.collab.adm.services.utils.FileUtils;
import com.galtador.mde.melody.collab.server.repository.db.Activator;

import java.io.File;
import java.text.SimpleDateFormat;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.IJobChangeListener;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.emf.cdo.server.internal.db.DBStore;

/**
 * Base for backup and restore jobs. Each job owns a folder and a FolderWatcher, and every watcher
 * completion is delivered to this job's done().
 */
abstract public class AbstractJob extends Job implements IJobChangeListener {

	protected static final String BACKUP_BIN_EXT = "-bin.zip";
	protected static final String BACKUP_SQL_EXT = "-sql.zip";
	protected static final String NAME_DATE_SEPARATOR = ".";
	/**
	 * One formatter per instance with second resolution, so two backups started in the same second
	 * get the same name.
	 */
	protected final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd.HHmmss");

	/**
	 * Static, so the process() step of every backup and restore job in the JVM runs one at a time.
	 */
	protected static final Object exclusiveProcess = new Object();

	protected DBStore dbStore = null;
	protected File folder;
	protected FolderWatcher folderWatcher;

	/**
	 * @param name
	 *            the job name
	 * @param folderName
	 *            the folder used by the job
	 */
	public AbstractJob(String name, String folderName) {
		super(name);
		this.setPriority(LONG);

		// mkdir creates only the last path level. A failure is logged, not thrown, and validate()
		// reports it when the job runs.
		this.folder = FileUtils.folder(folderName);
		if (folder == null) {
			return;
		}

		if (!folder.exists()) {
			try {
				if (folder.mkdir()) {
					Activator.getInstance().log("The folder " + folder.getAbsolutePath() + " is created.");
				} else {
					Activator.getInstance().logError("The folder " + folder.getAbsolutePath() + " has not been created.");
				}
			} catch (Exception e) {
				Activator.getInstance().logError("Impossible to create the folder " + folder.getAbsolutePath(), e);
			}
		}
		// The listener is registered before scheduling, so the first watcher completion, after 20
		// s, already reaches done().
		this.folderWatcher = new FolderWatcher(folder);
		this.folderWatcher.addJobChangeListener(this);
		folderWatcher.schedule(FolderWatcher.DEFAULT_PERIOD);
	}

	/**
	 * Control if the folder is valid and is a writable dir
	 * 
	 * @return the validation status
	 */
	protected IStatus validate() {
		// Checks run in this order and the first failure is returned. OK_STATUS is returned only
		// when all of them pass.
		if (null == folder) {
			String message = "Impossible to launch " + this.getName() + " job : no folder specified : Please check the .ini file in installation directory";
			return new Status(IStatus.ERROR, Activator.PLUGIN_ID, message);
		}
		if (!folder.exists()) {
			String message = "Impossible to launch " + this.getName() + " job : The folder " + folder.getName() + " does not exist";
			return new Status(IStatus.ERROR, Activator.PLUGIN_ID, message);
		}
		if (!folder.isDirectory()) {
			String message = "Impossible to launch " + this.getName() + " job : " + folder.getName() + " must be a valid folder.";
			return new Status(IStatus.ERROR, Activator.PLUGIN_ID, message);
		}
		if (!folder.canWrite()) {
			String message = "Impossible to launch " + this.getName() + " job : " + folder.getName() + " must be writable.";
			return new Status(IStatus.ERROR, Activator.PLUGIN_ID, message);
		}
		return Status.OK_STATUS;
	}

	/**
	 * Listener callbacks default to no-ops, and subclasses override only the ones they need.
	 */
	public void aboutToRun(IJobChangeEvent event) {
		// nothing to do, must be overrode if necessary
	}

	public void awake(IJobChangeEvent event) {
		// nothing to do, must be overrode if necessary
	}

	public void done(IJobChangeEvent event) {
		// nothing to do, must be overrode if necessary
	}

	public void running(IJobChangeEvent event) {
		// nothing to do, must be overrode if necessary
	}

	public void scheduled(IJobChangeEvent event) {
		// nothing to do, must be overrode if necessary
	}

	public void sleeping(IJobChangeEvent event) {
		// nothing to do, must be overrode if necessary
	}
}
