package com.dc.esb.journallog.impls;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.journallog.impls.util.TransMSGTools;
import com.dc.esb.journallog.interfaces.IJournalServiceConfig;
import com.renribex.interfaces.esb.AdminServiceException;
import com.renribex.interfaces.esb.admin.ICompInvoker;

import java.util.Properties;

/**
 * Admin command that adds, updates or deletes one channel/service journal policy, then rewrites
 * the backup file.
 */
public class UPDJournalConfigInvoker implements ICompInvoker {
	private static MyLog log = MyLogHelper.getFactory().getLog(UPDJournalConfigInvoker.class);
	/* (non-Javadoc)
	 * @see com.renribex.interfaces.esb.admin.ICompInvoker#invoke(byte[], java.util.Properties)
	 */
	public byte[] invoke(byte[] body, Properties headers)
			throws AdminServiceException {
		try{
			
			//1.JournalService接口实例化
			IJournalServiceConfig jsc = JournalServiceConfig.getConfig();
			
			// The body is the properties that the console's senders pack (TokenTools.unpackProps).
			Properties jpr = TransMSGTools.packProps(body);
			String proType = jpr.getProperty("PROCESSTYPE");// 修改的类型
			
			String channelId = jpr.getProperty("ChannelId");//渠道号
			String serviceId = jpr.getProperty("ServiceId");//服务号
			String flowLevel = jpr.getProperty("FlowLevel");//流水级别
			String flowLoc   = jpr.getProperty("FlowLocation");//流水位置
			// Any PROCESSTYPE other than "delete", including a missing one, is treated as an add
			// or update.
			if("delete".equalsIgnoreCase(proType)){
					jsc.removeFlowFlags(channelId + ":" +serviceId);
					jsc.removeFlowLocs(channelId + ":" +serviceId);
			}else{
			    	jsc.setFlowFlags(channelId + ":" +serviceId, flowLevel);
				jsc.setFlowLocs(channelId + ":" +serviceId, flowLoc);
			}
			
			((JournalServiceConfig)JournalServiceConfig.getConfig()).flushConfigFile();
			// Any failure, including a flowLevel or flowLoc that is null, comes back as FAILED
			// after being logged; a change already made in memory is kept.
			return ICompInvoker.SUCCESS;
		}catch(Throwable t){
			if (log.isErrorEnabled()) {
				log.error("UPDJournalConfigInvoker exception " , t);
			}
		}
		return ICompInvoker.FAILED;
	}

}
