/*
 * Moves base-service configuration between database rows, BaseServiceBean objects and the
 * Array/CompositeData message form. getBeanByID and initBaseServiceBeanPool turn query rows into
 * beans with PropertyBean entries and take each location from getBaseServiceLoc. pack and unpack
 * convert bean lists to and from Array structs, URL-encoding property names and values as UTF-8.
 * beUsed scans the dataadapter column for the id, and getExtendBeanByID reads the shared
 * BaseServicePool after asking it to initialize.
 */
package com.dc.esb.monitor.impls.util;

import com.dc.eai.data.Array;
import com.dc.eai.data.CompositeData;
import com.dc.eai.data.Field;
import com.dc.eai.data.FieldAttr;
import com.dc.eai.data.FieldType;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.impls.DBGhost;
import com.dc.esb.monitor.impls.DBProcessHelper;
import com.dc.esb.monitor.impls.beans.BaseServiceBean;
import com.dc.esb.monitor.impls.beans.PropertyBean;
import com.dc.esb.monitor.view.serviceMng.BaseServicePool;
import com.renribex.impls.esb.admin.dbprocess.exception.DBException;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class BaseServiceBeanUtil {
	private static final MyLog log = MyLogHelper.getFactory().getLog(BaseServiceBeanUtil.class);

	/*
	 * 根据基本服务名，到数据库查到该基本服务的配置信息。
	 */
	public BaseServiceBean getBeanByID(String svcID){
		
		String sql = "getBaseSvcInfo";
		Map<String,Object> param = new HashMap<String,Object>();
		param.put("serviceid", svcID);
		try {
			List<Map<String,String>> result = DBProcessHelper.execute(new DBGhost(sql,param));
			if((result!=null)&&(result.size()>0)){
				BaseServiceBean bean = new BaseServiceBean(svcID);
				// Each row adds one PropertyBean to the same bean; null columns become "", and
				// paramtype is true only for "true" in any case. projectid ends as the last
				// non-null value seen.
				for(Map<String,String> item:result){
					PropertyBean prop = new PropertyBean(item.get("paramname")==null?"":item.get("paramname"),
														 item.get("paramvalue")==null?"":item.get("paramvalue"),
														 Boolean.valueOf(item.get("paramtype")==null?"":item.get("paramtype")),
														 item.get("description")==null?"":item.get("description")
														 );
					bean.addPropery(prop);
					if(item.get("projectid") != null){
						bean.setProjectid(item.get("projectid"));
					}
				}

				// Location comes from a second query, not from the rows read above.
				bean.setLocation(getBaseServiceLoc(svcID));
				return bean;
			}
		} catch (DBException e) {
			if(log.isErrorEnabled()){
				log.error(e,e);
			}
			return null;
		}
		return null;
	}
	
	/**
	 * 获得基本服务部署源地址
	 * @param svcID
	 * @return
	 */
	private  String getBaseServiceLoc(String svcID){
		String sql = "getBaseLoc";
		Map<String,Object> param = new HashMap<String,Object>();
		param.put("serviceid", svcID);
		try {
			List<Map<String,String>> rest = DBProcessHelper.execute(new DBGhost(sql,param));
			// Only the first row's location is returned; no rows or a DBException give null.
			for(Map<String,String> item:rest){
				return item.get("location");
			}
		} catch (DBException e) {
			return null;
		}
		return null;
	}
	
	public List<BaseServiceBean> unpack(Array array ){
		if(log.isDebugEnabled()){
			log.debug("UnPack Bases:"+array);
		}
		List<BaseServiceBean> list = new ArrayList<BaseServiceBean>();
		int i = array.size();
		for(int j=0;j<i;j++){
			CompositeData cd = array.getStruct(j);
			String name = cd.getField("name").strValue();
			Array it = cd.getArray("properties");
			Properties prop = new Properties();
			// The properties array is optional: a null or empty one yields a bean with empty
			// Properties.
			if((it!=null)&&(it.size()>0)){
				int psize = it.size();
				for(int t=0;t<psize;t++){
					CompositeData propcd = it.getStruct(t);
					String propName = propcd.getField("propname").strValue();
					String value = propcd.getField("propvalue").strValue();
					
					try {
						// Decoding reverses the URLEncoder step in pack; a decode failure is
						// logged and skips only that property, and the bean is still built.
						prop.setProperty(URLDecoder.decode(propName,"utf-8"), URLDecoder.decode(value,"utf-8"));
					} catch (UnsupportedEncodingException e) {
						if(log.isErrorEnabled()){
							log.error("属性参数无法解析:"+name,e);
						}
					}
				}
			}
			
			BaseServiceBean bean = new BaseServiceBean(name,prop);
			list.add(bean);
		}
		return list;
	}
	
	public Array pack(List<BaseServiceBean> list ){
		Array array = new Array();
		for(BaseServiceBean bean:list){
			CompositeData cd = new CompositeData();
			Field nameField = new Field(new FieldAttr(FieldType.FIELD_STRING,10));
			nameField.setValue(bean.getName());
			cd.addField("name", nameField);
			
			List<String> prop = bean.getPropNames();
			Array propArray = new Array();
			cd.addArray("properties", propArray);
			for(String name:prop){
				CompositeData pcd = new CompositeData();
				Field keyField = new Field(new FieldAttr(FieldType.FIELD_STRING,10));
				Field valueField = new Field(new FieldAttr(FieldType.FIELD_STRING,10));
				try {
					keyField.setValue(URLEncoder.encode(name,"utf-8"));
					// Names and values are URL-encoded so unpack can decode them; for example the
					// value "a b=" is sent as "a+b%3D" and unpack restores "a b=".
					valueField.setValue(URLEncoder.encode(bean.getProperty(name).getValue(),"utf-8"));
					pcd.addField("propname", keyField);
					pcd.addField("propvalue", valueField);
				} catch (UnsupportedEncodingException e) {
					if(log.isErrorEnabled()){
						log.error("属性参数无法解析:"+name,e);
					}
				}
				// The struct is added even when encoding failed, and then it carries no propname
				// or propvalue fields.
				propArray.addStruct(pcd);
			}
			array.addStruct(cd);
		}
		if(log.isDebugEnabled()){
			log.debug("Pack Bases:"+array);
		}
		return array;
	}
	
	
	/**
	 * 判断该基本服务是否被使用。
	 * @param baseServiceId
	 * @return
	 */
	public static boolean beUsed(String baseServiceId) {
		try {
			// Every value of every returned row is tested, and the first list naming the id ends
			// the scan with true; a null result or a DBException gives false.
			List<Map<String,String>> rest = DBProcessHelper.query("select dataadapter.dataadapter from dataadapter");
			if(rest == null){
				return false;
			}
			for(Map<String,String> row:rest){
				for(String adapters:row.values()){
					if(adapters != null && isListed(adapters, baseServiceId)){
						return true;
					}
				}
			}
			return false;
		} catch (DBException e) {
			if(log.isErrorEnabled()){
				log.error(e,e);
			}
			return false;
		}
	}
	
	/**
	 * Matches the id as a whole comma-separated entry, so "ab" is not found in "xab,y". A list
	 * holding only the id with no comma also matches.
	 */
	private static boolean isListed(String adapters, String id) {
		return adapters.contains(","+id+",")
				|| adapters.startsWith(id+",")
				|| adapters.equals(id)
				|| adapters.endsWith(","+id);
	}
	
	/**
	 * Pool instance held by each util object and read by getExtendBeanByID.
	 */
	BaseServicePool bsp = BaseServicePool.getInstance();
	/**
	 * 初始化基本服务池。
	 * @param
	 * @return
	 */
	public List<BaseServiceBean> initBaseServiceBeanPool(){
		List<BaseServiceBean> list = new ArrayList<BaseServiceBean>();
		
		String sql = "getAllBaseSvcInfo";
		Map<String,Object> param = new HashMap<String,Object>();
		try {
			List<Map<String,String>> result = DBProcessHelper.execute(new DBGhost(sql,param));
			if((result!=null)&&(result.size()>0)){
				// One bean is built per row, so a service with three parameter rows appears three
				// times in the list, each copy with at most one property and its own location
				// lookup.
				for(Map<String,String> item:result){
					// 参数名和参数值都为空时不添加属性
					String pname = item.get("paramname")==null?"":item.get("paramname");
					String pvalue = item.get("paramvalue")==null?"":item.get("paramvalue");
					BaseServiceBean bean = new BaseServiceBean();
					if(pname.equals("")&&pvalue.equals("")){ 
						
					}else{
						PropertyBean prop = new PropertyBean(
								item.get("paramname")==null?"":item.get("paramname"),
								item.get("paramvalue")==null?"":item.get("paramvalue"),
								Boolean.valueOf(item.get("paramtype")==null?"":item.get("paramtype")),
								item.get("description")==null?"":item.get("description")
						);
						bean.addPropery(prop);
					}
					bean.setParent(item.get("parentid"));
					bean.setName(item.get("serviceid"));
					bean.setLocation(getBaseServiceLoc(item.get("serviceid")));
					list.add(bean);
				}
			}
		} catch (DBException e) {
			if(log.isErrorEnabled()){
				log.error(e,e);
			}
		}
		
		// On DBException the error is logged and the list built so far is returned, possibly
		// empty.
		return list;
	}
	
	/**
	 * 根据基本服务ID，从服务池中取出对应的BaseServiceBean。
	 * @param
	 * @return
	 */
	public BaseServiceBean getExtendBeanByID(String svcID){
		// initPool runs on every lookup, before the pool map is read by svcID.
		bsp.initPool();
		return bsp.getPool().get(svcID);
	}
}
