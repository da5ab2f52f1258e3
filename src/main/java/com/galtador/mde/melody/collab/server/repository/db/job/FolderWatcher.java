/*
 * Acts as a 20-second timer: run does nothing but reschedule itself, and each completion fires
 * done() on the listeners the backup and restore jobs register. getFolderSize feeds the backup
 * space forecast.
 */
package com.galtador.mde.melody.collab.server.repository.db.job;

import com.galtador.mde.melody.collab.adm.services.utils.FileUtils;
import com.galtador.mde.melody.collab.server.repository.db.Activator;

import java.io.File;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

public class FolderWatcher extends Job {
	//delay (in milliseconds) before the next run
	//default delay: 20 seconds 
	public static final long DEFAULT_PERIOD = 20*1000L;
	private File folder;

	public FolderWatcher(File folder) {
		super("Listen folder " + folder.getName());
		this.folder = folder;
	}

	@Override
	protected IStatus run(IProgressMonitor monitor) {
		this.schedule(DEFAULT_PERIOD);
		return Status.OK_STATUS;
	}

	public long getFolderSize() {
		try {
			return FileUtils.getDirSize(folder);
		} catch (Exception e) {
			Activator.getInstance().logError("ERROR : Impossible to get size of the directory. Please check that the folder " + folder.getAbsolutePath() + " exists");
		}
		// A failure is logged and reported as an empty folder of 0 bytes.
		return 0L;
	}
}
