package com.dc.esb.monitor.view.logManager.bean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dc.esb.monitor.view.monitor.log.logSysConfig.BakLibConfigDBUtil;
import com.renribex.impls.esb.ESBConfig;
import com.renribex.impls.esb.admin.dbprocess.DBConnection;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.Arrays;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

/**
 * The log console's business log: for the selected adapter node, BusinessControl shows the lines of
 * its flow number that the local analyst finds in the platform logs of the backup library, whose
 * address the log console's database (schema, settings and SQL templates as shipped) holds.
 */
public class BusinessControlTest {

	@Test
	public void selectedNodeShowsItsPlatformLogLinesFromTheBackupLibrary() throws Exception {
		File root = Files.createTempDirectory("logconsole").toFile();
		FileUtils.copyDirectory(new File("deploy/logconsole/configs/loganalysis/conf"), new File(root, "conf"));
		File db = new File(root, "db");
		File dbconfig = new File(root, "conf/dbconfig.xml");
		FileUtils.write(dbconfig, FileUtils.readFileToString(dbconfig, "UTF-8")
				.replace("jdbc:derby:deploy/logconsole/db", "jdbc:derby:" + db.getAbsolutePath()), "UTF-8");
		File lib = new File(root, "backLibrary");
		new File(lib, "logapp/platform").mkdirs();
		Files.write(new File(lib, "logapp/platform/in[1].log").toPath(), Arrays.asList(
				"2012-04-23 14:07:53,120 INFO [flow-1] request", "2012-04-23 14:07:54,001 INFO [flow-2] request"));

		Connection c = DriverManager.getConnection("jdbc:derby:" + db.getAbsolutePath() + ";create=true");
		String schema = new String(Files.readAllBytes(new File("deploy/logconsole/sql/derby/logconsole.sql").toPath()),
				StandardCharsets.UTF_8).replaceAll("(?m)^--.*$", "");
		for (String statement : schema.split(";")) {
			if (statement.trim().length() > 0) {
				c.createStatement().execute(statement);
			}
		}
		PreparedStatement update = c.prepareStatement("update bak_lib_config set paramvalue = ? where paramname = 'bak_log_save_path'");
		update.setString(1, BakLibConfigDBUtil.encode(lib.getAbsolutePath()));
		update.execute();
		c.close();

		ESBConfig.setRoot(root.getAbsolutePath());
		DBConnection.init();

		BusinessLogBean bean = new BusinessLogBean();
		FlowNode node = new FlowNode();
		node.setFlowNode(true);
		node.setSerialNo("flow-1");
		bean.setSelectedNode(node);
		assertEquals(BusinessControl.INFO_PAGE, bean.getControl().relaseQuery());
		assertTrue(node.getPlatformLogContent(), node.getPlatformLogContent().contains("[flow-1] request"));
		assertFalse(node.getPlatformLogContent().contains("flow-2"));
	}
}
