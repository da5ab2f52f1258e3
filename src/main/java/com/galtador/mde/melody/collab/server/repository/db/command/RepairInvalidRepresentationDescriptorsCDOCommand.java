package com.galtador.mde.melody.collab.server.repository.db.command;

import com.galtador.mde.melody.collab.server.repository.db.Activator;
import com.galtador.mde.melody.collab.server.repository.db.DBRepositoryUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.eclipse.emf.cdo.server.IStoreAccessor;
import org.eclipse.emf.cdo.spi.server.CDOCommand;
import org.eclipse.emf.cdo.spi.server.InternalRepository;
import org.eclipse.net4j.db.DBException;
import org.eclipse.net4j.db.IDBConnectionProvider;

/**
 *
 * This class is a CDOCommand. It allows to execute + commit queries on the VIEWPOINT tables.
 *
 */
public class RepairInvalidRepresentationDescriptorsCDOCommand extends CDOCommand.WithAccessor {
	public static final String CR = "\n"; //$NON-NLS-1$
	public static final String USER = "userID"; //$NON-NLS-1$
	private static final String RESULT_OK = "SUCCESS"; //$NON-NLS-1$
	private static final String RESULT_ERROR = "FAILURE"; //$NON-NLS-1$

	private List<String> repDescCDOIDs;
	private Map<String, String> dViewCDOID2numberOfValidRepresentations;

	private Connection connection;

	public RepairInvalidRepresentationDescriptorsCDOCommand() {
		super("repairInvalidRepresentationDescriptors", "repair invalid representation descriptors in the repository.", //$NON-NLS-1$ //$NON-NLS-2$
				new CDOCommand.CommandParameter[] { parameter("cdoids") }); //$NON-NLS-1$
	}

	public void execute(InternalRepository repository, IStoreAccessor accessor, String[] args) throws Exception {
		// Both collections are reset on each run so IDs from a previous invocation are not reused.
		repDescCDOIDs = new ArrayList<String>();
		dViewCDOID2numberOfValidRepresentations = new HashMap<String, String>();
		try {
			parseArgs(args);
			initializeConnection(repository);
			// The connection stays null when the store is null or is not an IDBConnectionProvider.
			// In that case FAILURE is printed and no SQL runs.
			if (connection == null) {
				getInterpreter().println(RESULT_ERROR);
				return;
			}
			repairRepDescWithoutRepresentation();
			getInterpreter().println(RESULT_OK);
		} catch (IllegalArgumentException e) {
			getInterpreter().println(RESULT_ERROR);
			return;
		} finally {
			DBRepositoryUtils.closeSilently(connection);
			connection = null;
		}
	}

	private void repairRepDescWithoutRepresentation() {
		for (String repDescCDOID : repDescCDOIDs) {
			// For each descriptor ID, this deletes its descriptor row, its entry in the owning
			// DView list, and its CDO_OBJECTS row.
			execute("DELETE FROM VIEWPOINT_DREPRESENTATIONDESCRIPTOR WHERE CDO_ID=?", repDescCDOID); //$NON-NLS-1$
			execute("DELETE FROM VIEWPOINT_DVIEW_OWNEDREPRESENTATIONDESCRIPTORS_LIST WHERE CDO_VALUE=?", //$NON-NLS-1$
					repDescCDOID);
			execute("DELETE FROM CDO_OBJECTS WHERE CDO_ID=?", repDescCDOID); //$NON-NLS-1$
		}

		for (String viewCDOID : dViewCDOID2numberOfValidRepresentations.keySet()) {
			// Only the current revision (CDO_REVISED=0) is updated. The new value is the third
			// segment of the argument, bound as a string.
			execute("UPDATE VIEWPOINT_DVIEW SET OWNEDREPRESENTATIONDESCRIPTORS =? WHERE CDO_ID=?" //$NON-NLS-1$
					+ " AND CDO_REVISED=0", //$NON-NLS-1$
					dViewCDOID2numberOfValidRepresentations.get(viewCDOID), viewCDOID);
		}
		try {
			// The commit happens only when auto-commit is off. A commit failure is logged and
			// rethrown, so SUCCESS is not printed.
			if (!connection.getAutoCommit()) {
				connection.commit();
			}
		} catch (SQLException e) {
			Activator.getInstance().logError("Impossible to commit the DB modifications", e); //$NON-NLS-1$
			throw new DBException(e);
		}
	}

	/**
	 * Executes the given SQL statement, binding the given values to its parameters.
	 */
	private void execute(String sql, String... values) {
		// Values are bound in order to the 1-based parameters.
		try (PreparedStatement statement = connection.prepareStatement(sql)) {
			for (int i = 0; i < values.length; i++) {
				statement.setString(i + 1, values[i]);
			}
			statement.execute();
		} catch (SQLException e) {
			throw new DBException(e);
		}
	}

	/**
	 * Initializes the DB connection from the repository store
	 * 
	 * @param repository
	 */
	private void initializeConnection(InternalRepository repository) {
		Optional.ofNullable(repository.getStore())
				.filter(IDBConnectionProvider.class::isInstance)
				.map(IDBConnectionProvider.class::cast)
				.ifPresent(dbStore -> {
					connection = dbStore.getConnection();
				});
	}

	/**
	 * Parses a single argument made of DView entries separated by "_", each entry being
	 * "&lt;DView CDO ID&gt;s&lt;comma separated descriptor CDO IDs&gt;s&lt;value&gt;".
	 */
	private void parseArgs(String[] args) {
		// Exactly one argument is required. Zero or several arguments throw, and the caller prints
		// FAILURE.
		if (args.length != 1) {
			throw new IllegalArgumentException("Invalid number of arguments"); //$NON-NLS-1$
		}
		String argument = args[0];
		// For example, "12s34,35s2_13s40s1" sets DView 12 to value 2 with descriptors 34 and 35,
		// and DView 13 to value 1 with descriptor 40. An entry that does not split into exactly
		// three parts on "s" rejects the whole argument. A repeated DView ID keeps its last value.
		String[] dViews = argument.split("_"); //$NON-NLS-1$
		for (String dView : dViews) {
			String[] dViewArgs = dView.split("s"); //$NON-NLS-1$
			if (dViewArgs.length != 3) {
				throw new IllegalArgumentException("Invalid Argument for " + Arrays.toString(args));
			}
			dViewCDOID2numberOfValidRepresentations.put(dViewArgs[0], dViewArgs[2]);
			String[] dRepDescs = dViewArgs[1].split(","); //$NON-NLS-1$
			repDescCDOIDs.addAll(Arrays.asList(dRepDescs));
		}
	}
}
