/*
 * Manages fault-provision rows in the ESB2_FAULT_PROV table through REST endpoints split into a
 * service view (fault types other than 3 and 4) and a channel view (types 3 and 4). Reads describe
 * a select in a parameter map, run it through DataBean.query with the fault-maintenance query
 * chain, and filter the returned beans by type. Adds parse a JSON bean, stamp it with the current
 * in-location and fault flag "1", check its type for the view, and hand it to save, which
 * validates the referenced id, rejects duplicates and inserts via DataBean.save. Removes delete
 * each listed row through DataBean.delete and merge the per-row messages; clear feeds the
 * service-view rows into that same delete path.
 */
package com.dc.esb.rest.resource;

import com.dc.esb.monitor.impls.service.GlobalParam;
import com.dc.esb.monitor.impls.service.ServiceSystemSvc;
import com.dc.esb.monitor.impls.service.ServiceUtil;
import com.dc.esb.monitor.view.CommonValidator;
import com.dc.esb.monitor.view.monitor.DataBean;
import com.dc.esb.monitor.view.monitor.flowControl.faultmaintenance.FaultMaintenanceChainProvider;
import com.dc.esb.monitor.view.monitor.flowControl.faultmaintenance.FaultMaintenanceDataBean;
import com.dc.esb.monitor.view.util.CommonDBHelper;
import com.dc.esb.rest.util.Message;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.validation.constraints.NotNull;
import javax.ws.rs.DELETE;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

@Path("serviceFault")
public class ServiceFault {

    @GET
    @Path("getFault")
    @Produces(MediaType.TEXT_PLAIN)
    public String getAll(@QueryParam("serviceid") String serviceid) {
        // true selects the service view; getChannelFault passes false for the channel view.
        return Message.buildSuccessMessage(getData(true, serviceid));
    }

    @GET
    @Path("getChannelFault")
    @Produces(MediaType.TEXT_PLAIN)
    public String getChannelFault(@QueryParam("serviceid") String serviceid) {
        return Message.buildSuccessMessage(getData(false, serviceid));
    }

    private List<FaultMaintenanceDataBean> getData(boolean isServiceType, String serviceid) {
        // The map is both request and reply: db_ keys describe the operation, executestate starts
        // as "success", and the map returned by DataBean.query holds the result list under the
        // bean class's simple name.
        Map map = new HashMap();
        map.put("executestate", "success");
        map.put("db_mapclassname", "com.dc.esb.monitor.view.monitor.flowControl.faultmaintenance.FaultMaintenanceDataBean");
        map.put("db_operationtype", "select");
        map.put("db_tablename", "esb2_fault_prov");
        // Process the columns
        Map<String, String> processColumns = new HashMap<String, String>();
        // Only the keys name the selected columns; the values stay null for a select.
        processColumns.put("FaultType", null);
        processColumns.put("ServiceId", null);
        processColumns.put("FaultFlag", null);
        processColumns.put("Description", null);
        map.put("db_processcolumns", processColumns);
        map.put("db_sqlorderby", "ServiceId");
        // SQL Conditions
        Map<String, String> sqlConditions = new HashMap<String, String>();
        // The ServiceId condition is added only for a non-blank id, but the location condition is
        // always added, so results are limited to the location from getCurInLoc.
        if (!CommonValidator.isNull(serviceid)) {
            sqlConditions.put("ServiceId", serviceid);
        }
        sqlConditions.put("LOCATIONID", GlobalParam.getInstance().getCurInLoc());
        map.put("db_sqlconditions", sqlConditions);
        map = DataBean.query(FaultMaintenanceChainProvider.createFaultMaintenanceQueryChain(), map);
        List<FaultMaintenanceDataBean> temp = (List<FaultMaintenanceDataBean>) map.get("FaultMaintenanceDataBean");
        List<FaultMaintenanceDataBean> result = new ArrayList<FaultMaintenanceDataBean>();

        // For rows of types 1, 2, 3 and 4, the service view keeps types 1 and 2 and the channel
        // view keeps types 3 and 4.
        for (FaultMaintenanceDataBean bean : temp) {
            if (isServiceType) {
                // The service view takes every type except 3 and 4, which belong to the channel view.
                if (!bean.getFaultType().equals("3") && !bean.getFaultType().equals("4")) {
                    result.add(bean);
                }
            } else {
                if (bean.getFaultType().equals("3") || bean.getFaultType().equals("4")) {
                    result.add(bean);
                }
            }
        }

        return result;
    }

    @POST
    @Path("addFault")
    @Produces(MediaType.TEXT_PLAIN)
    public String addNew(@NotNull(message = "[data] param can not be null")
                         @FormParam("data") String data) {
        Gson gson = new Gson();
        FaultMaintenanceDataBean g = null;
        try {
            g = gson.fromJson(data, FaultMaintenanceDataBean.class);
            // Setting the validity flag to false makes save run its existence checks; the fault
            // flag is always stored as "1".
            g.setLocationId(GlobalParam.getInstance().getCurInLoc());
            g.SetServiceIdisValid(false);
            g.setFaultFlag("1");
        } catch (JsonSyntaxException e) {
            return Message.buildExceptionMessage(e);
        }

        // Only types 1 and 2 pass here; types 3 and 4 must come through addChannelFault.
        if (!"1".equals(g.getFaultType()) && !"2".equals(g.getFaultType())) {
            return Message.buildFieldMessage("faultType 非法");
        }

        return save(g);
    }

    @POST
    @Path("addChannelFault")
    @Produces(MediaType.TEXT_PLAIN)
    public String addChannelFault(@NotNull(message = "[data] param can not be null")
                                  @FormParam("data") String data) {
        Gson gson = new Gson();
        FaultMaintenanceDataBean g = null;
        try {
            g = gson.fromJson(data, FaultMaintenanceDataBean.class);
            g.setLocationId(GlobalParam.getInstance().getCurInLoc());
            g.SetServiceIdisValid(false);
            g.setFaultFlag("1");
        } catch (JsonSyntaxException e) {
            return Message.buildExceptionMessage(e);
        }

        // Only types 3 and 4 pass here, mirroring the channel view filter in getData.
        if (!"3".equals(g.getFaultType()) && !"4".equals(g.getFaultType())) {
            return Message.buildFieldMessage("faultType 非法");
        }
        return save(g);
    }

    /**
     * Validates and inserts one fault row, returning a Message string. When the bean is not marked
     * valid, the id is checked against the kind its type names: type 1 a service, type 2 a service
     * system, type 3 a channel system unless the id is "all" in any case, type 4 a channel. It
     * then rejects a row whose location, type and id already exist, rejects a type 2 id that is
     * also a service id, and finally inserts through the save chain, reading executestate,
     * warnmessage and errormessage from the returned map.
     */
    public String save(FaultMaintenanceDataBean dataBean) {
        String showMessage = "";
        String warnMessage = null;
        Map map;
        new ServiceUtil();
        if (!dataBean.getServiceIdisValid()) {
            String faultType = dataBean.getFaultType();
            // An empty type is treated as "1" only for these checks; the bean keeps its empty type
            // for the duplicate check and the insert.
            faultType = "".equals(faultType) ? "1" : faultType;
            String value = dataBean.getServiceId();
            if (faultType.equals("1")) {
                if (value.equals("")) {
                    return Message.buildFieldMessage("服务<" + value + ">不存在");
                } else if (ServiceUtil.getServiceByID(value) == null) {
                    return Message.buildFieldMessage("服务<" + value + ">不存在");
                }
            } else if (faultType.equals("2")) {
                boolean haserve = new ServiceSystemSvc().hasExsitsServiceSys(false, value);
                if (!haserve) {
                    return Message.buildFieldMessage("服务系统<" + value + ">不存在");
                }
            } else if (!"all".equalsIgnoreCase(value) && faultType.equals("3")) {
                boolean haschannel = new ServiceSystemSvc().hasExsitsServiceSys(true, value);
                if (!haschannel) {
                    return Message.buildFieldMessage("渠道<" + value + ">不存在");
                }
            }
            // This is a separate if rather than part of the else-if chain, but it only fires for
            // type "4", which no branch above handles.
            if (faultType.equals("4")) {
                boolean haslogicchannel = new ServiceSystemSvc().hasExsitsChannel(value);
                if (!haslogicchannel) {
                    return Message.buildFieldMessage("渠道系统<" + value + ">不存在");
                }
            }

        }
        // escapeSqlLiteral doubles quotes in the type and id, e.g. O'Neil becomes O''Neil, so each
        // value stays inside its quoted literal.
        String condition = " LocationId='" + GlobalParam.getInstance().getCurInLoc() + "' and FaultType='" + escapeSqlLiteral(dataBean.getFaultType()) + "' and ServiceId='" + escapeSqlLiteral(dataBean.getServiceId()) + "'";
        if (CommonDBHelper.recordExisted("ESB2_FAULT_PROV", condition)) {
            return Message.buildFieldMessage("记录已存在，不能添加");
        }
        // Runs after the duplicate check, so a service-system id that also names a service is
        // refused even when no such row exists yet.
        if(dataBean.getFaultType().equals("2") && ServiceUtil.getServiceByID(dataBean.getServiceId())!=null){
            return Message.buildFieldMessage("服务系统名称不能服务名称重名");
        }
        // A fresh map for the insert: processColumns holds the values to write, sqlConditions the
        // location, type and id key.
        map = new HashMap();
        map.put("executestate", "success");
        map.put("db_tablename", "ESB2_FAULT_PROV");

        // Process the columns
        Map<String, String> processColumns = new HashMap<String, String>();
        processColumns.put("FaultType", dataBean.getFaultType());
        processColumns.put("ServiceId", dataBean.getServiceId());
        processColumns.put("FaultFlag", dataBean.getFaultFlag());
        processColumns.put("Description", dataBean.getDescription());
        processColumns.put("LocationId", GlobalParam.getInstance().getCurInLoc());
        map.put("db_processcolumns", processColumns);

        // SQL Conditions
        Map<String, String> sqlConditions = new HashMap<String, String>();
        sqlConditions.put("FaultType", dataBean.getFaultType());
        sqlConditions.put("ServiceId", dataBean.getServiceId());
        sqlConditions.put("LocationId", GlobalParam.getInstance().getCurInLoc());
        map.put("db_sqlconditions", sqlConditions);
        map.put("db_operationtype", "insert");
        map = DataBean.save(FaultMaintenanceChainProvider.createFaultMaintenanceSaveChain(), map);
        warnMessage = (String) map.get("warnmessage");
        // A successful save appends any warning text; a failure reports the chain's errormessage
        // as a field message.
        if (map.get("executestate").toString().equals("success")) {
            showMessage = "保存成功!";
            if (warnMessage != null) {
                showMessage += "警告：" + "\n" + warnMessage;
            }
            return Message.buildSuccessMessage(showMessage);
        } else {
            showMessage = "保存失败，错误原因：" + "\n" + map.get("errormessage").toString();
            return Message.buildFieldMessage(showMessage);
        }
    }

    // Doubles single quotes so a value can sit inside a quoted SQL literal
    private static String escapeSqlLiteral(String value) {
        // null passes through as null.
        return value == null ? null : value.replace("'", "''");
    }

    @POST
    @Path("remove")
    @Produces(MediaType.TEXT_PLAIN)
    public String delete(@NotNull(message = "[data] param can not be null")
                         @FormParam("data") String data) {
        // Both remove endpoints share deleteData and neither checks fault type, so either one
        // removes rows of any type.
        return deleteData(data);
    }

    @POST
    @Path("removeChannel")
    @Produces(MediaType.TEXT_PLAIN)
    public String removeChannel(@NotNull(message = "[data] param can not be null")
                                @FormParam("data") String data) {
        return deleteData(data);
    }

    private String deleteData(String data) {
        FaultMaintenanceDataBean deletedDataBean = null;
        Gson gson = new Gson();
        List<FaultMaintenanceDataBean> selectedDataBeans = gson.fromJson(data,
                new TypeToken<List<FaultMaintenanceDataBean>>() {
                }.getType());
        String showMessage = "";
        String warnMessage = null;
        Map map;
        int warning = 0, success = 0;
        for (int i = 0; i < selectedDataBeans.size(); i++) {
            deletedDataBean = selectedDataBeans.get(i);
            // The flag is forced to "1", the value every add stores, so the delete condition
            // matches those rows whatever the client sent.
            deletedDataBean.setFaultFlag("1");
            map = new HashMap();
            map.put("executestate", "success");
            map.put("db_operationtype", "delete");
            map.put("db_tablename", "ESB2_FAULT_PROV");

            // SQL Conditions
            // Delete the record from the table
            Map<String, String> sqlConditions = new HashMap<String, String>();
            sqlConditions.put("FaultType", deletedDataBean.getFaultType());
            sqlConditions.put("ServiceId", deletedDataBean.getServiceId());
            sqlConditions.put("FaultFlag", deletedDataBean.getFaultFlag());
            sqlConditions.put("LocationId", GlobalParam.getInstance().getCurInLoc());
            map.put("db_sqlconditions", sqlConditions);

            // Each row gets its own delete call with no shared transaction, and a failure does not
            // stop the loop.
            map = DataBean.delete(FaultMaintenanceChainProvider.createFaultMaintenanceDeleteChain(), map);
            warnMessage = (String) map.get("warnmessage");
            // Maps the type code to a label for the message; an unknown code leaves it empty.
            String type = "";
            if (deletedDataBean.getFaultType().equals("3")) {
                type = "渠道系统";
            }
            if (deletedDataBean.getFaultType().equals("4")) {
                type = "渠道";
            }
            if (deletedDataBean.getFaultType().equals("1")) {
                type = "服务";
            }
            if (deletedDataBean.getFaultType().equals("2")) {
                type = "服务系统";
            }

            if (map.get("executestate").toString().equals("success")) {
                showMessage = showMessage + "删除成功：" + type + "=" + deletedDataBean.getServiceId() + "故障配置！" + "\n";
                if (warnMessage != null) {
                    showMessage += "警告：" + "\n" + warnMessage;
                }
                success++;
            } else {
                showMessage = showMessage + "删除失败：" + type + "=" + deletedDataBean.getServiceId()
                        + "故障配置，错误原因：" + "\n" + map.get("errormessage").toString() + "\n";
                warning++;
            }
        }
        // With two rows where one fails, warning and success are both 1 and a warn message
        // results; all failures give a field message, all successes a success message, and an
        // empty list gives the plain completion message.
        if (warning > 0 && success > 0) {
            return Message.buildWarnMessage(showMessage);
        } else if (warning > 0 && success == 0) {
            return Message.buildFieldMessage(showMessage);
        } else if (warning == 0 && success > 0) {
            return Message.buildSuccessMessage(showMessage);
        } else {
            return Message.buildSuccessMessage("删除完成！");
        }
    }

    @DELETE
    @Path("clear")
    @Produces(MediaType.TEXT_PLAIN)
    public String clear() {
        // Passing true selects every type except 3 and 4, so clear leaves channel-system and channel
        // rows in place.
        List<FaultMaintenanceDataBean> list = getData(true, null);
        // The beans are serialized back to JSON so clear can reuse deleteData unchanged.
        String jsonString = new Gson().toJson(list);
        return deleteData(jsonString);
    }


}
