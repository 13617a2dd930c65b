/*
 * Stores host mappings (a name paired with a value, kept as Param rows) through MyBatis mapped
 * statements and, after each committed change, broadcasts the changed pairs to every center loop
 * returned by GlobalNodeSvc. Each public method opens its own SqlSession from DAOFactory and
 * closes it in finally, so calls share no state besides the logger. Write methods run the
 * statements, commit, and only then build a PropertiesModel of the changed key-value pairs,
 * serialize it with Gson and pass the JSON bytes to doNotify once per loop. Read methods query
 * with optional name and value filters and hand back Param rows or a paged Model.
 */
package com.dc.esb.monitor.view.hostMng;

import com.dc.esb.ESBNotifyHelper;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.dao.DAOFactory;
import com.dc.esb.monitor.model.PropertiesModel;
import com.dc.esb.monitor.view.configMng.nodeMng.Param;
import com.dc.esb.monitor.view.globalnodeMng.GlobalNodeSvc;
import com.dc.esb.rest.util.Model;
import com.dc.esb.rest.util.StringUtil;
import com.renribex.impls.esb.admin.cluster.ClusterNotifyClient;
import com.renribex.impls.esb.admin.cluster.RunTask;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import org.apache.ibatis.session.SqlSession;

public class HostSvc {
	private static MyLog logger = MyLogHelper.getFactory().getLog(HostSvc.class);
	
	/**
	 * Upserts each pair with a non-blank target and broadcasts the stored pairs with command
	 * update; any exception rolls back, prints the trace and returns false.
	 */
	public boolean addHostMapping(Map<String, String> map) {
		String insertsql = "addhost";
		String updatesql = "updatehost";

		SqlSession session = null;

		session = DAOFactory.getInstance().getSqlSession();

		try {
			Iterator<String> iterator = map.keySet().iterator();
			PropertiesModel model = new PropertiesModel();
			List<PropertiesModel.KeyValue> kv = new ArrayList<PropertiesModel.KeyValue>();
			while (iterator.hasNext()) {
				String source = iterator.next();
				String target = map.get(source);
				// A null or whitespace-only target is skipped entirely, so it is neither stored
				// nor included in the broadcast.
				if (target == null || target.trim().length() == 0) {
					if(logger.isDebugEnabled()){
						logger.debug("非法映射[" + source + "=" + target + "]该条映射将被忽略...");
					}
					continue;
				}
				Param p = new Param();
				p.setName(source);
				p.setValue(target);
				// The update runs first; only when it touches no row is a new row inserted with a
				// random UUID as its ID, so an existing name keeps its ID.
				if (session.update(updatesql, p)<=0) {
					p.setID(UUID.randomUUID().toString());
					session.insert(insertsql, p);
				}	
				PropertiesModel.KeyValue keyValue = new PropertiesModel.KeyValue();
				keyValue.setKey(source);
				keyValue.setValue(target);
				kv.add(keyValue);
			}
			model.setKeyValue(kv);
			// The commit comes before the broadcast, so nodes are told only about rows already
			// written in this session.
			session.commit();

			Gson gson = new Gson();
			GlobalNodeSvc nodeSvc = new GlobalNodeSvc();
			List<String> allLoopsName = nodeSvc.getAllCenterLoopId();
			// The same JSON body goes to every loop; an empty loop list means the change is stored
			// but sent nowhere.
			for (String loop : allLoopsName) {
				this.doNotify(loop, gson.toJson(model).getBytes(), "update");
			}
		} catch (Exception e) {
			session.rollback();
			e.printStackTrace();
			return false;
		}finally
		{
			if(session != null){
				session.close();
			}
		}

		return true;
	}
	
	/**
	 * Deletes each name, then broadcasts the names with empty values under command delete; for
	 * example sources [a, b] send the pairs a with "" and b with "".
	 */
	public boolean removeHostMapping(List<String> sources) {

		String sql = "deletehost";
		
		SqlSession session = null;
		try {
		    session = DAOFactory.getInstance().getSqlSession();
		    for(String source : sources) {
			Param param = new Param(); 
			param.setName(source);
			session.delete(sql, param);
		    }
		    session.commit();
		    
		    
		    PropertiesModel model = new PropertiesModel();
		    List<PropertiesModel.KeyValue> kv = new ArrayList<PropertiesModel.KeyValue>();
		    for(String src : sources) {
			PropertiesModel.KeyValue keyValue = new PropertiesModel.KeyValue();
			keyValue.setKey(src);
			keyValue.setValue("");
			kv.add(keyValue);
		    }
		    model.setKeyValue(kv);
		    
		    Gson gson = new Gson();
			GlobalNodeSvc nodeSvc = new GlobalNodeSvc();
			List<String> allLoopsName = nodeSvc.getAllCenterLoopId();
			for(String loop : allLoopsName) {
				this.doNotify(loop, gson.toJson(model).getBytes(), "delete");
			}
		} catch(Exception e) {
		    session.rollback();
		    e.printStackTrace();
		    return false;
		} finally {
			if(session != null) {
			    session.close();
			}
		}
		return true;
	}
	
	/**
	 * A filter is placed on the Param only when StringUtil.isNotNull accepts it; a failed query is
	 * printed and an empty list returned.
	 */
	public List<Param> getHost(String source, String target) {
		String sql = "gethost";
		SqlSession session = null;
		Param param = new Param(); 
		if(StringUtil.isNotNull(source)){
			param.setName(source);
		}
		if(StringUtil.isNotNull(target)){
			param.setValue(target);
		}
		List<Param> list = new ArrayList<Param>();
		try { 
		    session = DAOFactory.getInstance().getSqlSession();
		    list = session.selectList(sql, param);
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			if(session != null) {
				session.close();
			}
		}
		return list;
	}
	
	public Model getHostPagegation(String source,String target,String currentPage,String pageNum) {
		SqlSession session=DAOFactory.getInstance().getSqlSession();
		String sql = "getHostPagegation";
		String sqlCount = "getHostPagegationCount";
		Map<String, Object> param = new HashMap<String, Object>();
		if(StringUtil.isNotNull(source)){
			param.put("name", source);
		}
		if(StringUtil.isNotNull(target)){
			param.put("value", target);
		}
		
		// Parsing happens outside the try, so a non-numeric page argument throws
		// NumberFormatException straight to the caller.
		int curPage = Integer.parseInt(currentPage);
		int pNum  = Integer.parseInt(pageNum);
		// Row bounds are 1-based and inclusive: page 3 with 10 rows per page gives startNum 21 and
		// endNum 30.
		int StartNum = (curPage-1)*pNum+1;
		int EndNum = curPage * pNum;
		
		List<Param> list = new ArrayList<Param>();
		List<Param> countList = new ArrayList<Param>();
		try {
			// The count query runs before startNum and endNum are put into the map, so it sees
			// only the name and value filters; the reported total is the number of rows it
			// returns.
			countList = session.selectList(sqlCount, param);
			param.put("startNum", StartNum);
			param.put("endNum", EndNum);
			list = session.selectList(sql, param);
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			if(session != null) {
				session.close();
			}
		}
		
		Model model = new Model(countList.size(),list);  
		return model;
	}
	
	/**
	 * Unlike addHostMapping there is no insert fallback: if no row has this name nothing is
	 * stored, yet the update broadcast still goes out.
	 */
	public boolean modifyHost(String source, String target) {
		String sql = "updatehost";
		Param p = new Param();

		p.setName(source);
		p.setValue(target);
		
		SqlSession session = DAOFactory.getInstance().getSqlSession();

		try {
			session.update(sql, p);
			session.commit();

			PropertiesModel model = new PropertiesModel();
			List<PropertiesModel.KeyValue> kv = new ArrayList<PropertiesModel.KeyValue>();
			PropertiesModel.KeyValue keyValue = new PropertiesModel.KeyValue();
			keyValue.setKey(source);
			keyValue.setValue(target);
			kv.add(keyValue);
			model.setKeyValue(kv);
			
			Gson gson = new Gson();
			GlobalNodeSvc nodeSvc = new GlobalNodeSvc();
			List<String> allLoopsName = nodeSvc.getAllCenterLoopId();
			for (String loop : allLoopsName) {
				this.doNotify(loop, gson.toJson(model).getBytes(), "update");
			}	
		} catch (Exception e) {
			session.rollback();
			e.printStackTrace();
			return false;
		}finally
		{
			if(session != null){
				session.close();
			}
		}
		return true;
	}
	
	/**
	 * Builds one admin message per location (local_in, local_out, local_router), each a RunTask
	 * for the loop with 20000L as its last argument, sends all three in a single executeTask call
	 * and reports whether ESBNotifyHelper judges the combined result a success.
	 */
	private boolean doNotify(String loop, byte[] body, String command) {
		
		String locations[] = new String[] { "local_in", "local_out", "local_router"};
		
		ClusterNotifyClient client = ClusterNotifyClient.instance();
		List<RunTask> taskList = new ArrayList<RunTask>();
		
		for (String location : locations) {
			Properties head = new Properties();
			head.setProperty("MXSD_ADMIN_SUB_TYPE", "UPDATE_HOST_MAPPING");
			head.setProperty("MXSD_OP", command);
			head.setProperty("MXSD_MSG_TYPE", "ADMIN_MESSAGE");
			head.setProperty("MXSD_DISTINCT_TO", location);// local_in local_out
															// local_router
			RunTask task = new RunTask(loop, body, head, 20000L);
			taskList.add(task);
		}

		byte[] result = client.executeTask(taskList);

		// Success and failure are only logged at debug level; on failure the raw result bytes are
		// decoded with the platform charset for the log.
		if (ESBNotifyHelper.isSuccess(result)) {
			logger.debug( loop + " 通知成功");
			return true;
		} else {
			logger.debug(loop + " 通知失败 : " + new String(result));
			return false;
		}
	}
}
