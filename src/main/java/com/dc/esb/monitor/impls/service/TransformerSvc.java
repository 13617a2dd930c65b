/*
 * Manages service format-transformation mappings stored in the esbmonitor database, using named
 * statements run through DBProcessHelper and direct JDBC connections for byte columns. Adding or
 * updating a mapping first clears the service's existing mapping, service-info, base-service and
 * mapping-config records. It then stores the mapping data as a new mappingconfig row and writes
 * mapping rows tied to the current in and/or out location chosen by the format's type. It then
 * writes the template, registers a base service entry and sends a GET_TRANSFORMER callback to each
 * affected location. Delete methods remove those rows and uninstall the TRANSFORMER component per
 * location, and read methods return mapping data, templates and id lists. The msg buffer is shared
 * state read through getMessage.
 */
package com.dc.esb.monitor.impls.service;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.impls.DBGhost;
import com.dc.esb.monitor.impls.DBProcessHelper;
import com.dc.esb.monitor.impls.beans.BaseServiceBean;
import com.dc.esb.monitor.sequence.manager.SequenceManagerFactory;
import com.dc.esb.monitor.view.dataMng.formatmng.Format;
import com.renribex.impls.esb.admin.dbprocess.DBConnection;
import com.renribex.impls.esb.admin.dbprocess.exception.DBException;
import com.renribex.interfaces.esb.AdminServiceException;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * 格式转换配置服务
 * 
 */
public class TransformerSvc 
{
    /**
     * Most methods log failures here and turn them into a null, false or empty return instead of
     * throwing, so callers learn of database errors only through return values and the log.
     */
    private static final MyLog log = MyLogHelper.getFactory().getLog(TransformerSvc.class);

    /**
     * 表示Transformer结点
     */
    public static final String TRANS_ID = "id";
    
    /**
     * 表示Transformer源数据ID
     */
    public static final String TRANS_SOURCEID = "sourceid";
    
    /**
     * 表示Transformer中的中间节点
     */
    public static final String TRANS_MAPPINGID = "mappingid";
    
    /**
     * 表示Transformer中目标数据ID
     */
    public static final String TRANS_TARGETID = "targetid";
    
    /**
     *  给服务添加转换配置
     * @param format
     * @return
     *          非空,出现异常,成功 true,反正 false;
     * @throws IllegalArgumentException
     */
    public boolean addTransformer(Format format) throws IllegalArgumentException{
    	// All three ids are required because the existence check below matches on service, target
    	// and source together, making that triple the unit of uniqueness.
    	if(format.getServiceId() == null|| format.getTargetId() == null||format.getSourceId() == null){
    		throw new IllegalArgumentException("无效的配置参数");
    	}
    	// getIndexID also returns null when its query fails, so a lookup error lets the add go
    	// ahead as if no mapping existed.
    	String configId = getIndexID(format.getServiceId(),format.getTargetId(),format.getSourceId());
    	if(configId != null){
    		throw new IllegalArgumentException("格式转换服务已存在");
    	}
    	// Clients are notified whether or not the write succeeded; the result is only passed back
    	// to the caller.
    	boolean flag = _updateTransformer(format);
    	notifyClients(format);
        return flag;
    }
    
    /**
     * 给服务更新转换配置
     * @param format
     * @return
     *          非空,出现异常,成功 true,反正 false;
     */
    public boolean updateTransformer(Format format) {
    	// Resets the text that getMessage returns. A missing service id or mapping data records
    	// a message here and returns false without updating.
    	msg = new StringBuffer();
    	// There is no duplicate check here, unlike addTransformer, because _updateTransformer
    	// removes the service's existing mappings before writing the new one.
    	if(format.getServiceId() == null|| format.getMappingData() == null){
            msg.append("无效的配置参数");
            return false;
        }
    	boolean flag =  _updateTransformer(format);
    	notifyClients(format);
        return flag;
    }
    
    /**
     * 通知相应的Location重新获取转换配置
     * @param format
     */
    private void notifyClients(Format format){
    	// The type decides the targets: "in" gives the current in location, "in_out" gives in and
    	// out, and any other value, including "out", gives the out location. getType must not be
    	// null, since equalsIgnoreCase is called on it.
    	List<String> locations = new ArrayList<String>();
        if(format.getType().equalsIgnoreCase("in")){
        	locations.add(GlobalParam.getInstance().getCurInLoc());
        }else if(format.getType().equalsIgnoreCase("in_out")){
        	locations.add(GlobalParam.getInstance().getCurInLoc());
    		locations.add(GlobalParam.getInstance().getCurOutLoc());
        }else {
        	locations.add(GlobalParam.getInstance().getCurOutLoc());
        }
        
        // Each location is called separately; a failure at one is logged at info level and the
        // loop moves on to the next.
        CallBackStub stub = new CallBackStub();
        for(String  location : locations){
        	try {
                Properties prop = new Properties();
				prop.setProperty("MXSD_LOAD_SINGLE",  "true");
				
        		// The callback payload is the service id encoded with the platform default
        		// charset.
        		byte[] request = format.getServiceId().getBytes();
				stub.callback(location, "GET_TRANSFORMER", prop, request);
			} catch (Throwable e) {
				if (log.isInfoEnabled()) {
					log.info("通知Location:[" + location + "]异常");
				}
			}
        }
    }
    
    /**
     * Runnable form of the notifyClients loop. It takes the service id and location list at
     * construction, so the same callbacks can run on another thread and use the outer class's
     * logger.
     */
    class Handler implements Runnable {
    	private String serviceid = null;
    	private List<String> inList = null;
		public Handler(String serviceid,List<String> locationList) {
			this.serviceid = serviceid;
			this.inList = locationList;
		}

		/**
		 * Same per-location behaviour as notifyClients: one GET_TRANSFORMER callback per entry,
		 * and a failure at one entry does not stop the others.
		 */
		public void run() {
			CallBackStub stub = new CallBackStub();
	        for(String  location : inList){
	        	try {
	                Properties prop = new Properties();
					prop.setProperty("MXSD_LOAD_SINGLE",  "true");
					
	        		byte[] request = serviceid.getBytes();
					stub.callback(location, "GET_TRANSFORMER", prop, request);
				} catch (Throwable e) {
					if (log.isInfoEnabled()) {
						log.info("通知Location:[" + location + "]异常");
					}
				}
	        }
		}
	}
    
    /**
     * 向DB中插入配置文件
     * @param format
     *            
     * @return
     *            表示增加是否成功
     */
    private boolean _updateTransformer(Format format) {
    	// Clears the message buffer so getMessage reflects only this call; after this point
    	// nothing appends to it, so a call that reaches here leaves getMessage empty.
    	msg = new StringBuffer();
    	String configId = getIndexID(format.getServiceId(),format.getTargetId(),format.getSourceId());
    	// Deletes every existing mapping, service-info row, base-service row and mapping config
    	// for the service and uninstalls its component, so the write below replaces rather than
    	// adds. Its return value is not checked.
    	deleteTransformers4Con(format.getServiceId());
			try {
				// addConfig returns the new mappingconfig id, or null when it catches its own
				// failure. If it throws instead, configId keeps the value looked up above.
				configId = addConfig(format.getMappingData());
			} catch (IOException e) {
				if (log.isErrorEnabled()) {
		    		log.error(e,e);
		    	}
			} catch (DBException e) {
				if (log.isErrorEnabled()) {
		    		log.error(e,e);
		    	}
			}  
    	
    	// Without a config id there is no mappingconfig row to point at, so no mapping row is
    	// written.
    	if(configId == null ){
    		return false;
    	}
    	
    	// param is the mapping row. param1 is filled only for in_out, as a copy made after id is
    	// set, so both rows share one id and differ only in location. For example, type "in_out"
    	// gives param the current in location and param1 the current out location.
    	Map<String,Object> param = new HashMap<String,Object>();
    	Map<String,Object> param1 = new HashMap<String,Object>();
    	String sql0 = "addTransformer02";
    	param.put("serviceid", format.getServiceId());
    	param.put("mappingid", configId);
    	param.put("targetid", format.getTargetId());
    	param.put("sourceid", format.getSourceId());
    	param.put("transformtype", format.getTransformtype());
    	param.put("type", format.getType());
    	// Row id comes from the mappingid_sq sequence.
    	param.put("id", SequenceManagerFactory.getInstance().getSequenceManager("mappingid_sq").nextValue());
    	if(format.getType().equalsIgnoreCase("in")){
    		param.put("location", GlobalParam.getInstance().getCurInLoc());
    	}else if(format.getType().equalsIgnoreCase("in_out")){
    		param1.putAll(param);
    		param.put("location", GlobalParam.getInstance().getCurInLoc());
    		param1.put("location", GlobalParam.getInstance().getCurOutLoc());
    	}else{
    		param.put("location", GlobalParam.getInstance().getCurOutLoc());
    	}
    	
    	boolean rst = false;
    	DBProcessHelper helper = new DBProcessHelper();
    	
    	try { 
    		// addTransformer03 is queued only where the service is not yet present. For in_out it
    		// is queued twice when the service is absent from both locations. For out or in it is
    		// queued once when the service is absent from that location. For in_out with the
    		// service present at just one location, none is queued.
    		if((format.getType().equalsIgnoreCase("in_out"))&&
    				(!ServiceUtil.hasExists(format.getServiceId(),GlobalParam.getInstance().getCurOutLoc()))
    				&&(!ServiceUtil.hasExists(format.getServiceId(),GlobalParam.getInstance().getCurInLoc()))){
    			String sql1 = "addTransformer03";
    			helper.addBatch(new DBGhost(sql1,param));
    			helper.addBatch(new DBGhost(sql1,param1));
    		}else if((format.getType().equalsIgnoreCase("out")&&!ServiceUtil.hasExists(format.getServiceId(),
    				GlobalParam.getInstance().getCurOutLoc()))||(format.getType().equalsIgnoreCase("in")
    				&&!ServiceUtil.hasExists(format.getServiceId(),GlobalParam.getInstance().getCurInLoc()))){
    			String sql1 = "addTransformer03";
    			helper.addBatch(new DBGhost(sql1,param));
    		}
    		
    		// addTransformer02 with param is queued in every case, so for in_out only the
    		// in-location row goes through this statement. submit runs the whole batch.
    		helper.addBatch(new DBGhost(sql0,param));
			 rst =  helper.submit();
			 // The template is written only after the batch succeeds, and base registration only
			 // after both succeed. A failure in addToBases is logged as a warning and does not
			 // change the result.
			 rst = (rst && addMappingTemplate(format));
			if (rst) {
				try {
					addToBases(format);
				} catch (Exception e) {
					if (log.isWarnEnabled()) {
						log.warn(e,e);
					}
				}
			}
		} catch (DBException e) {
			// On a database error the batch is rolled back, any rollback error is discarded, and
			// the method returns false; the finally block closes the helper on every path.
			if (log.isErrorEnabled()) {
	    		log.error(e,e);
	    	}
			rst = false;
			try {
				helper.rollback(null);
			} catch (DBException e1) {
			}
		}finally{
			try {
				helper.close();
			} catch (DBException e) {
				if (log.isErrorEnabled()) {
		    		log.error(e,e);
		    	}
			}
		}
    	
        return rst;
    }
    
    /**
     * 将添加的MAPPING信息提交到服务基础信息表中
     * @param format
     * 		内部Format数据结构
     * @return
     */
    private boolean addToBases(Format format){
    	// Builds an inner BASE service bean named after the service id, tagged with subtype
    	// TRANSFORMER and truetype ext, for registration at the chosen locations.
    	BaseServiceBean bean = new BaseServiceBean(format.getServiceId());
		bean.setInner(true);
		bean.setServiceType("BASE");
		bean.addPropery("subtype", "TRANSFORMER", "");
		bean.addPropery("truetype", "ext", "");
		BaseServiceSvc svc = new BaseServiceSvc();
		List<String> locations = new ArrayList<String>();
		// Unlike notifyClients, a null type or a value other than out, in or in_out leaves the
		// location list empty here. The result of addBaseService is returned, but
		// _updateTransformer ignores it.
		if (format.getType() != null
				&& format.getType().equalsIgnoreCase("out")) {
			locations.add(GlobalParam.getInstance().getCurOutLoc());
		} else if (format.getType() != null
				&& format.getType().equalsIgnoreCase("in")) {
			locations.add(GlobalParam.getInstance().getCurInLoc());
		} else if (format.getType() != null
				&& format.getType().equalsIgnoreCase("in_out")){
			locations.add(GlobalParam.getInstance().getCurInLoc());
			locations.add(GlobalParam.getInstance().getCurOutLoc());
		}
		List<BaseServiceBean> beans =new ArrayList<BaseServiceBean>();
		beans.add(bean);
		return svc.addBaseService("",beans,locations,null);
    }

    /**
     * 查看转换配置是否存在
     * 
     * @param serviceId
     * @param targetId
     * @param sourceId
     * @return
     * 				已存在的mappingid,不存在时为null
     */
    private String getIndexID(String serviceId,String targetId,String sourceId){
    	// Runs isTransfromerExist on the service, target and source ids. It returns the mappingid
    	// of the first row, or null when there is no row or the query fails.
    	String sql = "isTransfromerExist";
    	Map<String,Object> param = new HashMap<String,Object>();
    	param.put("serviceid",serviceId);
    	param.put("targetid",targetId);
    	param.put("sourceid",sourceId);
    	List<Map<String,String>> rest = null;
		try {
			rest = DBProcessHelper.execute(new DBGhost(sql,param));
			// The loop body returns on its first pass, so it acts as "take the first row if any".
			Iterator it = rest.iterator();
	    	while(it.hasNext()){
	    		Map<String,String> item = (Map<String,String>)it.next();
	    		return item.get("mappingid");
	    	}
	    	return null;
		} catch (DBException e) {
			if (log.isErrorEnabled()) {
	    		log.error(e,e);
	    	}
		}
		return null;
    }
    
    /**
     * Writes the URL-encoded mapping text as UTF-8 bytes into the named column of the
     * mappingconfig row with the given id, on its own connection with an explicit commit. colName
     * is placed directly into the SQL text, so it must be an actual column of mappingconfig.
     * Update errors are logged, and only close failures propagate.
     */
    private void _updateCol(String mappingId,String colName ,String mapping) throws IOException, SQLException{
    	    		

    			Connection con =null;
    	    	PreparedStatement st=null ;
    	    	ResultSet rs= null ;
    			ByteArrayInputStream bis =null;
    			mapping = URLEncoder.encode(mapping, "utf-8");
    			try {
    				 con = DBConnection.getIndependentConnection("esbmonitor");
    		    	
    				con.setAutoCommit(false);
    				
    			
    			st=con.prepareStatement("update mappingconfig set  "+colName+" =? where id=? " );
    			 bis = new ByteArrayInputStream(mapping.getBytes("utf8")) ;
    			st.setBytes(1, mapping.getBytes("utf8")  );
    			st.setString(2, mappingId);
    				st.executeUpdate();
    				con.commit();
    			} catch (Exception e) {
    				if (log.isErrorEnabled()) {
    		    		log.error("更新失败",e);
    		    	}
    			}finally{
    		
    				if (null != bis) {
    					bis.close() ;
    				}
    			if (null != st) {
    				st.close();
    			}
    	
    		
    			if (null != rs) {
    				rs.close();
    			}
    	
    		
    			if (null != con) {
    				con.close();
    			}
    			}
    }
    
    
    /**
     * @param config
     * 				转换配置数据
     * @return
     */
    public String addConfig(String config) throws IOException, DBException{
    	// Stores config in two steps: the addMappingData statement inserts a row with a sequence
    	// id and a mark, then a separate JDBC connection writes the bytes into the row with that
    	// mark. The id is read back by mark afterwards.
    	String sql = "addMappingData";
    	Map<String,Object> param = new HashMap<String,Object>();
    	// The mark is the current time in milliseconds as a decimal string, for example
    	// "1234567890123". It is the only key used to find the row in the update and the final
    	// lookup.
    	String mark = String.valueOf(new Date().getTime());
    	param.put("mark", mark);
    	// The id comes from the mappingconfig_sq sequence and stays in param, so the final lookup
    	// receives both mark and id.
    	param.put("id", SequenceManagerFactory.getInstance().getSequenceManager("mappingconfig_sq").nextValue());
    	DBProcessHelper helper = new DBProcessHelper();
    	OutputStream outStream = null;
		Connection con = null ;
		PreparedStatement st = null ;
		try {
			con = DBConnection.getIndependentConnection("esbmonitor");
			con.setAutoCommit(false);
			helper.addBatch(new DBGhost(sql, param));
			// The insert is committed on the helper before the update because the update runs on a
			// different connection and can only see committed rows.
			helper.commit();
			st = con.prepareStatement("update mappingconfig set mappingdata = ? where mark='"+mark+"'");
			// The text is stored as UTF-8 bytes. A null config throws here, is caught below, and
			// makes the method return null.
			st.setBytes(1,config.getBytes("utf8"));
			st.executeUpdate();
			con.commit();
		} catch (Exception e) {
			if (log.isErrorEnabled()) {
	    		log.error(e,e);
	    	}
			try {
				helper.rollback(null);
				con.rollback();
			} catch (Exception e1) {
				if (log.isErrorEnabled()) {
		    		log.error(e1,e1);
		    	}
			}
			return null;
		}finally{
			try {
				helper.close();
			} catch (DBException e) {
				if (log.isErrorEnabled()) {
		    		log.error(e,e);
		    	}
			}
			if(outStream != null){
				outStream.close();
			}
			if (st != null) {
				try {
					st.close();
				} catch (SQLException e) {
				}
			}
			if (con != null) {
				try {
					con.close();
				} catch (SQLException e) {
				}
			}
		}

    	 // This lookup runs only when the steps above succeeded. It returns the first id found for the
    	 // mark, or null when no row carries it.
    	 sql = "getMapCfgId";
    	List<Map<String,String>> rest = DBProcessHelper.execute(sql,param);
    	Iterator it = rest.iterator();
    	while(it.hasNext()){
    		Map<String,String> item = (Map<String,String>)it.next();
    		return item.get("id");
    	}
       	return null;
    }
    
    /**
     * Only constructs an instance; nothing else runs.
     */
    public static void main(String arg[]){
    	new TransformerSvc();
    }

    /**
     * Joins mapping to mappingconfig on mappingid and returns the first matching row's mappingdata
     * blob decoded as UTF-8. It returns null when no row matches or when any step throws.
     */
    public String getMapping(String svcid,String targetSvcId){
    	String sql = "select mappingconfig.mappingdata from mappingconfig ,mapping where mapping.mappingid=mappingconfig.id and " +
    	"mapping.serviceid =? and mapping.targetid=?";
    	
    	Connection con =null;
    	ResultSet rs = null ;
    	PreparedStatement st= null ;
    	try {
			con = DBConnection.getIndependentConnection("esbmonitor");
		
    	
			// Auto-commit is turned off for this read, and the commit below runs only when a row
			// was read.
			con.setAutoCommit(false);
		
			st = con.prepareStatement(sql);
			st.setString(1, svcid);
			st.setString(2, targetSvcId);
    	
			rs = st.executeQuery();
    	
			InputStream inStream = null ;
		
			String data = null ;
			if(rs.next()){
		    Blob blob = rs.getBlob("mappingdata");	
		    inStream	= blob.getBinaryStream();
			// The blob length is cast to int, and the buffer is filled completely.
			byte[] c = new byte[(int)blob.length()];
			new DataInputStream(inStream).readFully(c);
			data = new String(c, "utf8");

			inStream.close();
		
			}
			// The connection is closed here and again in the finally block, which also closes the
			// result set and statement.
			if(inStream !=null) {
				inStream.close();
				con.commit() ;
			}
		
			con.close();
	
			
			log.debug("mappingdata="+data);
			return data ;
		} catch (Exception e) {
			if (log.isErrorEnabled()) {
	    		log.error(e,e);
	    	}
		}finally{
	
			if (null != rs) {
				try {
					rs.close();
				} catch (SQLException e) {
				}
			}
	
			if (null != st) {
				try {
					st.close();
				} catch (SQLException e) {
				}
			}
	
			if (null != con) {
				try {
					con.close();
				} catch (SQLException e) {
				}
			}
		}
    	return null ;	
    }
	
    /**
     * Builds a map from each target id returned by getTagSvcList to its mapping text, opening one
     * connection per target through getMapping(svcid, targetId). A later row with the same target
     * id overwrites an earlier one. A query failure returns whatever was gathered so far.
     */
    public Map<String,String> getMapping(String svcid){
    	String sql = "getTagSvcList";
    	Map<String,Object> param = new HashMap<String,Object>();
    	Map<String,String> cfg = new HashMap<String,String>();
    	param.put("serviceid", svcid);
    	List<Map<String,String>> rest;
		try {
			rest = DBProcessHelper.execute(new DBGhost(sql,param));
			for(Map<String,String> item : rest){
			   	String targetId = item.get("targetid");
			   	cfg.put(targetId,getMapping(svcid,targetId));
			}
		} catch (DBException e) {
			if (log.isErrorEnabled()) {
	    		log.error(e,e);
	    	}
		}
    	return cfg;
    	
    }
    
    /**
     * Returns a map holding at most one entry, svcid to the transformtype of the first
     * getTrasformType row. It is empty when there are no rows or the query fails.
     */
    public Map<String,String> getMappingType(String svcid){
    	String sql = "getTrasformType";
    	Map<String,String> cfg = new HashMap<String,String>();
    	Map<String,Object> param = new HashMap<String,Object>();
    	param.put("serviceid", svcid);
    	List<Map<String,String>> rest;
		try {
			rest = DBProcessHelper.execute(new DBGhost(sql, param));
			Iterator it = rest.iterator();
	    	if(it.hasNext()){
	    		Map<String,String> item = (Map<String,String>)it.next();
	    		String transformtype = item.get("transformtype");
	    		cfg.put(svcid, transformtype);
	    	}
		} catch (DBException e) {
			if (log.isErrorEnabled()) {
	    		log.error(e,e);
	    	}
		}
    	return cfg;
    }

    
/**
 * Removal used by _updateTransformer before rewriting a service's mapping. It differs from
 * deleteTransformers in two ways: locations come from getMappingLocations (presence at the current
 * in/out location), and components are removed with uninstallDirect.
 */
public boolean deleteTransformers4Con(String transformerName){
    	DBProcessHelper helper = new DBProcessHelper();
    	// Mapping-config ids are read before anything is deleted because getTransIDs is keyed by
    	// service id, and deleteFromMapping removes the rows keyed that way.
    	List<String> mapIDs = getTranfCfgs(transformerName);
    	String sql1 = "deleteFromMapping";
    	// One param map serves every statement. serviceid and name both carry the transformer
    	// name, and the loops below add location and id keys to it as they run.
    	Map<String,Object> param = new HashMap<String,Object>();
    	param.put("serviceid", transformerName);
    	param.put("name", transformerName);
    	
    	
    	
    	// helper handles mapping, service-info and base-service rows, and helper2 handles
    	// mappingconfig rows. helper commits first; on a database error both are rolled back,
    	// helper2 first.
    	DBProcessHelper helper2 = new DBProcessHelper();
    	
    	
    	
    	try {
			helper.addBatch(new DBGhost(sql1,param));
			List<String> locations = getMappingLocations(transformerName);
			UninstallCompSvc svc = new UninstallCompSvc();
			for(String location:locations){
				String sql2 = "delFromSvcInfo";
				param.put("location", location);
				helper.addBatch(new DBGhost(sql2,param));
				Map<String,String> components = new HashMap<String,String>();
				components.put(transformerName, "TRANSFORMER");
				try {
					// Uninstall errors are logged per location and do not stop the loop or the
					// database deletes.
					svc.uninstallDirect(components, location);
				} catch (AdminServiceException e) {
					if (log.isErrorEnabled()) {
			    		log.error(e,e);
			    	}
				}
			}
			String sql3 = "deleteBaseSvc";
			helper.addBatch(new DBGhost(sql3,param));

			for(String id:mapIDs){
	    		String sql = "deleteMapConfig";
	    		param.put("id", id);
	    		helper2.addBatch(new DBGhost(sql,param));
	    	}
		
		helper.commit();
		helper2.commit();
		
		} catch (DBException e) {
			if (log.isErrorEnabled()) {
	    		log.error(e,e);
	    	}
			try {
				
				helper2.rollback(null);
			} catch (DBException e1) {
				if (log.isErrorEnabled()) {
		    		log.error(e1,e1);
		    	}
			}
			try {
				helper.rollback(null);
			} catch (DBException e1) {
				if (log.isErrorEnabled()) {
		    		log.error(e1,e1);
		    	}
			}
		}finally{
			if(helper2 != null){
				try {
					helper2.close();
				} catch (DBException e) {
					if (log.isErrorEnabled()) {
			    		log.error(e,e);
			    	}
				}
			}
			if(helper != null){
				try {
					helper.close();
				} catch (DBException e) {
					if (log.isErrorEnabled()) {
			    		log.error(e,e);
			    	}
				}
			}
		}
    	
        // Returns true on every path; failures appear only in the log.
        return true;
    }
    
    /**
     * 删除指定的转换配置,解除关联的服务关系
     * 
     * @param transformerName
     * @return
     */
    public boolean deleteTransformers(String transformerName) {
    	// Deletes all mapping data for the named service. It removes the mapping, service-info and
    	// base-service rows, uninstalls the TRANSFORMER component at each location from
    	// ServiceUtil.getServiceLocations, and deletes the mappingconfig rows found before the
    	// deletes began. It uses the same two-helper commit and rollback order as
    	// deleteTransformers4Con.
    	DBProcessHelper helper = new DBProcessHelper();
    	List<String> mapIDs = getTranfCfgs(transformerName);
    	String sql1 = "deleteFromMapping";
    	Map<String,Object> param = new HashMap<String,Object>();
    	param.put("serviceid", transformerName);
    	param.put("name", transformerName);
    	DBProcessHelper helper2 = new DBProcessHelper();
    	try {
			helper.addBatch(new DBGhost(sql1,param));
			List<String> locations = ServiceUtil.getServiceLocations(transformerName);
			UninstallCompSvc svc = new UninstallCompSvc();
			for(String location:locations){
				String sql2 = "delFromSvcInfo";
				param.put("location", location);
				helper.addBatch(new DBGhost(sql2,param));
				Map<String,String> components = new HashMap<String,String>();
				components.put(transformerName, "TRANSFORMER");
				try {
					// Uninstall errors are logged per location and do not stop the loop.
					svc.uninstall(components, location,null);
				} catch (AdminServiceException e) {
					if (log.isErrorEnabled()) {
			    		log.error(e,e);
			    	}
				}
			}
			String sql3 = "deleteBaseSvc";
			helper.addBatch(new DBGhost(sql3,param));
			
			for(String id:mapIDs){
	    		String sql = "deleteMapConfig";
	    		param.put("id", id);
	    		helper2.addBatch(new DBGhost(sql,param));
	    	}
			helper.commit();
			helper2.commit();
		} catch (DBException e) {
			if (log.isErrorEnabled()) {
	    		log.error(e,e);
	    	}
			try {
				helper2.rollback(null);
			} catch (DBException e1) {
				if (log.isErrorEnabled()) {
		    		log.error(e1,e1);
		    	}
			}
			try {
				helper.rollback(null);
			} catch (DBException e1) {
				if (log.isErrorEnabled()) {
		    		log.error(e1,e1);
		    	}
			}
		}finally{
			if(helper2 != null){
				try {
					helper2.close();
				} catch (DBException e) {
					if (log.isErrorEnabled()) {
			    		log.error(e,e);
			    	}
				}
			}
			if(helper != null){
				try {
					helper.close();
				} catch (DBException e) {
					if (log.isErrorEnabled()) {
			    		log.error(e,e);
			    	}
				}
			}
		}
        // Returns true whether or not the deletes succeeded.
        return true;
    }

    /**
     * 获得转换配置信息
     * @param transformerName
     * 			转换配置名字
     * @return
     */
    public static List<String> getTranfCfgs(String transformerName){
    	// Collects the non-null id column of each getTransIDs row for the service. It returns an
    	// empty list when there are none or the query fails.
    	String sql = "getTransIDs";
    	List<String> ids = new ArrayList<String>();
    	Map<String,Object> param = new HashMap<String,Object>();
    	param.put("serviceid", transformerName);
    	List<Map<String,String>> rest;
		try {
			rest = DBProcessHelper.execute(new DBGhost(sql,param));
			for(Map<String,String> item:rest){
	    		String id =item.get("id");
	    		if(id!=null){
	    			ids.add(id);
	    		}
	    	}
		} catch (DBException e) {
			if (log.isErrorEnabled()) {
	    		log.error(e,e);
	    	}
		}
        return ids;
    }
    
    /**
     * 删除指定地点下的转换配置和关联的服务节点,解除关联的信息
     * @param location
     * 			所在地点
     * @return
     */
    public boolean deleteTransformersByLocation(String location){
    	// For each transformer registered at the location, this deletes its service-info and
    	// base-service rows there in one submit. If the service then has no serviceinfo row left
    	// anywhere, its whole mapping is also deleted.
    	List<String> list = getTransformersByLocation(location);
    	for(String  tranfName:list){
    		DBProcessHelper helper = new DBProcessHelper();
        	String sql = "delFromSvcInfo";
        	String sql2 = "deleteBaseSvc";
        	Map<String,Object> param = new HashMap<String,Object>();
        	param.put("name", tranfName);
        	param.put("location", location);
        	param.put("serviceid", tranfName);
        	
        	try {
    			helper.addBatch(new DBGhost(sql,param));
    			helper.addBatch(new DBGhost(sql2,param));
    			helper.submit();
    		} catch (DBException e) {
    			if (log.isErrorEnabled()) {
    	    		log.error(e,e);
    	    	}
    			try {
    				helper.rollback(null);
    			} catch (DBException e1) {
    			}
    			// The first database failure returns false at once, leaving the transformers after
    			// it in the list untouched.
    			return false;
    		}finally{
    			try {
    				helper.close();
    			} catch (DBException e) {
    				if (log.isErrorEnabled()) {
    		    		log.error(e,e);
    		    	}
    			}
    		}
    		
        	if(!hasBeUsed(tranfName)){
        		deleteTransformers(tranfName);
        	}
    	}
		return true;
    }
    
    
    private boolean hasBeUsed(String tranfName){
    	// True when any serviceinfo row has this service id.
    	return DBProcessHelper.hasExist("serviceid",tranfName,"serviceinfo");
    }
    
    
    
    
    /**
     * 给定坐标查询转换配置
     * @param location
     * 			地址
     * @return
     */
    public List<String> getTransformersByLocation(String location){
    	// Returns the serviceid of each getTransNameList row for the location, or an empty list on
    	// failure.
    	String sql = "getTransNameList";
    	List<String> list = new ArrayList<String>();
    	Map<String,Object> param = new HashMap<String,Object>();
    	param.put("location", location);
    	List<Map<String,String>> rest;
		try {
			rest = DBProcessHelper.execute(new DBGhost(sql,param));
			for(Map<String,String> item:rest){
	    		list.add(item.get("serviceid"));
	    	}
		} catch (DBException e) {
			if (log.isErrorEnabled()) {
	    		log.error(e,e);
	    	}
		}
    	return list;
    }
 
    
    /**
     * 给定服务ID查询mapping表记录
     * @param serviceId
     * 			服务ID
     * @return
     */
    public List<String> getTransformersByServiceId(String serviceId){
    	// Returns the serviceid column of each getMappingInfo row, which is the list
    	// deteleteMapping iterates. It is empty on failure.
    	String sql = "getMappingInfo";
    	List<String> mappingInfo = new ArrayList<String>();
    	Map<String,Object> param = new HashMap<String,Object>();
    	param.put("serviceid", serviceId);
    	List<Map<String,String>> rest;
    	try {
    		rest = DBProcessHelper.execute(new DBGhost(sql, param));
    		for(Map<String,String> item:rest){
    			mappingInfo.add(item.get("serviceid"));
    		}
    	} catch (DBException e) {
    		if (log.isErrorEnabled()) {
    			log.error(e,e);
    		}
    	}
    	return mappingInfo;
    }
    
    /**
     * 获得全部节点信息
     * @param svcid
     *            服务ID
     * @return
     */
    public Map<String,String> getSourceIds(String svcid){
    	// Maps each target id from getTagSvcList to its source id; a later row with the same
    	// target id overwrites an earlier one.
    	String sql = "getTagSvcList";
    	Map<String,Object> param = new HashMap<String,Object>();
    	Map<String,String> cfg = new HashMap<String,String>();
    	param.put("serviceid", svcid);
    	List<Map<String,String>> rest;
		try {
			rest = DBProcessHelper.execute(new DBGhost(sql,param));
			for(Map<String,String> item : rest){
			   	String targetId = item.get("targetid");
			   	String sourceid = item.get("sourceid");
			   	cfg.put(targetId,sourceid);
			}
		} catch (DBException e) {
			if (log.isErrorEnabled()) {
	    		log.error(e,e);
	    	}
		}
    	return cfg;
    }
    
    /**
     * 添加mapping数据的xml模版
     * @param format
     * @return
     */
    private boolean addMappingTemplate(Format format){
    	// Writes the template as UTF-8 bytes into every mapping row of the service, so both rows
    	// of an in_out mapping receive it.
    	Connection con = null ;
		PreparedStatement st = null ;
		try {
			con = DBConnection.getIndependentConnection("esbmonitor");
			con.setAutoCommit(false);
			st = con.prepareStatement("update mapping set template = ? where serviceid=?");
			// A null template throws here, is caught, and yields false after rollback.
			st.setBytes(1,format.getTemplate().getBytes("utf8"));
			st.setString(2, format.getServiceId());
			st.executeUpdate();
			con.commit();
		} catch (Exception e) {
			if (log.isErrorEnabled()) {
	    		log.error(e,e);
	    	}
			// If the connection could not be opened, con is null; the rollback then throws into
			// the inner catch, which still returns false.
			try {
				con.rollback();
				return false;
			} catch (Exception e1) {
				if (log.isErrorEnabled()) {
		    		log.error(e1,e1);
		    	}
				return false;
			}
		}finally{
			if (st != null) {
				try {
					st.close();
				} catch (SQLException e) {
				}
			}
			if (con != null) {
				try {
					con.close();
				} catch (SQLException e) {
				}
			}
		}
		return true;
	}
    
    /**
     * 获取mapping数据的xml模版
     * @param serviceId
     * @return
     */
    public String getMappingTemplate(String serviceId){
    	
    	// Returns the first mapping row's template blob for the service, decoded as UTF-8. It
    	// returns null when there is no row or any step fails.
    	String sql = 
    			"select mapping.template from mapping "
    			+"where mapping.serviceid=?"
    			+"";
    	Connection con =null;
    	ResultSet rs = null ;
    	PreparedStatement st= null ;
    	try {
			con = DBConnection.getIndependentConnection("esbmonitor");
			con.setAutoCommit(false);
			st = con.prepareStatement(sql);
			st.setString(1, serviceId);
			rs = st.executeQuery();
			InputStream inStream = null ;
			String data = null ;
			if(rs.next()){
		    Blob blob = rs.getBlob("template");	
		    inStream	= blob.getBinaryStream();
			byte[] c = new byte[(int)blob.length()];
			new DataInputStream(inStream).readFully(c);
			data = new String(c, "utf8");
			inStream.close();
			}
			if(inStream !=null) {
				inStream.close();
				con.commit() ;
			}
			con.close();
			log.debug("template="+data);
			return data ;
		} catch (Exception e) {
			if (log.isErrorEnabled()) {
	    		log.error(e,e);
	    	}
		}finally{
			if (null != rs) {
				try {
					rs.close();
				} catch (SQLException e) {
				}
			}
			if (null != st) {
				try {
					st.close();
				} catch (SQLException e) {
				}
			}
			if (null != con) {
				try {
					con.close();
				} catch (SQLException e) {
				}
			}
		}
    	return null ;	
    }
    
    /**
     * 删除指定服务的映射关系及转换配置
     * 
     * @param serviceId
     * 			服务ID
     * @return
     */
    public boolean deteleteMapping(String serviceId) {
        // Returns false at once when the service has no serviceinfo row. Otherwise, for each
        // getMappingInfo row, it deletes the base-service row named by that row and then calls
        // deleteTransformers on serviceId. The result comes from the last call, or is true when
        // there are no rows.
        boolean deleteFlag = true;
        if(!hasBeUsed(serviceId)){
        	return false;
        }
        List<String> mappingInfo = getTransformersByServiceId(serviceId);
    	for(String serviceName : mappingInfo) {
    		DBProcessHelper helper = new DBProcessHelper();
    		String sql = "deleteBaseSvc";
    		Map<String,Object> param = new HashMap<String,Object>();
    		param.put("serviceid", serviceName);
    		try { 
    			helper.addBatch(new DBGhost(sql,param));
    			helper.submit();
    		} catch (DBException e) {
    			if (log.isErrorEnabled()) {
    				log.error(e,e);
    			}
    			try {
    				helper.rollback(null);
    			} catch (DBException e1) {
    			}
    		}finally{
    			try {
    				helper.close();
    			} catch (DBException e) {
    				if (log.isErrorEnabled()) {
    					log.error(e,e);
    				}
    			}
    		}
    		deleteFlag = deleteTransformers(serviceId);
    	}
	
		return deleteFlag;
    }
    
    /**
     * 取得所有配置过mapping的服务列表
     * @return
     */
    public List<String> getAllMappingList(){
    	// Returns each distinct service id in the mapping table, read on a direct connection. It
    	// returns an empty or partial list on failure.
    	List<String> list = new ArrayList<String>();
		String sql = "select distinct serviceid from mapping";
		Connection con =null;
    	ResultSet rs = null ;
    	Statement st= null ;
    	try {
			con = DBConnection.getIndependentConnection("esbmonitor");
    	    con.setAutoCommit(false);
			st = con.createStatement();
			rs = st.executeQuery(sql);
			while (rs.next()) {
				list.add(rs.getString("serviceid"));
			}
			con.commit();
			con.close();
		} catch (Exception e) {
			if (log.isErrorEnabled()) {
				log.error(e,e);
			}
		}finally{
			if (null != rs) {
				try {
					rs.close();
				} catch (SQLException e) {
				}
			}
			if (null != st) {
				try {
					st.close();
				} catch (SQLException e) {
				}
			}
			if (null != con) {
				try {
					con.close();
				} catch (SQLException e) {
				}
			}
		}
		return list;
	}

    
    /**
     * 核实给定的服务ID所在的地点,并以字符串的形式返回
     * @param serviceId
     * 			服务ID
     * @return
     */
    public String checkMappingLocation(String serviceId){
    	// Checks presence at the current out and in locations. Present at both gives "IN_OUT", out
    	// only gives "OUT", in only gives "IN", and neither gives an empty string.
    	String location = "";

		if (ServiceUtil.hasExists(serviceId,GlobalParam.getInstance().getCurOutLoc())) {
			if(ServiceUtil.hasExists(serviceId,GlobalParam.getInstance().getCurInLoc())) {
				location = "IN_OUT";
			} else {
				location = "OUT";
			}
		} else {
			if(ServiceUtil.hasExists(serviceId,GlobalParam.getInstance().getCurInLoc())) {
				location = "IN";
			}
		}
		return location;
    }
    
    /**
     * 根据给定的style为mappingcfg 设定location属性值
     * @param style
     * 			IN/OUT/IN_OUT
     * @param mappingCfg
     * 			配置字符串ua123456##rp123456##tandemrp##Input
     * @return
     */
    public String setMappingLocation(String style,String mappingCfg) {
        // Splits on "##", replaces the third field with style and rejoins the fields with "##".
        // For example, "ua123456##rp123456##tandemrp##Input" with style "OUT" gives
        // "ua123456##rp123456##OUT##Input". Fewer than three fields throws
        // ArrayIndexOutOfBoundsException, and split drops trailing empty fields.
        String reStr ="";
        String[] strs = mappingCfg.split("##");// ua123456##rp123456##tandemrp##Input
        strs[2] = style;
        for (int i = 0; i < strs.length; i++) {
			if (i == 0) {
				reStr =reStr.concat(strs[i]);
			} else {
				reStr =reStr.concat("##").concat(strs[i]);
			}
		}
        return reStr;
    }
 
    /**
     * 根据给定的服务ID判断其所在的地点
     * @param serviceId
     * 			服务ID
     * @return
     * 			地址坐标集合
     */
    public List<String> getMappingLocations(String serviceId) {
        // The out location is added before the in location, and each is added only when
        // ServiceUtil finds the service there. The list is empty when the service is at neither.
        List<String> resList = new ArrayList<String>();

        if (ServiceUtil.hasExists(serviceId,GlobalParam.getInstance().getCurOutLoc())) {
            resList.add(GlobalParam.getInstance().getCurOutLoc());
        }
        if (ServiceUtil.hasExists(serviceId,GlobalParam.getInstance().getCurInLoc())) {
            resList.add(GlobalParam.getInstance().getCurInLoc());
        }
        return resList;
    }
    
  /**
   * Holds the message for getMessage. Only updateTransformer's validation writes text into it;
   * both update paths reset it.
   */
  private StringBuffer msg = new StringBuffer();
    
	public String getMessage() {
		return msg.toString();
	}
}
