/*
 * Exposes queue address records over JAX-RS under the queue path: listing, filtered query, add,
 * delete, update and a connectivity test, each answering with a text message built by Message. Add
 * and update fill a MyPAddress from form fields and hand it to the common data adapter, which
 * answers null on success or an error text. Delete, update and test look stored records up by ID
 * through DBProcessHelper. The class has no fields, so requests share nothing but the storage
 * layer behind these calls.
 */
package com.dc.esb.rest.resource;

import com.dc.esb.monitor.impls.DBProcessHelper;
import com.dc.esb.monitor.impls.service.PAddressSvc;
import com.dc.esb.monitor.impls.service.ServiceUtil;
import com.dc.esb.monitor.impls.util.DetectorTool;
import com.dc.esb.monitor.view.Util;
import com.dc.esb.monitor.view.serviceMng.MyPAddress;
import com.dc.esb.rest.util.Message;
import com.renribex.impls.esb.admin.config.beans.PAddress;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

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

/**
 * 队列接口
 *
 */
@Path("queue")
public class Queue {

    @GET
    @Path("getAllQueue")
    @Produces(MediaType.TEXT_PLAIN)
    public String getAllQueue() {
        // Reads the address list with the flag set to true and converts each stored PAddress into
        // the MyPAddress view type before it is wrapped as a success message.
        List<MyPAddress> list = MyPAddress.importPAddressList(ServiceUtil.getAddressList(true));
        return Message.buildSuccessMessage(list);
    }

    @GET
    @Path("queryQueue")
    @Produces(MediaType.TEXT_PLAIN)
    public String getQueue(@QueryParam("queuename") String queuename,
                           @QueryParam("locationdepend") String locationdepend,
                           @QueryParam("providerurl") String providerurl,
                           @QueryParam("connectionfactory") String connectionfactory,
                           @QueryParam("jndifactory") String jndifactory) {
        PAddressSvc pAddressSvc = new PAddressSvc();
        // Only filters the caller actually supplied go into the map; with no query parameters an
        // empty map reaches pAddressSvc.query. Insertion order does not matter for a HashMap.
        Map<String, String> conditions = new HashMap<>();
        if (!Util.isNull(queuename)) {
            conditions.put("queuename", queuename);
        }
        if (!Util.isNull(locationdepend)) {
            conditions.put("locationdepend", locationdepend);
        }
        if (!Util.isNull(jndifactory)) {
            conditions.put("jndifactory", jndifactory);
        }
        if (!Util.isNull(providerurl)) {
            conditions.put("providerurl", providerurl);
        }
        if (!Util.isNull(connectionfactory)) {
            conditions.put("connectionfactory", connectionfactory);
        }
        // The query result goes through the same MyPAddress conversion as getAllQueue, so both
        // endpoints return records of one shape.
        return Message.buildSuccessMessage(MyPAddress.importPAddressList(pAddressSvc.query(conditions)));
    }


    /**
     * The bean-validation annotations cap queuename at 20 characters and the URL and factory
     * fields at 100. The two booleans fall back to true and false when the form omits them.
     */
    @POST
    @Path("addNewQueue")
    @Produces(MediaType.TEXT_PLAIN)
    public String AddNewQueue(
            @NotNull(message = "[queuename] param can not be null") @Size(min = 1, max = 20, message = "The size of [queuename] param must between 1 and 20") @FormParam("queuename") String queuename,
            @FormParam("locationdepend") @DefaultValue("true") boolean locationdepend,
            @NotNull(message = "[providerurl] param can not be null") @Size(min = 1, max = 100, message = "The size of [providerurl] param must between 1 and 100") @FormParam("providerurl") String providerurl,
            @NotNull(message = "[connectionfactory] param can not be null") @Size(min = 1, max = 100, message = "The size of [connectionfactory] param must between 1 and 100") @FormParam("connectionfactory") String connectionfactory,
            @NotNull(message = "[jndifactory] param can not be null") @Size(min = 1, max = 100, message = "The size of [jndifactory] param must between 1 and 100") @FormParam("jndifactory") String jndifactory,
            @FormParam("batchMessage") @DefaultValue("false") boolean batchMessage) {
        MyPAddress addr = new MyPAddress();
        addr.setName(queuename);
        // Records created here are always marked logical.
        addr.setLogic(true);
        // The boolean is stored as its text form, "true" or "false", which is what updateQueue
        // later compares against.
        addr.setLocationDepend(String.valueOf(locationdepend));
        addr.setProviderURL(providerurl);
        addr.setQueueConnFactory(connectionfactory);
        addr.setJNDIContextFactory(jndifactory);
        addr.setBatchMessage(batchMessage);

        // A null answer from addIPAddress means the address was stored; any other value is the
        // error text returned to the caller.
        String errorMsg = Util.getCommonDataAdpt().addIPAddress(addr.toPAddress());
        if (errorMsg == null)
            return Message.buildSuccessMessage("队列新增成功");
        else
            return Message.buildFieldMessage(errorMsg);
    }

    @DELETE
    @Path("deleteQueue")
    @Produces(MediaType.TEXT_PLAIN)
    public String deleteQueue(@NotNull(message = "[id] param can not be null") @QueryParam("id") String id) {
        // Several IDs may be sent comma-separated, for example "7,9". Java's split drops trailing
        // empty pieces, so "7,9," still yields two IDs.
        String[] svcs = id.split(",");
        // Every ID is checked before anything is removed, so one unknown ID leaves all queues
        // untouched.
        for (int index = 0; index < svcs.length; index++) {
            PAddress addr = DBProcessHelper.getAddrByID(svcs[index]);
            if (addr == null)
                return Message.buildWarnMessage("id为" + id + "的队列不存在");
        }
        // Deletion runs in request order and stops at the first failure. Queues already removed
        // stay removed.
        for (int i = 0; i < svcs.length; i++) {
            MyPAddress addr = new MyPAddress();
            addr.setID(svcs[i]);
            String errorMsg = Util.getCommonDataAdpt().removeIPAddress(addr.getPAddress());
            // The position reported is 1-based: if the second of "7,9" fails, the message names
            // queue 2.
            if (errorMsg != null)
                return Message.buildFieldMessage("第" + (i + 1) + "个队列删除失败：" + errorMsg);
        }
        // The count comes from the number of IDs split from the request, which equals the number
        // deleted once the loop finishes.
        return Message.buildSuccessMessage(svcs.length + "个队列全部删除成功");
    }

    @POST
    @Path("updateQueue")
    @Produces(MediaType.TEXT_PLAIN)
    public String updateQueue(
            @NotNull(message = "[id] param can not be null") @FormParam("id") String id,
            @NotNull(message = "[queuename] param can not be null") @Size(min = 1, max = 20, message = "The size of [queuename] param must between 1 and 20") @FormParam("queuename") String queuename,
            @FormParam("locationdepend") @DefaultValue("true") boolean locationdepend,
            @NotNull(message = "[providerurl] param can not be null") @Size(min = 1, max = 100, message = "The size of [providerurl] param must between 1 and 100") @FormParam("providerurl") String providerurl,
            @NotNull(message = "[connectionfactory] param can not be null") @Size(min = 1, max = 100, message = "The size of [connectionfactory] param must between 1 and 100") @FormParam("connectionfactory") String connectionfactory,
            @NotNull(message = "[jndifactory] param can not be null") @Size(min = 1, max = 100, message = "The size of [jndifactory] param must between 1 and 100") @FormParam("jndifactory") String jndifactory,
            @FormParam("batchMessage") @DefaultValue("false") boolean batchMessage) {
        MyPAddress addr = new MyPAddress();
        addr.setID(id);
        addr.setLogic(true);
        addr.setName(queuename);
        addr.setLocationDepend(String.valueOf(locationdepend));
        addr.setProviderURL(providerurl);
        addr.setQueueConnFactory(connectionfactory);
        addr.setJNDIContextFactory(jndifactory);
        addr.setBatchMessage(batchMessage);
        // The stored record is read before update runs, so oAddr still holds the old
        // location-depend value for the comparison below.
        PAddress oAddr = DBProcessHelper.getAddrByID(addr.getID());

        String errorMsg = Util.getCommonDataAdpt().update(addr);
        if (errorMsg == null) {
            // A changed location-depend setting returns a warning, not a success message, asking
            // for a restart of the core router and the matching container before the new value
            // applies.
            if (!addr.getLocationDepend().equals(oAddr.getLocationDepend())) {
                return Message.buildWarnMessage("请重启核心路由和对应容器，新配置才能生效");
            } else
                return Message.buildSuccessMessage("修改队列信息成功");
        } else
            return Message.buildFieldMessage(errorMsg);
    }

    @GET
    @Path("testQueue")
    @Produces(MediaType.TEXT_PLAIN)
    public String TestQueue(
            @NotNull(message = "[id] param can not be null") @QueryParam("id") String id
    ) {
        PAddress addr = DBProcessHelper.getAddrByID(id);
        if (addr == null)
            return Message.buildWarnMessage("该队列不存在");
        DetectorTool detectorTool = new DetectorTool();
        // jms runs the connectivity check against the stored address; only its boolean result is
        // used.
        boolean flag = detectorTool.jms(addr);
        // Both outcomes go through buildSuccessMessage; only the text tells a passed test from a
        // failed one.
        if (flag)
            return Message.buildSuccessMessage("队列[" + addr.getName() + "]测试成功");
        else
            return Message.buildSuccessMessage("队列[" + addr.getName() + "]测试失败");
    }

}
