package com.dc.esb.monitor.dao.impl;

import com.dc.esb.monitor.transaction.TransactionManagerFactory;
import com.dc.esb.monitor.transaction.TransationException;
import com.dc.esb.monitor.transaction.interfaces.ITransaction;

import java.util.Map;

import org.apache.ibatis.session.SqlSession;

/**
 * Data access for log configuration rows (column maps), run through the session of the caller's
 * transaction from TransactionManagerFactory, or of one of their own when it opened none (the log
 * settings screen and REST resource open none), as ServiceControlDao does: the statements are those of
 * the console's MyBatis mapping (esbconsole/ibatis/LogConfig.xml).
 */
public class LogConfigDao {

    /**
     * Close failures are printed, not thrown, so they cannot replace the result that write
     * returns.
     */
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
        // A null answer means the caller opened no transaction. Only then is one made here, and
        // only then is it committed and closed, so a caller's own transaction is left for the
        // caller to commit.
        ITransaction<SqlSession> open = TransactionManagerFactory.getInstance().getTransactionManager().currentTransaction(false);
        ITransaction<SqlSession> trans = open != null ? open : TransactionManagerFactory.getInstance().getTransactionManager().newTransaction();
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
            if (open == null) {
                trans.commit();
            }
        } catch (Exception e) {
            // On failure the commit is never reached, so a transaction made here is closed
            // uncommitted in the finally block.
            e.printStackTrace();
            return false;
        } finally {
            if (open == null) {
                close(trans);
            }
        }
        return true;
    }

    public boolean add(Map logConfig) {
        return write("insert", "addLogConfig", logConfig);
    }

    public boolean update(Map logConfig) {
        return write("update", "updateLogConfig", logConfig);
    }
}
