package com.galtador.mde.melody.collab.server.repository.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import org.eclipse.emf.cdo.server.internal.db.DBStore;
import org.eclipse.net4j.db.DBUtil;

/**
 *
 *This class allows to handle a set of utility methods for Database repository management (H2, MySQL, ...)
 */
public class DBRepositoryUtils {
	/**
	 * Execute a SQL request
	 * 
	 * @param dbStore
	 * @param sql
	 * @throws SQLException
	 */
	public static void executeQuery(final DBStore dbStore, final String sql)
			throws SQLException {
		Statement stat = null;
		Connection conn = null;
		try {
			conn = dbStore.getConnection();
			stat = conn.createStatement();
			stat.execute(sql);
			// The change is committed explicitly. The finally block closes the statement before
			// the connection, and close errors are swallowed.
			conn.commit();
		} finally {
			closeSilently(stat);
			closeSilently(conn);
		}
	}

	/**
	 * Drop all tables from the database
	 * 
	 * @param dbStore
	 * @throws SQLException
	 */
	public static void dropAllTables(final DBStore dbStore)
			throws SQLException {
		final Connection conn = dbStore.getConnection();
		try {
			DBUtil.dropAllTables(conn, null);
			// The commit makes the dropped tables permanent before the connection is closed.
			conn.commit();
		} finally {
			closeSilently(conn);
		}
	}

	/**
	 * Close statement, the exception won't be thrown
	 * 
	 * @param stat
	 */
	public static void closeSilently(final Statement stat) {
		DBUtil.close(stat);
	}

	/**
	 * Close connection, the exception won't be thrown
	 * 
	 * @param conn
	 */
	public static void closeSilently(final Connection conn) {
		DBUtil.close(conn);
	}

	/**
	 * Convert a frequency expressed in seconds into milliseconds
	 * 
	 * @param propertyValue
	 * @return the frequency in milliseconds, 0 if the value is null
	 */
	public static long frequency(final String propertyValue) {
		long value = 0l;
		if (propertyValue != null) {
			// The value is converted from seconds to milliseconds, so "30" gives 30000. Null gives
			// 0, and a non-numeric value throws NumberFormatException.
			value = Long.valueOf(propertyValue) * 1000l;
		}
		return value;
	}
}
