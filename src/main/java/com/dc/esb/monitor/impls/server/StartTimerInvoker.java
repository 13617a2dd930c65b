/*
 * Sends a start-timer message to SystemAdminService through ConsumerClient, waiting up to the
 * fixed time from getWaitTime, and returns the reply. Each of the four caught exception types is
 * logged with its message only, no stack trace, and yields null; runtime exceptions propagate.
 */
package com.dc.esb.monitor.impls.server;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.renribex.impls.esb.client.ConsumerClient;
import com.renribex.interfaces.esb.AdminServiceException;
import com.renribex.interfaces.esb.UnknowServiceException;
import com.renribex.interfaces.esb.admin.ICompInvoker;
import com.renribex.interfaces.esb.client.IllegalAppHeaderException;

import java.util.Properties;

import javax.jms.JMSException;
import javax.naming.NamingException;

/**
 * 描述:将启动定时器的消息发送到SystemAdminService
 **/
public class StartTimerInvoker implements ICompInvoker {
	private static final MyLog log = MyLogHelper.getFactory().getLog(
			StartTimerInvoker.class);

	@Override
	public byte[] invoke(byte[] body, java.util.Properties headers)
			throws AdminServiceException {
		ConsumerClient client = ConsumerClient.getInstance();
		byte[] ret = null;
		try {
			ret = client.send("SystemAdminService", body, getWaitTime(),
					headers);
			if (log.isDebugEnabled()) {
				// Appending the byte array logs its type and identity hash, not its contents.
				log.debug("\u53d7\u63a7\u7aef\u54cd\u5e94:" + ret);
			}
			return ret;
		}

		catch (JMSException e2) {
			if (log.isErrorEnabled()) {
				log.error("JMS\u901a\u8baf\u5f02\u5e38:" + e2.getMessage());
			}
		} catch (UnknowServiceException e1) {
			if (log.isErrorEnabled()) {
				log.error("\u7ba1\u7406\u76d1\u63a7\u670d\u52a1\u672a\u627e\u5230:" + e1.getMessage());
			}
		} catch (NamingException e) {
			if (log.isErrorEnabled()) {
				log.error("JNDI\u67e5\u627e\u9519\u8bef:" + e.getMessage());
			}
		} catch (IllegalAppHeaderException e) {
			if (log.isErrorEnabled()) {
				log.error("\u65e0\u6548\u7684\u62a5\u6587\u5934:" + e.getMessage());
			}

		}

		return null;
	}

	/**
	 * Fixed wait of 30000 ms; the configured sleep time is not read.
	 */
	private long getWaitTime() {
		return 30000;
	}
}
