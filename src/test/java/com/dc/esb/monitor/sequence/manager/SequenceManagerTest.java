package com.dc.esb.monitor.sequence.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.dc.esb.monitor.dao.ConnectionConfig;
import com.dc.esb.monitor.sequence.handler.ISequenceHandler;
import com.dc.esb.monitor.view.ConsoleTomcatTest;
import com.renribex.impls.esb.ESBConfig;
import com.renribex.impls.esb.admin.dbprocess.DBConnection;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Sequences of the console database (MySQL on MariaDB, set up by .ci/run) through DAOFactory's MyBatis
 * sessions, with the console's JDBC settings that DBConnection.init() hands to ConnectionConfig.
 */
public class SequenceManagerTest {

	/**
	 * DBConnection.init reads the console's JDBC settings under this root. addSequence reads them
	 * back from ConnectionConfig, so the root is set first.
	 */
	@BeforeClass
	public static void consoleDatabase() throws Exception {
		ESBConfig.setRoot("deploy/configs/console");
		DBConnection.init();
	}

	/** A stored sequence (the console stores them; SequenceSvc only reads and steps them). */
	private static String addSequence(long value, long step) throws Exception {
		Properties p = ConnectionConfig.getConfig().getProperties();
		// nanoTime keeps the names of separate runs apart in the shared database.
		String name = "seq" + System.nanoTime();
		Connection conn = DriverManager.getConnection(p.getProperty("db.jdbc.url"), p.getProperty("db.jdbc.user"),
				p.getProperty("db.jdbc.password"));
		try {
			// The row goes in over plain JDBC, not through the manager under test.
			PreparedStatement ps = conn.prepareStatement("insert into esb_sequence (name, value, step) values (?, ?, ?)");
			ps.setString(1, name);
			ps.setLong(2, value);
			ps.setLong(3, step);
			ps.executeUpdate();
		} finally {
			conn.close();
		}
		return name;
	}

	@Test
	public void nextValueStepsTheStoredSequenceAndCurrentValueReadsIt() throws Exception {
		String name = addSequence(10, 5);
		ISequenceManager manager = SequenceManagerFactory.getInstance().getSequenceManager(name);
		// Each nextValue adds the step to the stored value: 10 + 5 = 15, then 15 + 5 = 20.
		assertEquals("15", manager.nextValue());
		assertEquals("20", manager.nextValue());
		// A second manager from the factory reads the stored 20 without stepping it.
		assertEquals("20", SequenceManagerFactory.getInstance().getSequenceManager(name).currentValue());
		ConsoleTomcatTest.db("delete from esb_sequence where name = ?", name);
	}

	@Test
	public void handlerShapesTheValueAndAnUnknownNameHasNoManager() throws Exception {
		// Value 0 and step 1 give 1, which the handler turns into "ID1".
		String name = addSequence(0, 1);
		ISequenceManager manager = SequenceManagerFactory.getInstance().getSequenceManager(name, new ISequenceHandler() {
			public String processor(String value) {
				return "ID" + value;
			}
		});
		assertEquals("ID1", manager.nextValue());
		ConsoleTomcatTest.db("delete from esb_sequence where name = ?", name);
		// A name with no stored row gives null, not a manager.
		assertNull(SequenceManagerFactory.getInstance().getSequenceManager("no_such_sequence"));
	}
}
