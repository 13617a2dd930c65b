/*
 * Backs a page that edits the container log configuration for one location: the key list, the
 * business services to log, an on/off flag and a save path. The constructor loads the stored bean
 * for the current location through getAll and then builds the service checklist, which reads that
 * bean's selected list, so the two calls must stay in that order. Edits go into newPath and
 * newOpenFlag, while bussPath and busOpenFlag hold the loaded or last saved values. save
 * validates, writes the bean through ContainerLogConfigDBUtil, then packs the bean into a
 * CompositeData message and sends it to both local_in and local_out.
 */
package com.dc.esb.monitor.view.monitor.log.containerLogConfig;

import com.dc.eai.data.Array;
import com.dc.eai.data.CompositeData;
import com.dc.eai.data.Field;
import com.dc.eai.data.FieldAttr;
import com.dc.eai.data.FieldType;
import com.dc.esb.monitor.dao.services.CommonDao;
import com.dc.esb.monitor.impls.service.GlobalParam;
import com.dc.esb.monitor.impls.util.NewConvertUtil;
import com.dc.esb.monitor.interfaces.ICommonAction;
import com.dc.esb.monitor.view.CommonValidator;
import com.dc.esb.monitor.view.DataTable;
import com.dc.esb.monitor.view.Util;
import com.dc.esb.monitor.view.configMng.nodeMng.Param;
import com.dc.esb.monitor.view.monitor.DataBean;
import com.renribex.impls.esb.admin.ManagerFactory;
import com.renribex.interfaces.esb.admin.ICompInvoker;
import com.renribex.interfaces.esb.admin.IManageComponent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import javax.faces.event.ActionEvent;
import javax.faces.event.ValueChangeEvent;
import javax.faces.model.SelectItem;

public class ContainerLogConfigManage implements ICommonAction {

    /**
     * Current configuration bean; replaced whenever a stored bean matches the selected location.
     */
    private ContainerLogConfigBean dataBean;
    private DataTable keyConfig;
    private String location = GlobalParam.getInstance().getCurInLoc();
    /**
     * Path as loaded or last saved; newPath holds the value the user is editing, and save writes
     * newPath.
     */
    private String bussPath;
    private String newPath = null;
    private boolean busOpenFlag;
    private boolean newOpenFlag;
    /**
     * Checklist of every business service, each row checked when its name is in the bean's
     * selected list.
     */
    private DataTable adaptors = new DataTable();
    /**
     * Set by locationChange so that the next getBussPath call returns the freshly loaded path
     * once.
     */
    private boolean changeFlag = false;

    public DataTable getAdaptors() {
        return adaptors;
    }

    public void setAdaptors(DataTable adaptors) {
        this.adaptors = adaptors;
    }

    public boolean isBusOpenFlag() {
        return busOpenFlag;
    }

    /**
     * Writes newOpenFlag, which save copies into the bean; busOpenFlag is assigned directly by
     * callers such as doOpen.
     */
    public void setBusOpenFlag(boolean busOpenFlag) {
    	this.newOpenFlag=busOpenFlag;
    }

    /**
     * With bussPath "a", newPath "b" and changeFlag true, the first call returns "a" and clears
     * the flag, and later calls return "b"; when both are equal that value is returned, and a null
     * bussPath gives "".
     */
    public String getBussPath() {
        if (bussPath == null) {
            return "";
        }
        if (bussPath.equals(newPath)) {
            return bussPath;
        }
        if (changeFlag==true) {
        	changeFlag =false;
            return bussPath;
        }
        return newPath;
    }

    /**
     * Sets both paths, so an input submission starts with no pending difference.
     */
    public void setBussPath(String path) {
        this.newPath = path;
        this.bussPath = path;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public ContainerLogConfigManage(DataBean elementContainer) {
        this.dataBean = (ContainerLogConfigBean) elementContainer;
        getAll();
        initSelectedAdaptors();
        this.newPath=bussPath;
	}
    //初始化已经选择的网关
    private void initSelectedAdaptors() {
    	List<Param> list =getAllService();
		List<Param> paramList=new ArrayList<Param>();
		if(dataBean.getSelectedAdptors()==null){
			DataTable t=new DataTable();
			t.setData(new ArrayList());
			dataBean.setSelectedAdptors(t);
		}
		List<String> selected=dataBean.getSelectedAdptors().getData();
		// Builds fresh Param rows with only the name copied, so a reload drops any check state the
		// user set on the page.
		for (Param adp : list) {
			Param p=new Param();
			p.setName(adp.getName());
			if(selected.contains(adp.getName())){
				p.setCheck(true);
			}
			paramList.add(p);
		}

		adaptors.setData(paramList);
	}

    @Override
    public void delete(ActionEvent event) {

    }


    /**
     * Collects service names across every out location; the DAO is created anew per location.
     */
    private List<Param> getAllService() {
		List<String> l = GlobalParam.getInstance().getAllOutLoc();
		List<Param> data = new ArrayList<Param>();
		for (String location : l) {
			List services = new CommonDao().getBussServiceList(location);
			for (int i=0;i<services.size();i++) {
				Param p=new Param();
				// Keeps the text after the first "=", so an entry "x=Svc" yields "Svc"; an entry
				// without "=" throws ArrayIndexOutOfBoundsException.
				p.setName(services.get(i).toString().split("=")[1]);
				data.add(p);
			}
		}
		return data;
	}

    /**
     * Clears the bean in place rather than deleting it from storage; nothing is persisted until
     * save runs.
     */
    public void reset() {
    	dataBean.SetCanSaved(false);
    	dataBean.setPath("");
    	dataBean.getKeyConfig().getData().clear();
    	dataBean.getSelectedAdptors().getData().clear();
    	adaptors.clearSelect();
    	dataBean.setOpenFlag(false);
    	bussPath="";
    	newPath="";
		busOpenFlag = false;
		Util.showInfoMsg("重置成功!");
	}

    public ContainerLogConfigBean getDataBean() {
        return dataBean;
    }

    /**
     * If several stored beans share the location, the last one in the list wins; if none match,
     * the existing dataBean is returned unchanged.
     */
    public ContainerLogConfigBean getAll() {
        List<ContainerLogConfigBean> beans = ContainerLogConfigDBUtil.getAll();
        for (ContainerLogConfigBean bean : beans) {
        	if(bean.getLocation().equals(location)){
	            dataBean = bean;
	            dataBean.SetCanSaved(dataBean.isOpenFlag());
	            bussPath = bean.getPath();
	            busOpenFlag = bean.isOpenFlag();
        	}
        }
        return dataBean;
    }

    public void setDataBean(ContainerLogConfigBean dataBean) {
        this.dataBean = dataBean;
    }

    public void addParam(ActionEvent e) {
        keyConfig = dataBean.getKeyConfig();
        int dataSize = keyConfig.getData().size();
        int pageSize = keyConfig.getPageSize();
        // With 3 rows and page size 10 the new row goes to index 3 (the end); with 12 rows it goes
        // to index 9, the last slot of the first page.
        int addPosition = dataSize < pageSize ? dataSize : pageSize - 1;
        keyConfig.getData().add(addPosition, new Param());
        // Copies the pending path into bussPath so the edited path is kept across this action.
        bussPath = newPath;
        Util.showInfoMsg("新增成功!");
    }

    public void deleteParam(ActionEvent e) {
        keyConfig = dataBean.getKeyConfig();
        bussPath = newPath;
        if (keyConfig != null && keyConfig.getData() != null) {
            List<Param> ps = keyConfig.getData();
            String msg = "";
            for (int i = 0; i < ps.size(); i++) {
                Param p = ps.get(i);
                if (p.isCheck()) {
                    ps.remove(i);
                    // Steps back one index so the row that shifted into position i after removal
                    // is checked too.
                    i--;
                }
            }
            if (msg.length() != 0) {
                Util.showUiMsg(msg, e);
            } else {
                Util.showInfoMsg("删除成功!");
            }
        }
    }

    public void doOpen(ValueChangeEvent e) {
        // Toggles the bean's flag instead of reading the event, while the event's new value drives
        // newOpenFlag and busOpenFlag.
        dataBean.setOpenFlag(!dataBean.isOpenFlag());
        dataBean.SetCanSaved(dataBean.isOpenFlag());
        boolean b = Boolean.parseBoolean(e.getNewValue().toString());
        setBusOpenFlag(b);
        this.busOpenFlag=b;
    }

    public DataTable getKeyConfig() {
        return keyConfig;
    }

    public void setKeyConfig(DataTable keyConfig) {
        this.keyConfig = keyConfig;
    }

    public void save() {
        String showMessage = validator();
        if (showMessage != null) {
            Util.showMsg(showMessage);
            return;
        }
        // A path like "C:\logs" is stored as "C:/logs".
        if(newPath!=null){
	        dataBean.setPath(newPath);
	        if(newPath.contains("\\")){
	            dataBean.setPath(newPath.replace("\\","/"));
	        }
        }
        dataBean.setOpenFlag(newOpenFlag);
        // The bean is always stored under "local_in", whatever location is currently selected.
        dataBean.setLocation("local_in");
        // The selected service list is rebuilt from the checked rows only when logging is turned
        // on; when off, the earlier selection is kept and saved as is.
        if(newOpenFlag==true){
        	List<String> adp =dataBean.getSelectedAdptors().getData();
        	if(adp.size()>0){
        		adp.clear();
        	}
        	List<Param> adps=adaptors.getData();
        	for (Param p : adps) {
    			if(p.isCheck()){
    				adp.add(p.getName());
    			}
    		}
        }


        showMessage = ContainerLogConfigDBUtil.addData(dataBean);
        // Containers are notified even when the database write returned an error message.
        String mes = notifyContainer();
        if (showMessage != null) {
            Util.showMsg(showMessage);
        } else {
            Util.showInfoMsg("保存成功！");
            bussPath = newPath;
            busOpenFlag = newOpenFlag;
        }
        if (mes == null) {
            Util.showInfoMsg("通知容器[local_in,local_out]成功！");
        }else{
        	Util.showMsg(mes);
        }
    }

    /**
     * Returns null when valid, else the first error message; it also copies newPath into the bean
     * as a side effect.
     */
    public String validator() {
        String msg = null;
        dataBean.setPath(newPath);
        // Keys are checked only when logging is on and there are at least two keys, so a single
        // empty key passes.
        if (dataBean.isOpenFlag()&& dataBean.getKeyConfig().getData().size() > 1) {
            List<Param> temp = dataBean.getKeyConfig().getData();
            for (Param p : temp) {
                String name = p.getName();
                if (CommonValidator.isNull(name)) {
                    return "key值不能为空";
                } else {
                    int i=0;
                    // Counts every entry with the same name, the current one included, so a second
                    // match makes the count exceed 1 and reports a duplicate.
                    for (Param t : temp) {
                        if (t.getName() != null && t.getName().equals(name)) {
                            i++;
                        }
                        if(i>1){
                        	return "key值"+name+"不能重复";
                        }
                    }
                }
            }
        }
        return msg;
    }

    /**
     * Packs the flag as the string "true" or "false", the selected services as an array of string
     * fields, and the keys as an array of structs with one "key" field each.
     */
    public byte[] format() {
        CompositeData cd = new CompositeData();
        new Field(new FieldAttr(FieldType.FIELD_STRING, 100));
        Field satField = new Field(new FieldAttr(FieldType.FIELD_STRING, 5));
        satField.setValue(String.valueOf(dataBean.isOpenFlag()));
        cd.addField("on", satField);
        cd.addArray("bussunessServices",packStr(dataBean.getSelectedAdptors().getData()));
        cd.addArray("keys", pack(dataBean.getKeyConfig().getData()));
        return new NewConvertUtil().pack(cd);
    }

    private Array pack(List<Param> list) {
    	Array array = new Array();
        for (Param bean : list) {
            CompositeData cd = new CompositeData();
            Field nameField = new Field(new FieldAttr(FieldType.FIELD_STRING, 50));
            nameField.setValue(bean.getName());
            cd.addField("key",nameField);
            array.addStruct(cd);
        }
        return array;
    }

    private Array packStr(List<String> list) {
    	Array array = new Array();
        for (String bean : list) {
            Field nameField = new Field(new FieldAttr(FieldType.FIELD_STRING, 50));
            nameField.setValue(bean);
            array.addField(nameField);
        }
        return array;
    }

    /**
     * Builds the admin message headers that route an update of the business log configuration to
     * the named location, with cluster notify turned off.
     */
    private Properties crateProp(String location) {
        Properties prop = new Properties();
        prop.setProperty("MXSD_MSG_TYPE", "ADMIN_MESSAGE");
        prop.setProperty("MXSD_DISTINCT_TO", location);
        prop.setProperty("MXSD_ADMIN_SUB_TYPE", "UPDATE_BUSINESSLOG_CONFIG");
        prop.setProperty("MXSD_ADMIN_CLUSTER_NOTIFY", "false");
        return prop;
    }

    public String notifyContainer() {
        String mes = null;
        IManageComponent manager = ManagerFactory.getManager();
        // The message is packed afresh for each call; the result of the local_out call alone
        // decides whether a failure message is returned.
        byte []ret=manager.process(format(), crateProp("local_in"));
        ret =manager.process(format(), crateProp("local_out"));
        if ((Arrays.equals(ret, ICompInvoker.FAILED))||(null==ret)) {
        	mes="通知容器："+dataBean.getLocation()+"失败！";
        }
        return mes;
    }

    /**
     * The current in-location comes first, followed by every out location.
     */
    public List<SelectItem> getLocations() {
		List<SelectItem> locations = new ArrayList<SelectItem>();
		locations.add(new SelectItem(GlobalParam.getInstance().getCurInLoc()));

		List<String> l = GlobalParam.getInstance().getAllOutLoc();
		for(String out:l) {
			locations.add(new SelectItem(out));
		}
		return locations;
	}

    /**
     * Loads the stored bean for the newly chosen location and sets both paths to its path; with no
     * match, the previous bean stays but its key table is emptied.
     */
    public void locationChange(ValueChangeEvent e) {
        bussPath = newPath;
		String location = e.getNewValue().toString();
		this.setLocation(location);
		List<ContainerLogConfigBean> beans = ContainerLogConfigDBUtil.getAll();
		boolean flag=true;
		for (ContainerLogConfigBean bean : beans) {
			if(bean.getLocation().equals(this.location)){
	            dataBean = bean;
	            dataBean.SetCanSaved(dataBean.isOpenFlag());
	            bussPath = bean.getPath();
	            newPath = bean.getPath();
	            busOpenFlag = bean.isOpenFlag();
	            changeFlag =true;
	            this.initSelectedAdaptors();
	            flag=false;
	            break;
        	}
        }
		if(flag==true){
			DataTable td = new DataTable();
			td.setData(new ArrayList());
			dataBean.setKeyConfig(td);
		}

	}

}
