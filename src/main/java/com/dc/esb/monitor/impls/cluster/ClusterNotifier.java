/*
 * Forwards an admin message to the other cluster members. registerNotice rewrites the headers so
 * receivers see a non-propagating message addressed to adminSrv, then either hands it straight to
 * NoticeDispatcher or queues it. Queueing happens when the caller sets
 * MXSD_ADMIN_CLUSTER_NOTIFY_CACHE; the notice is stored under the current thread's string form
 * until fireCachedNotice sends the batch or rollbackCachedNotice drops it.
 */
package com.dc.esb.monitor.impls.cluster;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.impls.beans.NotifyResult;
import com.dc.esb.monitor.impls.service.NotifyResultSvc;
import com.renribex.impls.esb.ESBConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class ClusterNotifier {
	
	private static MyLog log = MyLogHelper.getFactory().getLog(ClusterNotifier.class);
	private static ClusterNotifier intor;
	/**
	 * Batches of pending notices keyed by the string form of the thread that registered them.
	 */
	private Map<String, List<NoticeConfig>> noticeCache = new ConcurrentHashMap<String, List<NoticeConfig>>();
	
	private ClusterNotifier() {
		
	}
	
	public static ClusterNotifier getInstance() {
		if(intor == null){
			synchronized (ClusterNotifier.class) {
				if(intor == null){
					intor = new ClusterNotifier();
				}
			}
		}
		return intor;
	}
	
	
	public void registerNotice(byte[] msg, Properties appHeaders) throws Exception {
		// Only the exact value "false" disables forwarding; a missing property leaves it on.
		if ("false".equals(ESBConfig.getConfig().getProperty("cluster.notify"))) {
			log.debug("管理监控主动关闭了多路通知开关：cluster.notify， 不再多路通知");
			return;
		}
		String cacheId = null;
		// The cache flag is removed so it is not forwarded. The key is the same for every call
		// made on this thread, so its notices form one batch.
		if (appHeaders.remove("MXSD_ADMIN_CLUSTER_NOTIFY_CACHE") != null) {
			cacheId = Thread.currentThread().toString();
		}
		appHeaders.setProperty("MXSD_ADMIN_CLUSTER_NOTIFY", "false");
		// The original MXSD_DISTINCT_TO is kept under a separate key before it is replaced; it
		// must be present, since Properties rejects a null value with NullPointerException.
		appHeaders.setProperty("MXSD_ADMIN_CLUSTER_DISTINCT_TO",
				appHeaders.getProperty("MXSD_DISTINCT_TO"));
		appHeaders.setProperty("MXSD_DISTINCT_TO",
				"adminSrv");
		
		NoticeConfig notice = new NoticeConfig();
		notice.setMsg(msg);
		notice.setAppHeaders(appHeaders);
		
		if (cacheId != null) {
			if (noticeCache.get(cacheId) == null){
				noticeCache.put(cacheId, new ArrayList<NoticeConfig>());
			}
			noticeCache.get(cacheId).add(notice);
		} else {
			NoticeDispatcher.getInstance().dispatcher(new NoticeConfig[]{notice});
		}
		
	}
	
	/**
	 * The batch for cacheId must exist. Sending leaves it cached; only rollbackCachedNotice
	 * removes it.
	 */
	public void fireCachedNotice(String cacheId) throws Exception {
		NoticeDispatcher.getInstance().dispatcher(noticeCache.get(cacheId).toArray(new NoticeConfig[0]));
	}
	
	public void rollbackCachedNotice(String cacheId) throws Exception {
		noticeCache.remove(cacheId);
	}
	
	/**
	 * Must run on the same thread that called registerNotice, because the key is derived from the
	 * current thread.
	 */
	public void fireCachedNotice() throws Exception {
		NoticeDispatcher.getInstance().dispatcher(noticeCache.get(Thread.currentThread().toString()).toArray(new NoticeConfig[0]));
	}
	
	public void rollbackCachedNotice() throws Exception {
		noticeCache.remove(Thread.currentThread().toString());
	}
	
	/**
	 * Gives the result a fresh random UUID as id before persisting it.
	 */
	public void logNotifyInfo(NotifyResult info) throws Exception{
		info.setId(UUID.randomUUID().toString());
		new NotifyResultSvc().addNotifyResult(info);
	}
}
