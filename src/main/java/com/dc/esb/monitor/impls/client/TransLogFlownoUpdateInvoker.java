/*
 * Forwards a change to a transaction-log flow-number setting to the ClientTransLogFlownoCheck
 * singleton. The body is deserialized by DataSerializable, and the action, system id and value are
 * read from its guidtype, SysId and ConfigValue properties. ConfigValue is read only when the
 * action is not "delete", so a delete passes an empty value. SUCCESS is returned after the update
 * call.
 */
package com.dc.esb.monitor.impls.client;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.journallog.ClientTransLogFlownoCheck;
import com.dc.esb.journallog.impls.DataSerializable;
import com.renribex.interfaces.esb.AdminServiceException;
import com.renribex.interfaces.esb.admin.ICompInvoker;

import java.util.Properties;

public class TransLogFlownoUpdateInvoker implements ICompInvoker
{
	static MyLog log = MyLogHelper.getFactory().getLog(
		TransLogFlownoUpdateInvoker.class);

	@Override
	public byte[] invoke(byte[] body, Properties headers)
		throws AdminServiceException
	{
		DataSerializable ds = DataSerializable.toObject(body);
		String guidType = ds.getProperty("guidtype");
		String sysId = ds.getProperty("SysId");
		String configValue = "";
		if(!guidType.equals("delete")){
			configValue = ds.getProperty("ConfigValue");
		}
		ClientTransLogFlownoCheck client = ClientTransLogFlownoCheck
			.getInstance();
		client.updateTransLogFlowno(guidType, sysId,configValue);
		return ICompInvoker.SUCCESS;
	}
}
