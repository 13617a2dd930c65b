/*
 * Turns a container log request into a ContainerLogConfigBean, checking it first. The location
 * must equal GlobalParam's current in or out location. Each selected service must appear in the
 * names that getBusServices loads through a MyBatis session for the out location. A Gson that
 * skips unannotated fields maps only these @Expose fields.
 */
package com.dc.esb.rest.model;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.dao.DAOFactory;
import com.dc.esb.monitor.impls.service.GlobalParam;
import com.dc.esb.monitor.view.CommonValidator;
import com.dc.esb.monitor.view.DataTable;
import com.dc.esb.monitor.view.configMng.nodeMng.Param;
import com.dc.esb.monitor.view.monitor.log.containerLogConfig.ContainerLogConfigBean;
import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.ibatis.session.SqlSession;

public class ContainerLogModel {
	
	private static final MyLog log = MyLogHelper.getFactory().getLog(ContainerLogModel.class);
			
	@Expose
    private String location;
	@Expose
    private String path;
	@Expose
    private List<String>  keyConfig;
	@Expose
    private List<String>  selectBuss;
	@Expose
    private boolean keyConfigenabled;
    

    public String getLocation() {
        return location;
    }
    public void setLocation(String location) {
        this.location = location;
    }
    public String getPath() {
        return path;
    }
    public void setPath(String path) {
        this.path = path;
    }
    public List<String> getKeyConfig() {
        return keyConfig;
    }
    public void setKeyConfig(List<String> keyConfig) {
        this.keyConfig = keyConfig;
    }
    public List<String> getSelectBuss() {
        return selectBuss;
    }
    public void setSelectBuss(List<String> selectBuss) {
        this.selectBuss = selectBuss;
    }
    
	public void setKeyConfigenabled(boolean keyConfigenabled) {
		this.keyConfigenabled = keyConfigenabled;
	}
	public boolean isKeyConfigenabled() {
		return keyConfigenabled;
	}
	
	public ContainerLogConfigBean toContainerLogConfigBean() throws Exception{
        ContainerLogConfigBean bean = new ContainerLogConfigBean();
        
        bean.setPath(path);
        // Fails when CommonValidator treats location as null or it matches neither current
        // location, and the thrown message holds the value in brackets. Path is already set on the
        // bean by then, but the bean is never returned.
        if(CommonValidator.isNull(location) || (!location.equals(GlobalParam.getInstance().getCurInLoc()) && !location.equals(GlobalParam.getInstance().getCurOutLoc()))){
        	throw(new Exception("[" + location + "] 不是一个合法的容器名称"));
        }
        bean.setLocation(location);
        
        bean.setOpenFlag(keyConfigenabled);
        DataTable t = new DataTable();
        List<Param> params = new ArrayList<Param>();
        // A null keyConfig gives the table an empty list; each key becomes a Param with only its
        // name set.
        if(keyConfig != null){
	        for(String key : keyConfig){
	        	Param p = new Param();
	    		p.setName(key);
	    		params.add(p);
	        }
        }
        t.setData(params);
        bean.setKeyConfig(t);
        
        DataTable s = new DataTable();
        // The database is queried only when services were selected; otherwise the table's data is
        // never set. The first unknown service throws, and the caller's list itself becomes the
        // data.
        if(selectBuss != null && selectBuss.size() > 0){
	        List<String> services = getBusServices();
	        for(String service : selectBuss){
	        	if(!services.contains(service)){
	        		throw(new Exception("[" + service +  "] 不是一个合法的业务服务"));
	        	}
	        }
        	s.setData(selectBuss);
        }
        bean.setSelectedAdptors(s);
        
		return bean;
    }
	
	/**
	 * A query failure is logged and leaves the list empty, so any non-empty selection then fails
	 * validation; the session is closed in finally either way.
	 */
	private List<String> getBusServices(){
		List tem = new ArrayList();
		SqlSession session = null;    	
    	HashMap<String, String> param = new HashMap<String, String>();
    	param.put("location", GlobalParam.getInstance().getCurOutLoc());
    	try {
			session = DAOFactory.getInstance().newSqlSession();
			String sqlTemplate = "selectBussSevices";
	    	tem = session.selectList(sqlTemplate, param);
		} catch (Exception e) {
			if (log.isErrorEnabled()) {
				log.error(e.getMessage(), e);
			}
		} finally {
			if (session != null) {
				session.close();
			}
		}
		List<String> list = new ArrayList<String>();
		for(int i=0;i<tem.size();i++){
			// Keeps the second piece after splitting each row's string form on '=': "name=svcA"
			// yields "svcA", and a row without '=' throws ArrayIndexOutOfBoundsException.
			list.add(tem.get(i).toString().split("=")[1]);
		}
    	return list;
	}
}
