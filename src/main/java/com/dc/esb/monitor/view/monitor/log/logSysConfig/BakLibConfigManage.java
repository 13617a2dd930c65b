/*
 * Drives the backup-library settings form. Construction loads stored settings via
 * BakLibConfigDBUtil and derives plan (1 for no_del, 2 for after_bak_del, 3 for bak_history_del)
 * from the flags, and bakPlanChange keeps the flags in step with plan changes. save validates,
 * persists, reinitialises LocalLogAnalyst, then packs the settings into a CompositeData message
 * and sends it to each configured log location.
 */
package com.dc.esb.monitor.view.monitor.log.logSysConfig;

import com.dc.eai.data.Array;
import com.dc.eai.data.CompositeData;
import com.dc.eai.data.Field;
import com.dc.eai.data.FieldAttr;
import com.dc.eai.data.FieldType;
import com.dc.esb.log.analysis.LocalLogAnalyst;
import com.dc.esb.monitor.impls.util.NewConvertUtil;
import com.dc.esb.monitor.interfaces.ICommonAction;
import com.dc.esb.monitor.view.CommonValidator;
import com.dc.esb.monitor.view.Util;
import com.dc.esb.monitor.view.logManager.invoker.LogSystemLocationConfig;
import com.renribex.impls.esb.admin.ManagerFactory;
import com.renribex.interfaces.esb.admin.ICompInvoker;
import com.renribex.interfaces.esb.admin.IManageComponent;

import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import javax.faces.event.ActionEvent;
import javax.faces.event.ValueChangeEvent;

public class BakLibConfigManage implements ICommonAction {
    
    /**
     * 备份窗口页面绑定的dataBean
     */
    private BakLibConfigBean dataBean;
    
    private String plan;

	/**
	 * getAll replaces the passed-in bean with one loaded from the database, so the form starts
	 * from stored values rather than elementContainer's defaults.
	 */
	public BakLibConfigManage(BakLibConfigBean elementContainer){
    	
		this.dataBean =elementContainer;
		getAll();
    }

	public BakLibConfigBean getDataBean() {
		// Only reached after setDataBean(null); the loaded bean is returned without being kept.
		if(this.dataBean == null) {
			return BakLibConfigDBUtil.getAll();
		}
		return dataBean;
	}

	public void getAll() {
		dataBean =BakLibConfigDBUtil.getAll();
		// Later checks win: with no flag stored the plan is 1, after_bak_del gives 2, and
		// bak_history_del gives 3 even if after_bak_del is also true.
		String targe ="1";
		if(dataBean.isAfter_bak_del()){
			targe ="2";
		}
		if(dataBean.isBak_history_del()){
			targe ="3";
		}
		setPlan(targe);
		// Sets the flag matching the plan without clearing the others, so an empty table still
		// yields no_del true.
		if(plan.equals("1")){
			dataBean.setNo_del(true);
		}else if(plan.equals("2")){
			dataBean.setAfter_bak_del(true);
		}else if(plan.equals("3")){
			dataBean.setBak_history_del(true);
		}
		
	}

	public void setDataBean(BakLibConfigBean dataBean) {
		this.dataBean = dataBean;
	}
	
	public String getPlan() {
		return plan;
	}

	public void setPlan(String plan) {
		this.plan = plan;
	}

	@Override
	public void delete(ActionEvent event) {
		
	}
	
	public void bakPlanChange(ValueChangeEvent event) {
		// Exactly the flag matching the new value is set; any value other than 1, 2 or 3 clears
		// all three.
		String newValue =event.getNewValue().toString();
		dataBean.setBak_history_del(newValue.equals("3")? true: false);
		dataBean.setNo_del(newValue.equals("1")? true: false);
		dataBean.setAfter_bak_del(newValue.equals("2")? true: false);
	}

	public void save() {
		String showMessage = validator();
		if (showMessage != null) {
			Util.showMsg(showMessage);
			return;
		}
		showMessage = BakLibConfigDBUtil.save(dataBean);
		if (showMessage != null) {
			Util.showMsg(showMessage);
			return;
		}
		
		// Runs only after a successful database save; container notification follows.
		LocalLogAnalyst analyst =LocalLogAnalyst.getInstance();
		analyst.init();
		showMessage ="保存成功！";
		String msg = notifyContainer();
		// The notification result is appended even when it is empty.
		showMessage+= "\n" + msg;
		Util.showInfoMsg(showMessage);
	}

	/**
	 * Each failing check overwrites msg, so only the last failure is shown; an empty path with a
	 * bad frequency reports the frequency.
	 */
	public String validator() {
		String msg=null;
		if(CommonValidator.isNull(dataBean.getBak_log_save_path())){
			msg="备份库存储目录不能为空！";
		}
		if(!CommonValidator.isNumber(dataBean.getBak_frequency())){
			msg="备份频率必须为正整数！";
		}
		if(dataBean.isBak_history_del() && !CommonValidator.isNumber(dataBean.getHistory_save_cycle())){
			msg="文件保留周期必须为正整数！";
		}
		return msg;
	}

	public byte[] format() {
		NewConvertUtil convertUtil = new NewConvertUtil();
        CompositeData cd = new CompositeData();
        byte[] bs = null;
        Array array = new Array();
        
        CompositeData structPath = new CompositeData();
        Field pathNameField = new Field(new FieldAttr(FieldType.FIELD_STRING,
                10));
        Field pathValueField = new Field(new FieldAttr(FieldType.FIELD_STRING,
                50));
        pathNameField.setValue("backLibraryAddress");
        // Backslashes are doubled, e.g. C:\bak becomes C:\\bak.
        pathValueField.setValue(dataBean.getBak_log_save_path().replace("\\", "\\\\"));
        structPath.addField("name",pathNameField);
        structPath.addField("value", pathValueField);
        array.addStruct(structPath);
        
        CompositeData structCy = new CompositeData();
        Field freNameField = new Field(new FieldAttr(FieldType.FIELD_STRING,
                10));
        Field freValueField = new Field(new FieldAttr(FieldType.FIELD_STRING,
                10));
        freNameField.setValue("scanTime");
        freValueField.setValue(String.valueOf(dataBean.getBak_frequency()));
        structCy.addField("name",freNameField);
        structCy.addField("value", freValueField);
        array.addStruct(structCy);
        
        CompositeData deleteStrategy = new CompositeData();
        Field strategy = new Field(new FieldAttr(FieldType.FIELD_STRING,
                10));
        Field strategyType = new Field(new FieldAttr(FieldType.FIELD_STRING,
                10));
        strategy.setValue("esb.log.deleteStrategyStype");
        deleteStrategy.addField("name", strategy);
        // One strategyType field is reused; its value is Immediately, no_del or Limited depending
        // on which flag is set.
        if (dataBean.isAfter_bak_del()) {
        	strategyType.setValue("Immediately");
        	deleteStrategy.addField("value", strategyType);
		}
        if (dataBean.isNo_del()) {
        	strategyType.setValue("no_del");
        	deleteStrategy.addField("value", strategyType);
		}
		if (dataBean.isBak_history_del()) {
			strategyType.setValue("Limited");
			deleteStrategy.addField("value", strategyType);
			
			CompositeData deleteTime = new CompositeData();
			Field name =new Field(new FieldAttr(FieldType.FIELD_STRING, 10));
			Field value =new Field(new FieldAttr(FieldType.FIELD_STRING, 10));
			name.setValue("esb.log.logFileLimit.time");
			value.setValue(String.valueOf(dataBean.getHistory_save_cycle()));
			strategyType.setValue("Limited");
			deleteTime.addField("name",name);
			deleteTime.addField("value",value);
			array.addStruct(deleteTime);
		}
        // The strategy struct is added after the optional time-limit struct, so it is always last
        // in the array.
        array.addStruct(deleteStrategy);
        
        
        cd.addArray("properties", array);
        bs = convertUtil.pack(cd);
        
        return bs;
	}
	
	private Properties crateProp(String location) {
        Properties prop = new Properties();
        prop.setProperty("MXSD_MSG_TYPE", "ADMIN_MESSAGE");
        prop.setProperty("MXSD_DISTINCT_TO", location);
        prop.setProperty("MXSD_ADMIN_SUB_TYPE",
                "UPDATE_LOGAPP_PRO_CONFIG");
        // Routes an admin message to one location, with cluster notification turned off.
        prop.setProperty("MXSD_ADMIN_CLUSTER_NOTIFY", "false");
        return prop;
    }
	
	/**
	 * Sends the same packed body to each configured location; a null reply or one equal to FAILED
	 * counts as failure. Only the last failing location is reported, and an empty string means
	 * none failed or no locations exist.
	 */
	public String notifyContainer() {
		String mes ="";
		IManageComponent manager = ManagerFactory.getManager();
		byte[] body = format();
		LogSystemLocationConfig config = LogSystemLocationConfig.getInstance();
		if(config.getLocationCount()>0){
			List<String> locationList = config.getLocationList();
			for (String location : locationList) {
				byte[] ret = manager.process(body, crateProp(location));
				if (Arrays.equals(ret, ICompInvoker.FAILED) || ret == null) {
					mes= "通知：" + location + "失败！";
	            }
			}
		}
		return mes;
	}

	/**
	 * Resets to bean defaults (frequency 120, cycle 2, no path) without reloading from the
	 * database.
	 */
	public void reset() {
		dataBean = new BakLibConfigBean();
		plan ="";
		
	}

}
