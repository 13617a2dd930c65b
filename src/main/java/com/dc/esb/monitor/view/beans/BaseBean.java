/*
 * Base for backing beans. Each subclass gets a logger named for its runtime class and an ICEfaces
 * Highlight effect that pages can bind through the getter and setter. The constructor sets the
 * effect's fired flag, and effectChangeListener clears it.
 */
package com.dc.esb.monitor.view.beans;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.icesoft.faces.context.effects.Effect;
import com.icesoft.faces.context.effects.Highlight;

import java.io.Serializable;

import javax.faces.event.ValueChangeEvent;

public class BaseBean implements Serializable {
	/**
	 * getClass() returns the runtime subclass, so log output carries the subclass name rather than
	 * BaseBean.
	 */
	protected final MyLog log = MyLogHelper.getFactory().getLog(getClass());

	protected Effect valueChangeEffect = new Highlight("#fda505");

	public BaseBean() {
		this.valueChangeEffect.setFired(true);
	}

	public void effectChangeListener(ValueChangeEvent event) {
		this.valueChangeEffect.setFired(false);
	}

	/**
	 * Empty hook that subclasses can override; nothing here calls it.
	 */
	protected void init() {
	}

	public Effect getValueChangeEffect() {
		return this.valueChangeEffect;
	}

	public void setValueChangeEffect(Effect valueChangeEffect) {
		this.valueChangeEffect = valueChangeEffect;
	}

}
