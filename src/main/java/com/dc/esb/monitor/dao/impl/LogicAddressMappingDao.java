package com.dc.esb.monitor.dao.impl;

import com.dc.esb.monitor.transaction.TransactionManagerFactory;
import com.dc.esb.monitor.impls.beans.LogicAddressMapping;

import java.util.List;

import org.apache.ibatis.session.SqlSession;

/**
 * Data access for logic to physical address mappings, run through the session of the current transaction from
 * TransactionManagerFactory, as SequenceDao does: the statements are those of the console's MyBatis
 * mapping (esbconsole/ibatis/LogicAddressMapping.xml).
 */
public class LogicAddressMappingDao {

    /**
     * Every statement runs in the current transaction's session, and nothing here commits or
     * closes it. The caller must open the transaction and commit the writes.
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
            if ("insert".equals(kind)) {
                session.insert(statement, parameter);
            } else if ("update".equals(kind)) {
                session.update(statement, parameter);
            } else {
                // Any kind other than insert or update runs a delete.
                session.delete(statement, parameter);
            }
        } catch (Exception e) {
            // The error is swallowed and the caller's transaction is left as it is, so the caller
            // decides whether to roll back on false.
            e.printStackTrace();
            return false;
        }
        return true;
    }

    public boolean add(LogicAddressMapping mapping) {
        return write("insert", "addLogicAddressMapping", mapping);
    }

    public boolean update(LogicAddressMapping mapping) {
        return write("update", "updateLogicAddressMapping", mapping);
    }

    /**
     * False when nothing matched, so the caller can tell a missing row.
     */
    public boolean delete(LogicAddressMapping mapping) {
        try {
            // This is the number of rows deleted, so a mapping that matched nothing gives false
            // just as an error does.
            return session().delete("deleteLogicAddressMapping", mapping) > 0;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Reads are not wrapped in a try, so their exceptions reach the caller, unlike those of the
     * writes.
     */
    public List<LogicAddressMapping> queryAll(LogicAddressMapping mapping) {
        return session().selectList("selectLogicAddressMapping", mapping);
    }

    public LogicAddressMapping queryById(String logicUrl) {
        return (LogicAddressMapping) session().selectOne("selectLogicAddressMappingById", logicUrl);
    }

    public LogicAddressMapping queryByLogic(String logicAddressId) {
        return (LogicAddressMapping) session().selectOne("selectLogicAddressMappingByLogic", logicAddressId);
    }

    public LogicAddressMapping queryByPhsic(String phsicAddressId) {
        return (LogicAddressMapping) session().selectOne("selectLogicAddressMappingByPhsic", phsicAddressId);
    }
}
