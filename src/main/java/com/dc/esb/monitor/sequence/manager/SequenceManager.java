/*
 * Reads and advances one stored sequence, giving each operation its own transaction. Both methods
 * open a transaction, call SequenceSvc, commit, and return the value as a string. Any exception is
 * logged and yields null, and the transaction is closed in every case. Both methods are
 * synchronized on the instance, so calls on one manager run one at a time; the factory shares one
 * manager per name among its proxies.
 */
package com.dc.esb.monitor.sequence.manager;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.impls.beans.Sequence;
import com.dc.esb.monitor.impls.service.SequenceSvc;
import com.dc.esb.monitor.transaction.TransactionManagerFactory;
import com.dc.esb.monitor.transaction.TransationException;
import com.dc.esb.monitor.transaction.interfaces.ITransaction;

public class SequenceManager implements ISequenceManager {

	private static MyLog logger = MyLogHelper.getFactory().getLog(SequenceManager.class);
	/**
	 * Used by name in currentValue and passed whole to updateSequence in nextValue.
	 */
	private Sequence sequence;

	public SequenceManager(Sequence sequence) {
		this.sequence = sequence;
	}

	@Override
	public synchronized String currentValue() {
		ITransaction trans = null;
		try {
			trans = TransactionManagerFactory.getInstance().getTransactionManager().newTransaction();
			SequenceSvc querySvc = new SequenceSvc();
			Sequence newQ = querySvc.getSequence(sequence.getName());
			trans.commit();
			// A null result from the query throws here and is caught below, so the caller receives
			// null.
			return newQ.getValue() + "";
		} catch (Exception e) {
			logger.error(e, e);
		} finally {
			if (trans != null) {
				try {
					trans.close();
				} catch (TransationException e) {
					logger.error(e, e);
				}
			}
		}
		return null;
	}

	@Override
	public synchronized String nextValue() {
		ITransaction trans = null;
		try {
			trans = TransactionManagerFactory.getInstance().getTransactionManager().newTransaction();
			SequenceSvc querySvc = new SequenceSvc();
			// The new value comes from the returned Sequence, not from the stored field.
			Sequence newQ = querySvc.updateSequence(sequence);
			trans.commit();
			return newQ.getValue() + "";
		} catch (Exception e) {
			logger.error(e, e);
		} finally {
			if (trans != null) {
				try {
					trans.close();
				} catch (TransationException e) {
					logger.error(e, e);
				}
			}
		}
		return null;
	}

}
