package com.dc.esb.rest;

import static com.dc.esb.rest.RestResourcesTest.first;
import static com.dc.esb.rest.RestResourcesTest.get;
import static com.dc.esb.rest.RestResourcesTest.send;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dc.esb.monitor.dao.ConnectionConfig;
import com.dc.esb.monitor.view.ConsoleTomcatTest;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A centre node added and removed over the console's REST (globalService/addGlobalNode, removeNode):
 * its add copies the default node's settings of the centre's locations and gives it the default
 * flow-control dimensions (beside another centre node with nothing to route), a second add of the same id is refused, and its removal leaves no row of
 * it in any table.
 */
public class GlobalNodeAddRemoveTest {

	/**
	 * The remainder keeps the id's suffix to at most five digits.
	 */
	private static final String NODE = "h32node" + System.nanoTime() % 100000;

	@BeforeClass
	public static void start() throws Exception {
		RestResourcesTest.console();
		ConsoleTomcatTest.db("insert into configurations (location, paramname, paramvalue, paramtype, nodeid) values ('local_router', ?, 'v', 'false', 'default')", NODE);
		// Another centre node, with no services or channels to route to.
		ConsoleTomcatTest.db("insert into globalnode (nodeid, nodename, type) values (concat(?, 'o'), 'other', '1')", NODE);
	}

	@AfterClass
	public static void stop() throws Exception {
		ConsoleTomcatTest.db("delete from globalnode where nodeid = concat(?, 'o')", NODE);
		// Each entry holds a table and its key column. Leftovers are removed even when the REST
		// removal failed.
		for (String table : new String[] { "configurations where paramname", "configurations where nodeid", "globalnode where nodeid", "services where nodeid",
				"configurations_node where inaddressid", "esb_hubrouter where nodename", "metadata_manager where nodeid", "metadata_node where service_id",
				"esb2_flow_ctrl_dimension where nodeid" })
			ConsoleTomcatTest.db("delete from " + table + " = ?", NODE);
		RestResourcesTest.stop();
	}

	@Test
	public void aCentreNodeGetsItsDefaultsAndLeavesNoRowsBehind() throws Exception {
		String form = "nodeid=" + NODE + "&nodename=centre&type=1";
		String added = send("POST", "globalService/addGlobalNode", form);
		assertTrue(added, added.contains("\"message\": \"true\""));
		// nodeid = paramname matches only the copy made for the new node, not the default node's
		// row.
		assertEquals("v", first("select paramvalue from configurations where location = 'local_router' and paramname = ? and nodeid = paramname", NODE));
		assertEquals("3", first("select count(*) from esb2_flow_ctrl_dimension where nodeid = ?", NODE));
		// The id stands now, as the screen asks before it adds; an add under it is refused and copies nothing.
		assertTrue(get("globalService/getNodeByNodeId?nodeid=" + NODE, 200).contains("\"message\": \"true\""));
		assertTrue(send("POST", "globalService/addGlobalNode", form).contains("\"message\": \"false\""));
		// Still a single row, the one copied by the first add.
		assertEquals("1", first("select count(*) from configurations where nodeid = ?", NODE));
		// What the node's screens write, on one of its locations that no other node holds.
		for (String row : new String[] { "services (name, location, type, nodeid) values (?, 'h32loc', 'CHANNEL', name)",
				"configurations (location, paramname, nodeid) values ('h32loc', 'node.type', ?)", "configurations_node (location, inaddressid) values ('h32loc', ?)",
				"esb_hubrouter (nodename, servicename) values (?, 'svc')", "metadata_manager (service_id, nodeid) values (?, service_id)",
				"metadata_node (service_id) values (?)" })
			ConsoleTomcatTest.db("insert into " + row, NODE);
		String removed = get("globalService/removeNode?nodeid=" + NODE, 200);
		assertTrue(removed, removed.contains("\"message\": \"true\""));
		assertEquals("[]", rowsOfTheNode().toString());
	}

	/** The tables that still hold a row of the node. */
	private static List<String> rowsOfTheNode() throws Exception {
		Properties p = ConnectionConfig.getConfig().getProperties();
		List<String> left = new ArrayList<String>();
		try (Connection conn = DriverManager.getConnection(p.getProperty("db.jdbc.url"), p.getProperty("db.jdbc.user"), p.getProperty("db.jdbc.password"))) {
			// Every table in the current schema with a nodeid, nodename or service_id column is
			// searched, so a new table is checked without being listed here.
			ResultSet columns = conn.createStatement().executeQuery("select table_name, column_name from information_schema.columns where table_schema = database()"
					+ " and column_name in ('nodeid', 'nodename', 'service_id')");
			while (columns.next()) {
				// The table and column names come from information_schema; only the node id is
				// bound as a value.
				PreparedStatement ps = conn.prepareStatement("select count(*) from " + columns.getString(1) + " where " + columns.getString(2) + " = ?");
				ps.setString(1, NODE);
				ResultSet count = ps.executeQuery();
				if (count.next() && count.getInt(1) > 0)
					left.add(columns.getString(1));
			}
			// configurations_node holds the node under inaddressid, which the query above does not
			// search, so its location is checked instead.
			ResultSet location = conn.createStatement().executeQuery("select count(*) from configurations_node where location = 'h32loc'");
			if (location.next() && location.getInt(1) > 0)
				left.add("configurations_node");
		}
		return left;
	}
}
