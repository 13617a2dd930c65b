/*
 * Holds a local flow-control rule keyed by a dimension rather than a single channel or service,
 * together with a keyword, a total token count and five optional time windows. location and nodeid
 * live in the inherited DataObject fields; instance initializers set their defaults instead of
 * declaring shadowing fields. getDimension_display and getDimensionForCN translate the dimension
 * between four internal codes and their Chinese labels, either as a single value or as a
 * comma-separated list. validate checks input before saving. clone and valueCopy duplicate state,
 * and equality rests on controlId alone.
 */
package com.dc.esb.monitor.view.monitor.flowControl.multiLocalFlowCtrl;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.view.CommonValidator;
import com.dc.esb.monitor.view.DataObject;
import com.dc.esb.monitor.view.monitor.DataBean;
import com.google.gson.annotations.Expose;

public class MultiLocalFlowCtrlBean extends DataBean {
	
	private static final MyLog log = MyLogHelper.getFactory()
			.getLog(MultiLocalFlowCtrlBean.class);

	/**
	 * The four internal dimension codes pair one-to-one with the display labels below, and both
	 * translation methods depend on that pairing.
	 */
	private static final String CHANNEL_SYSTEM = "realChannel";
	private static final String CHANNEL_ID = "immuneChannelid";
	private static final String SERVICE_ID = "immuneServiceid";
	private static final String SERVICE_SYSTEM = "logicSystem";
	
	protected static final String ICHANNEL_SYSTEM = "渠道系统";
	protected static final String ICHANNEL_ID = "渠道";
	protected static final String ISERVICE_ID = "服务";
	protected static final String ISERVICE_SYSTEM = "服务系统";
	
	
	private String controlId = "";
	@Expose
	private String dimension = "";
	@Expose
	private String keyword = "";
	@Expose
	private String tokenTotalQuantity = "";
	{ location = "5"; } // kept in DataObject's location field (Gson refuses a shadowing one)
	@Expose
	private String inMultiDate = "";
	@Expose
	private String inDate = "";
	@Expose
	private String inWeek = "";
	@Expose
	private String inMonth = "";
	@Expose
	private String inYear = "";

	{ nodeid = ""; } // DataObject's nodeid field, as location above

	/**
	 * These overrides only read and write the inherited nodeid field.
	 */
	@Override
	public String getNodeid() {
		return nodeid;
	}

	@Override
	public void setNodeid(String nodeid) {
		this.nodeid = nodeid;
	}

	public String getControlId() {
		return controlId;
	}

	public void setControlId(String controlId) {

		this.controlId = controlId;
	}

	public String getDimension() {
		return dimension;
	}

	public void setDimension(String dimension) {
		this.dimension = dimension;
	}

	public String getKeyword() {
		return keyword;
	}

	public void setKeyword(String keyword) {
		this.keyword = keyword;
	}

	public String getTokenTotalQuantity() {
		return tokenTotalQuantity;
	}

	public void setTokenTotalQuantity(String tokenTotalQuantity) {
		this.tokenTotalQuantity = tokenTotalQuantity;
	}

	@Override
	public String getLocation() {
		return location;
	}

	@Override
	public void setLocation(String location) {
		this.location = location;
	}

	public String getInMultiDate() {
		return inMultiDate;
	}

	public void setInMultiDate(String inMultiDate) {
		this.inMultiDate = inMultiDate;
	}

	public String getInDate() {
		return inDate;
	}

	public void setInDate(String inDate) {
		this.inDate = inDate;
	}

	public String getInWeek() {
		return inWeek;
	}

	public void setInWeek(String inWeek) {
		this.inWeek = inWeek;
	}

	public String getInMonth() {
		return inMonth;
	}

	public void setInMonth(String inMonth) {
		this.inMonth = inMonth;
	}

	public String getInYear() {
		return inYear;
	}

	public void setInYear(String inYear) {
		this.inYear = inYear;
	}

	/**
	 * Maps code to label. An exact single code returns its label at once. Otherwise a comma list
	 * is translated item by item, and unknown items pass through unchanged. For example,
	 * "realChannel,immuneServiceid" becomes "渠道系统,服务". A single unknown code is returned as it is.
	 */
	public String getDimension_display() {
		if (CHANNEL_SYSTEM.equals(this.dimension))
			return ICHANNEL_SYSTEM;
		if (CHANNEL_ID.equals(this.dimension))
			return ICHANNEL_ID;
		if (SERVICE_ID.equals(this.dimension))
			return ISERVICE_ID;
		if (SERVICE_SYSTEM.equals(this.dimension))
			return ISERVICE_SYSTEM;
		// 以逗号分割转显示
		if(this.dimension.indexOf(",") != -1) {
			String[] temp = this.dimension.split(",");
			for(int i=0;i<temp.length;i++) {
				if(temp[i].equals(CHANNEL_SYSTEM))
					temp[i] = ICHANNEL_SYSTEM;
				if(temp[i].equals(CHANNEL_ID))
					temp[i] = ICHANNEL_ID;
				if(temp[i].equals(SERVICE_ID))
					temp[i] = ISERVICE_ID;
				if(temp[i].equals(SERVICE_SYSTEM))
					temp[i] = ISERVICE_SYSTEM;
			}
			StringBuffer sb = new StringBuffer();
			for(int j=0;j<temp.length;j++) {
				sb.append(temp[j] + ",");
			}
			// The substring drops the comma appended after the last item.
			return sb.toString().substring(0, sb.toString().length()-1);
		}
		
		return this.dimension;
	}

	/**
	 * The reverse of getDimension_display, mapping labels back to codes. For example, "渠道,服务系统"
	 * becomes "immuneChannelid,logicSystem", and unknown items are kept as they are.
	 */
	public String getDimensionForCN() {
		if (ICHANNEL_SYSTEM.equals(this.dimension))
			return CHANNEL_SYSTEM;
		if (ICHANNEL_ID.equals(this.dimension))
			return CHANNEL_ID;
		if (ISERVICE_ID.equals(this.dimension))
			return SERVICE_ID;

		if (ISERVICE_SYSTEM.equals(this.dimension))
			return SERVICE_SYSTEM;
		// 以逗号分割逐项转换
		if(this.dimension.indexOf(",") != -1) {
			String[] temp = this.dimension.split(",");
			for(int i=0;i<temp.length;i++) {
				if(temp[i].equals(ICHANNEL_SYSTEM))
					temp[i] = CHANNEL_SYSTEM;
				if(temp[i].equals(ICHANNEL_ID))
					temp[i] = CHANNEL_ID;
				if(temp[i].equals(ISERVICE_ID))
					temp[i] = SERVICE_ID;
				if(temp[i].equals(ISERVICE_SYSTEM))
					temp[i] = SERVICE_SYSTEM;
			}
			StringBuffer sb = new StringBuffer();
			for(int j=0;j<temp.length;j++) {
				sb.append(temp[j] + ",");
			}
			return sb.toString().substring(0, sb.toString().length()-1);
		}
		return this.dimension;
	}

	/**
	 * Same rendering as the local bean: each non-empty window becomes "label:value;" in the order
	 * multi-date, day, week, month, year.
	 */
	public String getStrExpress() {
		StringBuffer buffer = new StringBuffer();
		if (this.inMultiDate == null || "".equals(this.inMultiDate)) {
		} else {

			buffer.append("时间段:" + this.inMultiDate + ";");
		}
		if (this.inDate == null || "".equals(this.inDate)) {
		} else {

			buffer.append("天:" + this.inDate + ";");
		}
		if (this.inWeek == null || "".equals(this.inWeek)) {
		} else {

			buffer.append("周:" + this.inWeek + ";");
		}
		if (this.inMonth == null || "".equals(this.inMonth)) {
		} else {

			buffer.append("月:" + this.inMonth + ";");
		}
		if (this.inYear == null || "".equals(this.inYear)) {
		} else {

			buffer.append("年:" + this.inYear + ";");
		}
		return buffer.toString();
	}

	/**
	 * Equality depends only on controlId, which is compared by calling equals on the other bean's
	 * value.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj instanceof MultiLocalFlowCtrlBean) {
			MultiLocalFlowCtrlBean ref = (MultiLocalFlowCtrlBean) obj;
			if (!ref.getControlId().equals(this.getControlId())) {
				return false;
			} else {
				return true;
			}
		} else {
			return false;
		}
	}

	/**
	 * Fields are copied onto the instance that DataObject.clone returns. Location is copied
	 * explicitly because it lives in the inherited field.
	 */
	@Override
	public DataObject clone() {
		MultiLocalFlowCtrlBean n = (MultiLocalFlowCtrlBean) super.clone(new MultiLocalFlowCtrlBean());
		n.setDimension(this.getDimension());
		n.setKeyword(this.getKeyword());
		n.setLocation(this.getLocation());
		n.setControlId(this.getControlId());
		n.setTokenTotalQuantity(this.getTokenTotalQuantity());
		n.setInDate(this.inDate);
		n.setInMonth(this.inMonth);
		n.setInMultiDate(this.inMultiDate);
		n.setInWeek(this.inWeek);
		n.setInYear(this.inYear);
		return n;
	}

	/**
	 * Returns null when valid, or else the first failing message. The dimension is checked before
	 * the token count, so only one message is reported at a time.
	 */
	@Override
	public String validate() {
		if(CommonValidator.isNull(this.dimension)) {
			return "维度名称不能为空！";
		}
		if(!CommonValidator.isIntNumber(this.tokenTotalQuantity)) {
			return "总令牌数必须为非零整型！";
		}
		return null;
	}
	
	/**
	 * Copies from this bean into the argument, so the argument must be a MultiLocalFlowCtrlBean or
	 * the cast throws ClassCastException. The DataBean part is copied first, then the fields of
	 * this class.
	 */
	@Override
	public void valueCopy(DataBean dataBean) {
		MultiLocalFlowCtrlBean bean = (MultiLocalFlowCtrlBean)dataBean;
		super.valueCopy(dataBean);
		bean.dimension = this.dimension;
		bean.keyword = this.keyword;
		bean.tokenTotalQuantity = this.tokenTotalQuantity;
		bean.inMultiDate = this.inMultiDate;
		bean.inDate = this.inDate;
		bean.inMonth = this.inMonth;
		bean.inYear = this.inYear;
		bean.inWeek = this.inWeek;
		bean.location = this.location;
	}
}
