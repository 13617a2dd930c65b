/*
 * Break step that returns the size of the process stack for the message's service id, so the
 * current stack run ends. It also sets doBreak on the message. LoopProcess reads that flag at its
 * next check, clears it and leaves the loop instead of starting another pass.
 */
package com.dc.esb.proxyservice.process.impl;

import com.dc.esb.proxyservice.ProcessManager;
import com.dc.esb.proxyservice.ProcessStack;
import com.dc.esb.proxyservice.message.ExchangeMessage;

/**
 *break语句作用是把跳出最近的循环,在esb中的循环都是多步骤的
 * 
 * 所以实现break功能,必须要把整个栈跳出
 *
 */
public class BreakProcess extends BaseProcess {
	
	public BreakProcess(String id){
		this.id = id;
	}
	
	public int getLength() {
		return 0;
	}

	public int getType() {
		return 10;
	}

	//break功能:将整个处理栈程序的索引跳到最后,并且将exchangeMessage的doBreak属性置true
	public long process(ExchangeMessage exchangeMessage) {
		String servicdeId = exchangeMessage.getServiceId();
		ProcessStack<com.dc.esb.proxyservice.process.Process> stack = ProcessManager.getProxyService(servicdeId);
		int size = stack.size();
		exchangeMessage.setDoBreak(true);
		return size;
	}
	
	public String toString(){
		return "break_"+id;
	}
	

}
