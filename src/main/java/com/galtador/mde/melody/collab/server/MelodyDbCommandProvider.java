package com.galtador.mde.melody.collab.server;

import com.galtador.mde.melody.collab.server.repository.db.job.AbstractJob;
import com.galtador.mde.melody.collab.server.repository.db.job.BackupJob;
import com.galtador.mde.melody.collab.server.repository.db.job.BackupOnceJob;
import com.galtador.mde.melody.collab.server.repository.db.job.JobStatusListener;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.IJobChangeListener;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.emf.cdo.server.IRepository;
import org.eclipse.emf.cdo.server.IStore;
import org.eclipse.emf.cdo.server.internal.db.DBStore;
import org.eclipse.net4j.util.container.IPluginContainer;
import org.eclipse.osgi.framework.console.CommandInterpreter;
import org.eclipse.osgi.framework.console.CommandProvider;
import org.osgi.framework.BundleContext;

/**
 * This class adds the TeamForCapella Server Database commands to the Equinox console. The commands start with capella_db
 * and every command has its own subcommand, selected in {@link MelodyDbCommandProvider#_capella_db(CommandInterpreter)}.
 * When adding a new subcommand, also modify the {@link MelodyDbCommandProvider#getHelp()} function, otherwise the
 * command won't be listed in the console help.
 */
public class MelodyDbCommandProvider implements CommandProvider {
	public static final String NEW_LINE = System.lineSeparator();
	/** The constant corresponding to a success status response at the end of a command */
	private static final String RESULT_OK = "SUCCESS";
	/** The constant corresponding to a failure status response at the end of a command */
	private static final String RESULT_ERROR = "FAILURE";

	/**
	 * Creating an instance is enough to expose the capella_db commands in the console, because the
	 * constructor registers itself as a CommandProvider service. The registration is not kept
	 * here.
	 */
	public MelodyDbCommandProvider(BundleContext context) {
		context.registerService(CommandProvider.class.getName(), this, null);
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see org.eclipse.osgi.framework.console.CommandProvider#getHelp()
	 */
	public String getHelp() {
		final StringBuilder help = new StringBuilder();
		help.append(NEW_LINE);
		help.append("---Controlling the Team for Capella Server Database commands---" + NEW_LINE);
		help.append("\tcapella_db backup - backup database for all H2 repositories" + NEW_LINE);
		help.append(
				"\tcapella_db backup backup_folder_path - backup database for all H2 repositories in the specified backup folder path"
						+ NEW_LINE);
		return help.toString();
	}

	/**
	 * Called by Database commands, it selects the right command based on the first provided argument or display on the
	 * console the description of the possible values.
	 * 
	 * @param ci
	 *            Command interpreter, providing access to the command arguments.
	 * @return always null
	 */
	public Object _capella_db(CommandInterpreter ci) {
		// Every path ends by printing SUCCESS or FAILURE, or the help text. Null is returned in
		// all cases so the console treats the command as handled.
		try {
			final String command = ci.nextArgument();
			if ("backup".equals(command)) {
				backup(ci);
			} else if ("success".equals(command)) {
				ci.println(RESULT_OK);
			} else if ("failed".equals(command) //$NON-NLS-1$
					|| "pascal".equals(command)) {
				ci.println(RESULT_ERROR);
			} else {
				ci.println(getHelp());
			}
		} catch (final CommandException ex) {
			ci.println(ex.getMessage());
			ci.println(RESULT_ERROR);
		} catch (final Exception ex) {
			ci.printStackTrace(ex);
			ci.println(RESULT_ERROR);
		}
		return null;
	}

	/**
	 * Backup the database in the provided folder
	 * 
	 * @param interpreter
	 * @throws Exception
	 */
	protected void backup(CommandInterpreter interpreter) throws Exception {
		interpreter.println("Backup process started");
		// The folder argument is optional. If it is null or empty, the collab.db.backupFolder
		// system property is used, and that property may be null too.
		String backupFolder = interpreter.nextArgument();
		if (backupFolder == null || backupFolder.isEmpty())
			backupFolder = System.getProperty(BackupJob.COLLAB_DB_BACKUP_FOLDER);
		String result = RESULT_OK;
		// Repositories whose store is not a DBStore are skipped. With no DB-backed repository at
		// all, the result stays SUCCESS.
		for (final IRepository repository : getAllRepositories()) {
			final IStore store = repository.getStore();
			if (store instanceof DBStore) {
				final BackupOnceJob backup = new BackupOnceJob((DBStore) store, backupFolder);
				// The progress job attaches itself to the backup in its constructor, so no
				// reference needs to be kept. It and the status listener must exist before
				// schedule() so they see the backup start and end.
				new CommandInterpreterUpdateJob(backup, interpreter);
				final JobStatusListener statusListener = new JobStatusListener(backup);
				backup.schedule();
				// The console thread blocks here, so repositories are backed up one at a time.
				backup.join();
				IStatus status = statusListener.getStatus();
				if (status.getMessage() != null) {
					interpreter.println(status.getMessage());
				}
				if (status.getException() != null) {
					interpreter.println(status.getException());
				}
				// A single failed repository makes the overall result FAILURE, but the remaining
				// repositories are still processed.
				if (!status.isOK()) {
					result = RESULT_ERROR;
				}
			}
		}
		interpreter.println(result);
	}

	/**
	 * Retrieve the global list of registered repositories
	 */
	private Set<IRepository> getAllRepositories() {
		// The LinkedHashSet keeps the container's order and drops duplicates. Elements that are
		// not repositories are filtered out.
		return Arrays.asList(IPluginContainer.INSTANCE.getElements("org.eclipse.emf.cdo.server.repositories")) //$NON-NLS-1$
				.stream().filter(IRepository.class::isInstance)
				.map(IRepository.class::cast)
				.collect(Collectors.toCollection(LinkedHashSet::new));
	}

	/**
	 * A runtime exception specific to bad usage of MelodyDbCommandProvider commands
	 */
	private static final class CommandException extends RuntimeException {
		private static final long serialVersionUID = 1L;

		public CommandException(String message) {
			super(message);
		}
	}

	/**
	 * Prints the elapsed seconds while the watched job runs. running() starts this job, run()
	 * reschedules it every DEFAULT_PERIOD, and done() stops it. The count starts at 0, so the
	 * first line reads "0s".
	 */
	private class CommandInterpreterUpdateJob extends Job implements IJobChangeListener {
		private AbstractJob job = null;
		private boolean reschedule = true;
		private CommandInterpreter interpreter = null;
		private int runningCount = 0;
		/**
		 * The period is in milliseconds. One second matches the "s" suffix printed by run().
		 */
		public static final long DEFAULT_PERIOD = 1000l;

		public CommandInterpreterUpdateJob(AbstractJob job, CommandInterpreter interpreter) {
			super("Process running \"" + job.getName() + "\""); //$NON-NLS-1$ //$NON-NLS-2$
			this.interpreter = interpreter;
			this.job = job;
			this.job.addJobChangeListener(this);
		}

		@Override
		protected IStatus run(IProgressMonitor monitor) {
			if (reschedule) {
				interpreter.println(this.getName() + ": " + runningCount + "s");
				runningCount++;
				schedule(DEFAULT_PERIOD);
			}
			return Status.OK_STATUS;
		}

		@Override
		public void aboutToRun(IJobChangeEvent event) {
		}

		@Override
		public void awake(IJobChangeEvent event) {
		}

		@Override
		public void done(IJobChangeEvent event) {
			// The next run() returns without rescheduling, so output stops at most one period
			// after the watched job ends.
			reschedule = false;
		}

		@Override
		public void running(IJobChangeEvent event) {
			reschedule = true;
			schedule();
		}

		@Override
		public void scheduled(IJobChangeEvent event) {
		}

		@Override
		public void sleeping(IJobChangeEvent event) {
		}
	}
}
