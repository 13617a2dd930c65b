package com.dc.esb.monitor.dao.impl;

import com.dc.esb.monitor.transaction.TransactionManagerFactory;
import com.dc.esb.monitor.components.IbatisPaginatorList;
import com.dc.esb.monitor.impls.beans.AdapterType;

import java.util.HashMap;
import java.util.List;

import org.apache.ibatis.session.SqlSession;

/**
 * Data access for adapter types, run through the session of the current transaction from
 * TransactionManagerFactory, as SequenceDao does: the statements are those of the console's MyBatis
 * mapping (esbconsole/ibatis/AdapterType.xml).
 */
public class AdapterTypeDao {

    /**
     * Nothing here commits or closes the session; the transaction that owns it does.
     */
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
            // Any kind other than insert or update runs as a delete.
            if ("insert".equals(kind)) {
                session.insert(statement, parameter);
            } else if ("update".equals(kind)) {
                session.update(statement, parameter);
            } else {
                session.delete(statement, parameter);
            }
        } catch (Exception e) {
            // The error is printed and turned into false; the transaction's state is left to its
            // owner.
            e.printStackTrace();
            return false;
        }
        return true;
    }

    public boolean add(AdapterType adapterType) {
        return write("insert", "addAdapterType", adapterType);
    }

    public boolean delete(AdapterType adapterType) {
        return write("delete", "deleteAdapterType", adapterType);
    }

    public boolean deleteAll() {
        return write("delete", "deleteAllAdapterType", null);
    }

    public List<AdapterType> queryAll(AdapterType adapterType) {
        // Runs the same statement with the same bean as queryByProperties, so both give the same
        // rows; exceptions here are not caught.
        return session().selectList("selectAdapterType", adapterType);
    }

    public List<AdapterType> queryByProperties(AdapterType adapterType) {
        return session().selectList("selectAdapterType", adapterType);
    }

    /**
     * A page list over selectAdapterType with the given parameters.
     */
    public IbatisPaginatorList queryForPage(HashMap parameter) {
        // Only sets the statement and parameter; no query runs in this method.
        IbatisPaginatorList list = new IbatisPaginatorList();
        list.setStatement("selectAdapterType");
        list.setParameter(parameter);
        return list;
    }
}
