package com.dc.esb.monitor.impls.client;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.renribex.impls.esb.admin.dbprocess.DBConnection;
import com.renribex.interfaces.esb.AdminServiceException;
import com.renribex.interfaces.esb.admin.ICompInvoker;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.util.Properties;

/**
 * The journal application's data source (DBConnection, conf/dbconfig.xml) shut down or opened again
 * at the console's word (shutdownJournal from the data source screen and REST
 * dataSource/restJournalDataSource): MXSD_OPERATOR_TYPE shutdown closes its pool, init reads its
 * settings again and takes a connection from it. Answers "true", or the failure's message.
 */
public class ShutdownJournalInvoker implements ICompInvoker {
	private static final MyLog log = MyLogHelper.getFactory().getLog(ShutdownJournalInvoker.class);

	@Override
	public byte[] invoke(byte[] body, Properties headers) throws AdminServiceException {
		String operation = headers.getProperty("MXSD_OPERATOR_TYPE");
		String result = "true";
		try {
			// A missing operation falls through to the unsupported message, with null in it.
			if ("shutdown".equals(operation)) {
				DBConnection.shutDown();
			} else if ("init".equals(operation)) {
				// The reset comes first so that the connection is taken with the settings read
				// again.
				DBConnection.reset();
				Connection conn = DBConnection.getConnection(false);
				if (conn == null) {
					result = "数据库连接失败";
				} else {
					// The connection only proves the source works, so it is closed right away.
					conn.close();
				}
			} else {
				result = "不支持的操作:" + operation;
			}
		} catch (Exception e) {
			log.error("流水数据源[" + operation + "]失败", e);
			result = e.getMessage();
		}
		// The answer is sent as UTF-8 bytes, so the console must decode it the same way to read
		// the messages.
		return result.getBytes(StandardCharsets.UTF_8);
	}
}
