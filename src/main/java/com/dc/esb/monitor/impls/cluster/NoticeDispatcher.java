/*
 * Sends notices to cluster members asynchronously on a fixed pool sized by
 * notice.dispatcher.thread.count, falling back to 2 threads. Each dispatcher call queues one task
 * that loops over every notice and every member from ClusterClientManager. It skips the member
 * whose name matches this node's cluster.identify, stamps source and target headers, and sends
 * one-way to that member's SystemAdminService_ service. Failed sends are stored through
 * ClusterNotifier.logNotifyInfo. Errors inside the task never reach the caller of dispatcher.
 */
package com.dc.esb.monitor.impls.cluster;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.impls.beans.NotifyResult;
import com.dc.esb.monitor.view.Util;
import com.dc.esb.monitor.view.configMng.nodeMng.Node;
import com.renribex.impls.esb.ESBConfig;
import com.renribex.impls.esb.client.ConsumerClient;
import com.renribex.interfaces.esb.AdminServiceException;

import java.util.Iterator;
import java.util.Properties;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class NoticeDispatcher {
	
	private static MyLog log = MyLogHelper.getFactory().getLog(NoticeDispatcher.class);
	private static NoticeDispatcher dispatcher;
	private Executor executor = null;
	/**
	 * Header snapshot of the most recent send attempt, written by pool threads and copied into
	 * failure records.
	 */
	private String appHeadTemp = null;
	
	private NoticeDispatcher(){
		int threadCount = 2;
		try{
			// A missing or non-numeric value leaves the count at 2. A parsed zero or negative
			// count makes newFixedThreadPool throw IllegalArgumentException, which this try does
			// not cover.
			threadCount = Integer.parseInt(ESBConfig.getConfig().getProperty("notice.dispatcher.thread.count"));
		}catch(Exception e){
			threadCount = 2;
			log.debug("没有设置多路通知分发器的线程数: notice.dispatcher.thread.count，使用默认配置  2");
		}
		executor = Executors.newFixedThreadPool(threadCount);
	}
	
	public static NoticeDispatcher getInstance(){
		if(dispatcher == null){
			synchronized (NoticeDispatcher.class) {
				if(dispatcher == null){
					dispatcher = new NoticeDispatcher();
				}
			}
		}
		return dispatcher;
	}
	
	/**
	 * Returns as soon as the task is queued; sending happens later on a pool thread.
	 */
	public void dispatcher(final NoticeConfig[] notices) throws Exception {
		executor.execute(new Runnable(){
			public void run() {
				if (notices == null){
					log.debug("没有通知可以发送给多路");
					return;
				}
				for(NoticeConfig notice : notices){
					for (Iterator<ClusterClient> it = ClusterClientManager.getInstance().ClusterClientIterator(); it.hasNext();){
						ClusterClient client = it.next();
						Properties appHeaders = notice.getAppHeaders();
						String name = appHeaders.getProperty("MXSD_ADMIN_CLUSTER_DISTINCT_TO");
						Node node = null;						
						// 排除当前路
						String clusterMarker = null;
						// An AdminServiceException from the node list aborts the whole task, so
						// later members and notices are not sent.
						try {
							Util.getCommonDataAdpt().getNodesList();
							clusterMarker = ESBConfig.getConfig().getProperty("cluster.identify");
						} catch (AdminServiceException e1) {
							log.error("获取节点列表出错！");
							return;
						}
						// A missing or empty marker also ends the whole task rather than skipping
						// one member.
						if(clusterMarker==null || "".equals(clusterMarker)){
							log.error("当前路未配置多路标示,不再多路下发！");
							return;
						}
						else if(clusterMarker.equalsIgnoreCase(client.getName())){
							if(log.isInfoEnabled())
								log.info("当前节点为："+ clusterMarker + ",属当前路，不进行下发,继续其他路下发！");
							continue;
						}
						// These puts change the notice's own headers, so each member overwrites
						// the previous member's target value.
						appHeaders.put("MXSD_CLUSTER_SOURCE_CLIENT", clusterMarker);
						appHeaders.put("MXSD_CLUSTER_CLIENT", client.getName());
						try{
							appHeadTemp = appHeaders.clone().toString();
							// A clone is sent so the next member's header changes do not affect
							// properties already handed to the client.
							ConsumerClient.getInstance().sendOneWay("SystemAdminService_" + client.getName(), notice.getMsg(), 1L, (Properties)appHeaders.clone());
							log.debug("多路通知[" + client.getName() + " , " + appHeaders.getProperty("MXSD_ADMIN_SUB_TYPE") + "]完成");
						}catch(Exception e){
							// Fields for the failure record are read from the live headers, which
							// still hold this member's values.
							String sourceClient = appHeaders.getProperty("MXSD_CLUSTER_SOURCE_CLIENT");
							String command = appHeaders.getProperty("MXSD_ADMIN_SUB_TYPE");
							String location = appHeaders.getProperty("MXSD_ADMIN_CLUSTER_DISTINCT_TO");
							
							String retMsg = "通知[" + client.getName() + " 路, " + appHeaders.getProperty("MXSD_ADMIN_SUB_TYPE") + "]的console失败";
							NotifyResult info = new NotifyResult();
							info.setTargetClient(client.getName());
							info.setResponseMessage(retMsg);
							info.setCommand(command);
							info.setSourceClient(sourceClient);
							info.setLocation(location);
							info.setSendHeader(appHeadTemp);
							info.setSummary("通知失败");
							info.setSendMessage(notice.getMsg());
							// A failure to store the record is printed and does not stop the loop
							// over the remaining members.
							try {
								ClusterNotifier.getInstance().logNotifyInfo(info);
								log.debug("记录多路通知执行结果完成：" + appHeaders.getProperty("MXSD_CLUSTER_SOURCE_CLIENT")+"--->" +appHeaders.getProperty("MXSD_CLUSTER_CLIENT")
										+ " location :"+appHeaders.getProperty("MXSD_ADMIN_CLUSTER_DISTINCT_TO") + " command : "+appHeaders.getProperty("MXSD_ADMIN_SUB_TYPE"));
							} catch (Exception e1) {
								e1.printStackTrace();
							}
							log.debug("多路通知时，通知[" + client.getName() + " , " + appHeaders.getProperty("MXSD_ADMIN_SUB_TYPE") + "]的console失败", e);
						}
					}
				}
			}
		}
		);
	}
}
