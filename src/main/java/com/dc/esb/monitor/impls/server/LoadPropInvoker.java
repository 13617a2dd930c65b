/*
 * Answers a request for a node's configuration properties. The UTF-8 body names the location,
 * getNode loads that location's parameters for the current node through the getNodeCfgs query, and
 * buildNode validates them into a NodeBean. invoke then packs each property's name, description
 * and value into structs in an array under the key "array" and serialises the result with
 * NewConvertUtil. An unknown location yields an empty CompositeData with no array.
 */
package com.dc.esb.monitor.impls.server;

import com.dc.eai.data.Array;
import com.dc.eai.data.CompositeData;
import com.dc.eai.data.Field;
import com.dc.eai.data.FieldAttr;
import com.dc.eai.data.FieldType;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.impls.DBGhost;
import com.dc.esb.monitor.impls.DBProcessHelper;
import com.dc.esb.monitor.impls.beans.NodeBean;
import com.dc.esb.monitor.impls.beans.PropertyBean;
import com.dc.esb.monitor.impls.util.LocationUtil;
import com.dc.esb.monitor.impls.util.NewConvertUtil;
import com.dc.esb.monitor.view.util.FacesUtils;
import com.renribex.impls.esb.admin.config.beans.ClientLocation;
import com.renribex.impls.esb.admin.dbprocess.exception.DBException;
import com.renribex.interfaces.esb.AdminServiceException;
import com.renribex.interfaces.esb.admin.ICompInvoker;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class LoadPropInvoker implements ICompInvoker {

	private static final MyLog log = MyLogHelper.getFactory().getLog(LoadPropInvoker.class);
	@Override
	public byte[] invoke(byte[] body, Properties headers) throws AdminServiceException {
		CompositeData cd = new CompositeData();
		Array array = new Array();
		try {
			String location = new String(body,"utf-8");
			// getNode returns null when there are no rows or on a database error, but throws
			// AdminServiceException when node.type is absent or the in/out addresses cannot be
			// read.
			NodeBean node = this.getNode(location);
			if(node == null){
				return new NewConvertUtil().pack(cd);
			}
			
			Map<String, PropertyBean> props = node.getProps();
			
			for (String key : props.keySet()) {
				CompositeData cd1 = new CompositeData();
				
				PropertyBean pb = props.get(key);
				String name = pb.getName();
				Field fname = new Field(new FieldAttr(FieldType.FIELD_STRING, 20));
				fname.setValue(name);
				cd1.addField("name", fname);
				
				String desc = pb.getDesc();
				Field fdesc = new Field(new FieldAttr(FieldType.FIELD_STRING, 20));
				fdesc.setValue(desc);
				cd1.addField("description", fdesc);
				
				// The property's stored value is what is sent under the key defaultValue.
				String defValue = pb.getValue();
				Field fdefValue = new Field(new FieldAttr(FieldType.FIELD_STRING, 20));
				fdefValue.setValue(defValue);
				cd1.addField("defaultValue", fdefValue);

				array.addStruct(cd1);
				
			}
			cd.addArray("array", array);
		} catch (UnsupportedEncodingException e) {
			log.error("获取节点失败", e);
			return null;
		}

		return new NewConvertUtil().pack(cd);
	}
	
	
	/**
	 * Each row becomes a PropertyBean keyed by paramname, so a repeated name keeps the last row.
	 * paramtype goes through Boolean.parseBoolean, so anything other than "true" (ignoring case)
	 * is false.
	 */
	private NodeBean getNode(String location) throws AdminServiceException {
		String sql = "getNodeCfgs";
		Map<String,Object> param = new HashMap<String, Object>();
		param.put("location", location);
		param.put("nodeid", FacesUtils.getCurrentNode());
		try {
			List<Map<String, String>> result = DBProcessHelper.execute(new DBGhost(sql, param));
			if(result==null||result.size()<1)
				return null;
			Map<String, PropertyBean> beans = new HashMap<String, PropertyBean>();
			for (Map<String,String> map : result) {
				PropertyBean propBean = new PropertyBean(map.get("paramname"),map.get("paramvalue"),Boolean.parseBoolean(map.get("paramtype")),map.get("description"));
				beans.put(map.get("paramname"), propBean);
			}
			return buildNode(location,beans);
		} catch (DBException e) {
			if(log.isErrorEnabled()){
				log.error(e, e);
			}
		}
		return null;
	}
	
	/**
	 * 组装节点
	 * @param properties 节点属性
	 */
	private NodeBean buildNode(String location,Map<String, PropertyBean> properties)throws AdminServiceException{
		// node.type must be present and hold an integer string; a missing entry throws
		// AdminServiceException, and non-numeric text throws NumberFormatException from parseInt.
		if(properties.get("node.type")!=null){
			NodeBean bean = new NodeBean(location,Integer.parseInt(properties.get("node.type").getValue()),properties);
			// Only when both bits 8 and 0x20 of node.type are set, as in 40 (0x28), are the node's
			// in and out address ids copied from the location configuration; for a value of 8
			// alone they are not read. Any failure there, including a missing address, becomes an
			// AdminServiceException.
			if((Integer.parseInt(properties.get("node.type").getValue()) & 8)==8 && 
					(Integer.parseInt(properties.get("node.type").getValue()) & 8)==8 &&
					(Integer.parseInt(properties.get("node.type").getValue()) & 0x20) == 0x20){
				try{
				ClientLocation loc = LocationUtil.getLocationByID(location);
					bean.setIn(loc.getInAddress().getID());
					bean.setOut(loc.getOutAddress().getID());
				}catch(Throwable e){
					throw new AdminServiceException("无效的配置信息:未指定节点的In或Out:"+location);
				}
			}
			return bean;
		}
		throw new AdminServiceException("无效的配置信息:未指定节点类型");
	}

}
