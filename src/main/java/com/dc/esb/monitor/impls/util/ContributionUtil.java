/*
 * Looks up deployed contributions and the service ids they contain. Most methods put values into a
 * parameter map and run a named statement through DBProcessHelper.execute(new DBGhost(id,
 * params)). Each result row is read by lower-case column name onto a Jar. getContribsByLocation
 * instead opens a MyBatis SqlSession from DAOFactory and closes it in finally. A caught
 * DBException is logged, and the method returns an empty list or null. getBaseContribsByLoc calls
 * getSvcListByContrib once per row to fill in the sub-services.
 */
package com.dc.esb.monitor.impls.util;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.dao.DAOFactory;
import com.dc.esb.monitor.impls.DBGhost;
import com.dc.esb.monitor.impls.DBProcessHelper;
import com.dc.esb.monitor.impls.beans.JarExt;
import com.dc.esb.monitor.impls.service.GlobalParam;
import com.dc.esb.monitor.view.serviceMng.Jar;
import com.dc.esb.monitor.view.util.FacesUtils;
import com.renribex.impls.esb.admin.dbprocess.exception.DBException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.ibatis.session.SqlSession;

public class ContributionUtil {
	
	
	private static final MyLog log = MyLogHelper.getFactory()
	.getLog(ContributionUtil.class);
	
	/**
	 * A null or empty location fills location1 and location2 with the current inbound and outbound
	 * locations from GlobalParam. Otherwise both keys get the same value, so one statement serves
	 * both cases. Each Jar's location is set to the argument exactly as passed, even when it is
	 * blank.
	 */
	public static List<Jar> getContributionsByLoc(String location){
		List<Jar> svcList  = new ArrayList<Jar>();
		try {
			String id = "toolGetDeployments";
			Map<String,Object> params = new HashMap<String, Object>();
			if(location == null ||"".equals(location))
			{
				params.put("location1", GlobalParam.getInstance().getCurInLoc());
				params.put("location2", GlobalParam.getInstance().getCurOutLoc());
			}
			else
			{
				params.put("location1", location);
				params.put("location2", location);
			}
			
			List<Map<String,String>> it = DBProcessHelper.execute(new DBGhost(id,params));
			for(Map<String,String> map:it)
			{
				Jar jar = new Jar(map.get("name"));
				jar.setLocation(location);
				jar.setAuthor(map.get("username"));
				jar.setVersion(map.get("version"));
				jar.setDeployDate(map.get("deploydate"));
				svcList .add(jar);
			}
			
			if (log.isDebugEnabled()) {
				log.debug("Contribution共:" + svcList.size());
			}
		} catch (DBException e) {
			if (log.isErrorEnabled()) {
				log.error(e,e);
			}
		}
		return svcList;
		
	}
	/**
	 * The version parameter is always "0". After mapping, if there is more than one row, the first
	 * is dropped: three rows give rows two and three, while a single row is kept. Which row counts
	 * as first depends on the order getCBbySvc returns.
	 */
	public static List<Jar> getBussContribsBySvc(String serviceName, String location){
		List<Jar> list = new ArrayList<Jar>();
		try {
			String id = "getCBbySvc";
			Map<String,Object> params = new HashMap<String, Object>();
			params.put("serviceid", serviceName);
			params.put("location", location);
			String version="0";
			params.put("version", version);
			List<Map<String,String>> it = DBProcessHelper.execute(new DBGhost(id,params));
			for(Map<String,String> map:it)
			{
				Jar jar = new Jar(map.get("contribution"));
				jar.setContributionType("BUSS");
				jar.setLocation(location);
				jar.setDeployDate(map.get("deploydate"));
				jar.setFilePath(map.get("filepath"));
				jar.setAuthor(map.get("username"));
				jar.setVersion(map.get("version"));
				jar.setDeployDate(map.get("deploydate"));
				jar.setProjectid(map.get("projectid"));
				if (log.isDebugEnabled()) {
					log.debug("Contribution共:" + jar);
				}
				list .add(jar);
			}			
			// Applies to the row order the statement returns; with zero or one row nothing is
			// removed.
			if(list .size()>1){
				list.remove(0);
			}
		} catch (DBException e) {
			if (log.isErrorEnabled()) {
				log.error(e,e);
			}
		}
		return list;
	}

	/**
	 * The list from selectList replaces the initial empty one. Any exception is logged and the
	 * empty list is returned, and the session is closed either way.
	 */
	public static List<JarExt> getContribsByLocation(String servicetype, String location){
		List<JarExt> list  = new ArrayList<JarExt>();
		Map<String,Object> params = new HashMap<String, Object>();
		params.put("servicetype", servicetype);
		params.put("location", location);
		String version = "0";
		params.put("version", version);
		SqlSession session = DAOFactory.getInstance().newSqlSession();
		try {
			list = session.selectList("getDeployedJars",params);
		} catch(Exception e) {
			if (log.isErrorEnabled()) {
				log.error(e,e);
			}
		} finally {
			if (session != null) {
				session.close();
			}
		}
		return list;
	}
	
	/**
	 * Only the first row is used, because of the break below. Null is returned when there are no
	 * rows or a DBException occurs.
	 */
	public static Jar getBaseContribsBySvc(String serviceName, String location){
		Jar jar = null;
		try {
			String id = "getBaseCBbySvc";
			Map<String,Object> params = new HashMap<String, Object>();
			params.put("serviceid", serviceName);
			params.put("location", location);
			List<Map<String,String>> list = DBProcessHelper.execute(new DBGhost(id,params));
			for(Map<String,String> map:list)
			{
				jar = new Jar(map.get("contribution"));
				jar.setLocation(location);
				jar.setContributionType("BASE");
				jar.setLocation(location);
				jar.setDeployDate(map.get("deploydate"));
				jar.setFilePath(map.get("filepath"));
				jar.setAuthor(map.get("username"));
				jar.setVersion(map.get("version"));
				jar.setDeployDate(map.get("deploydate"));
				jar.setProjectid(map.get("projectid"));
				if (log.isDebugEnabled()) {
					log.debug("Contribution共:" + jar);
				}
				break;
			}			
			
		} catch (DBException e) {
			if (log.isErrorEnabled()) {
				log.error(e,e);
			}
		}
		return jar;
	}
	/**
	 * Collects the serviceid column of every row in statement order; on DBException the ids
	 * gathered so far are returned.
	 */
	public static List<String> getSvcListByContrib(String contributionName, String location){

		List<String> svcList  = new ArrayList<String>();
		try {
			String id = "getSvcsByContrib";
			Map<String,Object> params = new HashMap<String, Object>();
			params.put("location", location);
			params.put("contribution", contributionName);
			List<Map<String,String>> it = DBProcessHelper.execute(new DBGhost(id,params));
			for(Map<String,String> map:it)
			{
				svcList .add(map.get("serviceid"));
			}
			
			if (log.isDebugEnabled()) {
				log.debug("Contribution共:" + svcList.size());
			}
		} catch (DBException e) {
			if (log.isErrorEnabled()) {
				log.error(e,e);
			}
		}
		return svcList;
		
	}
	/**
	 * Same statement as the four-argument overload, but the node id comes from
	 * FacesUtils.getCurrentNode() rather than from the caller.
	 */
	public static List<String> getSvcListByContrib2(String contributionName, String location,String version){

		List<String> svcList  = new ArrayList<String>();
		try {
			String id = "getSvcsByContrib2";
			Map<String,Object> params = new HashMap<String, Object>();
			params.put("location", location);
			params.put("contribution", contributionName);
			params.put("version", version);
			params.put("nodeid", FacesUtils.getCurrentNode());
			List<Map<String,String>> it = DBProcessHelper.execute(new DBGhost(id,params));
			for(Map<String,String> map:it)
			{
				svcList .add(map.get("serviceid"));
			}
			if (log.isDebugEnabled()) {
				log.debug("Contribution共:" + svcList.size());
			}
		} catch (DBException e) {
			if (log.isErrorEnabled()) {
				log.error(e,e);
			}
		}
		return svcList;
		
	}
	/**
	 * Every row becomes a BUSS contribution tagged with the given location; unlike the base
	 * lookup, no sub-services are loaded.
	 */
	public static List<Jar> getBussContribsByLoc(String location){
		List<Jar> svcList  = new ArrayList<Jar>();
		try {
			String id = "getBussCBByLoc";
			Map<String,Object> params = new HashMap<String, Object>();
			params.put("location", location);
			List<Map<String,String>> it = DBProcessHelper.execute(new DBGhost(id,params));
			for(Map<String,String> map:it)
			{
			   	String name = map.get("name");
				Jar jar = new Jar(name);
				jar.setContributionType("BUSS");
				jar.setLocation(location);
				jar.setDeployDate(map.get("deploydate"));
				jar.setFilePath(map.get("filepath"));
				jar.setAuthor(map.get("username"));
				jar.setVersion(map.get("version"));
				jar.setDeployDate(map.get("deploydate"));
				svcList .add(jar);
			}			
			if (log.isDebugEnabled()) {
				log.debug("Contribution共:" + svcList.size());
			}
		} catch (DBException e) {
			if (log.isErrorEnabled()) {
				log.error(e,e);
			}
		}
		return svcList;
	}

	/**
	 * Queries base contributions across both locations, so each Jar takes its location from the
	 * row's location column rather than from either argument.
	 */
	public static List<Jar> getBaseContribsByLoc(String curIn,String curOut){
		List<Jar> svcList  = new ArrayList<Jar>();
		try {
			String id="getBaseCBByLoc";
			Map<String,Object> params = new HashMap<String, Object>();
			params.put("location1", curIn);
			params.put("location2", curOut);
			List<Map<String,String>> it = DBProcessHelper.execute(new DBGhost(id,params));
			for(Map<String,String> map:it)
			{
				Jar jar = new Jar(map.get("name"));
				jar.setContributionType("BASE");
				jar.setLocation(map.get("location"));
				jar.setDeployDate(map.get("deploydate"));
				jar.setFilePath(map.get("filepath"));
				jar.setAuthor(map.get("username"));
				jar.setVersion(map.get("version"));
				jar.setDeployDate(map.get("deploydate"));
				
				// One extra query per contribution. If it fails, getSvcListByContrib logs the
				// error and returns an empty list, so this Jar gets no sub-services and the loop
				// carries on.
				List<String> subServices = getSvcListByContrib(jar.getName(), jar.getLocation());
				jar.setSubServices(subServices);
	            
				svcList .add(jar);
			}			
			if (log.isDebugEnabled()) {
				log.debug("Contribution共:" + svcList.size());
			}
		} catch (DBException e) {
			if (log.isErrorEnabled()) {
				log.error(e,e);
			}
		}
		return svcList;
	}


	/**
	 * Lets a caller name the node explicitly, for use where FacesUtils.getCurrentNode() is not the
	 * node wanted.
	 */
	public static List<String> getSvcListByContrib2(
			String contributionName, String location, String version,String nodeid) {
		List<String> svcList  = new ArrayList<String>();
		try {
			String id = "getSvcsByContrib2";
			Map<String,Object> params = new HashMap<String, Object>();
			params.put("location", location);
			params.put("contribution", contributionName);
			params.put("version", version);
			params.put("nodeid", nodeid);
			List<Map<String,String>>  it = DBProcessHelper.execute(new DBGhost(id,params));
			for(Map<String,String> map:it)
			{
				svcList .add(map.get("serviceid"));
			}
			
			if (log.isDebugEnabled()) {
				log.debug("Contribution共:" + svcList.size());
			}
		} catch (DBException e) {
			if (log.isErrorEnabled()) {
				log.error(e,e);
			}
		}
		return svcList;

	}
	
	

}
