/*
 * Exposes REST endpoints under "protocol" to list, check, add, update, delete, start, stop and
 * re-send protocol bindings, each backed by a newly created ProtocolBindSvc. Input JSON is turned
 * into ProtocolBind by Json2XmlUtil, and output JSON is built with Gson and Xml2JsonUtil. Add and
 * broadcast both go through sendTo, which records a LOCATION mapping, queues the binding on the
 * ProtocolManager singleton and asks it to notify the container. On success, sendTo re-binds the
 * mapping and notifies the request and response adapter templates. Start, stop and broadcast
 * accept only the current in- or out-location as a target.
 */
package com.dc.esb.rest.resource;

import com.dc.esb.monitor.impls.beans.AdapterTemplate;
import com.dc.esb.monitor.impls.beans.ProtocolBind;
import com.dc.esb.monitor.impls.beans.ProtocolMapping;
import com.dc.esb.monitor.impls.beans.ResultDetail;
import com.dc.esb.monitor.impls.pm.BindingObject;
import com.dc.esb.monitor.impls.pm.ProtocolBindSvc;
import com.dc.esb.monitor.impls.pm.ProtocolManager;
import com.dc.esb.monitor.impls.service.AdapterTemplateSvc;
import com.dc.esb.monitor.impls.service.GlobalParam;
import com.dc.esb.monitor.interfaces.IProtocolMapping;
import com.dc.esb.rest.util.Json2XmlUtil;
import com.dc.esb.rest.util.JsonFormatTool;
import com.dc.esb.rest.util.Message;
import com.dc.esb.rest.util.Xml2JsonUtil;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

@Path("protocol")
public class Protocol {

    /**
     * This instance field is assigned by add and update before they use it; every other method
     * creates a local service instead.
     */
    private ProtocolBindSvc svc;

    /**
     * 获得所有协议
     */
    @GET
    @Path("getAllProtocol")
    @Produces(MediaType.TEXT_PLAIN)
    public String getAllProtocols() {
        ProtocolBindSvc svc = new ProtocolBindSvc();
        List<ProtocolBind> binds = svc.getAllProtolcols();
        JsonArray pro = new JsonArray();
        // "total" is the number of bindings; "rows" holds the same JsonArray filled by the loop
        // below, so adding it before filling still yields the full list.
        JsonObject obj = new JsonObject();
        obj.addProperty("total", binds.size());
        obj.add("rows", pro);
        for (ProtocolBind bind : binds) {
            JsonObject obj1 = new JsonObject();
            // Each binding is converted into a new JsonObject by Xml2JsonUtil and appended to
            // rows.
            pro.add(Xml2JsonUtil.protocolXML2JSON(obj1, bind));
        }
        // The result is pretty-printed with tab indentation instead of being wrapped by Message as
        // the other endpoints do.
        return JsonFormatTool.formatJson(obj.toString(), "\t");
    }

    @GET
    @Path("getProtocolByName")
    @Produces(MediaType.TEXT_PLAIN)
    public String getProtocolByName(
            @NotNull(message = "[protocolId] param can not be null")
            @QueryParam("protocolId") String protocolId,
            @NotNull(message = "[projectid] param can not be null")
            @QueryParam("projectid") String projectid
    ) {
        ProtocolBindSvc svc = new ProtocolBindSvc();
        List<ProtocolBind> binds = svc.getAllProtolcols();
        // This is a linear scan over all bindings that needs both protocol id and project id to
        // match, so the same protocol id under another project is reported as absent.
        for (ProtocolBind bind : binds) {
            if (protocolId.equals(bind.getProtocolId())
                    && projectid.equals(bind.getProjectid())
                    ) {
                return Message.buildSuccessMessage(protocolId + " 协议存在");
            }
        }
        return Message.buildFieldMessage(protocolId + " 协议不存在");
    }

    @POST
    @Path("addProtocol")
    @Produces(MediaType.TEXT_PLAIN)
    public String add(
            @NotNull(message = "[data] param can not be null")
            @FormParam("data") String data
    ) {
        try {
            ProtocolBind bind = Json2XmlUtil.protocolJSON2XML(data);
            svc = new ProtocolBindSvc();
            String msg = null;
            // Locations are contacted only after the binding has been stored successfully; if
            // storing fails, no location is notified.
            if (svc.addProtocol(bind)) {
                // Failure text from every location is accumulated in msg, so any failed location
                // yields a warning.
                List<String> locations = bind.getLocations();
                // Each of the binding's locations gets its own sendTo call, and a non-null return
                // is failure text.
                for (String loc : locations) {
                    String m = this.sendTo(bind, loc);
                    if (m != null) {
                        msg = (msg == null ? "" : msg) + m;
                    }
                }
                // The stored binding is kept even when a notification fails; that case is reported
                // as a warning rather than a failure.
                if (msg == null) {
                    return Message.buildSuccessMessage("新增协议[" + bind.getProtocolId() + "]成功,通知容器成功");
                } else {
                    return Message.buildWarnMessage("新增协议[" + bind.getProtocolId() + "]成功,通知容器失败");
                }
            }
            return Message.buildFieldMessage("新增协议[" + bind.getProtocolId() + "]失败," + msg);

        } catch (Exception e) {
            return Message.buildExceptionMessage(e);
        }
    }

    @POST
    @Path("updateProtocol")
    @Produces(MediaType.TEXT_PLAIN)
    public String update(
            @NotNull(message = "[data] param can not be null")
            @FormParam("data") String data
    ) {
        try {
            ProtocolBind bind = Json2XmlUtil.protocolJSON2XML(data);
            svc = new ProtocolBindSvc();
            String msg = null;
            // Only the stored binding is updated here; this method makes no sendTo call, and
            // broadcastProtocol can push the change to a location afterwards.
            if (svc.updateProtocol(bind)) {
                return Message.buildSuccessMessage("更新协议[" + bind.getProtocolId() + "]成功,通知容器成功");
            }
            return Message.buildFieldMessage("更新协议[" + bind.getProtocolId() + "]失败," + msg);
        } catch (Exception e) {
            return Message.buildExceptionMessage(e);
        }
    }

    @GET
    @Path("deleteProtocol")
    @Produces(MediaType.TEXT_PLAIN)
    public String delete(
            @NotNull(message = "[id] param can not be null")
            @QueryParam("id") String id,
            @NotNull(message = "[projectid] param can not be null")
            @QueryParam("projectid") String projectid
    ) {
        try {
            ProtocolBindSvc svc = new ProtocolBindSvc();
            List<String> list = new ArrayList<>();

            // The id parameter is a comma-separated list, so "a,b" becomes [a, b] and both ids are
            // deleted within projectid in one svc.delete call, with svc.getMessage giving the
            // reason on failure.
            for (String p : id.split(",")) {
                list.add(p);
            }
            if (svc.delete(projectid, list)) {
                return Message.buildSuccessMessage("删除协议成功");
            } else {
                return Message.buildFieldMessage("删除协议失败," + svc.getMessage());
            }
        } catch (Exception e) {
            return Message.buildExceptionMessage(e);
        }

    }

    @GET
    @Path("startProtocol")
    @Produces(MediaType.TEXT_PLAIN)
    public String start(
            @NotNull(message = "[id] param can not be null")
            @QueryParam("id") @Size(min = 1,
            message = "The size of [name] param must >=1") String id,
            @NotNull(message = "[location] param can not be null")
            @Size(min = 1,
            message = "The size of [location] param must >=1")
            @QueryParam("location") String location
    ) {
        ProtocolBindSvc svc = new ProtocolBindSvc();
        List<String> locations = new ArrayList<>();
        // Each comma-separated location must equal the current in- or out-location. The first one
        // that matches neither aborts the request before anything is started, so "in,x" fails on x
        // even though "in" is valid.
        for (String lo : location.split(",")) {
            if (!GlobalParam.getInstance().getCurInLoc().equals(lo) &&
                    !GlobalParam.getInstance().getCurOutLoc().equals(lo)) {
                return Message.buildFieldMessage("location: " + lo + " 不是一个合法的节点");
            }
            locations.add(lo);
        }
        if(svc.startProtocol(locations, id)) {
            return Message.buildSuccessMessage(id + " 启动成功");
        }else {
            return Message.buildFieldMessage(id + " 启动失败," + svc.getMessage());
        }
    }

    @GET
    @Path("stopProtocol")
    @Produces(MediaType.TEXT_PLAIN)
    public String stop(
            @NotNull(message = "[id] param can not be null")
            @QueryParam("id") @Size(min = 1,
            message = "The size of [name] param must >=1") String id,
            @NotNull(message = "[location] param can not be null")
            @Size(min = 1,
            message = "The size of [location] param must >=1")
            @QueryParam("location") String location
    ) {
        ProtocolBindSvc svc = new ProtocolBindSvc();
        List<String> locations = new ArrayList<>();
        // Validation is the same as in start, so no stop is attempted unless every listed location
        // is valid.
        for (String lo : location.split(",")) {
            if (!GlobalParam.getInstance().getCurInLoc().equals(lo) &&
                    !GlobalParam.getInstance().getCurOutLoc().equals(lo)) {
                return Message.buildFieldMessage("location: " + lo + " 不是一个合法的节点");
            }
            locations.add(lo);
        }
        if(svc.stopProtocol(locations, id)) {
            return Message.buildSuccessMessage(id + " 停止成功");
        }else {
            return Message.buildFieldMessage(id + " 停止失败," + svc.getMessage());
        }
    }

    @GET
    @Path("broadcastProtocol")
    @Produces(MediaType.TEXT_PLAIN)
    public String notifyContainer(
            @NotNull(message = "[id] param can not be null")
            @QueryParam("id") @Size(min = 1,
            message = "The size of [name] param must >=1") String id,
            @NotNull(message = "[location] param can not be null")
            @Size(min = 1,
            message = "The size of [location] param must >=1")
            @QueryParam("location") String location
    ) {
        ProtocolBindSvc svc = new ProtocolBindSvc();
        List<ProtocolBind> binds = svc.getAllProtolcols();
        ProtocolBind bind = null;
        // The scan has no break, so if several bindings share the id the last one is used; the
        // project id is not compared here.
        for (ProtocolBind b : binds) {
            if (b.getProtocolId().equals(id)) {
                bind = b;
            }
        }
        if (bind != null) {
            // Here location is a single value, not split on commas, and must match the in- or
            // out-location exactly.
            if (!GlobalParam.getInstance().getCurInLoc().equals(location) &&
                    !GlobalParam.getInstance().getCurOutLoc().equals(location)) {
                return Message.buildFieldMessage("location: " + location + " 不是一个合法的节点");
            }
            String msg = sendTo(bind, location);
            if (msg == null) {
                return Message.buildSuccessMessage("协议[" + bind.getProtocolId() + "]下发成功");
            } else {
                return Message.buildWarnMessage("协议[" + bind.getProtocolId() + "]下发失败," + msg);
            }
        } else {
            return Message.buildFieldMessage("id 为:" + id + "的协议不存在");
        }
    }

    /**
     * Pushes one binding to one location and returns null on full success, or accumulated failure
     * text otherwise; add and broadcastProtocol both rely on this contract.
     */
    public String sendTo(ProtocolBind bind, String location) {
        String msg = null;
        ProtocolBindSvc svc = new ProtocolBindSvc();
        com.dc.esb.monitor.view.configMng.protocolmng.Protocol p = bind.toViewObject();
        // The mapping ties the protocol to the location as type SERVICE with map type LOCATION,
        // using the location as service id and an empty version.
        IProtocolMapping map = new ProtocolMapping();
        map.setProtocolId(p.getId());
        map.setLocation(location);
        map.setSType("SERVICE");
        map.setVersion("");
        map.setServiceId(location);
        map.setMapType("LOCATION");
        // The existing binding for this mapping is released before the container is notified, and
        // it is bound again only if that notification succeeds.
        svc.releaseBind(map);

        ProtocolManager manager = ProtocolManager.getInstance();
        // The manager is marked dirty and the binding object is queued under "update_protocol"
        // before doNotifyContainer is called.
        manager.setDirty(true);
        BindingObject obj = new BindingObject();
        obj.setServiceid(location);
        obj.setSType("LOCATION");
        obj.setLocation(location);
        obj.setProtocolid(p.getId());
        //将协议绑定对象放入通知队列
        manager.pushItem(obj, "update_protocol");
        // falg records whether the container accepted the update; it gates both the re-bind and
        // the adapter-template notifications.
        boolean falg = false;
        if (manager.doNotifyContainer()) {
            // The location is added to the view object's location list if it is absent; a null
            // list is replaced by an empty one first.
            if (p.getLocations() == null) {
                p.setLocations(new ArrayList<>());
            }
            if (!p.getLocations().contains(location)) {
                p.getLocations().add(location);
            }
            svc.bind(map);
            falg = true;
        } else {
            // For a reported failure, each failure message becomes its own line in msg; any other
            // unsuccessful result is reported as a timeout.
            ResultDetail retDetail = manager.getReturnDetail();
            if (retDetail.isFailure()) {
                List<String> l1 = retDetail.getFailureMsg();
                for (String st : l1) {
                    msg = (msg == null ? "" : msg) + "协议下发到容器失败:[" + st + "],容器可能无法启动协议\n";
                }
            } else {
                msg = (msg == null ? "" : msg) + "通知容器超时,协议下发到容器失败\n";
            }
        }
        // Adapter templates are notified only after a successful container update. The request and
        // response adapters are each looked up by name within the binding's project, skipped when
        // blank or not found, and any doNotify text is appended to msg.
        if (falg) {
            AdapterTemplateSvc templateService = new AdapterTemplateSvc();
            String reqAdp = p.getRequestAdapter();
            String respAdp = p.getResponseAdaprer();
            AdapterTemplate temp = new AdapterTemplate();
            if (reqAdp != null && !"".equals(reqAdp)) {
                temp = templateService.query(reqAdp, bind.getProjectid());
                if (temp != null) {
                    String m = templateService.doNotify(temp);
                    if (m != null) {
                        msg = (msg == null ? "" : msg) + m;
                    }
                }
            }
            if (respAdp != null && !"".equals(respAdp)) {
                temp = templateService.query(respAdp, bind.getProjectid());
                if (temp != null) {
                    String m = templateService.doNotify(temp);
                    if (m != null) {
                        msg = (msg == null ? "" : msg) + m;
                    }
                }
            }

        }
        // A null result means the container and every adapter template that was found were
        // notified without error.
        return msg;
    }

}
