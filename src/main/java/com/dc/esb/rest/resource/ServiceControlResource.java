/*
 * Exposes service access-control records over REST: a query that returns all records, optionally
 * filtered by service id; an add that parses one JSON record, checks its service and channel
 * against current lists and saves it; a remove that deletes a JSON list of records; and a clear
 * that deletes every fetched record. Add and remove both open a transaction from the shared
 * transaction manager, commit only when every write succeeded, roll back when an exception is
 * thrown, and close the transaction in a finally block. Every endpoint answers with a plain-text
 * string built by Message.
 */
package com.dc.esb.rest.resource;

import com.dc.esb.monitor.impls.beans.ServiceControl;
import com.dc.esb.monitor.impls.service.GlobalParam;
import com.dc.esb.monitor.impls.service.ServiceControlSvc;
import com.dc.esb.monitor.impls.service.ServiceUtil;
import com.dc.esb.monitor.transaction.TransactionManagerFactory;
import com.dc.esb.monitor.transaction.TransationException;
import com.dc.esb.monitor.transaction.interfaces.ITransaction;
import com.dc.esb.monitor.view.CommonValidator;
import com.dc.esb.rest.util.Message;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.util.List;

import javax.validation.constraints.NotNull;
import javax.ws.rs.DELETE;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

@Path("serviceControl")
public class ServiceControlResource {
    /**
     * One service instance per resource object, used by every endpoint below.
     */
    ServiceControlSvc controlService = new ServiceControlSvc();

    @GET
    @Path("getControl")
    @Produces(MediaType.TEXT_PLAIN)
    public String getAll(@QueryParam("serviceId") String serviceId) {
        // An empty ServiceControl is the query condition; the service id is set only when the
        // parameter is not null or blank by CommonValidator.isNull, otherwise the condition
        // carries no service id.
        ServiceControl serviceControl = new ServiceControl();
        if (!CommonValidator.isNull(serviceId)) {
            serviceControl.setServiceId(serviceId);
        }
        List<ServiceControl> list = controlService.getAllServiceControl(serviceControl);
        return Message.buildSuccessMessage(list);
    }

    @POST
    @Path("addControl")
    @Produces(MediaType.TEXT_PLAIN)
    public String addNew(@NotNull(message = "[data] param can not be null")
                         @FormParam("data") String data) {
        Gson gson = new Gson();
        ServiceControl g = null;
        try {
            // A JsonSyntaxException returns at once, before any validation or transaction.
            g = gson.fromJson(data, ServiceControl.class);
        } catch (JsonSyntaxException e) {
            return Message.buildExceptionMessage(e);
        }

        //参数合法性校验
        List<String> svcList = ServiceUtil.getSvc4ServiceControl(GlobalParam.getInstance().getCurOutLoc());
        // The service id must be in the list ServiceUtil returns for the location from
        // getCurOutLoc, and the channel id in the channel system list; either miss returns a field
        // message naming the id and nothing is written.
        if(!svcList.contains(g.getServiceId()))
            return Message.buildFieldMessage("服务<"+ g.getServiceId()+">不存在");
        List<String> chnList = ServiceUtil.getChannelSystemList();
        if(!chnList.contains(g.getChannelId()))
            return Message.buildFieldMessage("渠道系统<"+ g.getChannelId()+">不存在");
        ITransaction trans = null;

        try {
            // The transaction is opened before addServiceControl so the write can be committed or
            // rolled back as one unit.
            trans = TransactionManagerFactory.getInstance().getTransactionManager().newTransaction();
            boolean result = controlService.addServiceControl(g);
            // A false result returns a failure message with neither commit nor rollback; the
            // finally block still closes the transaction.
            if (result) {
                trans.commit();
                return Message.buildSuccessMessage("保存成功");
            } else {
                return Message.buildFieldMessage("保存失败");
            }
        } catch (Exception e) {
            // trans stays null if newTransaction itself threw, so rollback runs only for a created
            // transaction; if rollback throws, its message is returned instead of the original
            // error.
            try {
                if (trans != null)
                    trans.rollback();
            } catch (TransationException e1) {
                return Message.buildExceptionMessage(e1.getMessage());
            }
            return Message.buildExceptionMessage(e.getMessage());
        } finally {
            // A return inside finally replaces whatever try or catch returned, so a failing close
            // reports only the close error.
            try {
                if (trans != null)
                    trans.close();
            } catch (TransationException e) {
                return Message.buildExceptionMessage(e.getMessage());
            }
        }
    }

    @POST
    @Path("remove")
    @Produces(MediaType.TEXT_PLAIN)
    public String delete(@NotNull(message = "[data] param can not be null")
                         @FormParam("data") String data) {
        Gson gson = new Gson();
        // The TypeToken subclass carries the generic List type to Gson; this parse sits outside
        // the try, so its exceptions leave the method unhandled.
        List<ServiceControl> svcs = gson.fromJson(data,
                new TypeToken<List<ServiceControl>>() {
                }.getType());
        ITransaction trans = null;
        try {
            trans = TransactionManagerFactory.getInstance().getTransactionManager().newTransaction();
            // The loop stops at the first delete that returns false and reports its 1-based
            // position, e.g. a failure on index 2 reports the third record; that path skips both
            // commit and rollback, and finally only closes.
            for (int i = 0; i < svcs.size(); i++) {
                ServiceControl g = svcs.get(i);
                if (controlService.deleteServiceControl(g)) {
                    continue;
                }
                return Message.buildFieldMessage("第" + (i + 1) + "个,删除失败");
            }
            // Commit is reached only after every record's delete returned true.
            trans.commit();
            return Message.buildSuccessMessage("删除成功");
        } catch (Exception e) {
            try {
                if (trans != null) {
                    trans.rollback();
                }
            } catch (TransationException e1) {
                return Message.buildFieldMessage(e1.getMessage());
            }
            return Message.buildExceptionMessage(e.getMessage());
        } finally {
            try {
                if (trans != null) {
                    trans.close();
                }
            } catch (TransationException e) {
                return Message.buildFieldMessage(e.getMessage());
            }
        }
    }

    @DELETE
    @Path("clear")
    @Produces(MediaType.TEXT_PLAIN)
    public String clear() {
        try {
            // An empty condition fetches every record, which is then passed whole to
            // deleteALLServiceControl; no transaction is opened, and any exception becomes a
            // prefixed exception message.
            ServiceControl cond = new ServiceControl();
            List<ServiceControl> g = controlService.getAllServiceControl(cond);
            controlService.deleteALLServiceControl(g);
            return Message.buildSuccessMessage("清空服务访问控制配置成功");
        } catch (Exception e) {
            return Message.buildExceptionMessage("清空服务访问控制配置失败: " + e.getMessage());
        }
    }

}
