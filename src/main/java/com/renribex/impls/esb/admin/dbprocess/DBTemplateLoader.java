package com.renribex.impls.esb.admin.dbprocess;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.view.datasourceMng.DataSourceFileHelper;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * Builds dbconfig.xml and proxool.xml from the console's database properties (db.jdbc.driver,
 * db.jdbc.url, db.jdbc.user, db.jdbc.password, db.jdbc.datasource ...) when the install root has no
 * such file: one access entry named esbmonitor holding every property, and one proxool pool whose
 * alias is db.jdbc.datasource (esbmonitor when unset) and whose password (kept encrypted as
 * DBConnection decrypts an access entry's) is written encrypted as DBConnection reads the pool's.
 */
public class DBTemplateLoader {
	private static final MyLog log = MyLogHelper.getFactory().getLog(DBTemplateLoader.class);

	public static InputStream loadConsoleConfig(Properties prop) {
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><root><access name=\"");
		sb.append(DBConnection.DEFAULT_DBPROVIDER).append("\">");
		// Every property is written as a prop element, the password included. The order is
		// whatever stringPropertyNames returns.
		for (String key : prop.stringPropertyNames()) {
			sb.append("<prop name=\"").append(escape(key)).append("\">").append(escape(prop.getProperty(key)))
					.append("</prop>");
		}
		sb.append("</access></root>");
		return stream(sb);
	}

	public static InputStream loadConsoleProxool(Properties prop) {
		// A missing password becomes an empty one.
		String password = prop.getProperty("db.jdbc.password", "");
		try {
			// The stored password is decoded by DencodePasswd, then DES-encrypted. If either step
			// throws, the error is logged and the password is written as it came from the
			// properties.
			password = DESKey.desEncrypt(DataSourceFileHelper.DencodePasswd(password), "DES_KEY_PLACEHOLDER");
		} catch (Exception e) {
			log.error("encrypt proxool password error", e);
		}
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><something-else-entirely><proxool>");
		sb.append("<alias>").append(escape(prop.getProperty("db.jdbc.datasource", DBConnection.DEFAULT_DBPROVIDER)))
				.append("</alias>");
		sb.append("<driver-url>").append(escape(prop.getProperty("db.jdbc.url", ""))).append("</driver-url>");
		sb.append("<driver-class>").append(escape(prop.getProperty("db.jdbc.driver", ""))).append("</driver-class>");
		sb.append("<driver-properties>");
		sb.append("<property name=\"user\" value=\"").append(escape(prop.getProperty("db.jdbc.user", ""))).append("\"/>");
		sb.append("<property name=\"password\" value=\"").append(escape(password)).append("\"/>");
		sb.append("</driver-properties></proxool></something-else-entirely>");
		return stream(sb);
	}

	private static InputStream stream(StringBuilder sb) {
		return new ByteArrayInputStream(sb.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static String escape(String s) {
		// The & is replaced first, so the entities added after it are not escaped a second time.
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
