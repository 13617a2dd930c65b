/*
 * Loop head step. While the predicate matches and no break is pending, it starts one pass of the
 * named branch in a LoopRunnable and returns -1, leaving progress to that pass. When the predicate
 * fails or doBreak is set, it returns nextCount to step past the loop and clears doBreak so a
 * later loop is not affected. The runnable goes to the engine's ExecutorService when one exists,
 * otherwise to a new thread.
 */
package com.dc.esb.proxyservice.process.impl;

import com.dc.esb.proxyservice.CallSubProxy;
import com.dc.esb.proxyservice.impl.ProxyServiceEngin;
import com.dc.esb.proxyservice.message.ExchangeMessage;
import com.dc.esb.proxyservice.predicate.Predicate;
import com.dc.esb.proxyservice.utils.LoopRunnable;

import java.util.concurrent.ExecutorService;

public class LoopProcess extends BaseProcess{

	private String branchName;
	private int length = 0;
	private int currentIndex = -1;
	private int nextCount = 1;
	private CallSubProxy callsub;
	
	public Predicate<ExchangeMessage> getP() {
		return p;
	}

	public void setP(Predicate<ExchangeMessage> p) {
		this.p = p;
	}

	public CallSubProxy getCallsub() {
		return callsub;
	}

	public void setCallsub(CallSubProxy callsub) {
		this.callsub = callsub;
	}

	private Predicate<ExchangeMessage> p;
	public LoopProcess(String id,String branchName,int currentIndex){
		this.id = id;
		this.branchName = branchName;
		this.currentIndex = currentIndex;
	}
	
	public LoopProcess(String id,String branchName,int currentIndex, int nextCount){
		this.id = id;
		this.branchName = branchName;
		this.currentIndex = currentIndex;
		this.nextCount = nextCount;
	}
	
	public int getLength() {
		return 0;
	}

	public int getType() {
		return 4;
	}

	public long process(ExchangeMessage exchangeMessage) {
		boolean doBreak = exchangeMessage.getDoBreak();
		// A pending break exits even while the condition still holds; the predicate is still
		// evaluated first in either case.
		if(!p.matches(exchangeMessage) || doBreak){
			if(doBreak){
				exchangeMessage.setDoBreak(false);//once跳出,标志得改回false
			}
			return nextCount;
		}else{
			// The pass starts from the message's own index, not from currentIndex.
			LoopRunnable lpr=new LoopRunnable(exchangeMessage,branchName,exchangeMessage.getIndex(),getCallsub());
			ExecutorService es = ProxyServiceEngin.getInstance().getEs();
			if(es==null){
				Thread t=new Thread(lpr);
				t.start();
			}else{
				es.execute(lpr);
			}
			return -1;
		}
		
	}
	
	public String toString(){
		return "loop_"+id+"_currentIndex:"+currentIndex+"_nextCount:"+nextCount;
	}

}
