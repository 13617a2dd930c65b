package com.dc.esb.monitor.view.reversal.reversalconfig;

import com.dc.esb.monitor.view.monitor.DataBean;
import com.google.gson.annotations.Expose;

/**
 * 数据模型类
 * 
 */
public class RevConfigCodeDataBean extends DataBean {

	/**
	 * 机构代码
	 */
	@Expose
	private String locationId;

	/**
	 * 服务代码
	 */
	@Expose
	private String serviceId;

	/**
	 * 应答码
	 */
	@Expose
	private String esbCode;

	/**
	 * Fields start as empty strings so getters never return null.
	 */
	public RevConfigCodeDataBean() {
		super();
		this.locationId = "";
		this.serviceId = "";
		this.esbCode = "";
	}

	/**
	 * @return the locationId
	 */
	public String getLocationId() {
		return locationId;
	}

	/**
	 * @param value
	 *            the locationId to set
	 */
	public void setLocationId(String value) {
		// Trims the value, so passing null throws NullPointerException; esbCode is stored as
		// given.
		this.locationId = value.trim();
	}

	/**
	 * @return the serviceId
	 */
	public String getServiceId() {
		return serviceId;
	}

	/**
	 * @param value
	 *            the serviceId to set
	 */
	public void setServiceId(String value) {
		this.serviceId = value.trim();
	}

	/**
	 * @return the esbCode
	 */
	public String getEsbCode() {
		return esbCode;
	}

	/**
	 * @param value
	 *            the esbCode to set
	 */
	public void setEsbCode(String value) {
		this.esbCode = value;
	}

	@Override
	public void valueCopy(DataBean dataBean) {
		// Copies from this bean into the argument; it must be a RevConfigCodeDataBean.
		RevConfigCodeDataBean revConfigDataBean = (RevConfigCodeDataBean) dataBean;
		super.valueCopy(dataBean);
		revConfigDataBean.locationId = locationId;
		revConfigDataBean.serviceId = serviceId;
		revConfigDataBean.esbCode = esbCode;
		
	}

}
