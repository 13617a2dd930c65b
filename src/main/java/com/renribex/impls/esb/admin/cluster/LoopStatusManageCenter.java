/*
 * Owns one loop's LoopStatus plus the calculator and detector built on it, starts them from a
 * LoopControlPolicy, and switches them on and off later. Both the calculator and the detector
 * receive the same LoopStatus and policy objects at construction. Turning auto-isolation on always
 * turns the detector on as well. Manual isolate and recover set the mode flag in memory and in the
 * database, run an isolate or recovery processor, and record the resulting cluster status.
 */
package com.renribex.impls.esb.admin.cluster;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.dao.DAOFactory;
import com.dc.esb.monitor.view.clusterMng.ClusterStatusEnum;
import com.dc.esb.monitor.view.clusterMng.ClusterSvc;
import com.renribex.impls.esb.admin.cluster.detector.AutoIsolateProcessor;
import com.renribex.impls.esb.admin.cluster.detector.AutoRecoveryProcessor;
import com.renribex.impls.esb.admin.cluster.detector.LoopStatusCalculator;
import com.renribex.impls.esb.admin.cluster.detector.LoopStatusDetector;

import org.apache.ibatis.session.SqlSession;

public class LoopStatusManageCenter {

	private static MyLog log = MyLogHelper.getFactory().getLog(
			LoopStatusManageCenter.class);


	private String loop;

	private LoopStatus loopStatus;

	private LoopStatusCalculator calculator;

	private LoopStatusDetector detector;
	
	
	private LoopControlPolicy policy;

	public LoopStatusManageCenter(String loop, LoopControlPolicy policy) {
		this.policy = policy;
		this.loop = loop;
		this.loopStatus = new LoopStatus(loop, LoopStatus.MI_AUTO,
				LoopStatus.RI_NORMAL, LoopStatus.DI_NORMAL, policy.isOpenDetector());
		this.calculator = new LoopStatusCalculator(loop, loopStatus,policy);
		this.detector = new LoopStatusDetector(loop, loopStatus,policy);
		
		// Auto-isolation forces the policy's detector flag on, so the next check always starts the
		// detector. The LoopStatus took its flag from the policy before this point, so it keeps
		// the earlier value.
		if ( policy.isAutoIsolate()) {
			calculator.start();
			policy.setOpenDetector(true);
		}
		if ( policy.isOpenDetector()) {
			detector.start();
		}
	}
	public LoopStatusManageCenter(String loop,LoopStatus loopStatus,LoopControlPolicy policy) {
		this.policy = policy;
		this.loop = loop;
		this.loopStatus = loopStatus;
		this.calculator = new LoopStatusCalculator(loop, loopStatus,policy);
		this.detector = new LoopStatusDetector(loop, loopStatus,policy);

		// A loop restored in manual mode gets only the detector; the calculator is not started
		// whatever the policy says.
		if (LoopStatus.MI_MANUAL == loopStatus.getMI()) {// 手动隔离状态
			// 只能启动探测器
			if ( policy.isOpenDetector()) {
				detector.start();
			}
		} else { // 自动状态
			if ( policy.isAutoIsolate()) {
				calculator.start();
				policy.setOpenDetector(true);
			}
			if ( policy.isOpenDetector()) {
				detector.start();
			}
		}
	}

	/**
	 * Unlike the stop methods, this one does not persist the policy through ClusterSvc;
	 * startAutoIsolate calls it and persists afterwards.
	 */
	public synchronized void startAutoDetector() {
		log.debug("启动  " + loopStatus.getLoopId() + " 自动探测！");
		detector.start();
		loopStatus.setOpenDetector(true);
		policy.setOpenDetector(true);
	}

	public synchronized void startAutoIsolate() {
		log.debug("启动  " + loopStatus.getLoopId() + " 自动探测！");
		// Both methods lock this object and Java monitors are reentrant, so this nested call does
		// not block.
		startAutoDetector();
		calculator.start();
		policy.setAutoIsolate(true);
		ClusterSvc svc = new ClusterSvc();
		svc.modifyPolicy(policy);
	}

	public synchronized void stopAutoDetector() {
		log.debug("停止  " + loopStatus.getLoopId() + " 自动探测！");
		detector.close();
		loopStatus.setOpenDetector(false);
		policy.setOpenDetector(false);
		ClusterSvc svc = new ClusterSvc();
		svc.modifyPolicy(policy);
	}

	public synchronized void stopAutoIsolate() {
		log.debug("停止  " + loopStatus.getLoopId() + " 自动探测！");
		// Only the calculator stops. The detector keeps running and both detector flags stay as
		// they are.
		calculator.close();
		policy.setAutoIsolate(false);
		ClusterSvc svc = new ClusterSvc();
		svc.modifyPolicy(policy);
	}

	public boolean isOpenDetector() {
		return policy.isOpenDetector();
	}

	public String getLoop() {
		return loop;
	}

	public LoopStatus getLoopStatus() {
		return loopStatus;
	}

	public synchronized void manualIsolate() {
		log.debug("开始手动隔离 ...");
		SqlSession session = null;
		try {
			session = DAOFactory.getInstance().newSqlSession(false);
			ClusterSvc clusterSvc = new ClusterSvc();
			// The in-memory mode is set before the database write, which is why the catch block
			// sets it back to MI_AUTO when anything here throws.
			loopStatus.updateMI(LoopStatus.MI_MANUAL);
			clusterSvc.updateDbMI(loopStatus.getLoopId(),LoopStatus.MI_MANUAL);

			AutoIsolateProcessor processor = new AutoIsolateProcessor(
					loopStatus);
			// A false result is not an exception. The mode stays manual and only the status
			// becomes ISOLATE_FAILED.
			if (processor.process()) {
				log.debug("手动隔离成功 ...");
				loopStatus.updateCurrentStatus(ClusterStatusEnum.ISOLATED);
			} else {
				log.error("手动隔离失败，运行时出错 ...");
				loopStatus.updateCurrentStatus(ClusterStatusEnum.ISOLATE_FAILED);
			}

		} catch (Exception e) {
			e.printStackTrace();
			if (session != null) { session.rollback(); }
			loopStatus.updateMI(LoopStatus.MI_AUTO);
			log.error("手动隔离失败，回滚数据库 ...");
		} finally {
			if (session != null) {
				session.close();
			}
		}
	}

	public synchronized void manualRecover() {
		log.debug("开始手动恢复 ...");

		SqlSession session = null;
		try {
			session = DAOFactory.getInstance().newSqlSession(false);
			ClusterSvc clusterSvc = new ClusterSvc();
			loopStatus.updateMI(LoopStatus.MI_AUTO);
			clusterSvc.updateDbMI(loopStatus.getLoopId(),LoopStatus.MI_AUTO);

			AutoRecoveryProcessor processor = new AutoRecoveryProcessor(
					loopStatus);

			if (processor.process()) {
				log.debug("手动恢复成功 ...");
				loopStatus.updateCurrentStatus(ClusterStatusEnum.RUNNING);
			} else {
				log.error("手动恢复失败，运行时出错 ...");
				loopStatus.updateCurrentStatus(ClusterStatusEnum.RECOVER_FAILED);
			}

		} catch (Exception e) {
			e.printStackTrace();
			if (session != null) { session.rollback(); }
			// Mirrors manualIsolate: on an exception the in-memory mode goes back to manual.
			loopStatus.updateMI(LoopStatus.MI_MANUAL);
			log.error("手动恢复失败，回滚数据库 ...");
		} finally {
			if (session != null) {
				session.close();
			}
		}
	}
	public boolean isAutoIsolate() {
		return policy.isAutoIsolate();
	}
	/**
	 * Only this field changes; the calculator and detector keep the policy object they were given
	 * at construction.
	 */
	public void updatePolicy(LoopControlPolicy policy) {
		this.policy = policy;
	}
}
