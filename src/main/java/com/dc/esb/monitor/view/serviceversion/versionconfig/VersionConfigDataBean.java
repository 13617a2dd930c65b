package com.dc.esb.monitor.view.serviceversion.versionconfig;

import com.dc.esb.monitor.view.monitor.DataBean;

public class VersionConfigDataBean extends DataBean 
{
	/** 定制属性       */

	private String locationId = "";
	private String contributionId = "";
	private String serviceId = "";
	private String versionNumber = "";
	private String isDefault = "";

    /**
	 * @return 返回 locationId。
	 */
	public String getLocationId() {
		return locationId;
	}
	/**
	 * @param value 要设置的 locationId。
	 */
	public void setLocationId(String value) {
		// Input is trimmed before it is stored. A null value throws NullPointerException, as in
		// the other setters.
		this.locationId = value.trim();
	}
	/**
	 * @return 返回 contributionId。
	 */
	public String getContributionId() {
		return contributionId;
	}
	/**
	 * @param value 要设置的 contributionId。
	 */
	public void setContributionId(String value) {
		this.contributionId = value.trim();
	}
	/**
	 * @return 返回 serviceId。
	 */
	public String getServiceId() {
		return serviceId;
	}
	/**
	 * @param value 要设置的 serviceId。
	 */
	public void setServiceId(String value) {
		this.serviceId = value.trim();
	}
	/**
	 * @return 返回 versionNumber。
	 */
	public String getVersionNumber() {
		return versionNumber;
	}
	/**
	 * @param value 要设置的 versionNumber。
	 */
	public void setVersionNumber(String value) {
		this.versionNumber = value.trim();
	}
	/**
	 * @return 返回 isDefault。
	 */
	public String getIsDefault() {
		return isDefault;
	}
	/**
	 * @param value 要设置的 isDefault。
	 */
	public void setIsDefault(String value) {
		this.isDefault = value.trim();
	}
	
	///////////////////////////////////////////////
    /**  
	 * 错误/告警相关信息
	 *
	 */
	
	private final String IMAGE_ALERT = "status_alert.gif";
    private final String IMAGE_BLANK = "status_blank.gif";
	
	private String serviceIdAlert = "";
	private boolean serviceIdIsValid = false;
	
	/**
	 * @return 返回 serviceIdAlert。
	 */
	public String getServiceIdAlert() {
		return serviceIdAlert;
	}
	/**
	 * @param value 要设置的 serviceIdAlert。
	 */
	public void SetServiceIdAlert(String value) {
		this.serviceIdAlert = value.trim();
	}
	
	/**
	 * <code>产生 serviceId输入框旁边的“向左箭头”图片的地址</code> getServiceIdAlertImage() | <p>return: String</p>
	 */
	public String getServiceIdAlertImage()
	{
		String ret = "";
		// An empty alert text shows the blank icon. Any other text, including whitespace-only text
		// set directly, shows the alert icon.
		if (serviceIdAlert.equals("")){
			ret = IMAGE_BLANK;
		}
		else{
			ret = IMAGE_ALERT;
		}
		return ret;
	}
	
	/**
	 * <code>返回 ServiceId 的合法性检查结果，界面检查的作用</code> getServiceIdisValid() | <p>return: boolean</p>
	 */
	public boolean getServiceIdisValid()
	{
		return serviceIdIsValid;
	}
	
	public void SetServiceIdisValid(boolean value)
	{
		serviceIdIsValid = value;
	}
	
	/**
	 * <code>根据字段 isDefault 的值，生成 IsDefaultLabel 标签</code> getIsDefaultLabel() | <p>return: String</p>
	 */
	public String getIsDefaultLabel()
	{
		String ret = "";
		// Only "1" and "2" produce a label. Any other value, including the initial "", yields "".
		if (isDefault.equals("1")){
			ret =  "默认调用";
		}
		if (isDefault.equals("2")){
			ret =  "非默认调用";
		}
		
		return ret;
	}
	
	
	/*-------------------------from DataBean-------------------------*/
    
    /**
     * 通用值复制方法，供子类覆盖 注意一定要进行super.valueCopy(dataBean)调用
     * @param dataBean
     */
    @Override
    public void valueCopy(DataBean dataBean) 
    {
   		// The target must be a VersionConfigDataBean, or a ClassCastException is thrown. Values
   		// flow from this bean into the argument.
   		VersionConfigDataBean bean = (VersionConfigDataBean)dataBean;
    	
    	// The base fields are copied first, then this class's own fields, including the validation
    	// state.
    	super.valueCopy(dataBean);
    	
    	bean.locationId = locationId;
    	bean.contributionId = contributionId;
    	bean.serviceId = serviceId;
    	bean.versionNumber = versionNumber;
    	bean.isDefault = isDefault;
    	
    	// Error/Alert 加上对象的复制
    	bean.serviceIdAlert = serviceIdAlert;
    	bean.serviceIdIsValid = serviceIdIsValid;
    }
	
}
