/*
 * Keeps local flow-control records in step between the database and the current in-container
 * location. add, update and remove each write a row through a named SQL template and send the
 * change as an admin message. getContainerRequest packs the records into a CompositeData array
 * plus a method field, and unpackArrayFlowCtrl reads that layout back. The steps run in a
 * different order in each operation: add notifies and then inserts, update writes and then
 * notifies, and remove notifies, re-sends channel-system configs and deletes last. Each of the
 * three operations replaces the shared msg buffer that getMessage returns.
 */
package com.dc.esb.monitor.impls.service;

import com.dc.eai.data.Array;
import com.dc.eai.data.CompositeData;
import com.dc.eai.data.Field;
import com.dc.eai.data.FieldAttr;
import com.dc.eai.data.FieldType;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.impls.DBGhost;
import com.dc.esb.monitor.impls.DBProcessHelper;
import com.dc.esb.monitor.impls.beans.LocalFlowCtrl;
import com.dc.esb.monitor.impls.util.NewConvertUtil;
import com.dc.esb.monitor.interfaces.IPageService;
import com.dc.esb.monitor.view.Util;
import com.dc.esb.monitor.view.monitor.flowControl.localflowctrl.LocalFlowCtrlBean;
import com.renribex.impls.esb.admin.ManagerFactory;
import com.renribex.impls.esb.admin.dbprocess.exception.DBException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

public class LocalFlowCtrlSvc implements IPageService {

	private static final MyLog log = MyLogHelper.getFactory().getLog(LocalFlowCtrlSvc.class);

	/**
	 * Result text of the latest add, remove or update call; it is null until one of them has run.
	 */
	private StringBuffer msg;
	
	/**
	 * Values sent in the request's "method" field; NOTIFY_UPDATE_LOCAL_FLOWCTRL is the admin
	 * sub-type on every notification.
	 */
	public static String METHOD_ADD = "add";
	public static String METHOD_UPDATE = "update";
	public static String METHOD_DELETE = "delete";
	public static String NOTIFY_UPDATE_LOCAL_FLOWCTRL = "UPDATE_LOCAL_FLOWCTRL";

	@Override
	public String getMessage() {
		// Needs a prior add, remove or update, otherwise msg is null and this throws
		// NullPointerException.
		return msg.toString();
	}

	/**
	 * 添加本地流控配置
	 */
	public boolean add(LocalFlowCtrl localFlowCtrl) {
		msg = new StringBuffer();
		String sql = "addLocalFlowCtrl";
		// The id is set on the bean before notifying, so the container gets the same id that is
		// stored in the row.
		String controlId = hashId(localFlowCtrl);
		localFlowCtrl.setControlId(controlId);
		Map<String, Object> paramMap = new HashMap<String, Object>();
		paramMap.put(LocalFlowCtrl.CONTROL_ID, controlId);
		paramMap.put(LocalFlowCtrl.LOCATION, localFlowCtrl.getLocation());
		paramMap.put(LocalFlowCtrl.CHANNEL_ID, localFlowCtrl.getChannelId());
		paramMap.put(LocalFlowCtrl.SERVICE_ID, localFlowCtrl.getServiceId());
		paramMap.put(LocalFlowCtrl.TOKEN_TOTAL_QUANTITY, localFlowCtrl.getTokenTotalQuantity());
		paramMap.put(LocalFlowCtrl.IN_DATE, localFlowCtrl.getInDate());
		paramMap.put(LocalFlowCtrl.IN_MONTH, localFlowCtrl.getInMonth());
		paramMap.put(LocalFlowCtrl.IN_MULTIDATE, localFlowCtrl.getInMultiDate());
		paramMap.put(LocalFlowCtrl.IN_WEEK, localFlowCtrl.getInWeek());
		paramMap.put(LocalFlowCtrl.IN_YEAR, localFlowCtrl.getInYear());
		
		DBProcessHelper helper = new DBProcessHelper();
		try {
			// Looks for the generated controlid in ESB2_IN_FLOW_CTRL; if it is found, the else
			// branch records the message and the method falls through to return false.
			if(!DBProcessHelper.hasExist("controlid", controlId, "ESB2_IN_FLOW_CTRL")){
				List<LocalFlowCtrl> arrFlowCtrl = new ArrayList<LocalFlowCtrl>();
				arrFlowCtrl.add(localFlowCtrl);
				// The container is told first; a null reply returns false before any row is
				// written.
				byte[] ret = notifyLocation(arrFlowCtrl,METHOD_ADD);
				if(ret==null){
					msg.append("通知容器更新本地流控配置失败");
					return false;
				}
				// The insert goes through a batch so that a DBException can be rolled back in the
				// catch below.
				helper.addBatch(new DBGhost(sql, paramMap));
				helper.submit();
				if (log.isDebugEnabled())
					log.debug("添加队列配置完成:" + localFlowCtrl.getChannelId() + ";" + localFlowCtrl.getServiceId());
				msg.append("添加流控配置成功");
				return true;
			}else{
				if (log.isDebugEnabled()){
					log.debug("已存在相同流控配置" + localFlowCtrl.getChannelId() + ";" + localFlowCtrl.getServiceId());
				}
				msg.append("\r\n已存在相同流控配置" + localFlowCtrl.getChannelId() + ";" + localFlowCtrl.getServiceId());
			}
		} catch (DBException e) {
			// A failed rollback is ignored so that msg keeps the original database error.
			try {
				helper.rollback(null);
			} catch (DBException e1) {
			}
			if (log.isErrorEnabled())
				log.error(e, e);
			msg.append("\r\n更新数据库流控配置失败:" + e.getMessage());
		} catch (Exception e) {
			if (log.isErrorEnabled())
				log.error(e, e);
			msg.append("\r\n添加流控配置失败:" + e.getMessage());
		} finally {
			// Runs on every path, including after the early returns.
			try {
				helper.close();
			} catch (DBException e) {
				if (log.isErrorEnabled())
					log.error(e, e);
			}
		}
		// Reached from the duplicate branch and from both catch blocks.
		if (log.isDebugEnabled())
			log.debug("添加队列配置失败:" + localFlowCtrl.getChannelId() + ";" + localFlowCtrl.getServiceId());
		return false;
	}

	/**
	 * 删除本地流控配置
	 */
	public boolean remove(LocalFlowCtrl localFlowCtrl) {
		msg = new StringBuffer();
		String sql = "deleteLocalFlowCtrl";
		Map<String, Object> paramMap = new HashMap<String, Object>();
		// The delete template uses only the control id.
		paramMap.put(LocalFlowCtrl.CONTROL_ID, localFlowCtrl.getControlId());
		try {
			List<LocalFlowCtrl> arrFlowCtrl = new ArrayList<LocalFlowCtrl>();
			arrFlowCtrl.add(localFlowCtrl);
			// This reply is checked only at the end, after the channel-system configs have been
			// re-sent.
			byte[] notifyRet = notifyLocation(arrFlowCtrl,METHOD_DELETE);
			
			/**
			 * 针对删除归属该渠道系统的服务流控配置，还原渠道流控配置，流控配置按渠道流控配置来执行
			 */
			String channelId = localFlowCtrl.getChannelId();
			// 转义单引号，保证渠道号只作为字符串常量
			String quotedChannelId = channelId == null ? null : channelId.replace("'", "''");
			// The channel id is looked up as a SERVICEID in servicesystemmap, and flow-ctrl rows
			// whose CHANNELID equals the mapped name are selected; e.g. channel "C1" mapped to
			// "SYS" returns the rows with CHANNELID "SYS".
			String sqls="select CHANNELID from esb2_in_flow_ctrl s where s.CHANNELID=(select t.name from servicesystemmap t where t.SERVICEID='"+quotedChannelId+"')";
			List<Map<String, String>> list = DBProcessHelper.query(sqls);
			if(list != null){
				for (Map<String, String> item : list) {
					// Result maps are read with the lower-case key "channelid".
					String channelSysId = item.get("channelid");
					LocalFlowCtrlBean queryBean = new LocalFlowCtrlBean();
					queryBean.setLocation(GlobalParam.getInstance()
							.getCurInLoc());
					queryBean.setChannelId(channelSysId);
					List<LocalFlowCtrlBean> temp = Util.getCommonDataAdpt()
							.getLocalFlowCtrlList(queryBean);
					// Only the first config found for the channel system at the current in
					// location is re-sent, as an add.
					if (temp.size() > 0) {
						LocalFlowCtrl lfc = temp.get(0).toLocalFlowCtrl();
						List<LocalFlowCtrl> afc = new ArrayList<LocalFlowCtrl>();
						afc.add(lfc);
						byte[] msgbyt = notifyLocation(afc,
								METHOD_ADD);
						// Any failed re-send returns false and leaves the row undeleted.
						if (msgbyt == null) {
							msg.append("通知容器更新渠道"
									+ localFlowCtrl.getChannelId() + "对应的渠道系统"
									+ channelSysId + "本地流控配置失败\n");
							return false;
						}
					}
				}
			}
			
			if(notifyRet==null){
				msg.append("通知容器更新本地流控配置失败");
				return false;
			}
			// Runs directly, with no batch and no rollback.
			DBProcessHelper.execute(new DBGhost(sql, paramMap));
			msg.append("\r\n删除本地流控配置成功");
			if (log.isDebugEnabled())
				log.debug("删除本地流控配置完成:" + localFlowCtrl.getControlId());
			return true;
		} catch (DBException e) {
			if (log.isErrorEnabled())
				log.error(e, e);
			msg.append("\r\n删除本地流控配置失败:" + e.getMessage());
		}
		return false;
	}

	private void notifyContainer() {
		String sql = "";

	}

	public boolean update(LocalFlowCtrl localFlowCtrl) {
		msg = new StringBuffer();
		// The row is matched by control id; location, channel and service are not part of the
		// update.
		String templateName = "updateLocalFlowCtrl";
		HashMap<String, Object> paramMap = new HashMap<String, Object>();
		paramMap.put(LocalFlowCtrl.TOKEN_TOTAL_QUANTITY, localFlowCtrl.getTokenTotalQuantity());
		paramMap.put(LocalFlowCtrl.CONTROL_ID, localFlowCtrl.getControlId());
		paramMap.put(LocalFlowCtrl.IN_DATE, localFlowCtrl.getInDate());
		paramMap.put(LocalFlowCtrl.IN_MONTH, localFlowCtrl.getInMonth());
		paramMap.put(LocalFlowCtrl.IN_MULTIDATE, localFlowCtrl.getInMultiDate());
		paramMap.put(LocalFlowCtrl.IN_WEEK, localFlowCtrl.getInWeek());
		paramMap.put(LocalFlowCtrl.IN_YEAR, localFlowCtrl.getInYear());
		DBGhost ghost = new DBGhost(templateName, paramMap);
		try {
			// The row is written before notifying, so a null reply returns false even though the
			// database already holds the new values.
			DBProcessHelper.execute(ghost);
			List<LocalFlowCtrl> arrFlowCtrl = new ArrayList<LocalFlowCtrl>();
			arrFlowCtrl.add(localFlowCtrl);
			byte[] ret = notifyLocation(arrFlowCtrl,METHOD_UPDATE);
			if(ret==null){
				msg.append("通知容器更新本地流控配置失败");
				return false;
			}
			msg.append("本地流控配置更新成功");
			return true;
		} catch (DBException e) {
			if (log.isDebugEnabled())
				log.error(e, e);
			msg.append("更新数据库失败:" + e.getMessage());
		} catch (Exception e) {
			if (log.isDebugEnabled())
				log.error(e, e);
			msg.append("更新本地流控配置更新失败:" + e.getMessage());
		}
		return false;
	}

	/**
	 * 生成随机的流控配置ID
	 **/
	private String hashId(LocalFlowCtrl localFlowCtrl) {
		// The argument is unused; each call returns a new random UUID string.
		return UUID.randomUUID().toString();
	}

	/**
	 * 通知配置地址更新流控信息
	 * 
	 */
	private byte[] notifyLocation(List<LocalFlowCtrl> arrFlowCtrl,String method) {
		// Every notification goes to the current in location, whatever each record's own location
		// is.
		String inContainer = GlobalParam.getInstance().getCurInLoc();
		byte[] body = getContainerRequest(arrFlowCtrl,method);
		return doNotifyLocation(inContainer, body);
	}

	private byte[] doNotifyLocation(String location, byte[] body) {
		Properties prop = new Properties();
		// Marks the body as an admin message for the given location; process returns the reply
		// bytes, and callers treat null as failure.
		prop.setProperty("MXSD_MSG_TYPE", "ADMIN_MESSAGE");
		prop.setProperty("MXSD_ADMIN_SUB_TYPE", NOTIFY_UPDATE_LOCAL_FLOWCTRL);
		prop.setProperty("MXSD_DISTINCT_TO", location);
		return ManagerFactory.getManager().process(body, prop);
	}

	public byte[] getContainerRequest(List<LocalFlowCtrl> arrFlowCtrl,String method) {
		// The layout is array "localFlowCtrlList" plus string field "method"; unpackArrayFlowCtrl
		// reads the same array name.
		CompositeData cd = new CompositeData();
		Array flowCtrlList = makeArrayFlowCtrl(arrFlowCtrl);
		cd.addArray("localFlowCtrlList", flowCtrlList);
		Field methodfd = new Field(new FieldAttr(FieldType.FIELD_STRING, 10));
		methodfd.setValue(method);
		cd.addField("method", methodfd);
		NewConvertUtil util = new NewConvertUtil();
		return util.pack(cd);
	}

	private Array makeArrayFlowCtrl(List<LocalFlowCtrl> arrFlowCtrl) {
		Array flowCtrlList = new Array();
		// A null list gives an empty array, not null.
		if (arrFlowCtrl == null)
			return flowCtrlList;
		for (LocalFlowCtrl flowCtrl : arrFlowCtrl) {
			CompositeData cdFlowCtrl = new CompositeData();
			Field dimension = new Field(new FieldAttr(FieldType.FIELD_STRING, 40));
			// Dimension and keyword must be non-null; "默认" is sent as "all", and any other value
			// is sent unchanged.
			if(flowCtrl.getDimension().equals("默认")){
				dimension.setValue("all");
			}else{
				dimension.setValue(flowCtrl.getDimension());
			}
			cdFlowCtrl.addField(LocalFlowCtrl.DIMENSION, dimension);
			Field keywords = new Field(new FieldAttr(FieldType.FIELD_STRING, 40));
			if(flowCtrl.getKeyword().equals("默认")){
				keywords.setValue("all");
			}else{
				keywords.setValue(flowCtrl.getKeyword());
			}
			cdFlowCtrl.addField(LocalFlowCtrl.KEYWORD, keywords);
			Field id = new Field(new FieldAttr(FieldType.FIELD_STRING, 10));
			id.setValue(flowCtrl.getControlId());
			cdFlowCtrl.addField(LocalFlowCtrl.CONTROL_ID, id);
			Field token = new Field(new FieldAttr(FieldType.FIELD_STRING, 10));
			token.setValue(flowCtrl.getTokenTotalQuantity());
			cdFlowCtrl.addField(LocalFlowCtrl.TOKEN_TOTAL_QUANTITY, token);
			Field inDate = new Field(new FieldAttr(FieldType.FIELD_STRING, 10));
			inDate.setValue(flowCtrl.getInDate());
			cdFlowCtrl.addField(LocalFlowCtrl.IN_DATE, inDate);
			Field inMonth = new Field(new FieldAttr(FieldType.FIELD_STRING, 10));
			inMonth.setValue(flowCtrl.getInMonth());
			cdFlowCtrl.addField(LocalFlowCtrl.IN_MONTH, inMonth);
			Field inMultiDate = new Field(new FieldAttr(FieldType.FIELD_STRING, 10));
			inMultiDate.setValue(flowCtrl.getInMultiDate());
			cdFlowCtrl.addField(LocalFlowCtrl.IN_MULTIDATE, inMultiDate);
			Field inWeek = new Field(new FieldAttr(FieldType.FIELD_STRING, 10));
			inWeek.setValue(flowCtrl.getInWeek());
			cdFlowCtrl.addField(LocalFlowCtrl.IN_WEEK, inWeek);
			Field inYear = new Field(new FieldAttr(FieldType.FIELD_STRING, 10));
			inYear.setValue(flowCtrl.getInYear());
			cdFlowCtrl.addField(LocalFlowCtrl.IN_YEAR, inYear);
			Field nodeid = new Field(new FieldAttr(FieldType.FIELD_STRING, 10));
			nodeid.setValue(flowCtrl.getNodeid());
			cdFlowCtrl.addField(LocalFlowCtrl.NODEID, nodeid);
			// One struct per record, in list order.
			flowCtrlList.addStruct(cdFlowCtrl);
		}
		return flowCtrlList;
	}

	public List<LocalFlowCtrl> unpackArrayFlowCtrl(CompositeData cd) {
		// The array must be present, and every struct must carry each field read below, or a
		// NullPointerException follows.
		Array list = cd.getArray("localFlowCtrlList");
		List<LocalFlowCtrl> arrLocalFlowCtrl = new ArrayList<LocalFlowCtrl>();
		for (int i = 0; i < list.size(); i++) {
			CompositeData cdFlowCtr = list.getStruct(i);
			LocalFlowCtrl temp = new LocalFlowCtrl();
			temp.setControlId(cdFlowCtr.getField(LocalFlowCtrl.CONTROL_ID).strValue());
			temp.setDimension(cdFlowCtr.getField(LocalFlowCtrl.DIMENSION).strValue());
			// "all" is not turned back into "默认"; location, channel and service are not carried in
			// the message.
			temp.setKeyword(cdFlowCtr.getField(LocalFlowCtrl.KEYWORD).strValue());
			temp.setTokenTotalQuantity(cdFlowCtr.getField(LocalFlowCtrl.TOKEN_TOTAL_QUANTITY).strValue());
			temp.setInDate(cdFlowCtr.getField(LocalFlowCtrl.IN_DATE).strValue());
			temp.setInMonth(cdFlowCtr.getField(LocalFlowCtrl.IN_MONTH).strValue());
			temp.setInMultiDate(cdFlowCtr.getField(LocalFlowCtrl.IN_MULTIDATE).strValue());
			temp.setInWeek(cdFlowCtr.getField(LocalFlowCtrl.IN_WEEK).strValue());
			temp.setInYear(cdFlowCtr.getField(LocalFlowCtrl.IN_YEAR).strValue());
			temp.setNodeid(cdFlowCtr.getField(LocalFlowCtrl.NODEID).strValue());
			arrLocalFlowCtrl.add(temp);
		}
		return arrLocalFlowCtrl;
	}
}
