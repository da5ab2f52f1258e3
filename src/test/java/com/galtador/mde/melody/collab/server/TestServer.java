package com.galtador.mde.melody.collab.server;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Comparator;

import org.osgi.framework.BundleContext;

/**
 * Starts the example server once for all the tests, without the console on standard input, and
 * runs commands as they are typed at the console.
 */
public final class TestServer {
	public static final File FOLDER = new File("target/test-server").getAbsoluteFile();
	private static BundleContext context;

	public static synchronized BundleContext context() throws Exception {
		if (context == null) {
			if (FOLDER.exists()) {
				Files.walk(FOLDER.toPath()).sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
			}
			context = ExampleServer.start(FOLDER, false);
		}
		return context;
	}

	/**
	 * @return a new connection to the H2 database of the repository
	 */
	public static Connection database(String repositoryName) throws SQLException {
		return DriverManager.getConnection("jdbc:h2:" + new File(FOLDER, repositoryName).getPath());
	}

	/**
	 * Runs SQL on the H2 database of the repository.
	 */
	public static void sql(String repositoryName, String sql) throws SQLException {
		try (Connection connection = database(repositoryName)) {
			connection.createStatement().execute(sql);
		}
	}

	/**
	 * @return what the command printed
	 */
	public static String console(String command) throws Exception {
		final BundleContext context = context();
		final Object processor = context.getService(context.getServiceReference("org.apache.felix.service.command.CommandProcessor"));
		final ClassLoader loader = processor.getClass().getClassLoader();
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		final PrintStream print = new PrintStream(out, true);
		final Object session = loader.loadClass("org.apache.felix.service.command.CommandProcessor")
				.getMethod("createSession", InputStream.class, OutputStream.class, OutputStream.class)
				.invoke(processor, new ByteArrayInputStream(new byte[0]), print, print);
		loader.loadClass("org.apache.felix.service.command.CommandSession").getMethod("execute", CharSequence.class).invoke(session, command);
		return out.toString();
	}
}
