/*
 * Hooks into the JSF lifecycle at UPDATE_MODEL_VALUES, as getPhaseId reports, and does all its
 * work in afterPhase against the current SessionDataBean.
 */
package com.dc.esb.monitor.view;

import com.dc.esb.monitor.view.beans.SessionDataBean;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.faces.event.PhaseEvent;
import javax.faces.event.PhaseId;
import javax.faces.event.PhaseListener;

/**
 * 在 UPDATE_MODEL_VALUES 阶段之后执行会话中登记的重新渲染任务，
 * 并移除已执行成功的任务。
 */
public class EsbPhaseListener implements PhaseListener {

	private static final long serialVersionUID = -6441032233139752486L;

	/**
	 * synchronized locks this one listener instance, so afterPhase runs for one request at a time.
	 */
	public synchronized void afterPhase(PhaseEvent event) {

		if (event.getPhaseId() == PhaseId.UPDATE_MODEL_VALUES) {
			SessionDataBean s = SessionDataBean.getSessionDataBean();

			Set<Rerender> renders = s.getRerenderList();
			Iterator<Rerender> it = renders.iterator();
			List<Rerender> deleteList = new ArrayList<Rerender>(renders.size());

			try {
				while (it.hasNext()) {
					Rerender r = it.next();
					r.render();
					deleteList.add(r);
				}
			} catch (Exception e) {
				// The first failing render ends the loop, and only tasks rendered before it are in
				// deleteList, so the failing task and later ones stay for the next request.
				Util.logger.error("ignore: " + e);
			} finally {
				renders.removeAll(deleteList);
			}

		}

	}

	public void beforePhase(PhaseEvent event) {

	}

	public PhaseId getPhaseId() {
		return PhaseId.UPDATE_MODEL_VALUES;
	}
}
