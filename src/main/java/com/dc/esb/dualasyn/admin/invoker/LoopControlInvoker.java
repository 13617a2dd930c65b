/*
 * Isolates or recovers one queue address on an admin request. The request bytes are parsed as
 * Properties text holding command, providerurl, queue and an optional sessioncount, and these
 * build an Address that is checked against the QueueControllerImpl singleton. Isolating stops
 * health detection on the address before isolating it, while recovery restarts detection only when
 * BindingLauncher reports the monitor on. Repeating a command on an address already in that state
 * only logs and still returns SUCCESS.
 */
package com.dc.esb.dualasyn.admin.invoker;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.dualasyn.binding.BindingLauncher;
import com.dc.esb.dualasyn.impls.config.Address;
import com.dc.esb.dualasyn.impls.momclient.HealthDetectImpl;
import com.dc.esb.dualasyn.impls.momclient.QueueControllerImpl;
import com.dc.esb.dualasyn.interfaces.momclient.QueueController;
import com.renribex.interfaces.esb.AdminServiceException;
import com.renribex.interfaces.esb.admin.ICompInvoker;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class LoopControlInvoker implements ICompInvoker {

	private static final String COMMAND = "command";

	private static final String ISOLATE = "isolate";
	
	private static MyLog log = MyLogHelper.getFactory().getLog(LoopControlInvoker.class);
	
	static final String PROVIDERURL = "providerurl";
	
	static final String SESSIONCOUNT = "sessioncount";
	
	static final String QUEUE = "queue";

	private static final String RECOVERY = "recovery";
	
	/**
	 * Builds the queue text used in log lines with no separator between the parts, e.g.
	 * providerurl is:U and queue Q give "providerurl is:Uqueuename is:Q"; a missing key prints as
	 * null.
	 */
	private String getQueueStr(Properties pro) {
		StringBuffer buffer = new StringBuffer();
		buffer.append("providerurl is:");
		buffer.append(pro.getProperty(PROVIDERURL));
		buffer.append("queuename is:");
		buffer.append(pro.getProperty(QUEUE));
		return buffer.toString();
	}
	
	@Override
	public byte[] invoke(byte[] request, Properties arg1)
			throws AdminServiceException {
		if(log.isInfoEnabled()){
			log.info("通讯机开始执行回路控制命令。");
		}
		Properties pro = new Properties();
		InputStream in = null;
		try{
			in = new ByteArrayInputStream(request);
			pro.load(in);
			if(log.isInfoEnabled()){
				log.info("回路控制命令的内容为："+pro);
			}
			
			String command = pro.getProperty(COMMAND);
			String providerurl = pro.getProperty(PROVIDERURL);
			String queue = pro.getProperty(QUEUE);
			
			Address address = new Address();
			address.setQueueName(queue);
			address.setServeruri(providerurl);
			// session count property
			String property = pro.getProperty(SESSIONCOUNT);
			// A blank or non-numeric sessioncount is skipped, leaving the Address with its own
			// default count; the parse error is only printed and does not fail the command.
			if(property!=null && property.trim().length()>0){
				try{
					int count = Integer.parseInt(property);
					address.setSessionCount(count);
				}catch (Throwable e) {
					e.printStackTrace();
				}
			}
			QueueController queueController = QueueControllerImpl.getInstance();
			// A missing command property throws NullPointerException here, which the outer catch
			// turns into FAILED; a command that is neither isolate nor recovery falls through and
			// still returns SUCCESS.
			if(command.equalsIgnoreCase(ISOLATE)){
				// Only an address that is not yet isolated is touched, and detection on it is
				// stopped before isolate is called.
				if(! queueController.isolated(address)){
					((HealthDetectImpl)HealthDetectImpl.getInstance()).stopDetectOnAddress(address);
					queueController.isolate(address);
					if(log.isInfoEnabled()){
						log.info("隔离队列:"+getQueueStr(pro)+" 成功！");
					}
				} else {
					if(log.isInfoEnabled()){
						log.info("队列:"+getQueueStr(pro)+" 已经被隔离！");
					}
				}
			}else if(command.equalsIgnoreCase(RECOVERY)){
				if(queueController.isolated(address)){
					queueController.recovery(address);
					if (BindingLauncher.monitorIsOn()) {
						((HealthDetectImpl) HealthDetectImpl.getInstance())
								.startDetectOnAddress(address);
					}
					if(log.isInfoEnabled()){
						log.info("恢复队列:"+getQueueStr(pro)+" 成功！");
					}
				} else {
					if(log.isInfoEnabled()){
						log.info("队列:"+getQueueStr(pro)+" 没有被隔离，不需要恢复！");
					}
				}
			}
			if(log.isInfoEnabled()){
				log.info("通讯机执行回路控制命令结束！");
			}
			return SUCCESS;
		}catch (Throwable e) {
			e.printStackTrace();
			log.error("解析回路控制命令执行失败！",e);
		}finally{
			if(in!=null){
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return FAILED;
	}
}
