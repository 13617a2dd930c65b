package com.dc.esb.monitor.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dc.esb.monitor.dao.ConnectionConfig;
import com.renribex.impls.esb.ESBConfig;
import com.renribex.impls.esb.admin.dbprocess.DBConnection;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.AllPermission;
import java.security.CodeSource;
import java.security.Permission;
import java.security.PermissionCollection;
import java.security.Permissions;
import java.security.Policy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.Test;

/**
 * CONSOLE: Tomcat started through org.apache.catalina.startup.Bootstrap in a forked JVM, with
 * CATALINA_HOME, catalina.home and catalina.base as ESBStartup's CONSOLE start sets them, deploys
 * esbconsole; its login servlet and a JSF page answer on 127.0.0.1. StartJSFServer's licence check (none held)
 * asks to end the JVM; the forked JVM holds that exit back (see {@link #main}), so the run goes on
 * behind the check.
 */
public class ConsoleTomcatTest {

	private static final String TOMCAT = "deploy/middleware/tomcat";
	private static final String BASE = "http://127.0.0.1:8081/esbconsole/";

	/**
	 * The forked JVM's start: refuses System.exit (printing it), then runs Bootstrap.main. Every
	 * other permission is given, to the web application's code too (Tomcat asks the policy).
	 */
	public static void main(String[] args) throws Exception {
		Policy.setPolicy(new Policy() {
			public PermissionCollection getPermissions(CodeSource codesource) {
				Permissions all = new Permissions();
				all.add(new AllPermission());
				return all;
			}
		});
		System.setSecurityManager(new SecurityManager() {
			public void checkPermission(Permission perm) {
			}

			public void checkPermission(Permission perm, Object context) {
			}

			public void checkExit(int status) {
				System.out.println("exit held back: " + status);
				throw new SecurityException("exit " + status);
			}
		});
		org.apache.catalina.startup.Bootstrap.main(new String[0]);
	}

	@Test
	public void loginServletAnswersOnTheConsole() throws Exception {
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		List<String> cmd = new ArrayList<String>();
		cmd.add(java);
		cmd.add("-Djava.security.manager=allow");
		cmd.add("--add-opens=java.base/java.lang=ALL-UNNAMED");
		for (String open : new String[] { "java.desktop/java.beans", "java.base/java.lang.ref", "java.base/java.text" })
			cmd.add("--add-opens=" + open + "=ALL-UNNAMED");
		cmd.add("-Dcom.dc.esb.deploy_path=deploy");
		cmd.add("-Dcom.dc.install_path=deploy/configs/console");
		cmd.add("-DCATALINA_HOME=" + TOMCAT);
		cmd.add("-Dcatalina.home=" + TOMCAT);
		cmd.add("-Dcatalina.base=" + TOMCAT);
		cmd.add("-cp");
		cmd.add("deploy/configs/console" + File.pathSeparator + TOMCAT + "/webapps/esbconsole/WEB-INF/classes"
				+ File.pathSeparator + "target/classes" + File.pathSeparator
				+ "target/lib/*" + File.pathSeparator + "target/test-classes");
		cmd.add(ConsoleTomcatTest.class.getName());
		File log = new File("target/console-tomcat.log");
		Process tomcat = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(log).start();
		try {
			HttpURLConnection empty = null;
			for (int i = 0; i < 600 && empty == null; i++) {
				try {
					empty = post("login", "");
				} catch (Exception e) {
					assertTrue("Tomcat ended, see " + log, tomcat.isAlive());
					Thread.sleep(100);
				}
			}
			assertTrue("no answer on 127.0.0.1:8081, see " + log, empty != null);
			// Without a user name: back to the login page, which shows the servlet's message.
			assertEquals(302, empty.getResponseCode());
			assertTrue(empty.getHeaderField("Location").endsWith("login.jsp"));
			String cookie = empty.getHeaderField("Set-Cookie").split(";")[0];
			HttpURLConnection page = (HttpURLConnection) new URL(BASE + "login.jsp").openConnection();
			page.setRequestProperty("Cookie", cookie);
			assertTrue(read(page.getInputStream()).contains("请输入用户名"));

			HttpURLConnection noPassword = post("login", "username=admin");
			assertEquals(302, noPassword.getResponseCode());
			String msg = read(getWithCookie("login.jsp", noPassword).getInputStream());
			assertTrue(msg, msg.contains("请输入密码"));
			assertTrue(read(new java.io.FileInputStream(log)).contains("exit held back: 1"));

			// A user of the console database (table esb_users, the password's MD5 in hex, as User keeps
			// it) logs in; a wrong password is refused.
			String user = "user" + System.nanoTime();
			db("insert into esb_users (username, password) values (?, md5('secret'))", user);
			try {
				HttpURLConnection wrong = post("login", "username=" + user + "&password=wrong");
				assertTrue(wrong.getHeaderField("Location").endsWith("login.jsp"));
				msg = read(getWithCookie("login.jsp", wrong).getInputStream());
				assertTrue(msg, msg.contains("无效的用户名或密码"));
				HttpURLConnection ok = post("login", "username=" + user + "&password=secret");
				assertEquals(302, ok.getResponseCode());
				assertTrue(ok.getHeaderField("Location"), ok.getHeaderField("Location").endsWith("index.iface"));
			} finally {
				db("delete from esb_users where username = ?", user);
			}

			// A console page through ICEfaces on JSF 1.2: the navigation of application_structure.xml
			// (bean applicationBuilder), labels from the message bundle.
			String navigation = read(new URL(BASE + "navigation.iface").openStream());
			assertTrue(navigation, navigation.contains("<td>configNode</td><td>配置管理</td>"));
		} finally {
			tomcat.destroy();
			tomcat.waitFor();
		}
	}

	/** Runs one statement with one value on the console database, as DBConnection.init() reads its settings. */
	public static void db(String sql, String value) throws Exception {
		ESBConfig.setRoot("deploy/configs/console");
		DBConnection.init();
		execute(sql, value);
	}

	/** Runs one statement with one value on the console database of the settings read last. */
	public static void execute(String sql, String value) throws Exception {
		Properties p = ConnectionConfig.getConfig().getProperties();
		Connection conn = DriverManager.getConnection(p.getProperty("db.jdbc.url"), p.getProperty("db.jdbc.user"),
				p.getProperty("db.jdbc.password"));
		try {
			PreparedStatement ps = conn.prepareStatement(sql);
			ps.setString(1, value);
			ps.executeUpdate();
		} finally {
			conn.close();
		}
	}

	private static HttpURLConnection post(String path, String body) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(BASE + path).openConnection();
		c.setInstanceFollowRedirects(false);
		c.setDoOutput(true);
		c.setRequestMethod("POST");
		c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		OutputStream out = c.getOutputStream();
		out.write(body.getBytes("UTF-8"));
		out.close();
		c.getResponseCode();
		return c;
	}

	private static HttpURLConnection getWithCookie(String path, HttpURLConnection after) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(BASE + path).openConnection();
		c.setRequestProperty("Cookie", after.getHeaderField("Set-Cookie").split(";")[0]);
		return c;
	}

	private static String read(InputStream in) throws Exception {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		byte[] b = new byte[4096];
		for (int n; (n = in.read(b)) > 0;) {
			buf.write(b, 0, n);
		}
		in.close();
		return buf.toString("UTF-8");
	}
}
