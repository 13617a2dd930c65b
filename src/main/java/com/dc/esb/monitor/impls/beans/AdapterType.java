package com.dc.esb.monitor.impls.beans;

import com.dc.esb.monitor.view.adapterType.AdapterTypeBean;

/**
 * One adapter type row, with its order kept as a string in sequeue.
 */
public class AdapterType {

	private String typeName;
	private String typeDesc;
	private String sequeue;

	public String getTypeName() {
		return typeName;
	}

	public void setTypeName(String typeName) {
		this.typeName = typeName;
	}

	public String getTypeDesc() {
		return typeDesc;
	}

	public void setTypeDesc(String typeDesc) {
		this.typeDesc = typeDesc;
	}

	public String getSequeue() {
		return sequeue;
	}

	public void setSequeue(String sequeue) {
		this.sequeue = sequeue;
	}
	/**
	 * Copies the three fields unchanged into the view bean.
	 */
	public AdapterTypeBean toAdapterTypeBean() {
		AdapterTypeBean bean = new AdapterTypeBean();
		bean.setTypeName(typeName);
		bean.setTypeDesc(typeDesc);
		bean.setSequeue(sequeue);
		return bean;
	}
}
