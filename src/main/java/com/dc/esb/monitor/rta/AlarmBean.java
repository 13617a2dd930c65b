package com.dc.esb.monitor.rta;

import com.dc.esb.rest.model.EmergencyBean;

/**
 * An alarm by name, holding its emergency both as an object and as text; nothing keeps the two in
 * step.
 */
public class AlarmBean {

	private EmergencyBean content;
	private String contentstr;
	private String name;

	public EmergencyBean getContent() {
		return content;
	}

	public void setContent(EmergencyBean content) {
		this.content = content;
	}

	public String getContentstr() {
		return contentstr;
	}

	public void setContentstr(String contentstr) {
		this.contentstr = contentstr;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
