/*
 * Manages logic address mappings over REST under "addressMapping": filtered listing, removal by id
 * and creation. After a removal or a successful add, it takes the port from each affected logic
 * URL in IP:PORT form. It then notifies the container of every ProtocolBind whose lower-cased
 * config contains that port text. The mapping service is an instance field, and the logger is
 * static.
 */
package com.dc.esb.rest.resource;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.impls.beans.LogicAddressMapping;
import com.dc.esb.monitor.impls.beans.ProtocolBind;
import com.dc.esb.monitor.impls.pm.ProtocolBindSvc;
import com.dc.esb.monitor.impls.service.LogicAddressMappingSvc;
import com.dc.esb.monitor.transaction.TransactionManagerFactory;
import com.dc.esb.monitor.transaction.TransationException;
import com.dc.esb.monitor.transaction.interfaces.ITransaction;
import com.dc.esb.monitor.view.logicAddressMapingMng.LogicAddressMappingBean;
import com.dc.esb.rest.util.Message;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.util.ArrayList;
import java.util.List;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;
import javax.ws.rs.DELETE;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

import weblogic.auddi.util.uuid.UUID;

@Path("addressMapping")
public class AddressMappingResource {

	/**
	 * Shared by every method of this resource instance.
	 */
	LogicAddressMappingSvc logicSvc = new LogicAddressMappingSvc();
	private static final MyLog logger = MyLogHelper.getFactory().getLog(AddressMappingResource.class);

    /**
     * Both filters are optional. A missing one stays null on the example bean passed to
     * getAllLogicAddressMapping.
     */
    @GET
    @Path("getConfig")
    @Produces(MediaType.TEXT_PLAIN)
    public String getMapping(@QueryParam("clusterIdentify") String clusterIdentify,
                             @QueryParam("logicUrl") String logicUrl) {
        LogicAddressMapping bean = new LogicAddressMapping();
        bean.setClusterIdentify(clusterIdentify);
        bean.setLogicUrl(logicUrl);
        List<LogicAddressMapping> list = logicSvc.getAllLogicAddressMapping(bean);

        return Message.buildSuccessMessage(list);
    }

    /**
     * mappingId is a comma-separated list matched against all stored mappings. Unknown ids are
     * ignored unless none match at all. A repeated id, as in "m1,m1", adds the same mapping twice
     * to the delete list.
     */
    @DELETE
    @Path("remove")
    @Produces(MediaType.TEXT_PLAIN)
    public String delete(@NotNull(message = "[mappingId] param can not be null") @Size(min = 1, message = "The size of [mappingId] param must >1") @QueryParam("mappingId") String mappingId) {
        String mp[] = mappingId.split(",");
        List<LogicAddressMapping> delMapping = new ArrayList<LogicAddressMapping>();
        List<LogicAddressMapping> lists = logicSvc.getAllLogicAddressMapping(new LogicAddressMapping());
        for (String id : mp) {
            for (LogicAddressMapping la : lists) {
                if (la.getMappingId().equals(id)) {
                    delMapping.add(la);
                }
            }
        }

        if (delMapping.size() == 0) {
            return Message.buildFieldMessage("删除的数据不存在");
        }
        try {
            // The service returns null on success and an error text otherwise.
            String msg = logicSvc.deleteLogicAddressMapping(delMapping);
            if (msg != null) {
                return Message.buildExceptionMessage("删除逻辑地址映射失败" + msg);
            }

            //notify container
            ProtocolBindSvc svc = new ProtocolBindSvc();

            List<ProtocolBind> list = svc.getAllProtolcols();
            for (LogicAddressMapping g : delMapping) {
                String logicAddr = g.getLogicUrl();

                String port = logicAddr.split(":").length == 2 ? logicAddr.split(":")[1] : "";

                for (ProtocolBind bind : list) {
                    String config = bind.getConfig().toLowerCase();
                    // This is a substring test: port "80" also matches a config containing "8080".
                    if (config.contains(port)) {
                        logger.debug("LogicAddressMapping: config is " + config);
                        svc.notifyContainer(bind);
                        logger.debug(bind.getServerSide() + " notifyContainer success!");
                    }
                }
            }

        } catch (Exception e) {
            return Message.buildExceptionMessage(e.getMessage());
        }
        return Message.buildSuccessMessage("删除成功");
    }

    /**
     * Creates a mapping from JSON in "data". Malformed JSON is returned as an exception message,
     * and validate() returns null when the bean is acceptable.
     */
    @POST
    @Path("add")
    @Produces(MediaType.TEXT_PLAIN)
    public String add(@NotNull(message = "[data] param can not be null") @FormParam("data") String data) {
        Gson gson = new Gson();
        String msg = null;
        LogicAddressMapping mp = new LogicAddressMapping();
        try {
            mp = gson.fromJson(data, LogicAddressMapping.class);
        } catch (JsonSyntaxException e) {
            return Message.buildExceptionMessage(e);
        }
        LogicAddressMappingBean g = mp.toLogicAddressMappingBean();

        msg = g.validate();
        if (msg != null) {
            return Message.buildFieldMessage(msg);
        }
        ITransaction trans = null;
        try {
            trans = TransactionManagerFactory.getInstance().getTransactionManager().newTransaction();
            // A generated UUID becomes the mapping id and is also used as its name.
            g.setMappingId(UUID.uuidGen());
            g.setName(g.getMappingId());
            boolean flag = logicSvc.addLogicAddressMapping(g.toLogicAddressMapping());
            if (flag) {
                //notify container
                ProtocolBindSvc svc = new ProtocolBindSvc();

                List<ProtocolBind> list = svc.getAllProtolcols();
                String logicAddr = g.toLogicAddressMapping().getLogicUrl();
                String port = logicAddr.split(":").length == 2 ? logicAddr.split(":")[1] : "";
                // An unparsable port rolls back the transaction that the add ran in and returns a
                // format error.
                if ("".equals(port)) {
                    trans.rollback();
                    return Message.buildFieldMessage("解析源地址出错，请参照如下格式：IP:PORT");
                }
                for (ProtocolBind bind : list) {
                    String config = bind.getConfig().toLowerCase();
                    if (config.contains(port)) {
                        logger.debug("LogicAddressMapping: config is " + config);
                        svc.notifyContainer(bind);
                        logger.debug(bind.getServerSide() + " notifyContainer success!");
                    }
                }
            } else {
                trans.rollback();
                return Message.buildFieldMessage("保存失败");
            }
            // Commit runs only when the add succeeded.
            trans.commit();
        } catch (Exception e) {
            // If rollback itself fails, the message returned is that of the original exception e,
            // not of the rollback error.
            if (trans != null) {
                try {
                    trans.rollback();
                } catch (TransationException e1) {
                    logger.error(e, e);
                    return Message.buildExceptionMessage(e.getMessage());
                }
            }
            logger.error("Update Logic Address:", e);
            return Message.buildFieldMessage("保存失败");
        } finally {
            // A failing close returns from finally, which replaces any earlier return value,
            // including the success message.
            if (trans != null) {
                try {
                    trans.close();
                } catch (TransationException e) {
                    logger.error(e, e);
                    return Message.buildExceptionMessage(e.getMessage());
                }
            }
        }
        return Message.buildSuccessMessage("保存成功");
    }
}
