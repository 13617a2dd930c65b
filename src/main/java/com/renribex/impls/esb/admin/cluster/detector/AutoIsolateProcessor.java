/*
 * Isolates a loop by marking it ISOLATING, storing RI 1 in the database, notifying its container
 * and the other loops, and then marking it ISOLATED with RI 1 in memory. Any exception on that
 * path sets the in-memory RI back to 0 and makes process() return false.
 */
package com.renribex.impls.esb.admin.cluster.detector;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.dao.DAOFactory;
import com.dc.esb.monitor.view.clusterMng.ClusterStatusEnum;
import com.dc.esb.monitor.view.hubrouter.HubRouterBean;
import com.dc.esb.rest.model.LoopModel;
import com.renribex.impls.esb.admin.cluster.LoopStatus;
import com.renribex.impls.esb.admin.cluster.interfaces.IEventProcessor;

import org.apache.ibatis.session.SqlSession;

public class AutoIsolateProcessor extends AbstractEventProcessor implements
		IEventProcessor {
	private static final MyLog log = MyLogHelper.getFactory().getLog(
			AutoIsolateProcessor.class);

	public AutoIsolateProcessor(LoopStatus loopStatus) {
		super(loopStatus);
	}

	@Override
	public boolean process() {
		SqlSession session = null;
		boolean succeed = true;
		try {
			loopStatus.updateCurrentStatus(ClusterStatusEnum.ISOLATING);
			// No statement runs on this session; the RI row is written through updateDbRI's own
			// session, so commit and rollback here do not affect that write.
			session = DAOFactory.getInstance().newSqlSession(false);
			// 先保存RI状态
			String loopId = loopStatus.getLoopId();
			updateDbRI(loopId, 1);
			notifyIsolate();
			loopStatus.updateCurrentStatus(ClusterStatusEnum.ISOLATED);
			loopStatus.updateRI(1);
				log.debug("隔离容器成功！");
			session.commit();
		} catch (Exception e) {
				if (session != null) {
					session.rollback();
				}
				log.error("更新数据库RI状态失败！", e);
				loopStatus.updateRI(0);
				succeed = false;
		} finally {
			if (session != null) {
				session.close();
			}
		}
		return succeed;
	}

	/**
	 * Deletes through mapped statement delesb_hubrouter inside the caller's session; the caller
	 * must commit.
	 */
	private void deleteHubRouter(SqlSession session, HubRouterBean hubBean) {
		final String delsql = "delesb_hubrouter";
		session.delete(delsql, hubBean);
	}

	private void updateDbRI(SqlSession session, String loopId, int ri) {
		String sql = "updateLoopRI";
		LoopModel dataBean = new LoopModel();
		dataBean.setLoopId(loopId);
		dataBean.setRi(String.valueOf(ri));
		session.update(sql, dataBean);
	}
	/**
	 * Commits in its own session; a failure is rolled back and only logged, so process() still
	 * goes on to notify.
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
