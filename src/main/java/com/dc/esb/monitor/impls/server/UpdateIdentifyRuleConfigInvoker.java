/*
 * Relays an identify-rule update to SystemAdminService through ConsumerClient and returns the
 * reply. The wait is the configured sleep time, used even when it is 0.
 */
package com.dc.esb.monitor.impls.server;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.renribex.impls.esb.ESBConfig;
import com.renribex.impls.esb.client.ConsumerClient;
import com.renribex.interfaces.esb.AdminServiceException;
import com.renribex.interfaces.esb.admin.ICompInvoker;

import java.util.Properties;

import javax.jms.JMSException;

public class UpdateIdentifyRuleConfigInvoker implements ICompInvoker {

	private static final MyLog log = MyLogHelper.getFactory().getLog(
			UpdateIdentifyRuleConfigInvoker.class);
	@Override
	public byte[] invoke(byte[] body, Properties headers)
			throws AdminServiceException {
		ConsumerClient client = ConsumerClient.getInstance();
		try {
			return client.send("SystemAdminService", body,
					ESBConfig.getConfig().getSleepTime(), headers);
		} catch (JMSException e1) {
			if (log.isErrorEnabled()) {
				log.error(e1, e1);
			} 
		}catch (Exception e) {
			if (log.isErrorEnabled()) {
				log.error("更新识别规则失败！" + e, e);
			}
		}
		return null;
	}
}
