/*
 * Keeps the loop control policies keyed by loop id, loaded once from ClusterSvc when the lazy
 * singleton is created, with the global default under the key "default". ClusterControlManage
 * registers itself through setClusterControlManage; addLoopPolicy and deleteLoopPolicy read its
 * center map, so that call must come first. The update methods change the stored policy objects in
 * place, so any center or caller holding the same object sees the new values.
 */
package com.renribex.impls.esb.admin.cluster;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.view.clusterMng.ClusterSvc;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LoopPolicyManager {
	private static MyLog logger = MyLogHelper.getFactory().getLog(
			LoopPolicyManager.class);
	private static String globalPolicyKey = "default";
	private static volatile LoopPolicyManager instance;
	private Map<String, LoopControlPolicy> policyMap = new HashMap<String, LoopControlPolicy>();
	private ClusterControlManage controlManage;

	private LoopPolicyManager() {
		loadPolicy();
	}

	public static LoopPolicyManager getInstance() {
		if (instance == null) {
			synchronized (LoopPolicyManager.class) {
				if (instance == null) {
					instance = new LoopPolicyManager();
				}
			}
		}
		return instance;
	}

	public void setClusterControlManage(ClusterControlManage controlManage) {
		this.controlManage = controlManage;
	}

	private void loadPolicy() {
		 ClusterSvc clusterSvc = new ClusterSvc();
		 
		 List<LoopControlPolicy> allPpolicy = clusterSvc.qureyPolicy(null);
		 for(LoopControlPolicy policy :allPpolicy){
			 // Entries are keyed by each policy's loop id, so the global policy is found only if
			 // its loop id is "default"; a later policy with the same id replaces an earlier one.
			 policyMap.put(policy.getLoopid(), policy);
		 }
	}

	/**
	 * 添加 loop 的控制策略。
	 */
	public void addLoopPolicy(LoopControlPolicy policy) {

		String loop = policy.getLoopid();
		if (logger.isDebugEnabled()) {
			logger.debug("添加 loop ：" + loop + " 的集群管控策略。");
		}

		// Replaces any stored policy for the loop, then hands the new object to that loop's center
		// if one is registered.
		policyMap.put(policy.getLoopid(), policy);
		LoopStatusManageCenter loopStatusCenter = controlManage
				.getAllLoopDetecteSet().get(loop);
		if (loopStatusCenter != null) {
			loopStatusCenter.updatePolicy(policy);
		}
	}

	public void deleteLoopPolicy(String loopid) {
		if (logger.isDebugEnabled()) {
			logger.debug("删除 loop ：" + loopid + " 的集群管控策略。");
		}

		// Only a center still registered for the loop is switched to the global policy.
		LoopStatusManageCenter loopStatusCenter = controlManage
				.getAllLoopDetecteSet().get(loopid);
		if (loopStatusCenter != null) {
			if (logger.isDebugEnabled()) {
				logger.debug(loopid + " 的检测任务还存在, 使用全局策略！");
			}
			loopStatusCenter.updatePolicy(getGlobalPolicy());
		}

	}

	/**
	 * 查询 loop 的控制策略信息。
	 */
	public LoopControlPolicy getLoopPolicy(String loopid) {
		return policyMap.get(loopid);
	}

	public LoopControlPolicy getGlobalPolicy() {
		return policyMap.get(globalPolicyKey);
	}

	/**
	 * A null loopId targets the global policy; an unknown id is logged by queryLoopPolicy and the
	 * setter call then throws NullPointerException.
	 */
	public void updateCalculatorPeriod(long calculatorPeriod,
			String loopId) {
		LoopControlPolicy loopPolicy = queryLoopPolicy(loopId);
		
		loopPolicy.setCalculatorPeriod(calculatorPeriod);
	}

	public void updateDetectorPeriod(long detectorPeriod, String loopId) {
		LoopControlPolicy loopPolicy = queryLoopPolicy(loopId);

		loopPolicy.setDetectorPeriod(detectorPeriod);
	}

	public void updateDetectorTimeOut(long detectorTimeOut, String loopId) {
		
		LoopControlPolicy loopPolicy = queryLoopPolicy(loopId);
		
		loopPolicy.setDetectorTimeOut(detectorTimeOut);
	}

	public void updateIsolateRetryTimes(int times, String loopId) {
		
		LoopControlPolicy loopPolicy = queryLoopPolicy(loopId);
		
		loopPolicy.setIsolateRetryTimes(times);
	}

	public void updateRecoveryRetryTimes(int times, String loopId) {
		
		LoopControlPolicy loopPolicy = queryLoopPolicy(loopId);
		
		loopPolicy.setRecoveryRetryTimes(times);
	}

	/**
	 * Copies only the periods, timeout and retry counts onto the stored policy; the two switches,
	 * global and loopid keep their stored values, and a null loop id updates the global policy.
	 */
	public void updatePolicy(LoopControlPolicy policy) {
		String loopid = policy.getLoopid();
		
		logger.debug("更新 " + loopid + " 策略！");
		
		LoopControlPolicy loopPolicy = queryLoopPolicy(loopid);
		
		loopPolicy.setCalculatorPeriod(policy.getCalculatorPeriod());
		loopPolicy.setDetectorPeriod(policy.getDetectorPeriod());
		loopPolicy.setDetectorTimeOut(policy.getDetectorTimeOut());
		loopPolicy.setIsolateRetryTimes(policy.getIsolateRetryTimes());
		loopPolicy.setRecoveryRetryTimes(policy.getRecoveryRetryTimes());
	}

	/**
	 * Returns null after logging an error when no policy is stored under the key.
	 */
	private LoopControlPolicy queryLoopPolicy(String loopId) {
		LoopControlPolicy loopPolicy;
		
		if (loopId == null) {
			loopPolicy = policyMap.get(globalPolicyKey);
		} else {
			loopPolicy = policyMap.get(loopId);
		}
		
		if (loopPolicy == null) {
			logger.error("loopId " + loopId + " 没有找到策略配置对象！");
		}
		
		return loopPolicy;
	}

}
