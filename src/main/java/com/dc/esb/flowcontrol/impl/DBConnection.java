/*
 * Opens a new JDBC connection on each call from the settings in DBConfig, registering the
 * configured driver class first and switching auto-commit on.
 */
package com.dc.esb.flowcontrol.impl;

import com.dc.esb.container.log.MyLog;
import com.renribex.impls.esb.admin.dbprocess.exception.DBException;
import com.dc.esb.container.log.MyLogHelper;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

public class DBConnection {

	private static final MyLog log = MyLogHelper.getFactory().getLog(DBConnection.class);

	public static Connection getConnection() throws DBException {
		if (log.isDebugEnabled()) {
			log.debug("create db connection start");
		}

		Connection conn = null;
		System.setProperty("jdbc.drivers", DBConfig.getConfig().getDriver());
		try {
			try {
				// A missing driver class is only logged here, and connecting still proceeds.
				Class.forName(DBConfig.getConfig().getDriver());
			} catch (ClassNotFoundException e) {
				log.debug("查找driver时ClassNotFoundException");
				e.printStackTrace();
			}

            // The caller owns the returned connection, since nothing here closes it; an SQL
            // failure is wrapped in a DBException.
            conn = DriverManager.getConnection(DBConfig.getConfig().getUrl(),
					DBConfig.getConfig().getUser(),
					DBConfig.getConfig().getPassword());
            conn.setAutoCommit(true);
			

		} catch (SQLException e) {
			log.debug("DBConnection获取数据库连接时SQL出错！");
			e.printStackTrace();
			throw new DBException("DBConnection获取数据库连接时SQL出错！", e);
		}

		if (log.isDebugEnabled()) {
			log.debug("create db connection end");
		}
		return conn;
	}

}
