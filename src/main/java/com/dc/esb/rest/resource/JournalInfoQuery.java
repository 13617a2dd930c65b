/*
 * Serves two REST lookups over ESB transaction journals. The flow query turns the date range and
 * optional filters into a MyBatis parameter map and runs the mapped select. It then adds two
 * further JDBC lookups to every returned bean, keyed by flow number and step. The package-content
 * query reads one stored message blob and turns it into text in one of three ways, chosen by the
 * row's type column: directly, by Java deserialization, or through the SDO helper. Both endpoints
 * wrap their outcome with Message helpers, so failures come back as a failure message rather than
 * an exception.
 */
package com.dc.esb.rest.resource;

import com.dc.esb.container.core.data.ISDOHelper;
import com.dc.esb.container.data.DataFactory;
import com.dc.esb.container.util.common.ObjectHelper;
import com.dc.esb.monitor.dao.DAOFactory;
import com.dc.esb.monitor.view.configMng.nodeMng.Param;
import com.dc.esb.monitor.view.monitor.trans.transquery.TransQueryDataBean;
import com.dc.esb.rest.util.Message;
import com.renribex.impls.esb.admin.dbprocess.DBConnection;
import com.renribex.impls.esb.admin.dbprocess.exception.DBException;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import javax.validation.constraints.NotNull;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

import org.apache.ibatis.session.SqlSession;

@Path("journalInfoQuery")
public class JournalInfoQuery {

	/**
	 * 查询流水信息
	 * @param startDate 开始日期
	 * @param endDate   结束日期
	 * @param esbFlowNo ESB流水号
	 * @param channelId 渠道编号
	 * @param serviceId 服务代码
	 * @param respResult 响应结果
	 * @return String
	 */ 
	@GET
	@Path("getJournalInfoQuery")
	@Produces(MediaType.TEXT_PLAIN)
	public String getJournalInfo(@QueryParam("startDate") @NotNull(message = "[startDate] param can not be null") String startDate, 
			@QueryParam("endDate") @NotNull(message = "[endDate] param can not be null") String endDate,
			@QueryParam("esbFlowNo") String esbFlowNo,
			@QueryParam("channelId") String channelId,
			@QueryParam("serviceId") String serviceId,
	        @QueryParam("respResult") String respResult){
		List<TransQueryDataBean> list;
		try {
			// Any exception from date parsing or the query, such as an unparseable startDate, is
			// returned as a failure message carrying the exception text.
			list = getData(startDate, endDate,esbFlowNo,channelId,serviceId,respResult);
		} catch (Exception e) {
			return Message.buildFieldMessage("查询失败 ," + e);
		}
		return Message.buildSuccessMessage(list);
     
	}
	
	/**
	 * 获取报文内容
	 * @param esbFlowNo ESB流水号
	 * @param flowStepId 流程步骤编号
	 * @return String
	 */
	@GET
	@Path("getPkgContent")
	@Produces(MediaType.TEXT_PLAIN)
	public String getPkgContent(@QueryParam("esbFlowNo") @NotNull(message = "[esbFlowNo] param can not be null") String esbFlowNo, 
			@QueryParam("flowStepId") @NotNull(message = "[flowStepId] param can not be null") String flowStepId){
		return processBlob(esbFlowNo, flowStepId);
     
	}
	
	
	/**
	 * 根据输入条件(用于填充为Json所需的数据类)
	 * @param startDate 开始日期
	 * @param endDate   结束日期
	 * @param esbFlowNo ESB流水号
	 * @param channelId 渠道编号
	 * @param serviceId 服务代码
	 * @param respResult 响应结果
	 * @return 获得的数据（实质为List）
	 */
	private List<TransQueryDataBean> getData(String startDate, String endDate,String esbFlowNo,String channelId,String serviceId,String respResult) throws Exception {
		
		// The session lives only for this one select and is closed in finally; the per-row lookups
		// in processMessage open their own JDBC connections.
		SqlSession session = DAOFactory.getInstance().getSqlMapper().openSession();
		HashMap<String, String> param = new HashMap<String, String>();
		String value1 = "";
		String value2 = "";
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		
		try {
			// Parsing and reformatting with one pattern normalizes the input, and the lenient
			// default parser ignores text after the date and rolls over out-of-range fields, so
			// month 13 moves into the next year. A null date falls back to today.
			if (startDate == null) {
				value1 = dateFormat.format(new Date()) + " 00:00:00 000";
			} else {
				value1 = dateFormat.format(dateFormat.parse(startDate)) + " 00:00:00 000";
			}
	
			// The end bound is the last millisecond of its day, so equal start and end dates cover
			// the whole day from 00:00:00 000 to 23:59:59 999.
			if (endDate == null) {
				value2 = dateFormat.format(new Date()) + " 23:59:59 999";
			} else {
				value2 = dateFormat.format(dateFormat.parse(endDate)) + " 23:59:59 999";
		
			}
	
			
			param.put("StartDate", value1);
			param.put("EndDate", value2);
			// Null or empty filters stay out of the map; given ones are upper-cased and wrapped in
			// % wildcards, so ab becomes %AB%.
			if(esbFlowNo != null && !"".equals(esbFlowNo)){
				param.put("EsbFlowNo", "%"+esbFlowNo.toUpperCase()+"%");
			}
			if(channelId != null && !"".equals(channelId)){
	        	param.put("ChannelId", "%"+channelId.toUpperCase()+"%");
			}
	        if(serviceId != null && !"".equals(serviceId)){
	        	param.put("ServiceId", "%"+serviceId.toUpperCase()+"%");
			}
	        // Only the value "0" adds a status filter; any other respResult, null included, leaves
	        // status unfiltered.
	        if("0".equals(respResult)){
	        	param.put("RespStatus", respResult);
	        }
	        param.put("FlowStepId", "");
			List<TransQueryDataBean> list = session.selectList("selectJournallogRecords", param);
	
			// Each row costs two extra queries on a new connection, so round trips grow with the
			// size of the result.
			for (TransQueryDataBean dataBean : list) {
				processMessage(dataBean);
			}
			return list;
		} catch (Exception e) {
			throw e;
		} finally {
			if(session != null)
				session.close();
		}
	}
	
	/**
	 * 查询附加要素的信息
	 * 
	 * @param dataBean
	 */
	private void processMessage(TransQueryDataBean dataBean) {

		Connection conn = null;
		PreparedStatement st = null;
		ResultSet rs = null;

		Param opt = new Param();
		// The defaults are set before querying, so the bean carries an empty list and an empty
		// Param even if a query below fails.
		dataBean.setExtMessage(new ArrayList<Param>());
		dataBean.setOptMessage(new Param());

		List<Param> ext = new ArrayList<Param>();
		try {
			conn = DBConnection.getConnection();

			String sql = "select * from esb2_trans_opt_log where esbflowno=? and flowstepid=?";
			st = conn.prepareStatement(sql);
			st.setString(1, dataBean.getEsbFlowNo());
			st.setString(2, dataBean.getFlowStepId());
			rs = st.executeQuery();
			// One Param instance is overwritten for each row, so when several option rows match,
			// the last one read is kept.
			while (rs.next()) {
				opt.setName(rs.getString("preflowno"));
				opt.setValue(rs.getString("postflowno"));
				opt.setDescription(rs.getString("serviceflow"));
				dataBean.setOptMessage(opt);
			}
			// The first result set and statement are closed here because the variables are
			// reassigned next; finally only sees the second pair.
			rs.close();
			st.close();

			sql = "select * from esb2_trans_extend_log where esbflowno=? and flowstepid=?";
			st = conn.prepareStatement(sql);
			st.setString(1, dataBean.getEsbFlowNo());
			st.setString(2, dataBean.getFlowStepId());
			rs = st.executeQuery();
			Param p;
			while (rs.next()) {
				p = new Param();
				p.setName(rs.getString("extendkey"));
				p.setValue(rs.getString("extendvalue"));
				ext.add(p);
			}

			dataBean.setExtMessage(ext);
		} catch (Exception e) {
			// Failures are only printed; the bean keeps whatever was filled before the error, and
			// getData still returns it.
			e.printStackTrace();
		} finally {
			try {
				if (rs != null) rs.close();
				if (st != null) st.close();
				if (conn != null) conn.close();
			} catch (SQLException sqle) {
				sqle.printStackTrace();
			}
		}
	}
	/**
	 * 处理返回的Blob
	 * @param esbFlowNo ESB流水号
	 * @param flowStepId 流程步骤编号
	 */
	private String processBlob(String esbFlowNo,String flowStepId)
	{
		String mes = null;
		Connection conn = null;
		PreparedStatement st = null;
		ResultSet rs = null;
		InputStream inStream = null;
		try {

			conn = DBConnection.getConnection();

			String sql = "select pkgcontent,type from esb2_trans_log_msg where esbflowno=? and flowstepid=?";

			st = conn.prepareStatement(sql);
			st.setString(1, esbFlowNo);
			st.setString(2, flowStepId);

			rs = st.executeQuery();
			// Only the first matching row is used; with no row, mes stays null and a success
			// message wrapping null is returned.
			if (rs.next()) {
				Blob blob = rs.getBlob("pkgcontent");
				inStream = blob.getBinaryStream();

				// The whole blob is buffered in memory, and the int cast bounds it by
				// Integer.MAX_VALUE bytes; readFully throws an IOException if the stream ends
				// early.
				byte[] bytes = new byte[(int)blob.length()];
				new DataInputStream(inStream).readFully(bytes);
				Object msgBody = null;
				boolean flag = false;
				if("originaldata".equalsIgnoreCase(rs.getString("TYPE")))
				{
					flag = true;
				}
				if(flag)
				{
					if (msgBody == null && bytes != null) {
						// Bytes that ObjectHelper recognizes as Java serialization are
						// deserialized; other bytes are decoded as UTF-8, and toString yields the
						// returned text.
						if (ObjectHelper.isSerializableByte(bytes)) {
							msgBody = ObjectHelper.byteArrayToObject(bytes);
						} else {
							
							msgBody = new String(bytes,"utf-8");
						}
					}
					if(msgBody != null)
						mes = msgBody.toString();
				}
				else
				{
					
					try{
						ISDOHelper helper = DataFactory.getSDOHelper();
						// With no SDO helper, mes stays null and the call still reports success,
						// while a load failure returns a conversion error instead.
						if(helper!= null)
						{
							msgBody = helper.load(bytes,new Properties());
							mes = msgBody.toString();
						}
					}
					catch(Exception e)
					{
						return Message.buildFieldMessage("convert to sdo error");
					}

				}

			}
		} catch (DBException e) {
			return Message.buildFieldMessage("查询失败 ," + e);
		} catch (SQLException e) {
			return Message.buildFieldMessage("查询失败 ," + e);
		} catch (IOException e) {
			return Message.buildFieldMessage("查询失败 ," + e);
		} catch (Throwable e) {
			return Message.buildFieldMessage("查询失败 ," + e);
		} finally {
			try {
				if (inStream != null) {
					inStream.close();
					inStream = null;
				}
				if (rs != null) {
					rs.close();
					rs = null;
				}
				if (st != null) {
					st.close();
					st = null;
				}
				if (conn != null) {
					conn.close();
					conn = null;
				}

			} catch (SQLException e) {
				Message.buildExceptionMessage(e);
			} catch (IOException e) {
				Message.buildExceptionMessage(e);
			}

		}
		return Message.buildSuccessMessage(mes);
	
		
	}


}
