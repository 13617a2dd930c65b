/*
 * Records a reversal response. The body is deserialized into a DataSerializable, and its flow
 * number, reversal type, response code and message are written to ReversalTransLog and used to
 * update the matching ReversalTrans row. The caller gets null either way, including when the body
 * cannot be parsed; database failures are logged, not rethrown.
 */
package com.dc.esb.monitor.impls.server;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.journallog.impls.DataSerializable;
import com.dc.esb.monitor.impls.DBProcessHelper;
import com.renribex.impls.esb.admin.dbprocess.exception.DBException;
import com.renribex.interfaces.esb.AdminServiceException;
import com.renribex.interfaces.esb.admin.ICompInvoker;

import java.util.Properties;

public class ReversalResponse implements ICompInvoker {
	private static MyLog logger = MyLogHelper.getFactory().getLog(
			ReversalResponse.class);

	public byte[] invoke(byte[] body, Properties headers)
			throws AdminServiceException {
		DataSerializable ds = DataSerializable.toObject(body);
		if (ds == null) {
			logger.error("冲正响应错误，不能解析报文");
			return null;
		}
		process(ds);
		return null;
	}

	private void process(DataSerializable ds) {
		ds.getProperty("serviceType");
		String esbFlowNo = escapeSql(ds.getProperty("ESBFlowNo"));
		String revType = escapeSql(ds.getProperty("ReversalType"));
		String respCode = escapeSql(ds.getProperty("MessageCode"));
		String respMsg = escapeSql(ds.getProperty("MessageContent"));
		String status = "";
		try {
			String sql = "insert into "
					+ "ReversalTransLog(ESBFlowNo,RevType,RevEndDate,Status,RespCode,RespMsg) values('"
					+ esbFlowNo + "','" + revType + "',sysdate,'"
					+ status + "','" + respCode + "','" + respMsg + "')";
			// The insert runs before the update, and both share one try, so a failed insert skips
			// the update.
			DBProcessHelper.doExecute(sql);
			sql = "update ReversalTrans set RevEndDate=sysdate,Status='"
					+ status + "' where ESBFlowNo='" + esbFlowNo + "'";
			DBProcessHelper.doExecute(sql);
		} catch (DBException e) {
			logger.error("写冲正响应记录错误！");
			logger.error(e);
		}
	}

	// 转义单引号,避免报文内容破坏SQL语句
	private static String escapeSql(String value) {
		// Doubles each single quote, so a'b becomes a''b and the value stays inside one SQL string
		// literal; null is returned as null.
		return value == null ? null : value.replace("'", "''");
	}
}
