package com.dc.esb.monitor.view.monitor.beans;

import com.icesoft.faces.async.render.IntervalRenderer;
import com.icesoft.faces.async.render.RenderManager;

/**
 * The refresh clock of the console's status pages (managed bean "ClockBeanNode"): addThis joins
 * the current session to an interval renderer, so its page is rendered again every interval;
 * removeThis takes it out.
 */
public class ClockBean {
	private String name = "ClockBeanNode";
	/**
	 * In milliseconds, so 5000 means a render every 5 seconds.
	 */
	private long interval = 5000;

	/**
	 * Renderers are looked up by name, so beans sharing a name share one renderer, and each call
	 * sets its interval again.
	 */
	private IntervalRenderer renderer() {
		IntervalRenderer renderer = RenderManager.getInstance().getIntervalRenderer(name);
		renderer.setInterval(interval);
		return renderer;
	}

	public void addThis() {
		IntervalRenderer renderer = renderer();
		renderer.addCurrentSession();
		// Renders at once instead of waiting for the first interval.
		renderer.requestRender();
	}

	public void removeThis() {
		renderer().removeCurrentSession();
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public long getInterval() {
		return interval;
	}

	public void setInterval(long interval) {
		this.interval = interval;
	}
}
