/*
 * Continue step that returns the size of the process stack for the message's service id, which
 * moves the stack index to its end. Unlike BreakProcess it leaves doBreak unset, so LoopProcess
 * tests its predicate again.
 */
package com.dc.esb.proxyservice.process.impl;

import com.dc.esb.proxyservice.ProcessManager;
import com.dc.esb.proxyservice.ProcessStack;
import com.dc.esb.proxyservice.message.ExchangeMessage;

/**
 *将循环跳出,在esb中的循环都是多步骤的
 * 
 * 所以实现continue语句,必须要把整个栈跳出
 *
 */
public class ContinueProcess extends BaseProcess {
	
	public ContinueProcess(String id){
		this.id = id;
	}
	
	public int getLength() {
		return 0;
	}

	public int getType() {
		return 11;
	}

	//continue作用:将整个栈程序栈处理索引跳到最后
	public long process(ExchangeMessage exchangeMessage) {
		String servicdeId = exchangeMessage.getServiceId();
		ProcessStack<com.dc.esb.proxyservice.process.Process> stack = ProcessManager.getProxyService(servicdeId);
		return stack.size();
	}
	
	public String toString(){
		return "continue_"+id;
	}
	

}
