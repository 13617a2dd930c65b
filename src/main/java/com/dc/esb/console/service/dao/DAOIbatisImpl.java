package com.dc.esb.console.service.dao;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;

import java.util.List;

import org.apache.ibatis.session.SqlSession;

/**
 * Runs one mapped statement of the console's MyBatis mapping in the caller's session; the caller
 * commits or rolls back. Insert and update are true when they changed a row; delete runs once
 * for each parameter of the list and is true when all ran.
 */
public class DAOIbatisImpl<T> {
	private static final MyLog log = MyLogHelper.getFactory().getLog(DAOIbatisImpl.class);

	public boolean insert(String statement, SqlSession session, T param) {
		try {
			return session.insert(statement, param) > 0;
		} catch (Exception e) {
			log.error(statement + " failed", e);
			return false;
		}
	}

	public boolean update(String statement, SqlSession session, T param) {
		try {
			return session.update(statement, param) > 0;
		} catch (Exception e) {
			log.error(statement + " failed", e);
			return false;
		}
	}

	public boolean delete(String statement, SqlSession session, List<T> params) {
		try {
			for (T param : params) {
				session.delete(statement, param);
			}
			return true;
		} catch (Exception e) {
			log.error(statement + " failed", e);
			return false;
		}
	}
}
