/*
 * JSF phase listener that runs once the invoke-application phase of a request ends. It closes any
 * transactions the shared transaction manager still reports as current and logs a warning for each
 * one it closes.
 */
package com.dc.esb.monitor.view;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.transaction.TransactionManager;
import com.dc.esb.monitor.transaction.TransactionManagerFactory;
import com.dc.esb.monitor.transaction.TransationException;
import com.dc.esb.monitor.transaction.interfaces.ITransaction;

import javax.faces.event.PhaseEvent;
import javax.faces.event.PhaseId;
import javax.faces.event.PhaseListener;

public class TransactionListener implements PhaseListener {


	/**
	 * Needed because PhaseListener is Serializable.
	 */
	private static final long serialVersionUID = -6441032233139752486L;
	private static final MyLog logger = MyLogHelper.getFactory().getLog(TransactionListener.class);
	
	@Override
	public void afterPhase(PhaseEvent event) {
	    TransactionManager manager = TransactionManagerFactory.getInstance().getTransactionManager();
	    ITransaction trans = null;

	    // Repeats until no current transaction remains, since several may be nested; if close
	    // fails, the loop stops rather than retrying the same transaction.
	    while((trans = manager.currentTransaction(false)) != null) {
	      try {
	        trans.close();
	        logger.warn("存在没有关闭的事务，系统自动将其关闭");
	      } catch(TransationException ex) {
	    	  logger.error("自动关闭事务异常",ex);
	    	  break;
	      }
	    }
	}

	@Override
	public void beforePhase(PhaseEvent event) {

	}

	@Override
	public PhaseId getPhaseId() {
		// Restricts both callbacks to the invoke-application phase; beforePhase does nothing.
		return PhaseId.INVOKE_APPLICATION;
	}

}
