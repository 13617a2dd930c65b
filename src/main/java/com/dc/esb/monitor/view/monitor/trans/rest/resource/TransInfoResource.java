/*
 * Exposes journal queries and one bulk delete under /transInfo. getTransnfo turns a JSON filter
 * into a parameter map for the getJournallogRecords mapping, adding a key only for filters that
 * were supplied, while the two step-detail lookups pass the flow number and step ID straight to
 * their mappings. getJournallogMsg reads a stored message body over plain JDBC and either returns
 * it as UTF-8 text or parses it as a service data object, answering with a one-element list.
 * Failures in the MyBatis query methods print the stack trace and return null.
 */
package com.dc.esb.monitor.view.monitor.trans.rest.resource;

import com.dc.esb.container.core.data.IServiceDataObject;
import com.dc.esb.container.data.DataFactory;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.dao.DAOFactoryApp;
import com.dc.esb.monitor.view.monitor.trans.transquery.TransQueryDataBean;
import com.dc.esb.rest.util.Message;
import com.renribex.impls.esb.admin.dbprocess.DBConnection;
import com.renribex.impls.esb.admin.dbprocess.exception.DBException;
import com.google.gson.Gson;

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
import java.util.Map;

import javax.ws.rs.DELETE;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;

import org.apache.ibatis.session.SqlSession;

@Path("/transInfo")
public class TransInfoResource {
	private static MyLog log = MyLogHelper.getFactory().getLog(TransInfoResource.class);

	@POST
	@Path(value = "getTransnfo")
	@Produces("text/plain")
	public String getTransnfo(@FormParam("data")String data) {
		Gson gson = new Gson();
		TransQueryDataBean bean = gson.fromJson(data, TransQueryDataBean.class);
		Map<String, String> param = new HashMap<String, String>();
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		
		// Null flow numbers become empty so the later "".equals checks treat them as absent.
		if (bean.getReqFlowNo() == null) {
			bean.setReqFlowNo("");
		}
		
		if (bean.getEsbFlowNo() == null) {
			bean.setEsbFlowNo("");
		}
		
		// A date range is added when either end is given; a missing side defaults to today and the
		// range covers whole days. E.g. supplying only an end date gives StartDate as today at
		// 00:00:00 and EndDate as that date at 23:59:59.
		if (bean.getStartDate() != null || bean.getEndDate() != null) {
			String value1 = null;
			String value2 = null;
			
			if (bean.getStartDate() == null) {
				value1 = dateFormat.format(new Date()) + " 00:00:00";
			} else {
				value1 = dateFormat.format(bean.getStartDate()) + " 00:00:00";
			}
			
			if (bean.getEndDate() == null) {
				value2 = dateFormat.format(new Date()) + " 23:59:59";
			} else {
				value2 = dateFormat.format(bean.getEndDate()) + " 23:59:59";
			}
			param.put("StartDate", value1);
			param.put("EndDate", value2);
		}
		// Text filters become uppercase LIKE patterns, e.g. ab12 becomes %AB12%.
		if (!"".equals(bean.getReqFlowNo())) {
			param.put("ReqFlowNo", "%" + bean.getReqFlowNo().toUpperCase() + "%");
		}
		
		if (!"".equals(bean.getEsbFlowNo())) {
			param.put("EsbFlowNo", "%" + bean.getEsbFlowNo().toUpperCase() + "%");
		}
		
		if (!"".equals(bean.getLogicchannel())) {
			param.put("logicchannel", "%" + bean.getLogicchannel().toUpperCase() + "%");
		}
		
		if (!"".equals(bean.getServiceId())) {
			param.put("ServiceId", "%" + bean.getServiceId().toUpperCase() + "%");
		}
		
		// The value all means no step filter; likewise RespStatus is set only for 0 or 1, so any
		// other value leaves the response status unfiltered.
		if (!bean.getFlowStepId().equals("all")) {
			param.put("FlowStepId", bean.getFlowStepId());
		}
		
		if (bean.getRespResult().equals("0") || bean.getRespResult().equals("1")) {
			param.put("RespStatus", bean.getRespResult());
		}
		
		SqlSession session = null;
		try {
			session = DAOFactoryApp.getInstance().getSqlSession();
			List<TransQueryDataBean> dataBeans = session.selectList("getJournallogRecords", param);
			return Message.buildSuccessMessage(dataBeans);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (session != null) {
				session.close();
			}
		}
		// Reached only after an exception.
		return null;
	}

	/**
	 * Fetches the message content for one flow number and step; no matching row or any error
	 * yields an empty content string instead of a failure reply.
	 */
	@GET
	@Path(value = "getJournallogMsg")
	@Produces("text/plain")
	public String getJournallogMsg(@QueryParam("esbFlowNo") String esbFlowNo, @QueryParam("flowstepid") String flowstepid) {
		Map<String, String> map = new HashMap<String, String>();
		map.put("esbFlowNo", esbFlowNo);
		map.put("flowstepid", flowstepid);
		TransQueryDataBean dataBean = new TransQueryDataBean();
		List<TransQueryDataBean> dataBeans = new ArrayList<TransQueryDataBean>();
		Connection conn = null;
		PreparedStatement st = null;
		ResultSet rs = null;
		InputStream inStream = null;
		try {
			conn = DBConnection.getConnection();
			String sql = "select pkgcontent,type from esb2_trans_log_msg where esbflowno=? and flowstepid=?";
			st = conn.prepareStatement(sql);
			st.setString(1, esbFlowNo);
			st.setString(2, flowstepid);
			rs = st.executeQuery();
			// Only the first matching row is read.
			if (rs.next()) {
				Blob blob = rs.getBlob("pkgcontent"); 
	            inStream = blob.getBinaryStream(); 
	        	// Reads the whole BLOB into one array sized from its length, so the content must
	        	// fit in an int. Reads repeat until the array is full or the stream ends.
	        	byte [] bytes = new byte[(int)blob.length()];
	        	int off = 0;
	        	int n;
	        	while (off < bytes.length && (n = inStream.read(bytes, off, bytes.length - off)) > 0) {
	        		off += n;
	        	}
	        	IServiceDataObject sdo = null;
	        	String content = null;
	        	content = new String(bytes,"UTF-8");
	        	boolean flag = false;
	        	// Type originaldata, in any letter case, keeps the raw UTF-8 text; every other
	        	// type is loaded from the bytes as a service data object and stored in its
	        	// toString form.
	        	if("originaldata".equalsIgnoreCase(rs.getString("TYPE"))){
	        		flag = true;
	        	}
	        	if(!flag){
	        		sdo = DataFactory.getSDOHelper().load(bytes, null);
	        		dataBean.setPkgContent(sdo.toString());
	        	} else {
	        		dataBean.setPkgContent(content);
	        	}
			} else {
				dataBean.setPkgContent("");
			}
		}catch(DBException e){
			log.error(e);
			dataBean.setPkgContent("");
		}catch (SQLException e) {
			log.error(e);
			dataBean.setPkgContent("");
		} catch (IOException e) {
			log.error(e);
			dataBean.setPkgContent("");
		} catch(Throwable e){
			log.error(e);
			dataBean.setPkgContent("");
		}
		finally{
			// Resources close in reverse order of opening: stream, result set, statement, then
			// connection.
			try{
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
			}catch(SQLException e){
				log.error(e);
			} catch (IOException e) {
				log.error(e);
			}
		}
		dataBeans.add(dataBean);
		return Message.buildSuccessMessage(dataBeans);
	}

	/**
	 * Runs the getJournallogOpt mapping with the flow number and step ID; returns null if the
	 * query fails.
	 */
	@GET
	@Path(value = "getJournallogOpt")
	@Produces("text/plain")
	public String getJournallogOpt(@QueryParam("esbFlowNo") String esbFlowNo, @QueryParam("flowstepid") String flowstepid) {
		Map<String, String> map = new HashMap<String, String>();
		map.put("esbFlowNo", esbFlowNo);
		map.put("flowstepid", flowstepid);
		SqlSession session = null;
		try {
			session = DAOFactoryApp.getInstance().getSqlSession();
			List<TransQueryDataBean> dataBeans = session.selectList("getJournallogOpt", map);
			return Message.buildSuccessMessage(dataBeans);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (session != null) {
				session.close();
			}
		}
		return null;
	}

	/**
	 * Runs the getJournalExtendLog mapping with the same two keys; returns null if the query
	 * fails.
	 */
	@GET
	@Path(value = "getJournalExtendLog")
	@Produces("text/plain")
	public String getJournalExtendLog(@QueryParam("esbFlowNo") String esbFlowNo, @QueryParam("flowstepid") String flowstepid) {
		Map<String, String> map = new HashMap<String, String>();
		map.put("esbFlowNo", esbFlowNo);
		map.put("flowstepid", flowstepid);
		SqlSession session = null;
		try {
			session = DAOFactoryApp.getInstance().getSqlSession();
			List<TransQueryDataBean> dataBeans = session.selectList("getJournalExtendLog", map);
			return Message.buildSuccessMessage(dataBeans);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (session != null) {
				session.close();
			}
		}
		return null;
	}

	/**
	 * Runs deleteTransOpt with an empty parameter map and commits; the reply carries true on
	 * success or false after rollback.
	 */
	@DELETE
	@Path(value = "delTransOpt")
	@Produces("text/plain")
	public String delTransOpt() {
		Map<String, String> map = new HashMap<String, String>();
		SqlSession session = null;
		try {
			session = DAOFactoryApp.getInstance().getSqlSession();
			session.delete("deleteTransOpt", map);
			session.commit();
			log.debug("删除可选流水信息成功!");
			return Message.buildSuccessMessage(true);
		} catch (Exception e) {
			log.debug("删除可选流水信息失败!");
			session.rollback();
			e.printStackTrace();
		} finally {
			if (session != null) {
				session.close();
			}
		}
		return Message.buildSuccessMessage(false);
	}

}
