/*
 * Holds one configuration record: a type code and a processor class, with the name kept in the
 * parent's field.
 */
package com.dc.esb.monitor.view.translogflowno;

import com.dc.esb.monitor.view.monitor.DataBean;
import com.google.gson.annotations.Expose;

public class FlowModel extends DataBean {
	
	@Expose
	private String type;
	// its name is kept in DataObject's exposed field (Gson refuses a shadowing one)
	@Expose
	private String processorClass;
	
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	
	@Override
	public String getName() {
		return name;
	}
	@Override
	public void setName(String name) {
		this.name = name;
	}
	public String getProcessorClass() {
		return processorClass;
	}
	public void setProcessorClass(String processorClass) {
		this.processorClass = processorClass;
	}
	
	/**
	 * Maps "1" to the channel-system label, "2" to the service-system label and anything else to
	 * empty. A null or empty type is first stored as "1", so this getter changes the model.
	 */
	public String getTypeLabel() {
		String result = "";
		if (type == null || "".equals(type)) {
			type = "1";
		}
		
		if(type.equals("1")) {
			result = "渠道系统";
		}
		if (type.equals("2")) {
			result = "服务系统";
		}
		return result;
	}

}
