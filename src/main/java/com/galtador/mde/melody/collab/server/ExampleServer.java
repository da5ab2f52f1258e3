package com.galtador.mde.melody.collab.server;

import com.galtador.mde.melody.collab.server.repository.db.Activator;
import com.galtador.mde.melody.collab.server.repository.db.DBRepositoryExtension;
import com.galtador.mde.melody.collab.server.repository.db.command.RepairInvalidRepresentationDescriptorsCDOCommand;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.internal.runtime.InternalPlatform;
import org.eclipse.core.runtime.adaptor.EclipseStarter;
import org.eclipse.emf.cdo.internal.server.bundle.CDOCommandProvider;
import org.eclipse.emf.cdo.server.CDOServerUtil;
import org.eclipse.emf.cdo.server.IRepository;
import org.eclipse.emf.cdo.server.db.CDODBUtil;
import org.eclipse.net4j.db.DBUtil;
import org.eclipse.net4j.db.h2.H2Adapter;
import org.eclipse.net4j.util.container.IPluginContainer;
import org.h2.jdbcx.JdbcDataSource;
import org.osgi.framework.BundleContext;

/**
 * Example that does the part of the collab server, which loads this plug-in in production and is
 * not part of it: it starts Equinox with its console, the plug-in, CDO's console command and one
 * H2-backed CDO repository per name, calling DBRepositoryExtension around each activation.
 * Arguments: &lt;database folder&gt; &lt;repository name&gt;...
 */
public class ExampleServer {

	public static void main(String[] args) throws Exception {
		final File databaseFolder = new File(args[0]);
		start(databaseFolder, true);
		for (int i = 1; i < args.length; i++) {
			startRepository(databaseFolder, args[i]);
		}
	}

	/**
	 * Starts Equinox, with the console on standard input when asked, the Eclipse log, this plug-in
	 * and the cdo console command.
	 */
	public static BundleContext start(File databaseFolder, boolean console) throws Exception {
		final StringBuilder bundles = new StringBuilder();
		for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) { //$NON-NLS-1$
			final String name = new File(entry).getName();
			if (name.startsWith("org.eclipse.equinox.console") || name.startsWith("org.apache.felix.gogo")) { //$NON-NLS-1$ //$NON-NLS-2$
				bundles.append(bundles.length() == 0 ? "" : ",").append("reference:").append(new File(entry).toURI()).append("@start"); //$NON-NLS-1$
			}
		}
		final Map<String, String> properties = new HashMap<String, String>();
		properties.put("osgi.bundles", bundles.toString()); //$NON-NLS-1$
		properties.put("osgi.configuration.area", new File(databaseFolder, "configuration").toURI().toString()); //$NON-NLS-1$ //$NON-NLS-2$
		properties.put("eclipse.ignoreApp", "true"); //$NON-NLS-1$ //$NON-NLS-2$
		properties.put("osgi.noShutdown", "true"); //$NON-NLS-1$ //$NON-NLS-2$
		properties.put("eclipse.consoleLog", "true"); //$NON-NLS-1$ //$NON-NLS-2$
		if (console) {
			properties.put("osgi.console", ""); //$NON-NLS-1$ //$NON-NLS-2$
		}
		EclipseStarter.setInitialProperties(properties);
		final BundleContext context = EclipseStarter.startup(new String[0], null);
		InternalPlatform.getDefault().start(context);
		new Activator().start(context);
		new CDOCommandProvider(context);
		IPluginContainer.INSTANCE.registerFactory(new RepairInvalidRepresentationDescriptorsCDOCommand());
		return context;
	}

	/**
	 * Creates the repository on the H2 database &lt;database folder&gt;/&lt;name&gt;, and activates
	 * it between the extension's prepare() and extend().
	 */
	public static IRepository startRepository(File databaseFolder, String name) throws Exception {
		final JdbcDataSource dataSource = new JdbcDataSource();
		dataSource.setURL("jdbc:h2:" + new File(databaseFolder, name).getAbsolutePath().replace('\\', '/')); //$NON-NLS-1$
		final IRepository repository = CDOServerUtil.createRepository(name, CDODBUtil.createStore(
				CDODBUtil.createHorizontalMappingStrategy(true), new H2Adapter(), DBUtil.createConnectionProvider(dataSource)), new HashMap<String, String>());
		final DBRepositoryExtension extension = new DBRepositoryExtension();
		extension.prepare(repository, null);
		CDOServerUtil.addRepository(IPluginContainer.INSTANCE, repository);
		extension.extend(repository, null);
		return repository;
	}
}
