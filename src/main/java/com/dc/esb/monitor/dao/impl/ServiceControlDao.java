package com.dc.esb.monitor.dao.impl;

import com.dc.esb.monitor.transaction.TransactionManagerFactory;
import com.dc.esb.monitor.impls.beans.ServiceControl;

import java.util.List;

import org.apache.ibatis.session.SqlSession;

/**
 * Data access for service control rows, run through the session of the current transaction from
 * TransactionManagerFactory, as SequenceDao does: the statements are those of the console's MyBatis
 * mapping (esbconsole/ibatis/ServiceControl.xml).
 */
public class ServiceControlDao {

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

    public boolean add(ServiceControl control) {
        return write("insert", "addServiceControl", control);
    }

    public boolean delete(ServiceControl control) {
        return write("delete", "deleteServiceControl", control);
    }

    public boolean deleteAll() {
        return write("delete", "deleteAllServiceControl", null);
    }

    public List<ServiceControl> queryAll(ServiceControl control) {
        return session().selectList("selectServiceControl", control);
    }

    public List<ServiceControl> queryByQdxt(ServiceControl control) {
        return session().selectList("selectServiceControlByQdxt", control);
    }
}
