/*
 * Serves REST endpoints that read operation log records through MyBatis mapped statements.
 * getOperateLog opens its own session from DAOFactory, builds a parameter map with normalized time
 * bounds and runs queryDBLogList. getContent takes the session of the current transaction from
 * TransactionManagerFactory and runs queryDBLog for one ID. Both methods close their session in
 * finally.
 */
package com.dc.esb.rest.resource;

import com.dc.esb.monitor.dao.DAOFactory;
import com.dc.esb.monitor.transaction.TransactionManagerFactory;
import com.dc.esb.monitor.view.CommonValidator;
import com.dc.esb.monitor.view.dblog.DBLogBean;
import com.dc.esb.rest.util.Message;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;

import javax.validation.constraints.NotNull;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

import org.apache.ibatis.session.SqlSession;

@Path("operateLogQuery")
public class OperateLogQuery{

    @GET
    @Path("getOperateLog")
    @Produces({MediaType.TEXT_PLAIN})
    public String getOperateLog(@QueryParam("operUser") @NotNull(message = "[operUser] param can not be null") String operUser,
                                @QueryParam("operType") String operType,
                                @QueryParam("operTime") @NotNull(message = "[operTime] param can not be null") String operTime,
                                @QueryParam("endOperTime") @NotNull(message = "[endOperTime] param can not be null") String endOperTime) {
        SqlSession session = null;
        List<DBLogBean> list = null;
        try {
            session = DAOFactory.getInstance().getSqlMapper()
                    .openSession();
            HashMap<String, String> param = new HashMap<String, String>();
            param.put("operUser", operUser);
            // When operType counts as null to CommonValidator, the key is left out of the map, so
            // the statement gets no operType entry.
            if (!CommonValidator.isNull(operType))param.put("operType", operType);
            SimpleDateFormat dateFormat = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss");
            try {
                // Parsing and then formatting rewrites both bounds as yyyy-MM-dd HH:mm:ss.
                // SimpleDateFormat is lenient by default, so out-of-range fields roll over instead
                // of failing.
                param.put("operTime", dateFormat.format(dateFormat.parse(operTime)));
                param.put("endOperTime", dateFormat.format(dateFormat.parse(endOperTime)));
            } catch (Exception e) {
                // This return still passes through finally, so the session opened above is closed.
                return Message.buildExceptionMessage("时间格式解析出错," + e);
            }
            list = session.selectList("queryDBLogList", param);
        }
        catch (Exception e) {
            e.printStackTrace();
            return Message.buildExceptionMessage("业务操作失败");
        }
        finally{
        	if(session != null){
        		session.close();
        	}
        }
        return Message.buildSuccessMessage(list);
    }

    @GET
    @Path("getOperateLogContent")
    @Produces({MediaType.TEXT_PLAIN})
    public String getContent(@QueryParam("operId") @NotNull(message = "[operId] param can not be null") String operId){
    	SqlSession session = null;
    	try {
    		// This session belongs to the current transaction, yet finally closes it after the
    		// query.
    		session = (SqlSession) TransactionManagerFactory.getInstance().getTransactionManager()
                    .currentTransaction().getSession();
    		String sqlTemplate = "queryDBLog";
    		return Message.buildSuccessMessage(session.selectList(sqlTemplate,operId));
    	} catch (Exception e) {
    		e.printStackTrace();
		}finally{
			if(session != null){
				session.close();
			}
		}
    	// Reached only when the query throws; the exception is printed and the method answers null
    	// instead of a Message.
    	return null;
    }
}
