package com.dc.esb.monitor.configImport;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Properties;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The configuration import run as its README command runs it: the shipped settings (in a deploy
 * path of the test's own, its jars folder there) and the console's install root. The legacy
 * platform's tables are created in the console database with two channels, two operations of type
 * 1 with sub-operations and one business service, and dropped after.
 */
public class ConfigImportTest {

	/**
	 * Each entry starts with its table name and a space; dropLegacyTables takes the name from the
	 * text before that space.
	 */
	private static final String[] LEGACY = {
			"confchannelcommtable (fs_chanid varchar(32), fs_chanunitcode varchar(16), channelcomm varchar(32),"
					+ " channelitem varchar(32), channelport varchar(16))",
			"ConfChannelInfoTable (fs_chanid varchar(32), fs_channame varchar(64))",
			"convmsgid2formulatable (fs_id varchar(32), unitcode varchar(16), fmltype varchar(1))",
			"confoperationinfotable (fs_oprcode varchar(32), fs_oprtype varchar(1), fs_svcid varchar(32),"
					+ " fs_svccode varchar(32), fs_svcunitlcode varchar(16))",
			"tranoperationtable (fs_oprcode varchar(32), fs_suboprindex int, fs_suboprcode varchar(32),"
					+ " fs_nextsuboprindex varchar(8), fs_gotonextsuboprindex varchar(8), fs_suboprresponsecode varchar(32))" };

	/**
	 * legacy_transfer has four sub-operations. debit goes on to 2, the CONDITION holds 4 and 3
	 * with response code 000000, credit goes to -1, and reverse has none. The two type 1
	 * operations are the proxies; legacy_account, of type 0, is the business service.
	 */
	private static final String[] ROWS = {
			"insert into confchannelcommtable values ('legacy_counter','0001','tcp','frame','9101'),"
					+ " ('legacy_web','0002','http','post','9102')",
			"insert into ConfChannelInfoTable values ('legacy_counter','Counter'), ('legacy_web','Web')",
			// the counter unpacks for its own unit and packs through the default unit
			"insert into convmsgid2formulatable values ('legacy_counter','0001','0'), ('legacy_counter','00000000','1')",
			"insert into confoperationinfotable values ('legacy_transfer','1',null,null,null), ('legacy_query','1',null,null,null),"
					+ " ('legacy_account','0','core','acct','0001')",
			"insert into tranoperationtable values ('legacy_transfer',1,'debit','2',null,null),"
					+ " ('legacy_transfer',2,'CONDITION','4','3','000000'), ('legacy_transfer',3,'credit','-1',null,null),"
					+ " ('legacy_transfer',4,'reverse',null,null,null), ('legacy_query',1,'account',null,null,null)",
			"insert into deployments (location, filepath, name, version) values ('local_out', '', 'legacy_account', '0')" };

	private static File deployPath;
	/**
	 * Loaded once from the shipped config.properties; connect takes the database URL, user and
	 * password from it.
	 */
	private static Properties settings = new Properties();
	private static StringWriter log = new StringWriter();

	@BeforeClass
	public static void legacyTables() throws Exception {
		deployPath = Files.createTempDirectory("configimport").toFile();
		new File(deployPath, "config").mkdirs();
		InputStream in = new FileInputStream("deploy/config/config.properties");
		settings.load(in);
		in.close();
		// The jars folder moves under the temporary deploy path, so the jars test writes only
		// there.
		settings.setProperty("jars.directory", new File(deployPath, "jars").getPath());
		OutputStream out = new FileOutputStream(new File(deployPath, "config/config.properties"));
		settings.store(out, null);
		out.close();
		// The copy written just above is the config/config.properties found under deploy_path.
		System.setProperty("deploy_path", deployPath.getPath());
		System.setProperty("com.dc.install_path", "deploy/configs/console");

		PropertyConfigurator.configure("deploy/config/log4j.properties");
		// SimpleLayout writes "LEVEL - message", the form the tests search for in log, e.g. "DEBUG
		// - unsupport command!".
		Logger.getLogger("com.dc.esb.monitor.configImport").addAppender(new WriterAppender(new SimpleLayout(), log));

		Connection conn = connect();
		Statement st = conn.createStatement();
		// what a broken run left
		dropLegacyTables(st);
		for (String table : LEGACY) {
			st.execute("create table " + table);
		}
		for (String row : ROWS) {
			st.execute(row);
		}
		conn.close();
	}

	@AfterClass
	public static void removeLegacyTables() throws Exception {
		Connection conn = connect();
		dropLegacyTables(conn.createStatement());
		conn.close();
	}

	/**
	 * Only the legacy tables are dropped; deployments is the console's own table, so only the
	 * test's row is removed from it.
	 */
	private static void dropLegacyTables(Statement st) throws Exception {
		for (String table : LEGACY) {
			st.execute("drop table if exists " + table.substring(0, table.indexOf(' ')));
		}
		st.execute("delete from deployments where name = 'legacy_account'");
	}

	private static Connection connect() throws Exception {
		return DriverManager.getConnection(settings.getProperty("db.jdbc.url"), settings.getProperty("db.jdbc.user"),
				settings.getProperty("db.jdbc.password"));
	}

	/**
	 * Each test starts with no scripts, so it reads only its own output, and the unknown command
	 * test can show that nothing was written.
	 */
	@Before
	public void noScripts() {
		script().delete();
		delScript().delete();
	}

	private static File script() {
		return new File(deployPath, "EsbConfig.sql");
	}

	private static File delScript() {
		return new File(deployPath, "DelEsbConfig.sql");
	}

	private static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void allWritesChannelsBusinessAndProxyServicesWithTheirDeletes() throws Exception {
		// Writes EsbConfig.sql and DelEsbConfig.sql into the deploy path.
		ConfigImport.main(new String[] { "all" });
		String sql = read(script());
		// the counter unpacks and packs, the web channel neither
		assertTrue(sql, sql.contains("insert into dataadapter(dataadapterid,dataadapter,adaptertype) values( 'legacy_counter_0001',"
				+ " 'ServiceIdentify|false|OTHER,MessageUnpackService|false|OTHER,ConsumerClientService|false|OTHER,"
				+ "MessagePackerService|false|OTHER', 'IN' );"));
		assertTrue(sql, sql.contains("values( 'legacy_web_0002', 'ServiceIdentify|false|OTHER,ConsumerClientService|false|OTHER', 'IN' );"));
		assertTrue(sql, sql.contains("insert into serviceinfo(serviceid,servicetype,contribution,prepared,location, description)"
				+ " values( 'legacy_counter_0001', 'CHANNEL', 'legacy_counter_0001', 'false', 'local_in', 'Counter_tcp_frame_9101' );"));
		assertTrue(sql, sql.contains("insert into deployments (location, filepath, name, filecontent, version)"
				+ " values( 'local_out', '', 'legacy_account', EMPTY_CLOB(), '0' );"));
		assertTrue(sql, sql.contains("values( 'legacy_account', 'MappingService|false|OTHER,MessagePackerService|false|OTHER,"
				+ "legacy_account|false|OTHER,MessageUnpackService|false|OTHER,MappingService|false|OTHER', 'OUT' );"));
		assertTrue(sql, sql.contains("insert into proxyservices (serviceid, contents, proxytype) values( 'legacy_transfer',"));
		assertTrue(sql, sql.contains("values( 'legacy_query', 'PROXY', 'legacy_query', 'false', 'local_out', '' );"));
		assertTrue(sql, sql.endsWith("commit;\n"));
		String del = read(delScript());
		assertTrue(del, del.contains("delete serviceinfo where serviceid='legacy_web_0002' and location='local_in';"));
		assertTrue(del, del.contains("delete deployments where name='legacy_account' and location ='local_out';"));
		assertTrue(del, del.contains("delete proxyservices where serviceid='legacy_transfer';"));
	}

	@Test
	public void jarsLoadsEachBusinessServicesJarIntoItsDeployment() throws Exception {
		File jars = new File(deployPath, "jars");
		jars.mkdirs();
		byte[] content = "the account's classes".getBytes(StandardCharsets.UTF_8);
		Files.write(new File(jars, "legacy_account.jar").toPath(), content);
		// not a name of word characters: left out
		Files.write(new File(jars, "legacy-account.jar").toPath(), new byte[] { 1 });
		// Only legacy_account.jar is loaded, into the deployments row that ROWS inserted.
		ConfigImport.main(new String[] { "jars" });
		Connection conn = connect();
		PreparedStatement ps = conn.prepareStatement("select filecontent, filepath from deployments where name = ?");
		ps.setString(1, "legacy_account");
		ResultSet rs = ps.executeQuery();
		assertTrue(rs.next());
		assertArrayEquals(content, rs.getBytes(1));
		// "system import" is the file path that the jars load sets.
		assertEquals("system import", rs.getString(2));
		conn.close();
		// log holds every message of the class's run so far, and none of them may be a failed
		// commit.
		assertFalse(log.toString(), log.toString().contains("commit failed"));
	}

	@Test
	public void convertEngineWritesTheProxyRoutesFromTheSubOperations() throws Exception {
		// Also writes EsbConfig.sql, built from the sub-operations in tranoperationtable.
		ConvertEngine.main(new String[0]);
		// legacy_transfer has four sub-operations: debit's stored 2 becomes nextIndex 1, while
		// credit's -1 and reverse's empty value become 4.
		String sql = read(script());
		// the next index is stored one-based; none, or -1, goes to the end (the sub-operation count)
		assertTrue(sql, sql.contains("<from id=\"node_0\" uri=\"nmd:legacy_transfer\"/>\n"
				+ "    <to id=\"node_1\" uri=\"nmd:debit\" serviceId=\"debit\" nextIndex=\"1\" params=\"\" returns=\"\"/>\n"
				+ "    <conditiongoto id=\"node_2\" offset=\"2\" otherwiseoffset=\"3\">\n"
				+ "      <myHeader paramsIndexes=\"\">000000</myHeader>\n"
				+ "    </conditiongoto>\n"
				+ "    <to id=\"node_3\" uri=\"nmd:credit\" serviceId=\"credit\" nextIndex=\"4\" params=\"\" returns=\"\"/>\n"
				+ "    <to id=\"node_4\" uri=\"nmd:reverse\" serviceId=\"reverse\" nextIndex=\"4\" params=\"\" returns=\"\"/>\n"));
		// legacy_query has one sub-operation, so its empty next index becomes nextIndex 1.
		assertTrue(sql, sql.contains("<from id=\"node_0\" uri=\"nmd:legacy_query\"/>\n"
				+ "    <to id=\"node_1\" uri=\"nmd:account\" serviceId=\"account\" nextIndex=\"1\" params=\"\" returns=\"\"/>\n"
				+ "  </route>"));
		assertTrue(sql, sql.contains("', 'out' );"));
		// ConvertEngine writes no channel services.
		assertFalse(sql, sql.contains("CHANNEL"));
		assertTrue(read(delScript()).contains("delete dataadapter where dataadapterid='legacy_query';"));
	}

	@Test
	public void anUnknownCommandIsAnsweredAndWritesNothing() throws Exception {
		ConfigImport.main(new String[] { "export" });
		// An unknown command is only logged, at DEBUG.
		assertTrue(log.toString(), log.toString().contains("DEBUG - unsupport command!"));
		assertFalse(script().exists());
		assertFalse(delScript().exists());
	}
}
