/*
 * Sends each stored SLA/OLA runtime file to the cluster's current loops, one send per file, under
 * a set of admin headers. invoke first loads the sla_ola records for "all"; a null or empty list
 * ends the call with SUCCESS before the body is read. Otherwise the body picks the in or out side,
 * which sets MXSD_DISTINCT_TO. Each file's name and blob then go through ClusterNotifyClient, with
 * the sleep time passed to send. The method returns SUCCESS once the loop finishes.
 */
package com.dc.esb.monitor.impls.server;

import com.dc.esb.ESBNodeHelper;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.impls.service.GlobalParam;
import com.dc.esb.monitor.view.runtimecfg.bean.EsbRuntimeFileOutBean;
import com.dc.esb.monitor.view.runtimecfg.impls.EsbRuntimeDbOperateImpl;
import com.dc.esb.monitor.view.runtimecfg.interfaces.EsbRuntimeDbOperate;
import com.renribex.impls.esb.ESBConfig;
import com.renribex.impls.esb.admin.cluster.ClusterNotifyClient;
import com.renribex.interfaces.esb.AdminServiceException;
import com.renribex.interfaces.esb.admin.ICompInvoker;

import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Properties;

public class LoadServiceSlaOlaInvoker implements ICompInvoker
{
	private static final MyLog log = MyLogHelper.getFactory().getLog(
			LoadServiceSlaOlaInvoker.class);
	/**
	 * Created with the invoker and shared by every call on this instance.
	 */
	private EsbRuntimeDbOperate db = new EsbRuntimeDbOperateImpl();

	private long TIME =ESBConfig.getConfig().getSleepTime();

	@Override
	public byte[] invoke(byte[] body, Properties headers)
			throws AdminServiceException
	{

        // A zero sleep time falls back to the value read when this instance was built.
        long time = ESBConfig.getConfig().getSleepTime();
        if(time==0){
        	time=TIME;
        }

		List<EsbRuntimeFileOutBean> list = db.getRuntimeResourceSlaOla("sla_ola", "all");
		// With nothing stored, no headers are built and nothing is sent.
		if (list == null || list.size() <= 0)
		{
			if (log.isDebugEnabled())
				log.debug("service sla ola file is not found in db!");
			return ICompInvoker.SUCCESS;
		}
		
		String ori_location = null;
		try {
			ori_location = new String(body,"utf-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		// Only the exact text local_in counts as in; anything else, including local_out, is
		// treated as out.
		String location = ori_location.equals("local_in")?"in":"out";
		String distinctto =location.equals("in")?GlobalParam.getInstance().getCurInLoc():GlobalParam.getInstance().getCurOutLoc();
		// One Properties object serves every file; only MXSD_FILENAME changes between sends, and
		// the other five headers stay fixed.
		Properties prop = new Properties();
		prop.setProperty("MXSD_ADMIN_SUB_TYPE", "UPDATE_SERVICE_SLA_OLA");
		prop.setProperty("MXSD_DISTINCT_TO", distinctto);
		prop.setProperty("MXSD_TARGET","sla_ola");
		prop.setProperty("MXSD_OPERATION","append");
		prop.setProperty("MXSD_MSG_TYPE","ADMIN_MESSAGE");

		byte[] result = ICompInvoker.SUCCESS;
		for (EsbRuntimeFileOutBean fileout : list) {
			prop.setProperty("MXSD_FILENAME",fileout.getFilename());
			// Files go out one after another in list order, each to the whole current loop name
			// list.
			result = ClusterNotifyClient.instance().send(ESBNodeHelper.getCurrentLoopNameList(), fileout.getFileblob(),prop, time);
    		
		}
		// Each send's reply overwrites result, and the method returns SUCCESS in every case.
		return ICompInvoker.SUCCESS;
	}

}
