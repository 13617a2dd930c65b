/*
 * Exposes REST endpoints under journalpolicy that list, add, update, delete and clear rows of the
 * ESB2_TRANS_CTRL table. Each row is keyed by flow type, channel id and service id, and it carries
 * a flow level and a flow location. Every operation builds a parameter map holding the operation
 * type, table name, columns, conditions and ordering. It hands that map to a DataBean call
 * together with a chain from TransConfigChainProvider, and reads the outcome back from the
 * returned map. Add and update share dataProcess for validation and persistence, and clear reuses
 * the full select and then calls removePolicy for each row.
 */
package com.dc.esb.rest.resource;

import com.dc.esb.monitor.impls.service.ServiceUtil;
import com.dc.esb.monitor.view.CommonValidator;
import com.dc.esb.monitor.view.monitor.DataBean;
import com.dc.esb.monitor.view.monitor.trans.transconfig.TransConfigChainProvider;
import com.dc.esb.monitor.view.monitor.trans.transconfig.TransConfigDataBean;
import com.dc.esb.rest.util.Message;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.validation.constraints.Max;
import javax.validation.constraints.Min;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

@Path("journalpolicy")
public class JournalPolicy {

    /**
     * Selects every policy row with no conditions, ordered by channel and then service. The five
     * process columns are listed with null values, unlike an insert, where they carry the values
     * to write. The result list is read back from the returned map under the key
     * TransConfigDataBean and serialized by Message.
     */
    @GET
    @Path("getAllJorunalPolicy")
    @Produces(MediaType.TEXT_PLAIN)
    public String getAllJorunalPolicy() {

        // 设置查询参数
        Map m = new HashMap();
        // executestate is seeded as success in every parameter map in this class; the delete and
        // save paths read the same key back after the DataBean call to choose the response.
        m.put("executestate", "success");
        // The class named here matches the key TransConfigDataBean that the result list is later
        // fetched from.
        m.put("db_mapclassname", "com.dc.esb.monitor.view.monitor.trans.transconfig.TransConfigDataBean");
        m.put("db_operationtype", "select");
        m.put("db_tablename", "esb2_trans_ctrl");

        Map<String, String> processcolmns = new HashMap<String, String>(); // 处理的列
        processcolmns.put("FlowType", null);
        processcolmns.put("ChannelId", null);
        processcolmns.put("ServiceId", null);
        processcolmns.put("FlowLevel", null);
        processcolmns.put("FlowLocation", null);
        m.put("db_processcolumns", processcolmns);

        m.put("db_sqlorderby", "ChannelId, ServiceId");
        // The map returned by query replaces m, and the cast below assumes that this key holds a
        // List of TransConfigDataBean.
        m = DataBean.query(TransConfigChainProvider.createTokenAssignQueryChain(), m);
        List<TransConfigDataBean> list = (List<TransConfigDataBean>) m
                .get("TransConfigDataBean");
        return Message.buildSuccessMessage(list);
    }

    /**
     * When both channelId and serviceId are empty according to CommonValidator.isNull, this
     * delegates to getAllJorunalPolicy, so the answer equals the unfiltered list. Otherwise only
     * the ids that were supplied become equality conditions. Example: channelId=C01 with no
     * serviceId gives conditions {ChannelId=C01}, which returns every service of that channel.
     */
    @GET
    @Path("getJorunalPolicy")
    @Produces(MediaType.TEXT_PLAIN)
    public String getJorunalPolicy(@QueryParam("channelId") String channelId,
                                   @QueryParam("serviceId") String serviceId) {

        if (CommonValidator.isNull(channelId) && CommonValidator.isNull(serviceId)) {
            return getAllJorunalPolicy();
        }

        // 设置查询参数
        Map m = new HashMap();
        m.put("executestate", "success");
        m.put("db_mapclassname", "com.dc.esb.monitor.view.monitor.trans.transconfig.TransConfigDataBean");
        m.put("db_operationtype", "select");
        m.put("db_tablename", "ESB2_TRANS_CTRL");

        Map<String, String> processcolmns = new HashMap<String, String>(); // 处理的列
        processcolmns.put("FlowType", null);
        processcolmns.put("ChannelId", null);
        processcolmns.put("ServiceId", null);
        processcolmns.put("FlowLevel", null);
        processcolmns.put("FlowLocation", null);
        m.put("db_processcolumns", processcolmns);

        // Only non-empty parameters are added, so an absent id does not narrow the query.
        Map<String, String> conditions = new HashMap<String, String>(); // 纪录查询的条件。
        if (!CommonValidator.isNull(channelId)) conditions.put("ChannelId", channelId);
        if (!CommonValidator.isNull(serviceId)) conditions.put("ServiceId", serviceId);
        m.put("db_sqlconditions", conditions);

        m.put("db_sqlorderby", "ChannelId, ServiceId");
        m = DataBean.query(TransConfigChainProvider.createTokenAssignQueryChain(), m);
        List<TransConfigDataBean> list = (List<TransConfigDataBean>) m
                .get("TransConfigDataBean");
        return Message.buildSuccessMessage(list);
    }

    /**
     * Form-post insert. A missing field falls back to its default: flowType 2, channel and service
     * all, flowLevel 2 and flowLocation 3. The annotations declare flowType and flowLevel in 1..4,
     * flowLocation in 1..3 and ids of 1..20 characters. Example: posting only flowLevel leaves
     * flowType 2 with channelId all, which dataProcess refuses.
     */
    @POST
    @Path("addJournalPolicy")
    @Produces(MediaType.TEXT_PLAIN)
    public String addNewPolicy(@NotNull(message = "[flowType] param can not be null") @FormParam("flowType") @Min(value = 1, message = "[flowType] param must >= 1") @Max(value = 4, message = "[flowType] param must <= 4") @DefaultValue("2") int flowType,
                               @NotNull(message = "[channelId] param can not be null") @FormParam("channelId") @Size(min = 1, max = 20, message = "The size of [channelId] param must between 1 and 20") @DefaultValue("all") String channelId,
                               @NotNull(message = "[serviceId] param can not be null") @FormParam("serviceId") @Size(min = 1, max = 20, message = "The size of [serviceId] param must between 1 and 20") @DefaultValue("all") String serviceId,
                               @NotNull(message = "[flowLevel] param can not be null") @FormParam("flowLevel") @Min(value = 1, message = "[flowLevel] param must >= 1") @Max(value = 4, message = "[flowLevel] param must <= 4") @DefaultValue("2") int flowLevel,
                               @NotNull(message = "[flowLocation] param can not be null") @FormParam("flowLocation") @Min(value = 1, message = "[flowLocation] param must >= 1") @Max(value = 3, message = "[flowLocation] param must <= 3") @DefaultValue("3") int flowLocation) {

        return dataProcess(flowType, channelId, serviceId, flowLevel, flowLocation, false);
    }

    /**
     * Takes the same fields as addJournalPolicy but has no defaults. Passing isupdate=true skips
     * the single flowType 1 check in dataProcess and routes to an update whose conditions are
     * flowType, channelId and serviceId. Those three therefore pick the row, and in effect only
     * flowLevel and flowLocation change.
     */
    @POST
    @Path("updateJournalPolicy")
    @Produces(MediaType.TEXT_PLAIN)
    public String updatePolicy(@NotNull(message = "[flowType] param can not be null") @FormParam("flowType") @Min(value = 1, message = "[flowType] param must >= 1") @Max(value = 4, message = "[flowType] param must <= 4") int flowType,
                               @NotNull(message = "[channelId] param can not be null") @FormParam("channelId") @Size(min = 1, max = 20, message = "The size of [channelId] param must between 1 and 20") String channelId,
                               @NotNull(message = "[serviceId] param can not be null") @FormParam("serviceId") @Size(min = 1, max = 20, message = "The size of [serviceId] param must between 1 and 20") String serviceId,
                               @NotNull(message = "[flowLevel] param can not be null") @FormParam("flowLevel") @Min(value = 1, message = "[flowLevel] param must >= 1") @Max(value = 4, message = "[flowLevel] param must <= 4") int flowLevel,
                               @NotNull(message = "[flowLocation] param can not be null") @FormParam("flowLocation") @Min(value = 1, message = "[flowLocation] param must >= 1") @Max(value = 3, message = "[flowLocation] param must <= 3") int flowLocation) {

        return dataProcess(flowType, channelId, serviceId, flowLevel, flowLocation, true);
    }

    /**
     * Deletes the rows that match flowType, channelId and serviceId exactly. The result comes from
     * executestate in the returned map, and on failure errormessage is appended to the reply.
     * clear compares against the exact success text built here, so the wording of both must stay
     * in step.
     */
    @DELETE
    @Path("removeJournalPolicy")
    @Produces(MediaType.TEXT_PLAIN)
    public String removePolicy(@NotNull(message = "[flowType] param can not be null") @QueryParam("flowType") @Min(value = 1, message = "[flowType] param must >= 1") @Max(value = 4, message = "[flowType] param must <= 4") int flowType,
                               @NotNull(message = "[channelId] param can not be null") @QueryParam("channelId") @Size(min = 1, max = 20, message = "The size of [channelId] param must between 1 and 20") String channelId,
                               @NotNull(message = "[serviceId] param can not be null") @QueryParam("serviceId") @Size(min = 1, max = 20, message = "The size of [serviceId] param must between 1 and 20") String serviceId) {

        Map m = new HashMap();
        m.put("executestate", "success");
        m.put("db_operationtype", "delete");
        m.put("db_tablename", "ESB2_TRANS_CTRL");

        Map<String, String> conditions = new HashMap<String, String>();
        // Appending an empty string turns the int into text, for example 3 becomes "3", because
        // the conditions map is String to String.
        conditions.put("FlowType", flowType + "");
        conditions.put("ChannelId", channelId);
        conditions.put("ServiceId", serviceId);
        m.put("db_sqlconditions", conditions);

        m = DataBean.delete(TransConfigChainProvider.createTokenAssignDeleteChain(), m);
        if (m.get("executestate").toString().equals("success"))
            return Message.buildSuccessMessage("删除成功：渠道=" + channelId + ",服务=" + serviceId + "流水配置！\n");
        else
            return Message.buildFieldMessage("删除失败：渠道=" + channelId + ",服务=" + serviceId + "流水配置，错误原因：\n" + m.get("errormessage").toString() + "\n");
    }

    /**
     * Shared by add and update: it applies the flow-type rules, checks that the service exists,
     * then inserts or updates one row. It returns a field message at the first rule that fails, so
     * the later checks and the write never run for that request.
     */
    private String dataProcess(int flowType, String channelId, String serviceId, int floLevel, int flowLocation, boolean isupdate) {

        // Runs only when inserting flowType 1. It queries the table with FlowType given as "1" in
        // the process columns instead of null. Any row returned refuses the insert with a message
        // that only one default scheme may exist.
        if (!isupdate && flowType == 1) {
            Map mselect = new HashMap();
            mselect.put("executestate", "success");
            mselect.put("db_mapclassname", "com.dc.esb.monitor.view.monitor.trans.transconfig.TransConfigDataBean");
            mselect.put("db_operationtype", "select");
            mselect.put("db_tablename", "esb2_trans_ctrl");

            Map<String, String> processcolmns = new HashMap<String, String>(); // 处理的列
            processcolmns.put("FlowType", "1");
            processcolmns.put("ChannelId", null);
            processcolmns.put("ServiceId", null);
            processcolmns.put("FlowLevel", null);
            processcolmns.put("FlowLocation", null);
            mselect.put("db_processcolumns", processcolmns);

            mselect.put("db_sqlorderby", "ChannelId, ServiceId");
            mselect = DataBean.query(TransConfigChainProvider.createTokenAssignQueryChain(), mselect);
            List<TransConfigDataBean> list = (List<TransConfigDataBean>) mselect.get("TransConfigDataBean");

            if (list.size() != 0) return Message.buildFieldMessage("默认方案只有一个，不能添加");
        }

        // These type rules compare case-insensitively, so ALL and All count as all. Type 2 needs
        // both ids concrete, type 3 a concrete service and type 4 a concrete channel, and type 1
        // has no id rule here. Example: flowType 3 with channelId all and serviceId S001 passes,
        // while flowType 3 with serviceId ALL is refused.
        if (flowType == 2 && (channelId.equalsIgnoreCase("all") || serviceId.equalsIgnoreCase("all")))
            return Message.buildFieldMessage("渠道+服务方案，渠道和服务都不能为all");
        if (flowType == 3 && (serviceId.equalsIgnoreCase("all")))
            return Message.buildFieldMessage("服务方案，服务不能为all");
        if (flowType == 4 && (channelId.equalsIgnoreCase("all")))
            return Message.buildFieldMessage("渠道方案，渠道不能为all");

        new ServiceUtil();
        // Any service id other than all must be non-empty and must resolve through
        // ServiceUtil.getServiceByID. The channel id is not looked up anywhere.
        if (!serviceId.equalsIgnoreCase("all"))
            if (serviceId.equals("") || (ServiceUtil.getServiceByID(serviceId) == null))
                return Message.buildFieldMessage("服务名称[" + serviceId + "]名称不存在");

        Map m = new HashMap();
        m.put("executestate", "success");
        m.put("db_tablename", "ESB2_TRANS_CTRL");

        // Insert and update write the same five values. The conditions map repeats the three key
        // columns that the update uses to find its row.
        Map<String, String> processcolmns = new HashMap<String, String>(); // 处理的列
        processcolmns.put("FlowType", flowType + "");
        processcolmns.put("ChannelId", channelId);
        processcolmns.put("ServiceId", serviceId);
        processcolmns.put("FlowLevel", floLevel + "");
        processcolmns.put("FlowLocation", flowLocation + "");
        m.put("db_processcolumns", processcolmns);

        Map<String, String> conditions = new HashMap<String, String>();
        conditions.put("FlowType", flowType + "");
        conditions.put("ChannelId", channelId);
        conditions.put("ServiceId", serviceId);
        m.put("db_sqlconditions", conditions);

        // Any exception thrown by save is reported as duplicate data, whatever its cause. The
        // update branch catches nothing here, so its exceptions propagate to the caller.
        if (isupdate) {
            m.put("db_operationtype", "update");
            m = DataBean.update(TransConfigChainProvider.createTokenAssignUpdateChain(), m);
        } else {
            m.put("db_operationtype", "insert");
            try {
                m = DataBean.save(TransConfigChainProvider.createTokenAssignSaveChain(), m);
            } catch (java.lang.Exception e1) {
                return Message.buildExceptionMessage("保存出错,重复数据");
            }
        }

        // After either branch, executestate in the returned map decides the reply. On failure,
        // toString is called on errormessage, so that key must be present.
        if (m.get("executestate").toString().equals("success"))
            return Message.buildSuccessMessage("保存成功!");
        else
            return Message.buildFieldMessage("保存失败，错误原因：\n" + m.get("errormessage").toString());
    }

    /**
     * Deletes every policy row one at a time. It loads all rows with the same query as
     * getAllJorunalPolicy and calls removePolicy for each, parsing the row's flowType with
     * Integer.valueOf. It stops at the first result that differs from removePolicy's success text,
     * so rows already deleted stay deleted and the rest remain. Any exception, such as a
     * non-numeric flowType or that mismatch, prints its stack trace and returns one failure
     * message. An empty table returns success.
     */
    @DELETE
    @Path("clear")
    @Produces(MediaType.TEXT_PLAIN)
    public String clear() {
        String result = "";
        try {
            Map m = new HashMap();
            m.put("executestate", "success");
            m.put("db_mapclassname", "com.dc.esb.monitor.view.monitor.trans.transconfig.TransConfigDataBean");
            m.put("db_operationtype", "select");
            m.put("db_tablename", "esb2_trans_ctrl");

            Map<String, String> processcolmns = new HashMap<String, String>(); // 处理的列
            processcolmns.put("FlowType", null);
            processcolmns.put("ChannelId", null);
            processcolmns.put("ServiceId", null);
            processcolmns.put("FlowLevel", null);
            processcolmns.put("FlowLocation", null);
            m.put("db_processcolumns", processcolmns);

            m.put("db_sqlorderby", "ChannelId, ServiceId");
            m = DataBean.query(TransConfigChainProvider.createTokenAssignQueryChain(), m);
            List<TransConfigDataBean> list = (List<TransConfigDataBean>) m
                    .get("TransConfigDataBean");

            for (TransConfigDataBean bean : list) {
                String flowType = bean.getFlowType();
                String channelId = bean.getChannelId();
                String serviceId = bean.getServiceId();

                String removeResult = removePolicy(Integer.valueOf(flowType), channelId, serviceId);
                // Success is detected by rebuilding the expected success string and comparing
                // text, so it must match removePolicy's message exactly.
                if (!removeResult.equals(Message.buildSuccessMessage("删除成功：渠道=" + channelId + ",服务=" + serviceId + "流水配置！\n")))
                    throw new Exception(removeResult);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            result = Message.buildFieldMessage("清空流水策略信息失败");
            return result;
        }

        result = Message.buildSuccessMessage("清空流水策略信息成功");
        return result;

    }
}
