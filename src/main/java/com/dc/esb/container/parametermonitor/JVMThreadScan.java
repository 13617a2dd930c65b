/*
 * Takes a snapshot of the JVM's threads as ThreadBean records. scanAllThreads climbs from the
 * current thread's group up to the root group, enumerates every group below it, and lists each
 * group's own threads. Groups whose name starts with "pool-" also get a summary bean that counts
 * their threads by state. Results collect in one list, which each scan clears and then returns.
 */
package com.dc.esb.container.parametermonitor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JVMThreadScan {
	
	private static final String THREAD_TAG = "Thread-";
	
	private static final String THREAD_POOL_TAG = "pool-";
	
	/**
	 * Reused across scans and returned directly, so a later scan empties and refills a list that a
	 * caller received earlier.
	 */
	private List<ThreadBean> allInfo = new ArrayList<ThreadBean>();
	
	
	/**
	 * 遍历所有的ThreadGroup，获取ThreadGroup里面所有的线程信息
	 * @return
	 */
	public List<ThreadBean> scanAllThreads(){
		allInfo.clear();
		ThreadGroup group = Thread.currentThread().getThreadGroup();
		ThreadGroup topGroup = group;  

		/* 遍历线程组树，获取根线程组 */  
		while ( group != null ) {  
			// The loop ends when getParent returns null, which leaves topGroup at the root.
			topGroup = group;  
			group = group.getParent();  
		}  
		/* 活动的线程组数加倍*/  
		int estimatedSize = topGroup.activeGroupCount() * 2;  
		ThreadGroup[] slackList = new ThreadGroup[estimatedSize];  
		
		/* 获取根线程组的所有线程组 *  这里使用的是递归，recurse参数为true*/  
		int actualSize = topGroup.enumerate(slackList, true);  
		ThreadGroup[] list = new ThreadGroup[actualSize];  
		System.arraycopy(slackList, 0, list, 0, actualSize);
		/* 这里获取到了所有的线程组的数组*/  
		for(ThreadGroup tg : list){
			getStatusByGroup(tg);
		}
        return allInfo;
	}
	
	/**
	 * Each group adds one bean per thread, and pool groups add a summary bean before those, so
	 * pool threads appear both in the summary and on their own.
	 */
	private void getStatusByGroup(ThreadGroup threadGroup){
		int runing = 0;
		int blocked = 0;
		int waiting = 0;
		int free = 0;
		
		Thread[] list = getThreadsFromThreadGroup(threadGroup);
		String groupName = threadGroup.getName();
		//此段代码用处是当监控那块统计的是线程池,
		if(groupName.startsWith(THREAD_POOL_TAG)){
			for (Thread thread : list) {
				// NEW and TERMINATED threads count as free, and the other states are counted by
				// kind. For three threads in RUNNABLE, WAITING and TIMED_WAITING, the counts are 3
				// current, 1 runnable, 2 waiting, 0 blocked and 0 free.
				if(Thread.State.NEW != thread.getState()&&Thread.State.TERMINATED != thread.getState()){
					if(Thread.State.RUNNABLE == thread.getState()){
						runing ++ ;
					}else if(Thread.State.BLOCKED == thread.getState()){
						blocked ++ ;
					}else if(Thread.State.WAITING == thread.getState()||Thread.State.TIMED_WAITING == thread.getState()){
						waiting ++ ;
					}
				}else{
					free ++ ;
				}
				
			}
			//ThreadBean对象用于存储线程的状态。
			ThreadBean threadBean = new ThreadBean();
			threadBean.setName(groupName);
			threadBean.setType(ParameterMonitorConstants.TYPE_THREAD_POOL);
			Map<String,String> infos = new HashMap<String, String>();
			// Counts are stored as decimal strings.
			infos.put(ParameterMonitorConstants.THREAD_POOL_CURRENT_THREAD_COUNT, String.valueOf(list.length));
			infos.put(ParameterMonitorConstants.THREAD_POOL_FREE_COUNT, String.valueOf(free));
			infos.put(ParameterMonitorConstants.THREAD_POOL_RUNNABLE_COUNT, String.valueOf(runing));
			infos.put(ParameterMonitorConstants.THREAD_POOL_BLOCKED_COUNT, String.valueOf(blocked));
			infos.put(ParameterMonitorConstants.THREAD_POOL_WAITING_COUNT, String.valueOf(waiting));
			threadBean.setInfos(infos);
			allInfo.add(threadBean);
		}
		
		//遍历每一条线程
		
		for (Thread thread : list) {
			String threadName = thread.getName();
			ThreadBean threadBean = new ThreadBean();
			threadBean.setName(threadName);
			threadBean.setType(ParameterMonitorConstants.TYPE_THREAD);
			Map<String,String> infos = new HashMap<String, String>();
			// A state name such as RUNNABLE or TIMED_WAITING.
			infos.put(ParameterMonitorConstants.THREAD_STATUS, thread.getState().toString());
			threadBean.setInfos(infos);
			
			allInfo.add(threadBean);
		}
		
	}
	
	/**
	 * 获取指定ThreadGroup下所有的线程
	 * @param threadGroup
	 * @return
	 */
	private Thread[] getThreadsFromThreadGroup(ThreadGroup threadGroup){
		/* 活动的线程数加倍*/ 
		int estimatedSize = threadGroup.activeCount() * 2;  
		Thread[] slackList = new Thread[estimatedSize];
		/*获取该线程组的直属线程 *子线程组由调用方单独遍历，这里不递归*/ 
		int actualSize = threadGroup.enumerate(slackList, false);
		Thread[] list = new Thread[actualSize];  
		System.arraycopy(slackList, 0, list, 0, actualSize);
		
		return list;
	}
	
	
	
	
}
