/*
 * Pushes a token (flow control) configuration change to every location returned by LocationUtil,
 * as one link of an interceptor chain that shares one Map. invoke runs invokeRequest only while
 * "executestate" is "success", then always hands the same map to the next invoker. For each
 * location, invokeRequest builds an admin header and a property body from "db_processcolumns",
 * adds the previous values for updates, and sends it through the ManagerFactory manager. Replies
 * other than success, and missing replies, only become "warnmessage" entries. For deletes,
 * notifContainer then re-sends insert commands for the token rows of the channel system mapped to
 * the deleted channel.
 */
package com.dc.esb.monitor.view.monitor.chainimpl;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.impls.DBProcessHelper;
import com.dc.esb.monitor.impls.util.LocationUtil;
import com.dc.esb.monitor.view.monitor.chain.Interceptor;
import com.dc.esb.monitor.view.monitor.chain.Invoker;
import com.dc.esb.monitor.view.monitor.flowControl.tokenAssign.TokenAssignDataBean;
import com.dc.esb.monitor.view.monitor.util.TokenKeywords;
import com.dc.esb.monitor.view.monitor.util.TokenTools;
import com.renribex.impls.esb.admin.ManagerFactory;
import com.renribex.impls.esb.admin.dbprocess.exception.DBException;
import com.renribex.interfaces.esb.admin.IManageComponent;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.InvalidPropertiesFormatException;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class TokenUpdateInvoker implements Interceptor{
	static MyLog logger = MyLogHelper.getFactory().getLog(
			TokenUpdateInvoker.class);
	
	/**
	 * Successor in the chain; when null, invoke just returns the map it was given.
	 */
	private Invoker next;

	public Invoker getNext() {
		return next;
	}

	public void setNext(Invoker next) {
		this.next = next;
	}

	/**
	 * data must be a Map whose "executestate" is set, since equals is called on it. If
	 * invokeRequest returns "x" and "errormessage" already holds "a", the map gets "failure" and
	 * "a\nx", and the next link still runs.
	 */
	public Object invoke(Object data) {
		Map map = (Map) data;
		if (map.get("executestate").equals("success")){
			String result = invokeRequest(map);
			if (!result.equals("success")){
				map.put("executestate", "failure"); 
				String errorMessage = (String) map.get("errormessage");
				if (errorMessage == null){
					map.put("errormessage", result);
				}else{
					map.put("errormessage", errorMessage + '\n' + result);
				}
			}
			if (next!=null)
			map = (Map) next.invoke(data);
			result = invokeResponse(map);
		}else{
			if (next!=null)
			map = (Map) next.invoke(data);
		}
		return map;
	}

	/**
	 * Returns "success" unless decoding a reply throws; then it returns that exception's message.
	 * A failure at one location is not reset by later successes, and the last failure wins. An
	 * empty location list sends nothing and returns "success".
	 */
	private String invokeRequest(Map map) {

		String result = "success";
		List<Map<String, String>> datas = null;
		StringBuilder sqlBuffer =new StringBuilder();
		String dbOperationType = (String) map.get("db_operationtype");
		// Each entry becomes the MXSD_DISTINCT_TO target of one message, and the locations are
		// handled in list order.
		List<String> flowLocation = LocationUtil.getLocationList(8);
		// Every column read below must be present, because Properties.setProperty throws
		// NullPointerException on a null value.
		Map<String, String> processColumns = (Map<String, String>) map.get("db_processcolumns");
		Map<String, String> sqlConditions = (Map<String, String>) map.get("db_sqlconditions");
		for (int i = 0; i < flowLocation.size(); i++) {
			// Header and body are rebuilt for each location because notifContainer overwrites prop
			// on deletes, and that must not carry over into the next location's message.
			Properties header = new Properties();
			Properties prop = new Properties();
			header.setProperty("MXSD_MSG_TYPE", "ADMIN_MESSAGE");
			header.setProperty("MXSD_ADMIN_SUB_TYPE", "SENDCONTROLCOMMAND");
			header.setProperty("MXSD_CLUSTER_FORCE", "true");
			header.setProperty("MXSD_DISTINCT_TO", (flowLocation.get(i)));
			prop.setProperty("TABLENAME", "ESB_FLOW_CTRL");
			prop.setProperty("TABLEPROTYPE", dbOperationType);
			prop.setProperty(TokenKeywords.PROCESSTYPE, TokenKeywords.PARAMETERUPDATEPRO);
			prop.setProperty(TokenKeywords.CONSUMERID,processColumns.get("ChannelId"));
			prop.setProperty(TokenKeywords.SERVICEID, processColumns.get("ServiceId"));
			prop.setProperty(TokenKeywords.MULTI_DATE, processColumns.get("InMultiDate"));
			prop.setProperty(TokenKeywords.DATE, processColumns.get("InDate"));
			prop.setProperty(TokenKeywords.WEEK, processColumns.get("InWeek"));
			prop.setProperty(TokenKeywords.MONTH, processColumns.get("InMonth"));
			prop.setProperty(TokenKeywords.YEAR, processColumns.get("InYear"));
			prop.setProperty("MAX", processColumns.get("TokenTotalQuantity"));
			// Must follow the CONSUMERID and SERVICEID assignments, since setDimension reads them.
			setDimension(prop);
			//仅对修改需要传输改变前的数据
			if (dbOperationType.equals("update")){
				// For updates the map must hold the previous bean; its values travel under the
				// same keys with the suffix "_old".
				TokenAssignDataBean old = (TokenAssignDataBean) map.get("old_TokenAssignDataBean");
				prop.setProperty(TokenKeywords.CONSUMERID + "_old",old.getChannelId());
				prop.setProperty(TokenKeywords.SERVICEID + "_old", old.getServiceId());
				prop.setProperty(TokenKeywords.MULTI_DATE + "_old", old.getInMultiDate());
				prop.setProperty(TokenKeywords.DATE + "_old", old.getInDate());
				prop.setProperty(TokenKeywords.WEEK + "_old", old.getInWeek());
				prop.setProperty(TokenKeywords.MONTH + "_old", old.getInMonth());
				prop.setProperty(TokenKeywords.YEAR + "_old", old.getInYear());
				prop.setProperty("MAX_old", old.getTokenTotalQuantity());
			}
		    IManageComponent manager = ManagerFactory.getManager();
		    byte[] ret =null;
			try {
				// An IOException here leaves ret null, which is then reported as a non-responding
				// location.
				ret = manager.process(TokenTools.unpackProps(prop, "UTF-8"), header); 
				// The re-send runs only after this location accepted the delete without an
				// IOException, and it targets the same location.
				if (dbOperationType.equals("delete")){
					//重新下发渠道对应的渠道系统令牌
					notifContainer(processColumns.get("ChannelId"),prop,flowLocation.get(i));
				}
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			try {
				if (ret != null) {
					Properties retProp = TokenTools.packProps(ret);
					String retStr = retProp.getProperty("MESSAGE");
					// A reply whose MESSAGE is not "success" (case ignored) is appended to
					// "warnmessage" on a new line; executestate is left alone.
					if (!retStr.equalsIgnoreCase("success")){
						String warnMessage = (String) map.get("warnmessage");
						if (warnMessage == null){
							map.put("warnmessage", retStr);
						}else{
							map.put("warnmessage", warnMessage + '\n' + retStr);
						}				
					}
				} else {
					String warnMessage = (String) map.get("warnmessage");
					if (warnMessage == null){
						// The warning names the location that gave no reply, so with several
						// silent locations there is one line for each.
						map.put("warnmessage", "流控服务器:" + flowLocation.get(i) + "无响应,配置信息未更新到流控服务器!");
					}else{
						map.put("warnmessage", warnMessage + '\n' + " 流控服务器:" + flowLocation.get(i) + "无响应,配置信息未更新到流控服务器!");
					}
				}
			} catch (UnsupportedEncodingException e) {
				// Only these decoding errors change the result, and through it make invoke mark
				// the chain as failed.
				result = e.getMessage();
			} catch (InvalidPropertiesFormatException e) {
				result = e.getMessage();
				e.printStackTrace();
			} catch (IOException e) {
				result = e.getMessage();
				e.printStackTrace();
			} catch (SAXException e) {
				result = e.getMessage();
				e.printStackTrace();
			} catch (ParserConfigurationException e) {
				result = e.getMessage();
				e.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * The flow server keeps tokens by dimension and keyword (ParameterUpdateInvoker): a channel for
	 * all services under immuneChannelid, a channel and a service under
	 * immuneChannelid,immuneServiceid with the keyword "channel,service".
	 */
	private static void setDimension(Properties prop) {
		String channel = prop.getProperty(TokenKeywords.CONSUMERID);
		String service = prop.getProperty(TokenKeywords.SERVICEID);
		// Channel "C1" with service "all" gives DIMENSION "immuneChannelid" and KEYWORD "C1"; with
		// service "S2" it gives "immuneChannelid,immuneServiceid" and "C1,S2".
		boolean all = "all".equals(service);
		prop.setProperty(TokenKeywords.DIMENSION, all ? "immuneChannelid" : "immuneChannelid,immuneServiceid");
		prop.setProperty(TokenKeywords.KEYWORD, all ? channel : channel + "," + service);
	}

	private String invokeResponse(Map map) {
		return "success";
	}
	// 重新下发当前渠道所对应的渠道系统的令牌
		private void notifContainer(String channelId,Properties prop,String loc){
			// Writes into the caller's prop, so afterwards that object holds the last row sent;
			// the header targets only loc.
			IManageComponent manager = ManagerFactory.getManager();
			Properties header = new Properties();
			header.setProperty("MXSD_MSG_TYPE","ADMIN_MESSAGE");
			header.setProperty("MXSD_ADMIN_SUB_TYPE","SENDCONTROLCOMMAND");
			header.setProperty("MXSD_CLUSTER_FORCE", "true");
			header.setProperty("MXSD_DISTINCT_TO", (loc));
			byte[] ret=null;
			List<Map<String, String>> list = null;
	        // Single quotes in channelId are doubled to keep the value inside the SQL literal, so
	        // O'B becomes O''B; a null id is written as the text null.
	        String sql = "select ChannelId,ServiceId,InMultiDate,InDate,InWeek,InMonth,InYear,TokenTotalQuantity  from esb2_flow_ctrl t where t.channelid=( select t.name from servicesystemmap t where t.serviceid='"
	        	+(channelId == null ? null : channelId.replace("'", "''")) +"')";
			try{
				try{
					// A DBException is logged and leaves list null, so nothing is sent.
					list = DBProcessHelper.query(sql);
				}catch(DBException e){
					logger.error("查询渠道对应的渠道系统令牌出错！"+e);
				}
				if(list!=null){
					for(Map<String, String> item :list){
						// Every row is sent as an insert. Null columns become "", and a null
						// ServiceId becomes "all", which setDimension turns into a channel-only
						// dimension.
						prop.setProperty("TABLENAME", "ESB_FLOW_CTRL");
						prop.setProperty("TABLEPROTYPE", "insert");
						prop.setProperty(TokenKeywords.PROCESSTYPE, TokenKeywords.PARAMETERUPDATEPRO);
						prop.setProperty(TokenKeywords.CONSUMERID,item.get("ChannelId")==null?"":item.get("ChannelId"));
						prop.setProperty(TokenKeywords.SERVICEID, item.get("ServiceId")==null?"all":item.get("ServiceId"));
						prop.setProperty(TokenKeywords.MULTI_DATE, item.get("InMultiDate")==null?"":item.get("InMultiDate"));
						prop.setProperty(TokenKeywords.DATE, item.get("InDate")==null?"":item.get("InDate"));
						prop.setProperty(TokenKeywords.WEEK, item.get("InWeek")==null?"":item.get("InWeek"));
						prop.setProperty(TokenKeywords.MONTH, item.get("InMonth")==null?"":item.get("InMonth"));
						prop.setProperty(TokenKeywords.YEAR, item.get("InYear")==null?"":item.get("InYear"));
						prop.setProperty("MAX", item.get("TokenTotalQuantity")==null?"":item.get("TokenTotalQuantity"));
						setDimension(prop);
						// Any exception here, including one from turning the reply into a String,
						// reaches the outer catch, which logs it and skips the remaining rows.
						ret = manager.process(
								TokenTools.unpackProps(prop, "UTF-8"), header); 
						logger.debug("重新下发渠道"+channelId+"对应的渠道系统"+ (item.get("ChannelId"))+new String(ret,"utf-8"));
					}
				}
			}catch(Exception e){
				logger.error("重新下发当前渠道所对应的渠道系统出错！" + e);
					
			}
		}	
	
}
