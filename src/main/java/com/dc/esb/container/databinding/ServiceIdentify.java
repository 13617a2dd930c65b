package com.dc.esb.container.databinding;

import com.dc.esb.container.adaptor.helper.AdaptorHelper;
import com.dc.esb.container.core.data.IServiceDataObject;
import com.dc.esb.container.core.sclite.IBaseContext;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.msgprocess.MsgProcessBean;
import com.dc.esb.container.sdo.interfaces.DataObject;

/**
 * Identifies the channel and the service of an unpacked message from the paths that its message
 * processing rule names (cidExpression, sidExpression), as the other identify steps do: the
 * channel becomes the logic channel, the service id is set on the context.
 */
public class ServiceIdentify {

	private static final MyLog log = MyLogHelper.getFactory().getLog(ServiceIdentify.class);

	public static IServiceDataObject identify(DataObject sdo, MsgProcessBean bean, IServiceDataObject node,
			IBaseContext context) {
		String cid = read(sdo, bean.getCidExpression());
		if (cid != null)
			AdaptorHelper.setLogicChannel(context, cid);
		String sid = read(sdo, bean.getSidExpression());
		if (sid == null) {
			String message = "服务识别失败，报文中没有" + bean.getSidExpression();
			log.error(message);
			AdaptorHelper.setError(context, "ESB-E-000045", message);
		} else {
			if (log.isDebugEnabled())
				log.debug("服务识别成功，serviceid=" + sid);
			AdaptorHelper.setServiceid(context, sid);
		}
		return node;
	}

	private static String read(DataObject sdo, String xpath) {
		if (xpath == null || xpath.trim().length() == 0)
			return null;
		String value = sdo.getString(xpath.trim());
		return value == null || value.trim().length() == 0 ? null : value.trim();
	}
}
