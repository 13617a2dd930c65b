/*
 * Builds one LoopStatusManageCenter for every loop of every center node and keeps them in a
 * concurrent map keyed by loop id. init pairs each loop's stored status with its own policy from
 * LoopPolicyManager, or the global one, then registers itself with that manager so later policy
 * changes can reach the centers through getAllLoopDetecteSet. addLoop and deleteLoop keep the map
 * and the policy manager in step.
 */
package com.renribex.impls.esb.admin.cluster;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.view.clusterMng.ClusterStatusEnum;
import com.dc.esb.monitor.view.globalnodeMng.GlobalNodeSvc;
import com.dc.esb.rest.model.GlobalNodeModel;
import com.dc.esb.rest.model.LoopModel;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ClusterControlManage {

	private static MyLog logger = MyLogHelper.getFactory().getLog(
			ClusterControlManage.class);

	/**
	 * Created eagerly, so init runs when the class is first loaded.
	 */
	private static ClusterControlManage instance = new ClusterControlManage();

	private LoopPolicyManager policyMng;

	private Map<String, LoopStatusManageCenter> loopsStatusSet = new ConcurrentHashMap<String, LoopStatusManageCenter>();

	private ClusterControlManage() {
		init();
	}

	private void init() {
		policyMng = LoopPolicyManager.getInstance();
		GlobalNodeSvc svc = new GlobalNodeSvc();
		List<GlobalNodeModel> allNodeInfo = svc.getAllCenterNodeInfo();
		for (GlobalNodeModel globalNodeModel : allNodeInfo) {

			List<LoopModel> loops = globalNodeModel.getLoops();

			for (LoopModel loopModel : loops) {
				String openDetector = loopModel.getDitest();
				// mi and ri must be numeric strings; anything else throws NumberFormatException
				// out of init.
				int mi = Integer.valueOf(loopModel.getMi());
				int ri = Integer.valueOf(loopModel.getRi());
				String loopId = loopModel.getLoopId();

				// The detector flag from the model, true when ditest is "0", is replaced a few
				// lines below by the policy's flag.
				LoopStatus status = new LoopStatus(loopId, mi, ri, 0,
						openDetector.equals("0"));

				// ri of 0 starts the loop as RUNNING; any other value, for example 2, starts it as
				// ISOLATED.
				if (ri == 0) {
					status.updateCurrentStatus(ClusterStatusEnum.RUNNING);
				} else {
					status.updateCurrentStatus(ClusterStatusEnum.ISOLATED);
				}

				LoopControlPolicy policy = policyMng.getLoopPolicy(loopId);

				if (policy == null) {// 获取不到该 loop 设置的策略
										// 从全局默认策略中获取到
					logger.debug(loopId + " 没有配置管控策略使用全局策略！");
					policy = policyMng.getGlobalPolicy();
				}

				status.setOpenDetector(policy.isOpenDetector());

				LoopStatusManageCenter center = new LoopStatusManageCenter(
						loopId, status, policy);
				loopsStatusSet.put(loopId, center);
			}

		}

		// 设置 PolicyMng 的 集群管理器
		policyMng.setClusterControlManage(this);
	}

	public static ClusterControlManage getInstance() {
		return instance;
	}

	/**
	 * 添加 loop
	 */
	public synchronized void addLoop(String loop) {
		logger.debug("添加loop：" + loop + " 到集群管控中心....");

		LoopControlPolicy loopPolicy = policyMng.getLoopPolicy(loop);

		// A loop with no stored policy gets a copy of the global one with detection and
		// auto-isolation off and its own loop id; copying keeps the global object unchanged.
		if (loopPolicy == null) {
			loopPolicy = policyMng.getGlobalPolicy().clone();
			loopPolicy.setGlobal(false);
			loopPolicy.setOpenDetector(false);
			loopPolicy.setAutoIsolate(false);
			loopPolicy.setLoopid(loop);

			// The new center is not in the map yet, so addLoopPolicy finds nothing to update; the
			// center gets the policy from its constructor below.
			policyMng.addLoopPolicy(loopPolicy);
		}

		LoopStatusManageCenter loopStatus = new LoopStatusManageCenter(loop,
				loopPolicy);

		loopsStatusSet.put(loop, loopStatus);

	}

	/**
	 * 删除 loop
	 */
	public synchronized void deleteLoop(String loop) {
		logger.debug("从集群管控中心移除 loop：" + loop);

		// The center is removed before deleteLoopPolicy runs, so that call finds no center to
		// switch to the global policy.
		LoopStatusManageCenter center = loopsStatusSet.remove(loop);
		if (center != null) {
			center.stopAutoDetector();
			center.stopAutoIsolate();
			
			policyMng.deleteLoopPolicy(loop);
		}
	}

	/**
	 * Returns the live map, which LoopPolicyManager reads to reach centers.
	 */
	public Map<String, LoopStatusManageCenter> getAllLoopDetecteSet() {
		return loopsStatusSet;
	}

}
