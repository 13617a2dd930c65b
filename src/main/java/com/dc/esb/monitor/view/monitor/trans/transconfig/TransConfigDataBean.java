/*
 * Holds one flow policy record (flow type, channel, service, flow level and flow location, all as
 * strings) plus page state: a service ID alert, a validity flag and whether the channel and
 * service inputs are disabled. setFlowType applies each type's rules to the other fields, the
 * label getters turn codes into display text, and valueCopy pushes this bean's values into another
 * one. The @Expose fields are the ones Gson handles when it is configured to honor that
 * annotation.
 */
package com.dc.esb.monitor.view.monitor.trans.transconfig;

import com.dc.esb.monitor.view.monitor.DataBean;
import com.google.gson.annotations.Expose;

public class TransConfigDataBean extends DataBean {

	@Expose
	private String flowType = "";// 流水类型(缺省配置,渠道非服务级(填写渠道ID),服务非渠道级(填写服务ID),渠道级服务(填写渠道ID和服务ID))

	@Expose
	private String channelId = "";// 渠道ID

	@Expose
	private String serviceId = "";// 服务ID

	@Expose
	private String flowLevel = "";// 流水级别(登记全报文,登记,不登记,只记错误)

	@Expose
	private String flowLocation = ""; // 流水位置(全部,请求方,服务方)

	public String getFlowType() {
		return flowType;
	}

	/**
	 * Like every setter here it trims its argument, so a null value throws NullPointerException.
	 */
	public void setFlowType(String value) {
		flowType = value.trim();

		// Type 1 (labelled default config) sets both IDs to all and disables both inputs. Type 4
		// (channel) sets serviceId to all and disables only that input, and type 3 (service) does
		// the same for channelId. Type 2 (channel + service) enables both inputs and keeps the
		// IDs. Any other value changes only flowType.
		if (flowType.equals("1")) {
			this.channelId = "all";
			this.serviceId = "all";

			this.channelIdDisabled = true;
			this.serviceIdDisabled = true;

		}
		if (flowType.equals("4")) {
			this.serviceId = "all";

			this.channelIdDisabled = false;
			this.serviceIdDisabled = true;

		}
		if (flowType.equals("3")) {
			this.channelId = "all";

			this.channelIdDisabled = true;
			this.serviceIdDisabled = false;

		}
		if (flowType.equals("2")) {
			this.channelIdDisabled = false;
			this.serviceIdDisabled = false;
		}

	}

	public String getChannelId() {
		return channelId;
	}

	public void setChannelId(String value) {
		channelId = value.trim();
	}

	public String getServiceId() {
		return serviceId;
	}

	public void setServiceId(String value) {
		serviceId = value.trim();
	}

	public String getFlowLevel() {
		return flowLevel;
	}

	public void setFlowLevel(String value) {
		flowLevel = value.trim();
	}

	public String getFlowLocation() {
		return flowLocation;
	}

	public void setFlowLocation(String value) {
		flowLocation = value.trim();
	}

	// Other property

	private final String IMAGE_ALERT = "status_alert.gif";
	private final String IMAGE_BLANK = "status_blank.gif";

	private String serviceIdAlert = "";
	private boolean serviceIdIsValid = false;

	private String flowTypeLabel = "";// 流水类型标签

	private String flowLevelLabel = "";// 流水级别标签

	private String flowLocationLabel = "";// 流水位置标签

	/***** 以下设置页面的控件可编辑性 *******/
	private boolean channelIdDisabled = false;
	private boolean serviceIdDisabled =false;

	public String getServiceIdAlert() {
		return serviceIdAlert;
	}

	public void SetServiceIdAlert(String value) {
		serviceIdAlert = value.trim();
	}

	/**
	 * An empty alert gives status_blank.gif; any other text gives status_alert.gif.
	 */
	public String getServiceIdAlertImage() {
		String result;

		if (serviceIdAlert.equals("")) {
			result = IMAGE_BLANK;
		} else {
			result = IMAGE_ALERT;
		}

		return result;
	}

	public boolean getServiceIdisValid() {
		return serviceIdIsValid;
	}

	public void SetServiceIdisValid(boolean value) {
		serviceIdIsValid = value;
	}

	/**
	 * Codes outside 1 to 4, including the empty default, give an empty label.
	 */
	public String getFlowTypeLabel() {

		String result = "";

		if (flowType.equals("1")) {
			result = "缺省配置";
		}
		if (flowType.equals("4")) {
			result = "渠道";
		}
		if (flowType.equals("3")) {
			result = "服务";
		}

		if (flowType.equals("2")) {
			result = "渠道+服务";
		}

		return result;
	}

	/**
	 * Codes 1 to 4 map to register full message, register, do not register and errors only; any
	 * other code gives an empty string.
	 */
	public String getFlowLevelLabel() {

		String result = "";

		if (flowLevel.equals("1")) {
			result = "登记全报文";
		}

		if (flowLevel.equals("2")) {
			result = "登记";
		}

		if (flowLevel.equals("3")) {
			result = "不登记";
		}

		if (flowLevel.equals("4")) {
			result = "只记错误";
		}

		return result;
	}

	/**
	 * The order differs from the other codes: 3 is all, 1 is requester and 2 is service side;
	 * anything else gives an empty string.
	 */
	public String getFlowLocationLabel() {

		String result = "";

		if (flowLocation.equals("3")) {
			result = "全部";
		}
		if (flowLocation.equals("1")) {
			result = "请求方";
		}
		if (flowLocation.equals("2")) {
			result = "服务方";
		}
		return result;
	}

	// 是否可编辑
	public boolean getChannelIdDisabled() {
		return channelIdDisabled;
	}

	public boolean getServiceIdDisabled() {
		return serviceIdDisabled;
	}

	// Copy value
	@Override
	public void valueCopy(DataBean dataBean) {
		// Copies into the argument, not from it. The cast runs before super.valueCopy, so a target
		// that is not a TransConfigDataBean throws ClassCastException before anything is copied.
		// The two disabled flags are not copied, so the target keeps its own input states.
		TransConfigDataBean temp = (TransConfigDataBean)dataBean;
		super.valueCopy(dataBean);

		temp.flowType = this.flowType;
		temp.channelId = this.channelId;
		temp.serviceId = this.serviceId;
		temp.flowLevel = this.flowLevel;
		temp.flowLocation = this.flowLocation;

		temp.serviceIdAlert = this.serviceIdAlert;
		temp.serviceIdIsValid = this.serviceIdIsValid;
	}
}
