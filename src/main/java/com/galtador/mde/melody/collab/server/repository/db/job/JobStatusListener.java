/*
 * Keeps the result of a job: it registers itself on construction and stores the status of the last
 * done event, so getStatus is null until the job has finished once.
 */
package com.galtador.mde.melody.collab.server.repository.db.job;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;

public class JobStatusListener extends JobChangeAdapter {
	private IStatus status;
	private Job job = null;

	public JobStatusListener(Job jobToListen) {
		job = jobToListen;
		job.addJobChangeListener(this);
	}

	@Override
	public void done(IJobChangeEvent event) {
		this.status = event.getResult();
	}

	public IStatus getStatus() {
		return status;
	}
}
