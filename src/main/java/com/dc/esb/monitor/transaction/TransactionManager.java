/*
 * Keeps a stack of open transactions for one thread, and the top entry counts as the current one.
 * currentTransaction reuses the top or lazily creates one, and newTransaction always pushes a
 * fresh session-backed transaction. IbatisTransaction.close takes each one back out through
 * removeTransaction.
 */
package com.dc.esb.monitor.transaction;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.dao.DAOFactory;
import com.dc.esb.monitor.transaction.interfaces.ITransaction;

import java.util.Stack;

public class TransactionManager {
    private static final MyLog logger = MyLogHelper.getFactory().getLog(
            TransactionManager.class);
    private Stack<ITransaction> trans = new Stack<ITransaction>();

    TransactionManager() {

    }

    public ITransaction currentTransaction(boolean isCreate) {
        if (trans.empty()) {
            if (isCreate) {
                trans.push(createTransaction());
                return trans.peek();
            } else {
                return null;
            }
        } else {
            return trans.peek();
        }
    }

    public ITransaction currentTransaction() {
        return currentTransaction(true);
    }

    /**
     * Stack.remove deletes the first equal element, here by identity, so a transaction can be
     * removed even when it is not on top.
     */
    void removeTransaction(ITransaction transaction) {
        trans.remove(transaction);
    }

    public ITransaction newTransaction() {
        ITransaction temp = createTransaction();
        trans.push(temp);
        return temp;
    }

    private ITransaction createTransaction() {
        IbatisTransaction temp = new IbatisTransaction();
        temp.setSession(DAOFactory.getInstance().newSqlSession());
        temp.setManager(this);
        return temp;
    }
}
