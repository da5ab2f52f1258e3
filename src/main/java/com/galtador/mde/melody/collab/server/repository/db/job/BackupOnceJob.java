/*
 * Runs one backup only: autoSchedule is forced off so run never reschedules, and after the run the
 * folder watcher is detached and cancelled so done() stops firing.
 */
package com.galtador.mde.melody.collab.server.repository.db.job;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.emf.cdo.server.internal.db.DBStore;

public class BackupOnceJob extends BackupJob {

	public BackupOnceJob(DBStore dbStore) {
		super(dbStore);
		autoSchedule = false;
	}
	
	public BackupOnceJob(DBStore dbStore, String dbBackupFolder) {
		super(dbStore, dbBackupFolder);
		autoSchedule = false;
	}	

	@Override
	protected IStatus run(IProgressMonitor monitor) {
		IStatus status = super.run(monitor);
		if(folderWatcher!=null) {
			folderWatcher.removeJobChangeListener(this);
			folderWatcher.cancel();
			folderWatcher=null;
		}
		return status;
	}	
	
}
