/*
 * Stores and reads Sequence rows through MyBatis mapped statements, and every method takes its
 * SqlSession from the current transaction of the singleton transaction manager. add and delete
 * catch any exception, print its stack trace and return false, and they close the session in
 * finally whether or not the statement succeeded. update, queryAll and queryById let exceptions
 * propagate and do not close the session. update reads the row with "selectSequenceByIdForUpdate"
 * before running "updateSequence" and returns the copy it read, advanced by its step.
 */
package com.dc.esb.monitor.dao.impl;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.impls.beans.Sequence;
import com.dc.esb.monitor.transaction.TransactionManagerFactory;

import java.util.List;

import org.apache.ibatis.session.SqlSession;

public class SequenceDao {

    private static final MyLog log = MyLogHelper.getFactory().getLog(SequenceDao.class);
    public boolean add(Sequence sequence) {
        SqlSession session=null;
        try {
            session=(SqlSession) TransactionManagerFactory.getInstance()
                .getTransactionManager()
                .currentTransaction()
                .getSession();
            session.insert("addSequence", sequence);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        finally {
            if (session!=null) {
                session.close();
            }
        }
        return true;
    }

    public boolean delete(Sequence sequence) {
        SqlSession session=null;
        try {
            session=(SqlSession) TransactionManagerFactory.getInstance().getTransactionManager().currentTransaction().getSession();
            session.delete("deleteSequence", sequence);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        finally {
            if (session!=null) {
                session.close();
            }
        }
        return true;
    }

    public Sequence update(Sequence sequence) {
        SqlSession session=null;

            session=(SqlSession) TransactionManagerFactory.getInstance().getTransactionManager().currentTransaction().getSession();
            // The row is read before updateSequence runs, so newQ holds the stored state from
            // before this call's update.
            Sequence newQ = (Sequence) session.selectOne("selectSequenceByIdForUpdate", sequence);
            session.update("updateSequence", sequence);
            // Only the returned object is advanced, in memory: value 100 with step 5 returns 105.
            // If no row matches, newQ is null and this line throws NullPointerException.
            newQ.setValue(newQ.getValue()+newQ.getStep());
            return newQ;

    }

    public List<Sequence> queryAll(Sequence sequence) {
        SqlSession session=null;

            session=(SqlSession) TransactionManagerFactory.getInstance().getTransactionManager().currentTransaction().getSession();
            String sqlTemplate = "selectAllSequence";
            return session.selectList(sqlTemplate, sequence);

    }

    public Sequence queryById(String name) {
        SqlSession session=null;

            // MyBatis selectOne returns null when no row matches the name and throws when more
            // than one row matches.
            session=(SqlSession) TransactionManagerFactory.getInstance().getTransactionManager().currentTransaction().getSession();
            String sqlTemplate = "selectSequenceById";
            Sequence sequence=(Sequence) session.selectOne(sqlTemplate, name);
            return sequence;
     
    }

}
