/*
 * Exposes REST endpoints under /transPolicy that query, add, update and delete flow policy records
 * through named MyBatis statements. Each method opens its own SqlSession from DAOFactoryApp, runs
 * one statement and closes the session in finally, so no session is shared between calls. The
 * write methods commit on success and roll back on any exception, and answer with
 * Message.buildSuccessMessage(true) or (false) rather than an HTTP error. Add and update take the
 * record as a JSON string in form field data, which Gson parses into TransConfigDataBean; query
 * and delete take channelId, serviceId and flowType as query parameters.
 */
package com.dc.esb.monitor.view.monitor.trans.rest.resource;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.dao.DAOFactoryApp;
import com.dc.esb.monitor.view.monitor.trans.transconfig.TransConfigDataBean;
import com.dc.esb.rest.util.Message;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;
import javax.ws.rs.DELETE;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;

import org.apache.ibatis.session.SqlSession;

@Path("/transPolicy")
public class TransPoliyResource {

    /**
     * Static logger shared by all requests, used for debug messages after writes succeed or fail.
     */
    private static MyLog log = MyLogHelper.getFactory().getLog(TransPoliyResource.class);

    /**
     * Runs statement getTransPolicyInfo with the three filters and wraps the resulting list with
     * Message.buildSuccessMessage; on any exception it prints the stack trace and returns null
     * instead of a message.
     */
    @GET
    @Path("getTransPolicyInfo")
    @Produces("text/plain")
    public String getTransPolicyInfo(
            @QueryParam("channelId") String channelId,
            @QueryParam("serviceId") String serviceId,
            @QueryParam("flowType")String flowType){
        Map<String,String> map = new HashMap<String, String>();
        map.put("channelId",channelId);
        map.put("serviceId",serviceId);
        // An empty flowType becomes null, so an empty query value and an omitted one both reach
        // the statement as null; for example flowType= gives null, while flowType=2 is passed as
        // "2". channelId and serviceId are passed as given.
        map.put("flowType", ("").equals(flowType) ? null : flowType);
        SqlSession session = null;
        try {
            session = DAOFactoryApp.getInstance().getSqlSession();
            List<TransConfigDataBean> dataBeans = session.selectList("getTransPolicyInfo", map);
            return Message.buildSuccessMessage(dataBeans);
        }catch (Exception e){
            e.printStackTrace();
            return null;
        } finally {
        // The null check covers getSqlSession throwing before session is assigned.
        if (session != null)
            session.close();
    }
    }

    @POST
    @Path("addTransPolicy")
    @Produces("text/plain")
    public String addTransPolicy(@NotNull(message = "[data] param can not be null")
                              @FormParam("data") String data) {
        Gson gson = new Gson();
        // Gson sets the fields directly without calling the setters, so setFlowType's rules for
        // channelId and serviceId do not run on this path.
        TransConfigDataBean dataBean = gson.fromJson(data, TransConfigDataBean.class);
        Map<String, String> map = new HashMap<String, String>();
        SqlSession session = null;
        try {
            session = DAOFactoryApp.getInstance().getSqlSession();
            // The edit type is set before the insert so it is already on the bean when the
            // statement runs.
            dataBean.SetEditType("add");
            session.insert("addTransPolicy", dataBean);
            session.commit();
            log.debug("流水策略配置新增成功!");
            return Message.buildSuccessMessage(true);
        } catch (Exception e) {
            e.printStackTrace();
            session.rollback();
            // A failure is still wrapped by buildSuccessMessage, carrying false, so callers must
            // check the payload rather than the response status.
            return Message.buildSuccessMessage(false);
        } finally {
            if (session != null)
                session.close();
        }
    }

    /**
     * Same sequence as addTransPolicy, but it runs statement updateTransPolicy and sets the edit
     * type to edit.
     */
    @POST
    @Path("updateTransPolicy")
    @Produces("text/plain")
    public String updateTransPolicy(@NotNull(message = "[data] param can not be null")
                                 @FormParam("data") String data) {
        Gson gson = new Gson();
        TransConfigDataBean dataBean = gson.fromJson(data, TransConfigDataBean.class);
        Map<String, String> map = new HashMap<String, String>();
        SqlSession session = null;
        try {
            session = DAOFactoryApp.getInstance().getSqlSession();
            session.update("updateTransPolicy", dataBean);
            dataBean.SetEditType("edit");
            session.commit();
            log.debug("流水策略配置更新成功!");
            return Message.buildSuccessMessage(true);
        } catch (Exception e) {
            log.debug("流水策略配置更新失败!");
            session.rollback();
            e.printStackTrace();
            return Message.buildSuccessMessage(false);
        } finally {
            if (session != null)
                session.close();
        }
    }

    @DELETE
    @Path("delTransPolicy")
    @Produces("text/plain")
    public String delTransPolicy(@NotNull(message = "[channelId] param can not be null")
                              @Size(min = 1, message = "The size of [channelId] param must >= 1")
                              @QueryParam("channelId") String channelId,
                              @NotNull(message = "[serviceId] param can not be null")
                              @Size(min =1,message = "The size of [serviceId] param must >= 1")
                              @QueryParam("serviceId") String serviceId,
                              @QueryParam("flowType")String flowType){
        Map<String,String> map = new HashMap<String, String>();
        map.put("channelId",channelId);
        map.put("serviceId",serviceId);
        map.put("flowType",flowType);
        SqlSession session = null;
        try {
            session = DAOFactoryApp.getInstance().getSqlSession();
            session.delete("deleteTransPolicy", map);
            session.commit();
            log.debug("流水策略配置删除成功!");
            return Message.buildSuccessMessage(true);
        }catch (Exception e){
            log.debug("流水策略配置删除失败!");
            session.rollback();
            e.printStackTrace();
            return Message.buildSuccessMessage(false);
        } finally {
            if (session != null)
                session.close();
        }
    }

}
