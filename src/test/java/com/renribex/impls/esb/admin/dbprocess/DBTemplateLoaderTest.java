package com.renribex.impls.esb.admin.dbprocess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.InputStream;
import java.util.Properties;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.junit.Test;

import com.dc.esb.monitor.view.datasourceMng.DataSourceFileHelper;

public class DBTemplateLoaderTest {

	private static Properties console() throws Exception {
		Properties prop = new Properties();
		prop.setProperty("db.jdbc.driver", "org.sqlite.JDBC");
		prop.setProperty("db.jdbc.url", "jdbc:sqlite::memory:");
		prop.setProperty("db.jdbc.user", "esb");
		// The console file holds the password encoded. The & and < must come through encoding, the
		// XML template and decryption unchanged.
		prop.setProperty("db.jdbc.password", DataSourceFileHelper.encodePasswd("s3cret&<"));
		prop.setProperty("db.jdbc.datasource", "esbpool");
		return prop;
	}

	@Test
	public void proxoolTemplateHoldsThePasswordEncryptedAsDBConnectionDecryptsIt() throws Exception {
		InputStream in = DBTemplateLoader.loadConsoleProxool(console());
		Element proxool = new SAXReader().read(in).getRootElement().element("proxool");
		assertEquals("esbpool", proxool.elementText("alias"));
		assertEquals("jdbc:sqlite::memory:", proxool.elementText("driver-url"));
		String stored = null;
		for (Object o : proxool.element("driver-properties").elements("property")) {
			Element e = (Element) o;
			if ("password".equals(e.attributeValue("name")))
				stored = e.attributeValue("value");
		}
		// The template must not hold the password as given, and desDecrypt with this key must give
		// it back.
		assertFalse("s3cret&<".equals(stored));
		assertEquals("s3cret&<", DESKey.desDecrypt(stored, "DES_KEY_PLACEHOLDER"));
	}

	@Test
	public void consoleTemplateIsOneEsbmonitorAccessOfEveryProperty() throws Exception {
		Document doc = new SAXReader().read(DBTemplateLoader.loadConsoleConfig(console()));
		Element access = doc.getRootElement().element("access");
		assertEquals(DBConnection.DEFAULT_DBPROVIDER, access.attributeValue("name"));
		// One prop for each of the five properties set in console().
		assertEquals(5, access.elements("prop").size());
	}
}
