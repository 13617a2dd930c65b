/*
 * Starts and stops services at a location by sending admin messages whose payload is a
 * comma-separated list of service ids encoded as UTF-8. The public entry points take either
 * service names or group names; group names are expanded to service ids through the "getGroupSvc"
 * query run by DBProcessHelper. Every path ends in _startSvcs or _stopSvcs, which set the
 * START_SVCS or STOP_SVCS sub type and return the manager's reply bytes. isAlready checks through
 * "getAlreadySvc" whether a service id has a stored entry.
 */
package com.dc.esb.monitor.impls.service;

import com.dc.eai.data.Array;
import com.dc.eai.data.CompositeData;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.impls.DBGhost;
import com.dc.esb.monitor.impls.DBProcessHelper;
import com.dc.esb.monitor.impls.beans.ResultData;
import com.renribex.impls.esb.admin.ManagerFactory;
import com.renribex.impls.esb.admin.dbprocess.exception.DBException;
import com.renribex.interfaces.esb.AdminServiceException;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class ServiceManagerSvc {
	private static final MyLog log = MyLogHelper.getFactory().getLog(ServiceManagerSvc.class);
	
	/**
	 * A null or empty list returns null and sends nothing. Otherwise each name gets a trailing
	 * comma and the last comma is cut, so ["a","b"] becomes "a,b".
	 */
	public byte[] startServices(List<String> svc,String location)throws AdminServiceException{	
		if(svc==null)return null;
		if(svc.size()<1)return null;
			StringBuffer sb = new StringBuffer();
			
			for (String svcname : svc) {
				sb.append(svcname);
				sb.append(",");
			}
			String svcs = null;
			if(sb.toString().endsWith(",")){
				svcs = sb.toString().substring(0,sb.toString().length()-1);
			}else{
				svcs = sb.toString();
			}
			return _startSvcs(svcs,location);
	}
	/**
	 * Returns false only when the lookup finds no entry for the service.
	 * @param svcname
	 * @return
	 */
	public boolean isAlready(String svcname){
		
		String sql = "getAlreadySvc";
		
		Map<String,Object> param = new HashMap<String,Object>();
		param.put("serviceid", svcname);
		try{
			List<Map<String,String>> rest =  DBProcessHelper.execute(new DBGhost(sql,param));
		if(rest== null )return false;
		if(rest.size()==0 )return false;
		}catch(DBException e){
			if (log.isErrorEnabled()) {
				log.error(e,e);
			}
		}
		return true;
	}
	/**
	 * Same joining as startServices, so ["x"] yields "x". A null or empty list returns null
	 * without contacting the manager.
	 */
	public byte[] stopServices(List<String> svc,String location)throws AdminServiceException{	
		if(svc==null)return null;
		if(svc.size()<1)return null;
		StringBuffer sb = new StringBuffer();
		
		for (String svcname : svc) {
			sb.append(svcname);
			sb.append(",");
		}
		String svcs = null;
		if(sb.toString().endsWith(",")){
			svcs = sb.toString().substring(0,sb.toString().length()-1);
		}else{
			svcs = sb.toString();
		}
		return _stopSvcs(svcs,location);
	}
	
	public byte[] startSvcByGroup(List<String> groups,String location)throws AdminServiceException{
		StringBuffer reqList = new StringBuffer();
		// Services of all groups are joined and started together. An
		// empty list reaches the final throw.
		for(String group:groups){
			String sql = "getGroupSvc";
			
			Map<String,Object> params = new HashMap<String,Object>();
			params.put("group", group);
			
			try {
				// Each row's "serviceid" value is appended with a comma, so group A (s1,s2) and
				// group B (s3) give "s1,s2,s3," before the trailing comma is cut. A DBException
				// becomes an AdminServiceException naming the group, which stops the loop.
				List<Map<String,String>> rest = DBProcessHelper.execute(new DBGhost(sql,params));
				for(Map<String,String> item:rest){
					reqList.append(item.get("serviceid")+",");
				}
				if(rest==null && rest.size()<=0){
					throw new AdminServiceException("\u5206\u7ec4\u4e0b\u4e0d\u542b\u4efb\u4f55\u670d\u52a1:"+group);
				}
			} catch (DBException e) {
				throw new AdminServiceException("\u83b7\u53d6\u5206\u7ec4\u670d\u52a1\u5f02\u5e38:"+group,e);
			}
		}
		// Reached only after the loop, so an empty group list sends nothing and always throws
		// here.
		if(groups.isEmpty()){
			throw new AdminServiceException("\u65e0\u6548\u7684\u5206\u7ec4\u5217\u8868:"+groups);
		}
		String svcs = null;
		if(reqList.toString().endsWith(",")){
			svcs = reqList.toString().substring(0,reqList.toString().length()-1);
		}else{
			svcs = reqList.toString();
		}
		return _startSvcs(svcs,location);
	}
	
	/**
	 * Mirror of startSvcByGroup that ends in _stopSvcs, with the same group expansion and error
	 * handling.
	 */
	public byte[] stopSvcByGroup(List<String> groups,String location)throws AdminServiceException{
		StringBuffer reqList = new StringBuffer();
		for(String group:groups){
			String sql = "getGroupSvc";
			
			Map<String,Object> params = new HashMap<String,Object>();
			params.put("group", group);
			
			try {
				List<Map<String,String>> rest = DBProcessHelper.execute(new DBGhost(sql,params));
				for(Map<String,String> item:rest){
					reqList.append(item.get("serviceid")+",");
				}
				if(rest==null && rest.size()<=0){
					throw new AdminServiceException("\u5206\u7ec4\u4e0b\u4e0d\u542b\u4efb\u4f55\u670d\u52a1:"+group);
				}
			} catch (DBException e) {
				throw new AdminServiceException("\u83b7\u53d6\u5206\u7ec4\u670d\u52a1\u5f02\u5e38:"+group,e);
			}
		}
		if(groups.isEmpty()){
			throw new AdminServiceException("\u65e0\u6548\u7684\u5206\u7ec4\u5217\u8868:"+groups);
		}
		String svcs = null;
		if(reqList.toString().endsWith(",")){
			svcs = reqList.toString().substring(0,reqList.toString().length()-1);
		}else{
			svcs = reqList.toString();
		}
		return _stopSvcs(svcs,location);
	}
	
	/**
	 * A blank list returns null without sending. A null location falls back to GlobalParam's
	 * current outbound location. A non-null reply is returned as is, while a null reply ends in
	 * AdminServiceException.
	 */
	private byte[] _stopSvcs(String reqList,String location)throws AdminServiceException{
		if("".equals(reqList.toString().trim())){
			return null;
		}
		Properties prop = new Properties();
		prop.setProperty("MXSD_MSG_TYPE", "ADMIN_MESSAGE");
		if(location==null){
			location=GlobalParam.getInstance().getCurOutLoc();
		}
		prop.setProperty("MXSD_DISTINCT_TO", location);
		prop.setProperty("MXSD_ADMIN_SUB_TYPE", "STOP_SVCS");
		try {
			// UTF-8 support is required on every JVM, so the encoding catch below is not expected
			// to run.
			byte[] ret = ManagerFactory.getManager().process(reqList.toString().getBytes("utf-8"), prop);
			if(ret != null ){
				return ret;
			}
		} catch (UnsupportedEncodingException e) {
			if (log.isErrorEnabled()) {
				log.error(e,e);
			}
		}
		throw new AdminServiceException("\u505c\u6b62\u670d\u52a1\u5931\u8d25");
		
	}
	
	/**
	 * Same contract as _stopSvcs but with sub type START_SVCS; setting the headers in a different
	 * order has no effect, since Properties keeps no order.
	 */
	private byte[] _startSvcs(String reqList,String location)throws AdminServiceException{
		if("".equals(reqList.toString().trim())){
			return null;
		}
		if(location==null){
			location=GlobalParam.getInstance().getCurOutLoc();
		}
		Properties prop = new Properties();
		prop.setProperty("MXSD_MSG_TYPE", "ADMIN_MESSAGE");
		prop.setProperty("MXSD_DISTINCT_TO",location);
		prop.setProperty("MXSD_ADMIN_SUB_TYPE", "START_SVCS");
		try {
			byte[] ret = ManagerFactory.getManager().process(reqList.toString().getBytes("utf-8"), prop);
			if(ret != null ){
				return ret;
			}
		} catch (UnsupportedEncodingException e) {
			if (log.isErrorEnabled()) {
				log.error(e,e);
			}
		}
		throw new AdminServiceException("\u542f\u52a8\u670d\u52a1\u5931\u8d25");
		
	}
	/**
	 * When the first result struct carries an "svclist" array, each element's string value is
	 * returned in order; otherwise an error is logged and an empty list is returned.
	 */
	private List<String> cd2List(CompositeData cd){
		
		if(cd != null){
			ResultData rd = new ResultData(cd);
			List list=rd.getResultData();
			List<String> errList = new ArrayList<String>();
			if(list.size()>0){
				CompositeData tmpcd = (CompositeData) list.get(0);
				Array array=tmpcd.getArray("svclist");
				if(array != null ){
					int size = array.size();
					for (int i = 0; i < size; i++) {
						errList.add(array.getField(i).strValue());
					}
					return errList;
				}
			}
			if(rd.getResultMsg()!=null){
				errList.add(rd.getResultMsg());
			}
		}
		if (log.isErrorEnabled()) {
			log.error("\u672a\u77e5\u7684\u54cd\u5e94\u7ed3\u679c");
		}
		return new ArrayList<String>();
	}
	/**
	 * Sets the "com.dc.install_path" system property before constructing the service, then prints
	 * the isAlready result for one id.
	 */
	public static final void main(String[] args){
		System.setProperty("com.dc.install_path", "d:\\test");
		ServiceManagerSvc svc = new ServiceManagerSvc();
		System.out.println(svc.isAlready("test2"));
	}
}
