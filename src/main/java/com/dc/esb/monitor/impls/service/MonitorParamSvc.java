/*
 * Stores monitor parameter records through named MyBatis statements and converts lists of them to
 * and from CompositeData packets. add, remove and update each open their own session, run one
 * statement, commit and close. On failure they return false and leave a failure text for
 * getMessage instead of throwing. The two static queries log any error and return an empty list,
 * so a caller cannot tell a failure from no rows. getContainerRequest packs a list and a method
 * string into bytes, and unpackArrayMonitorParam reads a packet back into beans.
 */
package com.dc.esb.monitor.impls.service;

import com.dc.eai.data.Array;
import com.dc.eai.data.CompositeData;
import com.dc.eai.data.Field;
import com.dc.eai.data.FieldAttr;
import com.dc.eai.data.FieldType;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.dao.DAOFactory;
import com.dc.esb.monitor.impls.beans.MonitorParam;
import com.dc.esb.monitor.impls.util.NewConvertUtil;
import com.dc.esb.monitor.interfaces.IPageService;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.ibatis.session.SqlSession;

/**
 * MonitorParam的业务操作
 *
 */

public class MonitorParamSvc implements IPageService {
	private static final MyLog log = MyLogHelper.getFactory().getLog(MonitorParamSvc.class);
	/**
	 * Null until the first failed add, remove or update. Each failure replaces it rather than
	 * appending, so it holds only the latest failure text.
	 */
	private StringBuffer msg;
	public static String METHOD_ADD = "add";
	public static String METHOD_UPDATE = "update";
	public static String METHOD_DELETE = "delete";

	private static final String sql_add = "addMonitorParam";
	private static final String sql_delete = "deleteMonitorParam";
	private static final String sql_update = "updateMonitorParam";
	private static final String sql_query = "queryMonitorParam";
	private static final String sql_query_condition = "queryMonitorParamByCondition";
	
	/**
	 * Calling this before any write has failed throws NullPointerException, because msg is still
	 * null; read it only after a false return.
	 */
	public String getMessage() {
		return msg.toString();
	}

	public boolean add(MonitorParam monitorParam) {
		SqlSession session = null;
		try {
			session = DAOFactory.getInstance().newSqlSession();

			session.insert(sql_add, monitorParam);
			session.commit();

			return true;
		} catch (Exception e) {
			if (log.isErrorEnabled())
				log.error(e.getMessage(), e);

			// A new buffer per failure keeps earlier messages from piling up with the current one.
			msg = new StringBuffer();
			msg.append("添加监控参数失败");

			return false;
		} finally {
			// session stays null if opening it threw, so this check keeps close from throwing
			// inside finally and hiding the logged error.
			if (session != null) {
				session.close();
			}
		}
	}

	/**
	 * 删除一条监控参数的信息
	 * 
	 * @param monitorParam 监控参数信息
	 */
	public boolean remove(MonitorParam monitorParam) {
		SqlSession session = null;
		try {
			session = DAOFactory.getInstance().newSqlSession();

			session.insert(sql_delete, monitorParam);
			session.commit();

			return true;
		} catch (Exception e) {
			if (log.isErrorEnabled())
				log.error(e.getMessage(), e);

			msg = new StringBuffer();
			msg.append("删除监控参数失败");

			return false;
		} finally {
			if (session != null) {
				session.close();
			}
		}
	}

	/**
	 * 修改一条监控参数的信息
	 * 
	 * @param monitorParam 监控参数信息
	 */
	public boolean update(MonitorParam monitorParam) {
		SqlSession session = null;
		try {
			session = DAOFactory.getInstance().newSqlSession();

			session.insert(sql_update, monitorParam);
			session.commit();

			return true;
		} catch (Exception e) {
			if (log.isErrorEnabled())
				log.error(e.getMessage(), e);

			msg = new StringBuffer();
			msg.append("修改适配器模板信息失败");

			return false;
		} finally {
			if (session != null) {
				session.close();
			}
		}

	}

	private String hashId() {
		return UUID.randomUUID().toString();
	}

	public byte[] getContainerRequest(List<MonitorParam> arrFlowCtrl,
			String method) {
		// The list goes under localFlowCtrlList and the method string goes into a string field
		// declared with length 10, which fits add, update and delete.
		CompositeData cd = new CompositeData();

		Array flowCtrlList = makeArrayMonitorParam(arrFlowCtrl);
		cd.addArray("localFlowCtrlList", flowCtrlList);

		Field methodfd = new Field(
				new FieldAttr(FieldType.FIELD_STRING, 10));
		methodfd.setValue(method);
		cd.addField("method", methodfd);

		NewConvertUtil util = new NewConvertUtil();
		return util.pack(cd);
	}

	/**
	 * 转换成list<MonitorParam>为Array对象
	 * @param arrFlowCtrl
	 * @return
	 */
	private Array makeArrayMonitorParam(List<MonitorParam> arrFlowCtrl) {
		// 创建Array对象
		Array flowCtrlList = new Array();

		// 若参数为null则返回
		if (arrFlowCtrl == null) {
			// A null list still yields an empty Array, so the packet always carries the list key.
			return flowCtrlList;
		}

		// 遍历List
		for (MonitorParam flowCtrl : arrFlowCtrl) {
			// 创建CD
			CompositeData cdFlowCtrl = new CompositeData();

			// location
			Field channelId = new Field(new FieldAttr(
					FieldType.FIELD_STRING, 40));
			channelId.setValue(flowCtrl.getLocation());
			cdFlowCtrl.addField(MonitorParam.PARAM_LOCATION, channelId);

			// clusterType
			Field cluster = new Field(new FieldAttr(
					FieldType.FIELD_STRING, 10));
			cluster.setValue(flowCtrl.getClusterType());
			cdFlowCtrl.addField(MonitorParam.PARAM_CLUSTER, cluster);

			// paramName
			Field serviceId = new Field(new FieldAttr(
					FieldType.FIELD_STRING, 40));
			serviceId.setValue(flowCtrl.getParamName());
			cdFlowCtrl.addField(MonitorParam.PARAM_NAME, serviceId);

			// paramValue
			Field id = new Field(new FieldAttr(
					FieldType.FIELD_STRING, 10));
			id.setValue(flowCtrl.getParamValue());
			cdFlowCtrl.addField(MonitorParam.PARAM_VALUE, id);

			// isValid
			Field token = new Field(
					new FieldAttr(FieldType.FIELD_STRING, 10));
			token.setValue(flowCtrl.getIsValid());
			cdFlowCtrl.addField(MonitorParam.PARAM_ISVALID, token);

			// desc
			Field inDate = new Field(
					new FieldAttr(FieldType.FIELD_STRING, 10));
			inDate.setValue(flowCtrl.getDescription());
			cdFlowCtrl.addField(MonitorParam.PARAM_DESC, inDate);

			flowCtrlList.addStruct(cdFlowCtrl);
		}

		return flowCtrlList;
	}

	public List<MonitorParam> unpackArrayMonitorParam(CompositeData cd) {
		// Reads the monitorParamList key, not the localFlowCtrlList key that getContainerRequest
		// writes, so a packet from that method is not read back here.
		Array list = cd.getArray("monitorParamList");
		List<MonitorParam> arrLocalFlowCtrl = new ArrayList<MonitorParam>();
		for (int i = 0; i < list.size(); i++) {
			CompositeData cdFlowCtr = list.getStruct(i);
			MonitorParam temp = new MonitorParam();
			// Every struct is expected to carry all six keys, since strValue is called directly on
			// each getField result.
			temp.setLocation(cdFlowCtr.getField(
					MonitorParam.PARAM_LOCATION).strValue());
			temp.setClusterType(cdFlowCtr.getField(
					MonitorParam.PARAM_CLUSTER).strValue());
			temp.setParamName(cdFlowCtr.getField(MonitorParam.PARAM_NAME).strValue());
			temp.setParamValue(cdFlowCtr.getField(
					MonitorParam.PARAM_VALUE).strValue());
			temp.setDescription(cdFlowCtr.getField(
					MonitorParam.PARAM_DESC).strValue());
			temp.setIsValid(cdFlowCtr.getField(MonitorParam.PARAM_ISVALID).strValue());
			arrLocalFlowCtrl.add(temp);
		}

		return arrLocalFlowCtrl;
	}

	public static List<MonitorParam> getAllMonitorParam() {
		SqlSession session = null;
		try {
			session = DAOFactory.getInstance().newSqlSession();

			// An exception is logged and falls through to the empty list below; finally closes the
			// session on both the return and the failure path.
			return session.selectList(sql_query);
		} catch (Exception e) {
			if (log.isErrorEnabled())
				log.error(e.getMessage(), e);
		} finally {
			if (session != null) {
				session.close();
			}
		}

		return new ArrayList<MonitorParam>(0);
	}

	
	public static List<MonitorParam> getMonitorParamByCondition(MonitorParam params) {
		SqlSession session = null;
		
		// A null filter becomes an empty MonitorParam. Empty paramName, location and clusterType
		// are set to null, so the mapped statement gets no value rather than an empty string for
		// those filters. The caller's object is changed in place.
		if(params == null){
			params = new MonitorParam();
		}
		if("".equals(params.getParamName()))
			params.setParamName(null);
		if("".equals(params.getLocation()))
			params.setLocation(null);
		if("".equals(params.getClusterType()))
			params.setClusterType(null);
		
		try {
			session = DAOFactory.getInstance().newSqlSession();

			return session.selectList(sql_query_condition,params);
		} catch (Exception e) {
			if (log.isErrorEnabled())
				log.error(e.getMessage(), e);
		} finally {
			if (session != null) {
				session.close();
			}
		}
		return new ArrayList<MonitorParam>();
	}

}
