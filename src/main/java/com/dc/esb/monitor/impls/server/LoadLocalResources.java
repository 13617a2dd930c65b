/*
 * Sends the resources kept in the runtime database back to the one cluster node that asked for
 * them, as admin messages through ClusterNotifyClient. It runs three phases in a fixed order: all
 * metadata files, then busi and base resources for the requested location, then interface
 * definition files. Each phase has its own try block, so a failure is logged and the next phase
 * still runs. Send results are only written to the debug log, and the method returns SUCCESS even
 * when sends fail.
 */
package com.dc.esb.monitor.impls.server;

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
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class LoadLocalResources implements ICompInvoker{
	private static final MyLog log = MyLogHelper.getFactory().getLog(LoadLocalResources.class);
	private EsbRuntimeDbOperate db = new EsbRuntimeDbOperateImpl();
    // 集群互相通知资源发布超时时间
	private long TIME = ESBConfig.getConfig().getSleepTime();

	@Override
	public byte[] invoke(byte[] body, Properties headers)
			throws AdminServiceException {
		// Re-read on every call so that a changed setting applies without a new instance.
		long time = ESBConfig.getConfig().getSleepTime();
		if(time == 0){
			time = TIME;
		}
		// The requesting node is the only entry in currentLoops, so every send below goes back to
		// that requester alone.
		String from = headers.getProperty("MXSD_FROM");
		List<String> currentLoops = new ArrayList<String>();
		currentLoops.add(from);
		String oriLocation = null;
		try {
			oriLocation = new String(body,"utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// Only an exact "in" selects the inbound side; any other body, such as "IN" or an empty
		// string, is treated as "out".
		String location = oriLocation.equals("in") ? "in" : "out";  // location的值in或out
		String distinctTo = location.equals("in") ? GlobalParam.getInstance().getCurInLoc() : GlobalParam.getInstance().getCurOutLoc();
		// 获取所有元数据
		try {
			// Metadata is queried with "all" rather than location, so both sides receive the same
			// metadata set.
			List<EsbRuntimeFileOutBean> metadataList = db.getRuntimeResource("metadata", "all"); // 元数据都获取
			for(EsbRuntimeFileOutBean bean:metadataList){
				byte[] result = ICompInvoker.SUCCESS;
				Properties prop = new Properties();
				prop.setProperty("MXSD_ADMIN_SUB_TYPE", "SERVICE_DEFINITION");
				prop.setProperty("MXSD_DISTINCT_TO", distinctTo);
				prop.setProperty("MXSD_TARGET", "metadata");
				prop.setProperty("MXSD_OPERATION", "append");
				prop.setProperty("MXSD_MSG_TYPE", "ADMIN_MESSAGE");
				// Overwrites the SUCCESS default with the reply of the target node.
				result = ClusterNotifyClient.instance().send(currentLoops, bean.getFileblob(), prop, time);
				if(log.isDebugEnabled()) {
					log.debug("[ " + new String(result,"utf-8") + " ]下发元数据文件:" + bean.getFilename());
				}
			}
		} catch (Exception e) {
			// An exception from the query or from any send drops the remaining files of this phase
			// only.
			if(log.isErrorEnabled()) {
				log.error("消息发送失败"+e, e);
			}
		}

		// 获取所有busi和base资源
		try {
			List<EsbRuntimeFileOutBean> busiList = db.getRuntimeResource("busi", location);
			List<EsbRuntimeFileOutBean> baseList = db.getRuntimeResource("base", location);
			// Base entries are appended after busi entries, so they are sent later; an empty or
			// null base list leaves busiList unchanged.
			if(busiList != null && baseList != null && baseList.size() > 0) {
				busiList.addAll(baseList);     // 把base资源加入busi一起下发
			}
			for(EsbRuntimeFileOutBean bean:busiList) {
				// Files with the jar extension are not sent by this path.
				if(bean.getFileext().equals("jar")) {
					continue;
				}
				byte[] result = ICompInvoker.SUCCESS;
				Properties prop = new Properties();
				prop.setProperty("MXSD_ADMIN_SUB_TYPE", "ADD_RESOURCE");
				prop.setProperty("MXSD_MSG_TYPE", "ADMIN_MESSAGE");
				prop.setProperty("MXSD_DISTINCT_TO", distinctTo);
				prop.setProperty("MXSD_RESOURCE_TYPE", bean.getFileext().equals("jar") ? "jar" : "service");
				prop.setProperty("MXSD_RESOURCE_FILENAME", bean.getFilename());
				// The service id travels as the container name of the added resource.
				prop.setProperty("MXSD_CON_NAME", bean.getServiceid());
				result = ClusterNotifyClient.instance().send(currentLoops, bean.getFileblob(), prop, time);
				if(log.isDebugEnabled()) {
					String msg = bean.getFileext().equals("jar") ? "jar:" : "服务定义文件:";
					// A null reply is logged as FAILED instead of being decoded.
					log.debug("[ " + new String(result==null?ICompInvoker.FAILED:result,"utf-8") + " ]下发" + msg + bean.getFilename());
				}
			}
		} catch (Exception e) {
			if(log.isErrorEnabled()) {
				log.error("消息发送失败"+e, e);
			}
		}

		// 获取所有接口定义文件
		try {
			// Interface files are sent without a container name, unlike the service resources
			// above.
			List<EsbRuntimeFileOutBean> interfaceList = db.getRuntimeResource("interface", location);
			for(EsbRuntimeFileOutBean bean:interfaceList) {
				byte[] result = ICompInvoker.SUCCESS;
				Properties prop = new Properties();
				prop.setProperty("MXSD_ADMIN_SUB_TYPE", "ADD_RESOURCE");
				prop.setProperty("MXSD_MSG_TYPE", "ADMIN_MESSAGE");
				prop.setProperty("MXSD_DISTINCT_TO", distinctTo);
				prop.setProperty("MXSD_RESOURCE_TYPE", "interface");
				prop.setProperty("MXSD_RESOURCE_FILENAME", bean.getFilename());
				result = ClusterNotifyClient.instance().send(currentLoops, bean.getFileblob(), prop, time);
				if(log.isDebugEnabled()) {
					log.debug("[ " + new String(result,"utf-8") + " ]下发接口定义文件:" + bean.getFilename());
				}
			}
		} catch (Exception e) {
			if(log.isErrorEnabled()) {
				log.error("消息发送失败"+e, e);
			}
		}
		return ICompInvoker.SUCCESS;
	}

}
