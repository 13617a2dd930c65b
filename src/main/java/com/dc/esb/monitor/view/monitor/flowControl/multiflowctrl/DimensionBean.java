/*
 * Represents one selectable dimension: a check flag and a name that may hold a Chinese label,
 * which getNameForCN turns into the matching internal key.
 */
package com.dc.esb.monitor.view.monitor.flowControl.multiflowctrl;

public class DimensionBean {
	private final static String ICHANNEL_SYSTEM = "渠道系统";
	private final static String ICHANNEL_ID = "渠道";
	private final static String ISERVICE_ID = "服务";
	private final static String ISERVICE_SYSTEM = "服务系统";
	private final static String CHANNEL_SYSTEM = "realChannel";
	private final static String CHANNEL_ID = "immuneChannelid";
	private final static String SERVICE_ID = "immuneServiceid";
	private final static String SERVICE_SYSTEM = "logicSystem";

	protected boolean check;
	protected String name;

	public boolean isCheck() {
		return check;
	}
	public void setCheck(boolean check) {
		this.check = check;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	
	/**
	 * Maps one of the four labels to its key, e.g. '服务系统' gives 'logicSystem'. Any other name,
	 * including a key that is already internal or null, is returned unchanged.
	 */
	public String getNameForCN() {
		if (ICHANNEL_SYSTEM.equals(this.name))
			return CHANNEL_SYSTEM;
		else if (ICHANNEL_ID.equals(this.name))
			return CHANNEL_ID;
		else if (ISERVICE_ID.equals(this.name))
			return SERVICE_ID;
		else if (ISERVICE_SYSTEM.equals(this.name))
			return SERVICE_SYSTEM;
		return name;
	}
}
