/*
 * Stores and lists rows of ESB2_TRANS_LOG_FLOWNO, each keyed by ConfigType and SysId with a
 * ConfigValue, and lists the channel and service systems those rows refer to. Read methods build
 * SQL with quotes doubled by escapeSql, run it through DBProcessHelper.query, and return an empty
 * list when the query fails or yields null. Insert, update and delete change the table first. They
 * then choose a target location from GlobalParam by type ("1" uses the in location, "2" the out
 * location) and send a DataSerializable admin message through sendToContainer, so a failed send
 * never undoes the database change.
 */
package com.dc.esb.monitor.impls.service;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.journallog.impls.DataSerializable;
import com.dc.esb.monitor.impls.DBProcessHelper;
import com.dc.esb.monitor.view.Util;
import com.dc.esb.monitor.view.translogflowno.FlowModel;
import com.dc.esb.monitor.view.util.CommonDBHelper;
import com.renribex.impls.esb.ESBConfig;
import com.renribex.impls.esb.admin.ManagerFactory;
import com.renribex.impls.esb.admin.dbprocess.exception.DBException;
import com.renribex.interfaces.esb.admin.IManageComponent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class TransLogFlownoSvc {
    static MyLog logger = MyLogHelper.getFactory().getLog(TransLogFlownoSvc.class);

    private long time;

    public TransLogFlownoSvc() {
        // A configured sleep time of zero or less falls back to 20*1000 = 20000.
        if (ESBConfig.getConfig().getSleepTime() > 0) {
            time = ESBConfig.getConfig().getSleepTime();
        } else {
            time = 20*1000;
        }
    }

    /**
     * 从数据库里查询表ServiceSystemMap的结果,结果为List<Map<String,String>>.<br/>
     * List所返回的ArrayList中的每一个Map均为一条记录,<br/>
     * Map的Key与查询值一一对应.
     *
     * @return result
     */
    public List<Map<String, String>> getServiceSystemMap() {
        // Starts as an empty list, so a DBException or a null query result still gives callers a
        // list they can iterate.
        List<Map<String, String>> result = new ArrayList<Map<String, String>>();
		try {
			String sql="select name, ServiceId from ServiceSystemMap order by ServiceId";
			List<Map<String, String>> datas = DBProcessHelper.query(sql);
            if (datas != null) {
				result = datas;
			}
		} catch (DBException e) {
			logger.error(e);
		}		
        return result;
    }
	
    public List<Map<String, String>> getConfigDatas(String configType,String sysId) {
        List<Map<String, String>> result = new ArrayList<Map<String, String>>();
		
		if(logger.isDebugEnabled()){
			logger.debug("\u67e5\u8be2\u524d\u540e\u7aef\u6d41\u6c34\u53f7\u914d\u7f6e\uff0cconfigType="+configType+" sysId="+sysId);
		}
		
		// A null configType becomes "%", which with LIKE matches every type.
		if(configType==null){
			configType="%";
		}
		if(sysId==null){
			sysId="";
		}

		// SysId is always a prefix match: "ABC" becomes "ABC%", and a null sysId becomes "%",
		// matching all rows.
		sysId=sysId+"%";
		
		String sql="select ConfigType,SysId,ConfigValue from ESB2_TRANS_LOG_FLOWNO where ConfigType like '"+escapeSql(configType)+"' and SysId like '"+escapeSql(sysId)+"'";
		try{
			List<Map<String, String>> datas = DBProcessHelper.query(sql);
            if (datas != null) {
				result = datas;
			}
		}catch(DBException e) {
			logger.error(e);
		}
        return result;
    }
	
    public List<FlowModel> getFlowModels(String channelId,String servicesysId){
        List<FlowModel> result = new ArrayList<FlowModel>();
		
		if(logger.isDebugEnabled()){
			logger.debug("\u67e5\u8be2\u524d\u540e\u7aef\u6d41\u6c34\u53f7\u914d\u7f6e\uff0cchannelId="+channelId+" servicesysId="+servicesysId);
		}
		
		// Two selects are joined by union: type "1" rows filtered by channelId and type "2" rows
		// filtered by servicesysId. Each filter is appended right after its own select, so it
		// binds only to that half.
		String sql="select ConfigType,SysId,ConfigValue from ESB2_TRANS_LOG_FLOWNO where ConfigType='1'";
		if(!Util.isNull(channelId)){
			// The comparison is case-insensitive: channelId "CRM" yields "lower(SysId) like
			// 'crm%'", which matches SysId "Crm01".
			sql=sql+" and lower(SysId) like '"+escapeSql(channelId.toLowerCase())+"%'";
		}
		sql=sql+" union select ConfigType,SysId,ConfigValue from ESB2_TRANS_LOG_FLOWNO where ConfigType='2'";

		if(!Util.isNull(servicesysId)){
			sql=sql+" and lower(SysId) like '"+escapeSql(servicesysId.toLowerCase())+"%'";
		}
		
		try{
			List<Map<String, String>> datas = DBProcessHelper.query(sql);
			if (datas != null) {
				for(Map<String, String> item: datas) {
					FlowModel model=new FlowModel();
					// Row values are read by lower-case column keys. ConfigType, SysId and
					// ConfigValue become the model's type, name and processor class.
					model.setType(item.get("configtype"));
					model.setName(item.get("sysid"));
					model.setProcessorClass(item.get("configvalue"));
					result.add(model);
				}				
			}
		}catch(DBException e){
			logger.error(e);
		}
		return result;
    }
	
    public List<FlowModel> getFlowModelsBaseType(String configType,String sysId){
        List<FlowModel> result = new ArrayList<FlowModel>();
		
		if(logger.isDebugEnabled()){
			logger.debug("\u67e5\u8be2\u524d\u540e\u7aef\u6d41\u6c34\u53f7\u914d\u7f6e\uff0cconfigType="+configType+" sysId="+sysId);
		}
		
		// The type must match exactly, while sysId, when given, is a case-insensitive prefix as in
		// getFlowModels.
		String sql="select ConfigType,SysId,ConfigValue from ESB2_TRANS_LOG_FLOWNO where ConfigType='"+escapeSql(configType)+"'";
		if(!Util.isNull(sysId)){
			sql=sql+" and lower(SysId) like '"+escapeSql(sysId.toLowerCase())+"%'";
		}
		try{
			List<Map<String, String>> datas = DBProcessHelper.query(sql);
			if (datas != null) {
				for(Map<String, String> item: datas) {
					FlowModel model=new FlowModel();
					model.setType(item.get("configtype"));
					model.setName(item.get("sysid"));
					model.setProcessorClass(item.get("configvalue"));
					result.add(model);
				}				
			}
		}catch(DBException e){
			logger.error(e);
		}
		return result;
    }

    /**
     * 查询所有渠道的信息
     *
     * @return List
     */
    public List<String> getAllChannels() {
        List<String> result = new ArrayList<String>();
        // Channels are looked up for the current in location only; a null list from ServiceUtil
        // gives an empty result.
        String locationId = GlobalParam.getInstance().getCurInLoc();
        List<String> list = ServiceUtil.getChannelList(locationId);
        if (list != null) {
            result = list;
        }
        return result;
    }	
	
    /**
     * 查询所有渠道系统标识
     *
     * @return List
     */
    public List<String> getAllChannelSys() {
        List<String> result = new ArrayList<String>();
		try{
			// realchannel is compared as the text 'true'; getAllServiceSys takes the 'false' rows,
			// so each system's name lands in at most one of the two lists.
			List<Map<String, String>> datas = DBProcessHelper.query("select * from ServiceSystem where realchannel = 'true'");
			if(datas == null) return result;
			for(Map<String, String> item : datas){
				result.add(item.get("name"));
			}
		}catch(DBException e){
			logger.error(e);
		}	
        return result;
    }
	
    /**
     * 查询所有服务系统标识
     *
     * @return List
     */
    public List<String> getAllServiceSys() {
        List<String> result = new ArrayList<String>();
		try{
			List<Map<String, String>> datas = DBProcessHelper.query("select * from ServiceSystem where realchannel = 'false'");
			if(datas == null) return result;
			for(Map<String, String> item : datas){
				result.add(item.get("name"));
			}
		}catch(DBException e){
			logger.error(e);
		}	
        return result;
    }	
	
    /**
     * 判断ESB2_TRANS_LOG_FLOWNO表中是否存在ConfigType与SysId均与model相同的记录.
     *
     * @param model 实体
     *
     */
    public boolean recordExisted(FlowModel model) {
        boolean result = false;
		String configType="";
        String sysId = "";
		// A null model is checked with empty strings for both keys rather than skipped.
		if(model!=null){
			configType=model.getType();
			sysId = model.getName();
		}
		
		// Exact equality on both keys, unlike the LIKE prefix matching used by the list queries.
		String condition="ConfigType='"+escapeSql(configType)+"' and SysId='"+escapeSql(sysId)+"'";
		
		result=CommonDBHelper.recordExisted("ESB2_TRANS_LOG_FLOWNO", condition);
		
        return result;
    }

    /**
     * 负责把table对应的Model插入到"ESB2_TRANS_LOG_FLOWNO"表中
     *
     * @param model 实体
     * @return String 错误信息（判断标志）
     */
	@SuppressWarnings("unused")
    public String insert(FlowModel model) {
        // Returns "success", a "warning:" text when only the container message failed, or the
        // DBException message when the insert failed.
        String result = "success";
		
        // A helper instance is needed for addBatch and commit; the finally block closes it on
        // every path after this point.
        DBProcessHelper db = new DBProcessHelper();
        String locationId = "";
        String configType = "";
        String sysId = "";
		String value = "";
		if(model==null){
			// A null model returns a fixed failure message before the table or any container is
			// touched.
			result = "\u63d2\u5165\u5931\u8d25\uff1a\u65e0\u63d2\u5165\u6570\u636e";
			return result;
		}

		configType = model.getType();
        sysId = model.getName();
		value = model.getProcessorClass();
		
		if(logger.isDebugEnabled()){
			logger.debug("\u63d2\u5165\u524d\u540e\u7aef\u6d41\u6c34\u914d\u7f6e\uff0cconfigType="+configType+" sysId="+sysId+" value="+value);
		}
		
		try{
			String sql ="insert into ESB2_TRANS_LOG_FLOWNO(ConfigType,SysId,ConfigValue) values('"+escapeSql(configType) +"','"+escapeSql(sysId)+"','"+escapeSql(value)+"')";
			db.addBatch(sql);
			db.commit();

			// locationId stays "" for any type other than "1" or "2", and the message is then sent
			// with an empty MXSD_DISTINCT_TO.
			if(configType.equals("1")){
				locationId = GlobalParam.getInstance().getCurInLoc();
			}
			if(configType.equals("2")){
				locationId = GlobalParam.getInstance().getCurOutLoc();
			}
			
			DataSerializable ds = new DataSerializable();
			ds.setProperty("guidtype","insert");
			ds.setProperty("SysId", sysId);
			ds.setProperty("ConfigValue", value);
			
			// The send runs only after a successful commit, so the row already exists whatever the
			// container answers.
			String msg = sendToContainer(locationId, ds);
			
			// sendToContainer returns "success" or an exception text. For example, a text of
			// "timeout" makes the result "warning:timeout".
			if(!msg.endsWith("success")){
				result = "warning:"+msg;
			}
		}catch (DBException e) {
			logger.error(e);
			// On a database failure no container message is sent, and the caller gets the
			// exception text instead of "success".
			result = e.getMessage();
		}finally {
			try {
				db.close();
			} catch (DBException e) {
				logger.error(e);
			}
		}
        return result;
    }

    /**
     * 负责把table对应的Model更新到"ESB2_TRANS_LOG_FLOWNO"表中
     *
     * @param model 实体
     * @return String 错误信息（判断标志）
     */
	@SuppressWarnings("unused") 
	public String update(FlowModel model) {
        String result = "success";
        DBProcessHelper db = new DBProcessHelper();
        String locationId = "";
        String configType = "";
        String sysId = "";
		String value = "";

		if(model==null){
			result = "\u66f4\u65b0\u5931\u8d25\uff1a\u65e0\u66f4\u65b0\u6570\u636e";
			return result;
		}
		configType = model.getType();
		sysId = model.getName();
		value = model.getProcessorClass();
		
		if(logger.isDebugEnabled()){
			logger.debug("\u66f4\u65b0\u524d\u540e\u7aef\u6d41\u6c34\u914d\u7f6e\uff0cconfigType="+configType+" sysId="+sysId+" value="+value);
		}
		
		try{
			// Only ConfigValue changes; ConfigType and SysId identify the row, as in
			// recordExisted.
			String sql = "update ESB2_TRANS_LOG_FLOWNO set ConfigValue='"+escapeSql(value)+"' where ConfigType='"+escapeSql(configType)+"' and SysId='"+escapeSql(sysId)+"'";
			db.addBatch(sql);
			db.commit();

			if(configType.equals("1")){
				locationId = GlobalParam.getInstance().getCurInLoc();
			}
			if(configType.equals("2")){
				locationId = GlobalParam.getInstance().getCurOutLoc();
			}
			
			DataSerializable ds = new DataSerializable();
			// ConfigType is not put in the payload; it only decides which location receives the
			// message.
			ds.setProperty("guidtype","update");
			ds.setProperty("SysId", sysId);
			ds.setProperty("ConfigValue", value);
			
			String msg = sendToContainer(locationId, ds);
			
			if(!msg.endsWith("success")){
				result = "warning:"+msg;
			}
		}catch (DBException e) {
			logger.error(e);
			result = e.getMessage();
		}finally {
			try {
				db.close();
			} catch (DBException e) {
				logger.error(e);
			}
		}
        return result;
    }

    /**
     * 负责把table对应的Model从"ESB2_TRANS_LOG_FLOWNO"表中删除
     *
     * @param model 实体
     * @return String 错误信息（判断标志）
     */
    public String delete(FlowModel model) {
        String result = "success";
		
        String locationId = "";
        String configType = "";
        String sysId = "";
		
		if(model==null){
			result = "\u5220\u9664\u5931\u8d25\uff1a\u65e0\u5220\u9664\u6570\u636e";
			return result;
		}
		
		configType = model.getType();
		sysId = model.getName();
		
		if(logger.isDebugEnabled()){
			logger.debug("\u5220\u9664\u524d\u540e\u7aef\u6d41\u6c34\u914d\u7f6e\uff0cconfigType="+configType+" sysId="+sysId);
		}
		
        try {
			String sql = "delete from ESB2_TRANS_LOG_FLOWNO where ConfigType='"+escapeSql(configType)+"' and SysId='"+escapeSql(sysId)+"'";
			// Delete runs through the static doExecute, so there is no helper instance to close
			// here.
			DBProcessHelper.doExecute(sql);
			
			if(configType.equals("1")){
				locationId = GlobalParam.getInstance().getCurInLoc();
			}
			if(configType.equals("2")){
				locationId = GlobalParam.getInstance().getCurOutLoc();
			}
			
			DataSerializable ds = new DataSerializable();
			ds.setProperty("guidtype","delete");
			// The delete payload carries only SysId, since the receiver needs no value to remove
			// an entry.
			ds.setProperty("SysId", sysId);
			
			String msg = sendToContainer(locationId, ds);
			
			if(!msg.endsWith("success")){
				result = "warning:"+msg;
			}
        } catch (DBException e) {
            logger.error(e);
            result = e.getMessage();
        }
        return result;
    }
	
    /**
     * Builds admin headers addressed to locationId and passes the serialized payload to the
     * manager. The reply bytes from process are not inspected, so "success" only means no
     * exception was thrown; any exception's message is returned instead.
     */
    private String sendToContainer(final String locationId, final DataSerializable ds) {
        String result = "success";

        Properties header = new Properties();
        header.setProperty("MXSD_MSG_TYPE", "ADMIN_MESSAGE");
        header.setProperty("MXSD_ADMIN_SUB_TYPE", "TRANSLOGFLOWNO_UPDATE_COMMAND");
        header.setProperty("MXSD_DISTINCT_TO", locationId);
        byte[] respBytes = DataSerializable.toBytes(ds);
        try {
			IManageComponent manager = ManagerFactory.getManager();
            manager.process(respBytes, header);			
        } catch (Exception e) {
			result = e.getMessage();
			logger.error(e,e);
        }
        return result;
    }

    // Doubles single quotes so values can be embedded in SQL string literals
    private static String escapeSql(String value) {
        // Null passes through unchanged; "O'Brien" becomes "O''Brien".
        return value == null ? null : value.replace("'", "''");
    }

}
