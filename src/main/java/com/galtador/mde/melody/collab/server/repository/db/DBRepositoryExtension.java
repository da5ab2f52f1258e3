/*
 * Runs an optional restore and an optional background backup for repositories whose store is a
 * DBStore, both switched on by JVM system properties. prepare is meant to run first: it records
 * the repository and, when restore applies, blocks until the RestoreJob ends; extend then
 * schedules a BackupJob without waiting.
 */
package com.galtador.mde.melody.collab.server.repository.db;

import com.galtador.mde.melody.collab.server.repository.IRepositoryExtension;
import com.galtador.mde.melody.collab.server.repository.db.job.BackupJob;
import com.galtador.mde.melody.collab.server.repository.db.job.RestoreJob;

import java.io.File;
import java.util.HashSet;
import java.util.LinkedHashSet;

import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.emf.cdo.server.IRepository;
import org.eclipse.emf.cdo.server.IStore;
import org.eclipse.emf.cdo.server.internal.db.DBStore;

/**
 * The extension class to manage backup and restore process for H2 repositories
 *
 *
 */
public class DBRepositoryExtension implements IRepositoryExtension {

	private static final String COLLAB_DB_BACKUP = "collab.db.backup"; //$NON-NLS-1$
	private static final String COLLAB_DB_RESTORE = "collab.db.restore"; //$NON-NLS-1$
	private static final String COLLAB_DB_RESTORE_REPOSITORY = "collab.db.restore.repository"; //$NON-NLS-1$
	public static final String ALL_REPOSITORIES = "*"; //$NON-NLS-1$
	/**
	 * Static, so shared by every instance; insertion order is kept and adding a repository twice
	 * leaves one entry.
	 */
	private static HashSet<IRepository> preparedRepositories = new LinkedHashSet<IRepository>();

	public boolean prepare(IRepository repository, File configFile) throws Exception {
		preparedRepositories.add(repository);
		final IStore store = repository.getStore();
		if (store instanceof DBStore) {
			boolean restoreModeOn = "true".equalsIgnoreCase(System.getProperty(COLLAB_DB_RESTORE)); //$NON-NLS-1$
			// Without this property every DBStore repository is in restore scope; otherwise only
			// the repository whose name equals it.
			String repositoryArg = System.getProperty(COLLAB_DB_RESTORE_REPOSITORY, ALL_REPOSITORIES);
			boolean repositoryInRestoreScope = ALL_REPOSITORIES.equals(repositoryArg)
					|| repository.getName().equals(repositoryArg);
			if (restoreModeOn && repositoryInRestoreScope) {
				final RestoreJob restore = new RestoreJob(repository);
				restore.schedule();
				// wait for the restore job to finish before returning
				restore.join();
				return restore.isDone();
			}
		}
		// Also returned for stores that are not a DBStore, and when restore is off or the
		// repository is out of scope.
		return false;
	}

	public void extend(IRepository repository, File configFile) throws Exception {
		final IStore store = repository.getStore();
		if (store instanceof DBStore && "true".equalsIgnoreCase(System.getProperty(COLLAB_DB_BACKUP))) { //$NON-NLS-1$
			final Job backup = new BackupJob((DBStore) store);
			backup.schedule();
		}
	}

	/**
	 * Returns the live static set itself, so callers see repositories added later.
	 */
	public static HashSet<IRepository> getPreparedRepositories() {
		return preparedRepositories;
	}
}
