/*
 * Loads a mailbox address from a properties-format body and applies logical-to-physical
 * ProviderURL mapping and the WebSphere override. It then either starts that mailbox on the router
 * or, when the properties name a service, sets the mailbox as that service's out address in the
 * client configuration. Both paths return SUCCESS; FAILED comes back only when ClientConfig access
 * throws one of the caught exceptions.
 */
package com.renribex.impls.esb.router;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.impls.logicAddressMapping.LogicAddressMappingManager;
import com.dc.esb.monitor.impls.was.client.LocationHolder;
import com.renribex.impls.esb.Address;
import com.renribex.impls.esb.ESBConfig;
import com.renribex.impls.esb.client.ClientConfig;
import com.renribex.interfaces.esb.AdminServiceException;
import com.renribex.interfaces.esb.IAddress;
import com.renribex.interfaces.esb.admin.ICompInvoker;
import com.renribex.interfaces.esb.client.IClientConfig;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Properties;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class AddMailBoxInvoker implements ICompInvoker {
	private static final MyLog log = MyLogHelper.getFactory().getLog(AddMailBoxInvoker.class);

	/**
	 * A body that cannot be read as properties is rethrown as AdminServiceException.
	 */
	public byte[] invoke(byte[] body, Properties headers) throws AdminServiceException {
		ByteArrayInputStream in = new ByteArrayInputStream(body);
		Properties addr = new Properties();
		try {
			addr.load(in);
		} catch (IOException e) {
			e.printStackTrace();
			throw new AdminServiceException(e);
		}

		String phsicUrl = LogicAddressMappingManager.getInstance().getPhsicAddress(addr.getProperty("ProviderURL"));					
		if(phsicUrl != null){
			log.debug("apply to address mapping : " + addr.getProperty("ProviderURL") + "--->" + phsicUrl);
			addr.setProperty("ProviderURL", phsicUrl);
		}
		
		// The usewas override applies only when JNDIContextFactory, compared ignoring case, is the
		// WebSphere naming factory; that property must be present here.
		if (ESBConfig.getConfig().getProperty("usewas") != null && "true".equalsIgnoreCase(ESBConfig.getConfig().getProperty("usewas")) ) {
			if (addr.getProperty("JNDIContextFactory").equalsIgnoreCase("com.ibm.websphere.naming.WsnInitialContextFactory"))				
				addr.setProperty("ProviderURL", LocationHolder.getInstance().getProviderUrl());
		}
		
		IAddress mailbox = new Address(addr);
		// Properties keys are case-sensitive, so only a lowercase "servicename" key selects the
		// client-config branch.
		Set keySet = addr.keySet();

		try {
			IClientConfig conf = ClientConfig.getInstance();
			if (!keySet.contains("servicename")) {

				MailboxManager manager = MailboxManager.getInstance();

				// A mailbox that already exists is only logged; both outcomes return SUCCESS.
				if (manager.hasExists(mailbox)) {
					if (log.isInfoEnabled()) {
						log.info("受控端[核心路由]已启动Mailbox:" + mailbox);
					}
					return ICompInvoker.SUCCESS;
				} else
					manager.addMailbox(mailbox);
				if (log.isInfoEnabled()) {
					log.info("受控端[核心路由]启动完成Mailbox:" + mailbox);
				}
				
				return ICompInvoker.SUCCESS;
			
			} else {
			
				String serviceName = "";
				serviceName = addr.getProperty("servicename");
				// An empty name skips the update but still logs and returns SUCCESS.
				if (!serviceName.equalsIgnoreCase(""))
					conf.getServices().getIServiceAddress(serviceName).setOutAddress(mailbox);
				if (log.isDebugEnabled()) {
					log.debug("Service " + serviceName + " outbox for client " + conf.getLocation() + " has been modified");
				}

				return ICompInvoker.SUCCESS;
			}

		} catch (IOException e) {
			if (log.isErrorEnabled()) {
				log.error(e, e);
			}
		} catch (SAXException e) {
			if (log.isErrorEnabled()) {
				log.error(e, e);
			}
		} catch (ParserConfigurationException e) {
			if (log.isErrorEnabled()) {
				log.error(e, e);
			}
		}

		return ICompInvoker.FAILED;
	}

	
}
