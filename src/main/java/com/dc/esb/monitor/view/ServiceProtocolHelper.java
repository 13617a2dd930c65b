/*
 * Detects protocol-mode conflicts when adapters are chosen for a service. matchProtocolMode first
 * runs checkProtocolBind, which parses the bind URIs of the protocols already bound to the
 * service. Only if that finds nothing does it run checkServiceSysMap, which reads the adapter
 * lists of the service's system mappings. Both compare against an id-to-mode map that
 * getProtocolPool builds from the protocols of the current location, and each returns a differing
 * mode as a string or null.
 */
package com.dc.esb.monitor.view;

import com.dc.esb.container.core.protocol.ProtocolConfig;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.impls.DBProcessHelper;
import com.dc.esb.monitor.impls.pm.BindParserFactory;
import com.dc.esb.monitor.impls.pm.ProtocolManager;
import com.dc.esb.monitor.impls.service.GlobalParam;
import com.dc.esb.monitor.interfaces.IProtocolBind;
import com.renribex.impls.esb.admin.dbprocess.exception.DBException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ServiceProtocolHelper {
	
	private static final MyLog log = MyLogHelper.getFactory().getLog(
			ServiceProtocolHelper.class);
	public static ServiceProtocolHelper instance = null;
	/**
	 * Shared by every call of getProtocolPool and created once when the class loads.
	 */
	public static ProtocolManager manager = new ProtocolManager();
	private ServiceProtocolHelper() {
		
	}
	
	/**
	 * Creates the instance on the first call and returns that same one afterwards; the check
	 * methods are static and do not use it.
	 */
	public static ServiceProtocolHelper getInstance(){
		if(instance == null)
			instance = new ServiceProtocolHelper();
		
		return instance;
	}
	/**
	 * 检查在选择adapter的时候协议模式是否冲突
	 * @param pid
	 * @return 冲突的协议模式;无冲突返回null
	 */
	public static String matchProtocolMode(String sid,String pid,String ssid){
		
		String b = checkProtocolBind(sid, pid,ssid);
		if(b == null)
			b = checkServiceSysMap(sid, pid,ssid);
		return b;
	}
	/**
	 * 校验多服务指向一个系统使用不同协议监听的情况 
	 * @param sid
	 * @param pid
	 */
	private static String checkProtocolBind(String sid,String pid,String ssid){
		String b = null;
		// An empty ssid skips this check entirely and returns null.
		if(ssid.equals("")){
			return b;
		}
		Map<String,String> pool = getProtocolPool();
		// mod is null when pid is not in the pool; then no parsed mode equals it, so the first
		// bound row decides the result.
		String mod = pool.get(pid);
		String sql = "select t.protocolid,b.bindtype ,b.binduri from bindmap t,protocolbind b  where b.protocolid=t.protocolid and t.serviceid='"+escapeSql(sid)+"'";
		try {
			List<Map<String, String>> result = DBProcessHelper.query(sql);
			if(!result.isEmpty()){
				for(Map<String, String> map : result){
					
					ProtocolConfig p = BindParserFactory.getInstance().getParser(map.get("bindtype")).parse(map.get("binduri"));
					// Example: the pool maps pid to "1" and the rows parse to modes 1 then 2; the
					// first row is skipped and "2" is returned.
					if(String.valueOf(p.getMode()).equals(mod)) continue;
					b =  String.valueOf(p.getMode());
					break;
					
				}
			}
			else 
				b=null;
				
		} catch (Exception e) {
			// Any failure, a parse error included, is only logged, and b keeps whatever it held at
			// that point.
			if(log.isErrorEnabled())log.error("获取协议服务绑定关系出错！");
		}
		return b;
	}
	
	/**
	 * 校验同一个系统中的不同服务使用不同协议监听的情况
	 * @param sid
	 * @param pid
	 */
	private static String checkServiceSysMap(String sid,String pid,String ssid){
		String b=null;
		Map<String,String> pool = getProtocolPool();
		String mod = pool.get(pid);
		
		// Rows whose name equals ssid are left out; an empty ssid switches to the query below,
		// which has no name filter.
		String sql = "select t.serviceid,t.adapter from servicesystemmap t where t.serviceid='"+escapeSql(sid)+"' and t.name<>'"+escapeSql(ssid)+"' order by serviceid";
		if(ssid.equals("")){
			sql = "select t.serviceid,t.adapter from servicesystemmap t where t.serviceid='"+escapeSql(sid)+"' order by serviceid";
		}
		try {
			List<Map<String, String>> result = DBProcessHelper.query(sql);
			if(result.isEmpty()){
				b=null;
			}
			else {
				for(Map<String, String>map : result){
					String pids = map.get("adapter");
					// adapter holds protocol ids separated by '|'; null, empty or the literal text
					// null means the row has no adapters.
					if(pids!=null && pids.length()>0 && !pids.equalsIgnoreCase("null")){
						for(String p:pids.split("\\|")){
							String tmod = pool.get(p);
							// An id missing from the pool, or one with an empty mode, stops the
							// scan of the rest of this row's list.
							if("".equals(tmod) || tmod == null)
								break;
							if(!tmod.equals(mod)){
								b = tmod;
								break;
							}
						}
					}
				}
			}
		} catch (DBException e) {
			if(log.isErrorEnabled())log.error("获取协议服务绑定关系出错！");
			
		}
		return b;
	}
	
	/**
	 * 转义SQL字符串字面量中的单引号
	 */
	private static String escapeSql(String s){
		// Doubles single quotes so the value can sit inside a quoted SQL literal; null stays null.
		return s == null ? null : s.replace("'", "''");
	}
	
	/**
	 * 获取协议名称和类型映射
	 */
	private static  Map<String,String> getProtocolPool(){
		// A new map is built on every call, so each check sees the current bindings; if an id
		// repeats, the last mode put wins.
		String location = GlobalParam.getInstance().getCurOutLoc();
		List<IProtocolBind> protocols = manager.getAllBindProtocols(location);
		Map<String,String> pool = new HashMap<String, String>();
		for(IProtocolBind b : protocols){
			ProtocolConfig p = b.getInnerBind();
			pool.put(p.getID(), String.valueOf(p.getMode()));
		}
		return pool;
	}

}
