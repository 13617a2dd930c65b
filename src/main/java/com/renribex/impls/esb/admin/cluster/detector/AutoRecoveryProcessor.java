/*
 * Recovers an isolated loop by marking it RECOVERING and calling notifyRecovery. On success it
 * stores RI 0 in the database and in memory and marks the loop RUNNING; otherwise it marks it
 * RECOVER_FAILED and leaves RI alone. Only an exception makes process() return false, and then the
 * in-memory RI is set back to 1.
 */
package com.renribex.impls.esb.admin.cluster.detector;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.dao.DAOFactory;
import com.dc.esb.monitor.view.clusterMng.ClusterStatusEnum;
import com.dc.esb.rest.model.LoopModel;
import com.renribex.impls.esb.admin.cluster.LoopStatus;

import org.apache.ibatis.session.SqlSession;

public class AutoRecoveryProcessor extends AbstractEventProcessor {
	private static final MyLog	log	= MyLogHelper.getFactory().getLog(AutoRecoveryProcessor.class);

	public AutoRecoveryProcessor(LoopStatus loopStatus) {
		super(loopStatus);
	}

	@Override
	public boolean process() {
		SqlSession session = null;
		boolean succeed=true;
		try {
			loopStatus.updateCurrentStatus(ClusterStatusEnum.RECOVERING);
			session = DAOFactory.getInstance().newSqlSession(false);
			String loopId = loopStatus.getLoopId();
			// 应答模式通知ESB容器恢复

			boolean notify = notifyRecovery();
			// A refused notification is not an exception, so process() still returns true after
			// RECOVER_FAILED.
			if (notify) {
				updateDbRI(loopId, 0);
				loopStatus.updateCurrentStatus(ClusterStatusEnum.RUNNING);
			} else {
				loopStatus.updateCurrentStatus(ClusterStatusEnum.RECOVER_FAILED);
			}
			if (notify) {
				loopStatus.updateRI(0);
				log.debug("恢复容器成功！");
			}
			session.commit();
		} catch (Exception e) {
				if (session != null) {
					session.rollback();
				}
				log.error("更新数据库RI状态失败！", e);
				loopStatus.updateRI(1);
				 succeed=false;
		} finally {
			if (session != null) {
				session.close();
			}
		}
		return succeed;
	}
	/**
	 * Runs updateLoopRI inside the caller's session without committing.
	 */
	private void updateDbRI(SqlSession session,String loopId,int ri){
		String sql = "updateLoopRI";
		LoopModel dataBean = new LoopModel();
		dataBean.setLoopId(loopId);
		dataBean.setRi(String.valueOf(ri));
		session.update(sql, dataBean);
	}
/**
 * Commits at once in its own session; a failure is rolled back and only logged, so the loop is
 * still marked RUNNING.
 */
private void updateDbRI( String loopId, int ri) {
	String sql = "updateLoopRI";
	SqlSession session = null;
	LoopModel dataBean = new LoopModel();
	dataBean.setLoopId(loopId);
	dataBean.setRi(String.valueOf(ri));
	try {
		session = DAOFactory.getInstance().getSqlSession();
		session.update(sql, dataBean);
		session.commit();
	} catch (Exception e) {
		if (session != null) {
			session.rollback();
		}
		if (log.isErrorEnabled()) {
			log.error(e.getMessage());
		}
		return;
	} finally {
		if (session != null) {
			session.close();
		}
	}
}

}
