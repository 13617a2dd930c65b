/*
 * Wraps one MyBatis SqlSession as an ITransaction: commit and rollback pass straight to the
 * session, and begin does nothing.
 */
package com.dc.esb.monitor.transaction;

import com.dc.esb.monitor.transaction.interfaces.ITransaction;

import org.apache.ibatis.session.SqlSession;

public class IbatisTransaction implements ITransaction<SqlSession> {

	SqlSession session;
	TransactionManager manager;

	public void begin() {

	}

	public void commit() throws TransationException {
		session.commit();

	}

	public void close() throws TransationException {
		session.close();
		// Takes this object off the creating manager's stack, so a later currentTransaction no
		// longer returns it; createTransaction sets manager beforehand.
		manager.removeTransaction(this);

	}

	public SqlSession getSession() {
		return session;
	}

	public void rollback() throws TransationException {
		session.rollback();
	}

	public void setSession(SqlSession session) {
		this.session = session;
	}

	/**
	 * @return the manager
	 */
	TransactionManager getManager() {
		return manager;
	}

	/**
	 * @param manager
	 *            the manager to set
	 */
	void setManager(TransactionManager manager) {
		this.manager = manager;
	}

}
