package com.dc.esb.monitor.dao.impl;

import com.dc.esb.monitor.transaction.TransactionManagerFactory;
import com.dc.esb.monitor.transaction.TransationException;
import com.dc.esb.monitor.transaction.interfaces.ITransaction;
import com.dc.esb.monitor.impls.beans.ServiceControl;

import java.util.List;

import org.apache.ibatis.session.SqlSession;

/**
 * Data access for service control rows, run through the session of the caller's transaction from
 * TransactionManagerFactory, or of one of their own when it opened none: the statements are those
 * of the console's MyBatis mapping (esbconsole/ibatis/ServiceControl.xml).
 */
public class ServiceControlDao {

    /**
     * The caller's open transaction, or null when it opened none: then each statement runs in a
     * transaction of its own, committed after a write (the screen's save and delete open none, the
     * REST resource opens one and commits it).
     */
    private ITransaction<SqlSession> open() {
        return TransactionManagerFactory.getInstance().getTransactionManager().currentTransaction(false);
    }

    /**
     * A transaction made here is owned by the calling method, which must close it in every path.
     */
    private ITransaction<SqlSession> own() {
        return TransactionManagerFactory.getInstance().getTransactionManager().newTransaction();
    }

    private void close(ITransaction<SqlSession> trans) {
        try {
            trans.close();
        } catch (TransationException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs one insert, update or delete; false on any exception.
     */
    private boolean write(String kind, String statement, Object parameter) {
        ITransaction<SqlSession> open = open();
        ITransaction<SqlSession> trans = open != null ? open : own();
        try {
            SqlSession session = trans.getSession();
            if ("insert".equals(kind)) {
                session.insert(statement, parameter);
            } else if ("update".equals(kind)) {
                session.update(statement, parameter);
            } else {
                // Any kind other than insert or update runs a delete.
                session.delete(statement, parameter);
            }
            // Commits only a transaction made here. An open one stays uncommitted until its owner
            // commits it.
            if (open == null) {
                trans.commit();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            // Closes only a transaction made here, whether the write succeeded or failed.
            if (open == null) {
                close(trans);
            }
        }
        return true;
    }

    /**
     * Reads never commit. Exceptions propagate, unlike in write, and a transaction made here is
     * still closed.
     */
    private List<ServiceControl> select(String statement, Object parameter) {
        ITransaction<SqlSession> open = open();
        ITransaction<SqlSession> trans = open != null ? open : own();
        try {
            return trans.getSession().selectList(statement, parameter);
        } finally {
            if (open == null) {
                close(trans);
            }
        }
    }

    public boolean add(ServiceControl control) {
        return write("insert", "addServiceControl", control);
    }

    public boolean delete(ServiceControl control) {
        return write("delete", "deleteServiceControl", control);
    }

    /**
     * The statement takes no parameter, so null is passed.
     */
    public boolean deleteAll() {
        return write("delete", "deleteAllServiceControl", null);
    }

    public List<ServiceControl> queryAll(ServiceControl control) {
        return select("selectServiceControl", control);
    }

    public List<ServiceControl> queryByQdxt(ServiceControl control) {
        return select("selectServiceControlByQdxt", control);
    }
}
