/*
 * Step that hands the message to an ExtendedProcess through the engine's process handler and tells
 * it to continue at currentIndex plus nextCount. It returns -1, leaving further progress to that
 * handler. A message that is stopped or carries an exception is not passed on, yet -1 is still
 * returned.
 */
package com.dc.esb.proxyservice.process.impl;

import com.dc.esb.proxyservice.extend.ExtendedProcess;
import com.dc.esb.proxyservice.impl.ProxyServiceEngin;
import com.dc.esb.proxyservice.message.ExchangeMessage;

public class DoProcess extends ToProcess {

    private ExtendedProcess process;

    public ExtendedProcess getProcess() {
        return process;
    }

    public void setProcess(ExtendedProcess process) {
        this.process = process;
    }

    public DoProcess(String id, int currentIndex) {
        super(id, currentIndex, null);
    }
    
    
	public DoProcess(String id, int nextCount, int currentIndex) {
		super(id,nextCount, currentIndex, null);
	}

	@Override
    public int getType() {
        return 8;
    }

    public long process(ExchangeMessage exchangeMessage) {
        if (!exchangeMessage.isStop() && exchangeMessage.getException() == null)
            ProxyServiceEngin.getProcessHandler().invoke(exchangeMessage, currentIndex + nextCount, this.id, process);
        return -1;
    }
    
    public String toString(){
		return "process_"+id+"_nextCount:"+nextCount+"_currentIndex:"+currentIndex+";Process:"+process;
	}
}
