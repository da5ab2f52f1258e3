/*
 * Builds a small set of viewpoint tables in the repair repository's H2 database with plain SQL. It
 * then runs the cdo repairInvalidRepresentationDescriptors console command and checks which rows
 * were deleted or updated. The argument lists views separated by "_", each written as view id,
 * "s", descriptor ids, "s", new count.
 */
package com.galtador.mde.melody.collab.server.repository.db.command;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galtador.mde.melody.collab.server.ExampleServer;
import com.galtador.mde.melody.collab.server.TestServer;

import java.sql.Connection;
import java.sql.ResultSet;

import org.junit.BeforeClass;
import org.junit.Test;

public class RepairInvalidRepresentationDescriptorsCDOCommandTest {

	@BeforeClass
	public static void startRepository() throws Exception {
		TestServer.context();
		ExampleServer.startRepository(TestServer.FOLDER, "repair");
		// CDO_OBJECTS is only inserted into, so the repository's store must already have created
		// it. Descriptors 33 to 35 belong to view 12 and 40 to view 13, and view 12 has a current
		// row and one revised at 7.
		TestServer.sql("repair", "CREATE TABLE VIEWPOINT_DREPRESENTATIONDESCRIPTOR(CDO_ID BIGINT);"
				+ "CREATE TABLE VIEWPOINT_DVIEW_OWNEDREPRESENTATIONDESCRIPTORS_LIST(CDO_SOURCE BIGINT, CDO_VALUE BIGINT);"
				+ "CREATE TABLE VIEWPOINT_DVIEW(CDO_ID BIGINT, CDO_REVISED BIGINT, OWNEDREPRESENTATIONDESCRIPTORS INT);"
				+ "INSERT INTO VIEWPOINT_DREPRESENTATIONDESCRIPTOR VALUES(33),(34),(35),(40);"
				+ "INSERT INTO VIEWPOINT_DVIEW_OWNEDREPRESENTATIONDESCRIPTORS_LIST VALUES(12,33),(12,34),(12,35),(13,40);"
				+ "INSERT INTO VIEWPOINT_DVIEW VALUES(12,0,3),(12,7,3),(13,0,2);"
				+ "INSERT INTO CDO_OBJECTS(CDO_ID,CDO_CLASS,CDO_CREATED) VALUES(33,1,1),(34,1,1),(35,1,1),(40,1,1)");
	}

	private static String select(String sql) throws Exception {
		final StringBuilder rows = new StringBuilder();
		try (Connection connection = TestServer.database("repair"); ResultSet result = connection.createStatement().executeQuery(sql)) {
			while (result.next()) {
				for (int i = 1; i <= result.getMetaData().getColumnCount(); i++) {
					// Columns are joined by commas and rows by spaces, as in "12,0,2 12,7,3".
					rows.append(result.getString(i)).append(i < result.getMetaData().getColumnCount() ? "," : " ");
				}
			}
		}
		return rows.toString().trim();
	}

	@Test
	public void repairDeletesTheDescriptorsAndSetsTheCurrentViews() throws Exception {
		assertTrue(TestServer.console("cdo").contains("cdo repairInvalidRepresentationDescriptors <repository-name> <cdoids>"));
		// Without its count segment the argument fails, and the next line shows no descriptor was
		// deleted.
		assertEquals("FAILURE", TestServer.console("cdo repairInvalidRepresentationDescriptors repair 12s34,35").trim());
		assertEquals("33,34,35,40", select("SELECT GROUP_CONCAT(CDO_ID ORDER BY CDO_ID) FROM VIEWPOINT_DREPRESENTATIONDESCRIPTOR"));

		// 12s34,35s2 drops 34 and 35 from view 12 and sets its count to 2, and 13s40s1 drops 40
		// from view 13 and sets its count to 1.
		assertEquals("SUCCESS", TestServer.console("cdo repairInvalidRepresentationDescriptors repair 12s34,35s2_13s40s1").trim());

		assertEquals("33", select("SELECT CDO_ID FROM VIEWPOINT_DREPRESENTATIONDESCRIPTOR"));
		assertEquals("12,33", select("SELECT * FROM VIEWPOINT_DVIEW_OWNEDREPRESENTATIONDESCRIPTORS_LIST"));
		// Only rows with CDO_REVISED 0 get the new count, so the revision 12,7,3 keeps its 3.
		assertEquals("12,0,2 12,7,3 13,0,1", select("SELECT * FROM VIEWPOINT_DVIEW ORDER BY CDO_ID, CDO_REVISED"));
		// The deleted descriptors are also gone from CDO_OBJECTS, while the untouched 33 remains.
		assertEquals("", select("SELECT CDO_ID FROM CDO_OBJECTS WHERE CDO_ID IN (33,34,35,40) AND CDO_ID <> 33"));
	}
}
