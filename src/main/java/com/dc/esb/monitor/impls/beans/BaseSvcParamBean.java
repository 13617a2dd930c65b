/*
 * Links an adapter template name to an adapter name and keeps their parameters as one text field;
 * toParamList turns that text into Param objects of name and value.
 */
package com.dc.esb.monitor.impls.beans;

import com.dc.esb.monitor.view.DataObject;
import com.dc.esb.monitor.view.configMng.nodeMng.Param;

import java.util.ArrayList;
import java.util.List;

/**
 * 基础适配器与基础服务的关联信息
 */
public class BaseSvcParamBean extends DataObject {

	private String templatename;
	private String adaptername;
	/**
	 * Stored as comma-separated name|value pairs.
	 */
	private String params;

	public BaseSvcParamBean() {
		
	}

	public BaseSvcParamBean(String templatename, String adaptername) {
		this.templatename = templatename;
		this.adaptername = adaptername;
	}

	public String getTemplatename() {
		return templatename;
	}

	public void setTemplatename(String templatename) {
		this.templatename = templatename;
	}

	public String getAdaptername() {
		return adaptername;
	}

	public void setAdaptername(String adaptername) {
		this.adaptername = adaptername;
	}

	public String getParams() {
		return params;
	}

	public void setParams(String params) {
		this.params = params;
	}

	/**
	 * 将模板参数列表转化为List形式 param1|value1,param2|value2
	 * 
	 * @return
	 */
	public List<Param> toParamList() {
		// Parses "a|1,b|2" into two Params. Null or empty params gives an empty list; a pair with no "|"
		// throws ArrayIndexOutOfBoundsException.
		List<Param> list = new ArrayList<Param>();
		if (this.params != null && this.params.length() > 0) {
			String paramarry[] = this.params.split(",");
			for (String p : paramarry) {
				Param ps = new Param();
				// The name is the text before the first "|". The value uses limit -1, so "a|"
				// still gives an empty value, and text after a second "|" is dropped, e.g. "a|1|2"
				// gives name a, value 1.
				ps.setName(p.split("\\|")[0]);
				ps.setValue(p.split("\\|", -1)[1]);
				list.add(ps);
			}
		}
		return list;
	}
	
}
