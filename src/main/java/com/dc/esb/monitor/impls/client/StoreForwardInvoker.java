package com.dc.esb.monitor.impls.client;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.service.StoreForwardService;
import com.dc.esb.monitor.impls.util.NewConvertUtil;
import com.renribex.interfaces.esb.AdminServiceException;
import com.renribex.interfaces.esb.admin.ICompInvoker;

import java.util.Properties;

/**
 * The store-forward node's receiver of the console's STOREFORWARD (the message query's resend and
 * stop): the body's subid is the message id that the console's sub-message rows carry;
 * MXSD_OPERATOR_TYPE resend forwards its sub-messages again now, stop stops their forwarding.
 * Answers SUCCESS, or FAILED for a message that the store doesn't hold, a resend that fails and a
 * stop with nothing left to forward.
 */
public class StoreForwardInvoker implements ICompInvoker {

	private static final MyLog log = MyLogHelper.getFactory().getLog(StoreForwardInvoker.class);

	public byte[] invoke(byte[] body, Properties headers) throws AdminServiceException {
		String operation = headers.getProperty("MXSD_OPERATOR_TYPE");
		String id;
		try {
			// Any failure to read the subid, an unreadable body included, answers FAILED before
			// the store is touched.
			id = String.valueOf(new NewConvertUtil().unpack(body).getField("subid").getValue());
		} catch (Exception e) {
			log.error("STOREFORWARD " + operation + " without a subid", e);
			return FAILED;
		}
		// An operation other than resend or stop calls neither and answers FAILED; stop is only
		// called when the operation is stop.
		boolean done = "resend".equals(operation) ? StoreForwardService.resend(id) : "stop".equals(operation) && StoreForwardService.stop(id);
		if (log.isInfoEnabled()) {
			log.info("STOREFORWARD " + operation + " of " + id + ": " + done);
		}
		return done ? SUCCESS : FAILED;
	}
}
