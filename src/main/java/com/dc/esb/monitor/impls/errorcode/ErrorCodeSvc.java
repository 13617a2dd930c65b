/*
 * Adds, deletes and looks up error codes for the node given by FacesUtils.getCurrentNode, running
 * named statements through DBProcessHelper and reading through the shared ErrorCodeFactory cache.
 * Construction and each successful insert or delete mark that cache dirty, so the next read
 * reloads it. Failures return false and store a message with putMessage, which callers read back
 * through getMessage.
 */
package com.dc.esb.monitor.impls.errorcode;

import com.dc.db.DBRecord;
import com.dc.db.DBUtil;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.impls.DBGhost;
import com.dc.esb.monitor.impls.DBProcessHelper;
import com.dc.esb.monitor.impls.beans.ErrorCode;
import com.dc.esb.monitor.impls.service.AbstractPageService;
import com.dc.esb.monitor.view.util.FacesUtils;
import com.renribex.impls.esb.admin.dbprocess.DBConnection;
import com.renribex.impls.esb.admin.dbprocess.exception.DBException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ErrorCodeSvc extends AbstractPageService {
	private static final MyLog log = MyLogHelper.getFactory().getLog(ErrorCodeSvc.class);
	private ErrorCodeFactory factory  = ErrorCodeFactory.getInstance();

    public ErrorCodeSvc() {
        factory.setDirty(true);
    }

    public boolean add(ErrorCode errorCode) {
		// A code that already exists for this node is refused before the blank check below.
		if(!hasExist("errorcode", errorCode.getErrorCode(), "esb_errorcode")){
			String sql = "addErrorCode";
			Map<String, Object> param = new HashMap<String, Object>();
            // Rejects null or whitespace-only codes, but the code is stored untrimmed.
            if(errorCode.getErrorCode()!=null && !"".equalsIgnoreCase(errorCode.getErrorCode().trim())){
                param.put("errorcode",errorCode.getErrorCode());
                param.put("description",errorCode.getDescription());
                param.put("nodeid", FacesUtils.getCurrentNode());
				try {
					DBProcessHelper.execute(new DBGhost(sql,param));
					factory.setDirty(true);
					return true;
				} catch (Exception e) {
					if(log.isErrorEnabled()) log.error("添加异常码失败"+errorCode,e);
					putMessage("添加异常码失败"+errorCode,e);
					return false;
				}
            }else{
				putMessage("无效的异常码" + errorCode);
				return false;
			}
		}
		putMessage("添加异常码失败:" + errorCode + "已存在！");
		return false;
	}

	/**
	 * 判断当前节点下指定表中是否已存在该列值的记录 */
	public static boolean hasExist(String pkName, String value,
			String tableName) {
		// Returns false, as if not found, when the table metadata or the column is unavailable or
		// the query throws, and in those cases add goes on to insert.
		Map map = DBConnection.getInstance().getMetaMap(tableName);
		if (map == null) {
			if (log.isWarnEnabled())
				log.warn("无法获得指定的表:" + tableName);
			return false;
		}
		Connection conn = null;
		ResultSet rs = null;
		PreparedStatement ps = null;
		try {
			boolean isValidCol = map.get(pkName) != null;
			if (!isValidCol) {
				if (log.isWarnEnabled())
					log.warn("无法获得表[" + tableName + "]中的指定的列:" + pkName);
				return false;
			}
			DBRecord record = new DBRecord();
			conn = DBConnection.getConnection();
			// pkName must be a key in the table's metadata map before it goes into the SQL text.
			// The value and node are bound as parameters, and any matching row means the code
			// exists.
			String sqltext =  "select " + pkName + " from " + tableName
			+ " where " + pkName + "= ?";
            sqltext += " and nodeid = ?";
			ps = conn.prepareStatement(sqltext);
			ps.setString(1, String.valueOf(value));
			ps.setString(2, String.valueOf(FacesUtils.getCurrentNode()));
			rs = ps.executeQuery();
			return rs.next();
		} catch (SQLException e) {
			if(log.isErrorEnabled()) log.error(e,e);
		} catch (DBException e) {
			if(log.isErrorEnabled()) log.error(e,e);
		} finally {
			// Closes the result set, statement and connection on every path, and ignores a failure
			// while closing the connection.
			DBUtil.closeResultSet(rs);
			DBUtil.closeStatement(ps);
			if (conn != null)
				try {
					conn.close();
				} catch (Exception e) {
					;
				}
		}
		return false;
    }

	public boolean add(List<ErrorCode> errorCodes) {
		// Stops at the first failure, and codes before it stay inserted. With three codes where
		// the second already exists, the first is stored and the third is never tried.
		for (ErrorCode ec : errorCodes) {
			if(!add(ec)){
				return false;
			}
		}
		putMessage("添加异常码完成:" + errorCodes.size());
		return true;
	}

    //return false if any is fail
	public boolean delete(List<ErrorCode> errorCodes) {
		boolean flag = true;
		int i=0,j=0;
		// Every code is attempted. i counts failures and j successes: two deleted and one
		// referenced give j=2, i=1 and a false result.
		for (ErrorCode ec : errorCodes) {
			if(!delete(ec)){
				flag = false;
				i++;
			}else{
				j++;
			}
		}
		putMessage("删除异常码["+j+"]/失败["+i+"]条");
		return flag;
	}
	
	/**
	 * 删除错误码
	 * @param ec
	 * @return
	 */
	private boolean delete(ErrorCode ec) {
		if(ec == null) {
			putMessage("删除异常码失败:" + ec);
			return false;
		}
		String errorcode = ec.getErrorCode();
		// A code still present in the exceptionconfig table is kept.
		if(isRef(errorcode)){
			putMessage("删除异常码失败:[" + ec + "]正在被引用");
			return false;
		}
		String sql = "deleteErrorCode";
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("errorcode", ec.getErrorCode());
		param.put("nodeid", FacesUtils.getCurrentNode());
		try {
			DBProcessHelper.execute(new DBGhost(sql,param));
            factory.setDirty(true);
			return true;
		} catch (DBException e) {
			if(log.isErrorEnabled()) log.error("删除异常码失败:"+ec,e);
			putMessage("删除异常码失败:"+ec,e);
			return false;
		}
	}

	/**
	 * 判断是否已被引用 */
	private boolean isRef(String errorcode) {
		return DBProcessHelper.hasExist("errorcode", errorcode, "exceptionconfig");
	}

	public List<ErrorCode> getErrorCodes() {
		return factory.getErrorCodes();
	}

	/**
	 * With flag set, the match is a case-insensitive prefix, so "ab" matches "ABC1". Otherwise the
	 * code must equal errorCode exactly. Results are filtered from the cache.
	 */
	public List<ErrorCode> getErrorCodes(String errorCode, boolean flag) {
		List<ErrorCode> list = new ArrayList<ErrorCode>();
		List<ErrorCode> all = factory.getErrorCodes();
		if(flag){
			for (ErrorCode ec : all) {
				//模糊匹配
				if(ec.getErrorCode().toLowerCase().startsWith(errorCode.toLowerCase())){
					list.add(ec);
				}
			}
		}else{
			for (ErrorCode ec : all) {
				//精确匹配
				if(ec.getErrorCode().equals(errorCode)){
					list.add(ec);
				}
			}
		}
		return list;
	}

}
