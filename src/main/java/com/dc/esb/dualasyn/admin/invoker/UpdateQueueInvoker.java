/*
 * Adds or deletes one inbox or outbox queue address on an admin request. The request bytes are
 * parsed as Properties naming commandtype, queuename, providerurl and optional sessioncount,
 * queuetype and locationDepended, which build an Address. Each change is applied first to the
 * AsynchronousMOMClient singleton and then recorded in Config, and outbox changes also start or
 * stop health detection on the address. Exceptions are logged and answered with FAILED.
 */
package com.dc.esb.dualasyn.admin.invoker;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.dualasyn.binding.BindingLauncher;
import com.dc.esb.dualasyn.impls.config.Address;
import com.dc.esb.dualasyn.impls.config.Config;
import com.dc.esb.dualasyn.impls.momclient.AsynchronousMOMClient;
import com.dc.esb.dualasyn.impls.momclient.HealthDetectImpl;
import com.dc.esb.dualasyn.impls.momclient.SynchroClientImpl;
import com.renribex.interfaces.esb.AdminServiceException;
import com.renribex.interfaces.esb.admin.ICompInvoker;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Properties;

public class UpdateQueueInvoker implements ICompInvoker{

	private MyLog log = MyLogHelper.getFactory().getLog(UpdateQueueInvoker.class);
	
	private static final String COMMAND_TYPE = "commandtype";
	
	private static final String PROVIDERURL = "providerurl";
	
	private static final String QUEUENAME = "queuename";
	
	private static final String SESSIONCOUNT = "sessioncount";
	
	private static final String QUEUETYPE = "queuetype";
	
	private static final String LOCATIONDEPEND = "locationDepended";

	@Override
	public byte[] invoke(byte[] request, Properties arg1)
			throws AdminServiceException{
		ByteArrayInputStream in = new ByteArrayInputStream(request);
		Properties pro = new Properties();
		try{
			pro.load(in);
			String type = pro.getProperty(COMMAND_TYPE);
			Address address = new Address();
			address.setQueueName(pro.getProperty(QUEUENAME));
			address.setServeruri(pro.getProperty(PROVIDERURL));
			// locationDepended is copied only when its value is false in any case; any other value
			// leaves the Address default.
			if(pro.containsKey(LOCATIONDEPEND) && pro.getProperty(LOCATIONDEPEND).equalsIgnoreCase("false")){
				address.setLocationDepended(pro.getProperty(LOCATIONDEPEND));
			}
			// session count property
			String property = pro.getProperty(SESSIONCOUNT);
			// A blank or unparsable sessioncount is ignored and the Address keeps its default
			// count.
			if(property!=null && property.trim().length()>0){
				try{
					int count = Integer.parseInt(property);
					address.setSessionCount( count);
				}catch (Throwable e) {
					e.printStackTrace();
				}
			}
			//whether current address is inbox listener
			boolean isInbox = pro.getProperty(QUEUETYPE)!=null && pro.getProperty(QUEUETYPE).trim().equalsIgnoreCase("in");
			AsynchronousMOMClient asynchronousMOMClient = (AsynchronousMOMClient)AsynchronousMOMClient.getInstance();
			// Only queuetype in, trimmed and in any case, selects the inbox path; a missing or
			// other value takes the outbox path. A missing commandtype throws
			// NullPointerException, caught below as FAILED, and a type other than add or delete
			// changes nothing yet returns SUCCESS.
			if(type.equalsIgnoreCase("add")){
				if(isInbox){
					if(log.isInfoEnabled()){
						log.info("begin to add inbox["+address+"]");
					}
					SynchroClientImpl instance = SynchroClientImpl.getInstance();
					// The inbox listener is an inner-class instance bound to the SynchroClientImpl
					// singleton.
					asynchronousMOMClient.addInbox(address, instance.new Listener());
					Config.getInstance().addInbox(address);
				}else{
					if(log.isInfoEnabled()){
                        log.info("begin to add outbox["+address+"]");
                    }
					asynchronousMOMClient.addOutbox(address);
					Config.getInstance().addOutbox(address);
					// Detection starts on a new outbox only when the monitor is on, whereas
					// deleting an outbox stops detection on it regardless.
					if (BindingLauncher.monitorIsOn()) {
						((HealthDetectImpl)HealthDetectImpl.getInstance()).startDetectOnAddress(address);
					}
				}
			}else if(type.equalsIgnoreCase("delete")){
				if(isInbox){
					if(log.isInfoEnabled()){
                        log.info("begin to delete inbox["+address+"]");
                    }
					asynchronousMOMClient.deleteInbox(address);
					Config.getInstance().deleteInbox(address);
				}else{
					if(log.isInfoEnabled()){
                        log.info("begin to delete outbox["+address+"]");
                    }
					asynchronousMOMClient.deleteOutbox(address);
					Config.getInstance().deleteOutbox(address);
					((HealthDetectImpl)HealthDetectImpl.getInstance()).stopDetectOnAddress(address);
				}
			}
			return SUCCESS;
		}catch (Exception e) {
			e.printStackTrace();
			log.error("invoke "+this+" failed!",e);
			return FAILED;
		}finally{
			if(in!=null){
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
