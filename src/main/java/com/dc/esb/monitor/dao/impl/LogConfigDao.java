package com.dc.esb.monitor.dao.impl;

import com.dc.esb.monitor.transaction.TransactionManagerFactory;

import java.util.Map;

import org.apache.ibatis.session.SqlSession;

/**
 * Data access for log configuration rows (column maps), run through the session of the current transaction from
 * TransactionManagerFactory, as SequenceDao does: the statements are those of the console's MyBatis
 * mapping (esbconsole/ibatis/LogConfig.xml).
 */
public class LogConfigDao {

    private SqlSession session() {
        return (SqlSession) TransactionManagerFactory.getInstance().getTransactionManager()
                .currentTransaction().getSession();
    }

    /**
     * Runs one insert, update or delete; false on any exception.
     */
    private boolean write(String kind, String statement, Object parameter) {
        try {
            SqlSession session = session();
            if ("insert".equals(kind)) {
                session.insert(statement, parameter);
            } else if ("update".equals(kind)) {
                session.update(statement, parameter);
            } else {
                session.delete(statement, parameter);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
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
