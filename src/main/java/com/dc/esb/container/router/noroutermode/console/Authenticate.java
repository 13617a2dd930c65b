/*
 * Checks a user name and password against the username and password entries of
 * memoryQ_jmx.properties in the working directory, and lets a caller who passes that check replace
 * the password. The constructor loads the file once; later calls use only that in-memory copy, and
 * resetPassword rewrites the whole file.
 */
package com.dc.esb.container.router.noroutermode.console;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Properties;

public class Authenticate implements AuthenticateMBean {
	private Properties config = null;

	public Authenticate() {
		this.loadProp();
	}

	/**
	 * Returns true only when both stored values are non-empty and both arguments match exactly; a
	 * null argument gives false because equals is called on the stored value.
	 */
	public boolean checking(String userName, String password) {
		String user = this.config.getProperty("username");
		String pass = this.config.getProperty("password");
		if (null != user && user.length() > 0 && null != pass && pass.length() > 0) {
			if (user.equals(userName) && pass.equals(password))
				return true;
			else
				return false;
		} else {
			return false;
		}
	}

	public boolean resetPassword(String userName, String oldPW, String newPW) {
		if (!this.checking(userName, oldPW))
			return false;
		try {
			this.config.setProperty("password", newPW);

			// updateConfig catches its own exceptions, so true is returned even if the write
			// fails, with the new password kept in memory.
			this.updateConfig();

			return true;
		} catch (Exception e) {
			e.printStackTrace();

			return false;
		}

	}

	private void loadProp() {
		this.config = new Properties();
		InputStream inputStream = null;
		try {
			File file = new File("memoryQ_jmx.properties");
			if (!file.exists())
				file.createNewFile();
			else {
				inputStream = new FileInputStream(file);
				this.config.load(inputStream);
			}
			String user = this.config.getProperty("username");
			String pass = this.config.getProperty("password");
			// Missing or empty entries fall back to admin in memory only; they reach disk once
			// resetPassword stores the file.
			if ((null == user) || (user.equals("")))
				this.config.setProperty("username", "admin");
			if ((null == pass) || (pass.equals("")))
				this.config.setProperty("password", "admin");
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (null != inputStream)
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
		}
	}

	private void updateConfig() {
		OutputStream out = null;
		try {
			File propFile = new File("memoryQ_jmx.properties");
			out = new FileOutputStream(propFile);
			this.config.store(out, "update at " + new Date().getTime());
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (null != out)
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
		}
	}
}
