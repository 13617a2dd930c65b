package com.dc.esb.monitor.impls.server;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.renribex.impls.esb.ESBConfig;
import com.renribex.impls.esb.client.ConsumerClient;
import com.renribex.interfaces.esb.AdminServiceException;
import com.renribex.interfaces.esb.UnknowServiceException;
import com.renribex.interfaces.esb.admin.ICompInvoker;
import com.renribex.interfaces.esb.client.IllegalAppHeaderException;

import java.util.Properties;

import javax.jms.JMSException;
import javax.naming.NamingException;

/**
 * Relays the request unchanged to SystemAdminService. Every send failure is logged and turned into
 * a null return.
 */
public class DetectorInvoker implements ICompInvoker {
	private static final MyLog log = MyLogHelper.getFactory()
			.getLog(DetectorInvoker.class);

	@Override
	public byte[] invoke(byte[] body, Properties properties)
			throws AdminServiceException {
		ConsumerClient client = ConsumerClient.getInstance();
		try {
			// A configured sleep time of 0 is passed straight through, with no default applied
			// here.
			return client.send("SystemAdminService", body, ESBConfig
					.getConfig().getSleepTime(), properties);
		} catch (JMSException e) {
			if (log.isErrorEnabled()) {
				log.error("JMS通讯异常", e);
			}
		} catch (UnknowServiceException e) {
			if (log.isErrorEnabled()) {
				log.error("服务未找到", e);
			}
		} catch (NamingException e) {
			if (log.isErrorEnabled()) {
				log.error(e);
			}
		} catch (IllegalAppHeaderException e) {
			if (log.isErrorEnabled()) {
				log.error("消息头设置错误", e);
			}
		}
		return null;
	}

}
