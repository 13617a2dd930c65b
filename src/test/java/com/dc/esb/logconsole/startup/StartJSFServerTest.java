package com.dc.esb.logconsole.startup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Arrays;

import org.apache.commons.io.FileUtils;
import org.apache.derby.tools.ij;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The log console's start as the README gives it, on a copy of deploy/logconsole whose database ij
 * creates from the shipped schema: the web application's StartJSFServer sets the default nodes of
 * that database (DefaultNodeConfig) and the start ends with no failure logged.
 */
public class StartJSFServerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void theStartSetsTheDatabasesDefaultNodes() throws Exception {
		File root = tmp.getRoot();
		File deploy = copyOfDeploy(root, freePort());
		Process console = start(root, new File(root, "console.log"));
		File logFile = new File(deploy, "logs/logconsole.log");
		String log = "";
		try {
			// Up to 600 polls 100 ms apart, one minute, for the start's closing line in
			// logs/logconsole.log.
			for (int i = 0; i < 600 && !log.contains("应用启动完成"); i++) {
				// A console that has died fails the test at once, with the log so far as the
				// message.
				assertTrue(log, console.isAlive());
				Thread.sleep(100);
				log = logFile.exists() ? new String(Files.readAllBytes(logFile.toPath()), StandardCharsets.UTF_8) : "";
			}
		} finally {
			// The console is ended and waited for before the temporary folder is deleted.
			console.destroy();
			console.waitFor();
		}
		// (?s) lets .* span lines. One line must name three local_ nodes, and the contains checks
		// make them local_in, local_out and local_router.
		assertTrue(log, log.matches("(?s).*设置默认节点 (local_\\w+ ){3}成功.*") && log.contains("local_in ") && log.contains("local_out ")
				&& log.contains("local_router "));
		assertFalse(log, log.contains("失败") || log.contains("无法获取SQL模板") || log.contains("NullPointerException"));
	}

	/**
	 * A copy of deploy/logconsole under root (with target linked beside it), Tomcat on port http and
	 * its database created by ij from the shipped schema.
	 */
	public static File copyOfDeploy(File root, int http) throws Exception {
		File deploy = new File(root, "deploy/logconsole");
		// Any file or folder named db, logs, backLibrary or work is skipped at every depth, so the
		// database is always made fresh below.
		FileUtils.copyDirectory(new File("deploy/logconsole"), deploy,
				f -> !Arrays.asList("db", "logs", "backLibrary", "work").contains(f.getName()));
		// The console is started from root, where its class path names target/classes and
		// target/lib.
		Files.createSymbolicLink(new File(root, "target").toPath(), new File("target").getAbsoluteFile().toPath());
		File catalina = new File(deploy, "middleware/tomcat/conf/catalina.properties");
		// Every "=8088" takes the given port; for example, http 49152 turns "=8088" into "=49152".
		FileUtils.write(catalina, FileUtils.readFileToString(catalina, "UTF-8").replace("=8088", "=" + http), "UTF-8");

		String db = "jdbc:derby:" + new File(deploy, "db").getAbsolutePath();
		Connection c = DriverManager.getConnection(db + ";create=true");
		ByteArrayOutputStream ijOut = new ByteArrayOutputStream();
		// runScript returns the count of failed statements; the ij output becomes the failure
		// message.
		int errors = ij.runScript(c, new FileInputStream(new File(deploy, "sql/derby/logconsole.sql")), "UTF-8", ijOut, "UTF-8");
		assertEquals(ijOut.toString("UTF-8"), 0, errors);
		c.close();
		// A Derby database shutdown throws SQLException even when it succeeds. The shutdown
		// releases the database so the console's own JVM can boot it.
		try {
			DriverManager.getConnection(db + ";shutdown=true");
		} catch (SQLException released) {
		}
		return deploy;
	}

	/** LogConsoleStartup LOGANALYSIS from root, as the README runs it, on free command and Derby ports. */
	public static Process start(File root, File out) throws Exception {
		// Relative paths resolve against root, the folder that copyOfDeploy filled.
		return new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
				"-Dcom.dc.esb.deploy_path=deploy/logconsole", "-Desb.command.port=" + freePort(),
				"-Dcom.dc.esb.derby.port=" + freePort(), "-cp",
				"deploy/logconsole/configs/loganalysis:target/classes:target/lib/*", LogConsoleStartup.class.getName(), "LOGANALYSIS")
				.directory(root).redirectErrorStream(true).redirectOutput(out).start();
	}

	public static int freePort() throws Exception {
		ServerSocket s = new ServerSocket(0);
		int port = s.getLocalPort();
		s.close();
		return port;
	}
}
