/*
 * Holds one token-assignment record for multi-dimension flow control: a dimension key or comma
 * list, a keyword, a total token count, several date and period strings, and a control id, all
 * defaulting to empty strings. Records are filled from JSON rows by RestFlowUtil.query or through
 * the full constructor. getDimension_display turns internal dimension keys into Chinese labels for
 * display, and getDimensionForCN turns those labels back into keys, so the two are inverses over
 * the four known dimensions. validate checks a bean before use, and valueCopy pushes its values
 * into another instance.
 */
package com.dc.esb.monitor.view.monitor.flowControl.multiTokenAssign;

import com.dc.esb.monitor.view.CommonValidator;
import com.dc.esb.monitor.view.monitor.DataBean;
import com.google.gson.annotations.Expose;

public class MultiTokenAssignDataBean extends DataBean {
	
	@Expose
	private String dimension = "";
	

	@Expose
	private String keyword = "";
	@Expose
	private String tokentotalquantity = "";
	@Expose
	private String inmultidate = "";

	@Expose
	private String indate = "";

	@Expose
	private String inweek = "";

	@Expose
	private String inmonth = "";

	@Expose
	private String inyear = "";

	@Expose
	private String controlid = "";

	/**
	 * Internal dimension keys. Each one pairs with one of the label constants below, and both
	 * mapping methods rely on that one-to-one pairing.
	 */
	private final static String CHANNEL_SYSTEM = "realChannel";

	private final static String CHANNEL_ID = "immuneChannelid";

	private final static String SERVICE_ID = "immuneServiceid";

	private final static String SERVICE_SYSTEM = "logicSystem";

	/**
	 * Display labels that getDimensionForCN matches. If a label were equal to a key, the two
	 * mappings would stop being inverses.
	 */
	protected final static String ICHANNEL_SYSTEM = "渠道系统";
	protected final static String ICHANNEL_ID     = "渠道";
	protected final static String ISERVICE_ID     = "服务";
	protected final static String ISERVICE_SYSTEM    = "服务系统";

	/**
	 * Returns the label for a single known key. For a comma list, it maps each known token and
	 * rejoins them with commas, e.g. 'realChannel,immuneServiceid' gives '渠道系统,服务'. Unknown
	 * tokens, and a value with no comma, pass through unchanged.
	 */
	public String getDimension_display() {
		if (CHANNEL_SYSTEM.equals(dimension))
			return ICHANNEL_SYSTEM;
		else if (CHANNEL_ID.equals(dimension))
			return ICHANNEL_ID;
		else if (SERVICE_ID.equals(dimension))
			return ISERVICE_ID;
		else if (SERVICE_SYSTEM.equals(dimension))
			return ISERVICE_SYSTEM;
		else if (dimension.indexOf(",") != -1) {
			// split drops trailing empty tokens, so 'logicSystem,' fails the single-key check
			// above, reaches this branch as one token, and returns just '服务系统'.
			String[] temp = dimension.split(",");
			for (int i = 0; i < temp.length; i++) {
				// The four ifs are not chained, but a replaced token is now a label and never
				// matches a later key, so each token changes at most once.
				if (temp[i].equals(CHANNEL_SYSTEM))
					temp[i] = ICHANNEL_SYSTEM;
				if (temp[i].equals(CHANNEL_ID))
					temp[i] = ICHANNEL_ID;
				if (temp[i].equals(SERVICE_ID))
					temp[i] = ISERVICE_ID;
				if (temp[i].equals(SERVICE_SYSTEM))
					temp[i] = ISERVICE_SYSTEM;
			}
			StringBuffer sb = new StringBuffer();
			for (int j = 0; j < temp.length; j++) {
				sb.append(temp[j] + ",");
			}
			// Drops the comma appended after the last token.
			String tempStr = sb.toString()
					.substring(0, sb.toString().length() - 1);
			return tempStr;
		} else
			return dimension;
	}
	
	/**
	 * Inverse of getDimension_display: turns labels, alone or in a comma list, back into keys,
	 * e.g. '渠道,服务' gives 'immuneChannelid,immuneServiceid'. Unknown values are returned as they
	 * are.
	 */
	public String getDimensionForCN() {
		if (ICHANNEL_SYSTEM.equals(this.dimension))
			return CHANNEL_SYSTEM;
		else if (ICHANNEL_ID.equals(this.dimension))
			return CHANNEL_ID;
		else if (ISERVICE_ID.equals(this.dimension))
			return SERVICE_ID;
		else if (ISERVICE_SYSTEM.equals(this.dimension))
			return SERVICE_SYSTEM;
		else if (dimension.indexOf(",") != -1) {
			String[] temp = dimension.split(",");
			for (int i = 0; i < temp.length; i++) {
				if (temp[i].equals(ICHANNEL_SYSTEM))
					temp[i] = CHANNEL_SYSTEM;
				if (temp[i].equals(ICHANNEL_ID))
					temp[i] = CHANNEL_ID;
				if (temp[i].equals(ISERVICE_ID))
					temp[i] = SERVICE_ID;
				if (temp[i].equals(ISERVICE_SYSTEM))
					temp[i] = SERVICE_SYSTEM;
			}
			StringBuffer sb = new StringBuffer();
			for (int j = 0; j < temp.length; j++) {
				sb.append(temp[j] + ",");
			}
			String tempStr = sb.toString()
					.substring(0, sb.toString().length() - 1);
			return tempStr;
		} else
			return dimension;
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

	public String getTokentotalquantity() {
		return tokentotalquantity;
	}

	public void setTokentotalquantity(String tokentotalquantity) {
		this.tokentotalquantity = tokentotalquantity;
	}
	public String getInmultidate() {
		return inmultidate;
	}

	public void setInmultidate(String inmultidate) {
		this.inmultidate = inmultidate;
	}

	public String getIndate() {
		return indate;
	}

	public void setIndate(String indate) {
		this.indate = indate;
	}

	public String getInweek() {
		return inweek;
	}

	public void setInweek(String inweek) {
		this.inweek = inweek;
	}
	
	public String getInmonth() {
		return inmonth;
	}

	public void setInmonth(String inmonth) {
		this.inmonth = inmonth;
	}
	
	public String getInyear() {
		return inyear;
	}

	public void setInyear(String inyear) {
		this.inyear = inyear;
	}

	public String getControlid() {
		return controlid;
	}

	public void setControlid(String controlid) {
		this.controlid = controlid;
	}

	/**
	 * Sets every exposed field in one call. Arguments are stored as given, so a null here replaces
	 * the empty-string default.
	 */
	public MultiTokenAssignDataBean(  String dimension,
			String keyword, String tokentotalquantity,
			String inmultidate, String indate, String inweek, String inmonth,
			String inyear, String controlid) {
		super();
		this.dimension = dimension;
		this.keyword = keyword;
		this.tokentotalquantity = tokentotalquantity;
		this.inmultidate = inmultidate;
		this.indate = indate;
		this.inweek = inweek;
		this.inmonth = inmonth;
		this.inyear = inyear;
		this.controlid = controlid;
	}

	public MultiTokenAssignDataBean() {
		super();
	}

	@Override
	public String validate() {
		if (CommonValidator.isNull(dimension)) {
			return "维度名称不能为空！";
		}  else if (!CommonValidator.isIntNumber(tokentotalquantity)) {
			return "总令牌数必须为非零整型！";
		}
		return null;
	}

	@Override
	public void valueCopy(DataBean dataBean) {
		MultiTokenAssignDataBean bean = (MultiTokenAssignDataBean) dataBean;
		super.valueCopy(dataBean);
		bean.dimension = this.dimension;
		bean.keyword = this.keyword;
		bean.tokentotalquantity = this.tokentotalquantity;
		bean.inmultidate = this.inmultidate;
		bean.indate = this.indate;
		
		
		bean.inmonth=this.inmonth;
		bean.inweek=this.inweek;
		bean.inyear=this.inyear;
		
		bean.controlid=this.controlid;
	}

}
