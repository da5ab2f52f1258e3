package com.galtador.mde.melody.collab.server.repository.db;

import com.galtador.mde.melody.collab.server.MelodyDbCommandProvider;

import org.eclipse.core.internal.runtime.InternalPlatform;
import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * The Activator class controls the plug-in life cycle.
 *
 */
public class Activator implements BundleActivator {

	// The plug-in ID
	public static final String PLUGIN_ID = "com.galtador.mde.melody.collab.server.repository.h2"; //$NON-NLS-1$

	// The bundle context
	private static BundleContext context;

	static BundleContext getContext() {
		return context;
	}

	private static Activator plugin;

	/**
	 * Returns the shared instance
	 *
	 * @return the shared instance
	 */
	public static Activator getInstance() {
		return plugin;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see org.osgi.framework.BundleActivator#start(org.osgi.framework.BundleContext)
	 */
	public void start(BundleContext bundleContext) throws Exception {
		// The context must be set before anything logs, because getLog() resolves the bundle
		// through getContext().
		Activator.context = bundleContext;
		Activator.plugin = this;
		// register H2 commands
		new MelodyDbCommandProvider(bundleContext);
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see org.osgi.framework.BundleActivator#stop(org.osgi.framework.BundleContext)
	 */
	public void stop(BundleContext bundleContext) throws Exception {
		// Only the context is cleared. After stop, getContext() returns null, so the log methods
		// need a started bundle.
		Activator.context = null;
	}

	public final ILog getLog() {
		return InternalPlatform.getDefault().getLog(getContext().getBundle());
	}

	/**
	 * Allows to easily log a message.
	 *
	 * @param msg
	 */
	public void log(String msg) {
		getLog().log(new Status(IStatus.INFO, PLUGIN_ID, msg));
	}

	/**
	 * Allows to easily log an error message.
	 *
	 * @param msg
	 */
	public void logError(String msg) {
		// A null exception gives an error status that carries no throwable.
		logError(msg, null);
	}

	/**
	 * Allows to easily log an error message and an exception.
	 *
	 * @param msg
	 * @param e
	 */
	public void logError(String msg, Exception e) {
		getLog().log(new Status(IStatus.ERROR, PLUGIN_ID, msg, e));
	}
}
