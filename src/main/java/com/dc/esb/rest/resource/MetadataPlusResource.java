/*
 * Exposes HTTP endpoints that clear, delete or add XML metadata records in the runtime database,
 * then push the same change to the running bus. Each endpoint first changes the database and only
 * then calls doNotify, so a failed notification leaves the database already changed. doNotify
 * sends one admin message to the outgoing location and then one to the incoming location, both
 * read from GlobalParam. It stops at the first location that does not report success. Every
 * outcome, including a caught exception, comes back as a plain-text string built by Message.
 */
package com.dc.esb.rest.resource;

import com.dc.esb.ESBNotifyHelper;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.impls.service.GlobalParam;
import com.dc.esb.monitor.view.runtimecfg.bean.EsbRuntimeFileInBean;
import com.dc.esb.monitor.view.runtimecfg.impls.EsbRuntimeDbOperateImpl;
import com.dc.esb.monitor.view.runtimecfg.interfaces.EsbRuntimeDbOperate;
import com.dc.esb.rest.util.Message;
import com.renribex.impls.esb.admin.ManagerFactory;
import com.renribex.interfaces.esb.admin.ICompInvoker;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.validation.constraints.NotNull;
import javax.ws.rs.DELETE;
import javax.ws.rs.FormParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@Path("/metadataPlus")
public class MetadataPlusResource {
    private static MyLog logger = MyLogHelper.getFactory().getLog(MetadataPlusResource.class);
    /**
     * Database access object shared by the three endpoints of this resource instance.
     */
    private EsbRuntimeDbOperate db = new EsbRuntimeDbOperateImpl();

    @Path("/clear")
    @DELETE
    @Produces(MediaType.TEXT_PLAIN)
    public String delete() {
        try {
            // The database is cleared before the bus is told, so a notification failure below
            // still leaves the stored metadata empty.
            boolean isSuccess = db.clearMetadata();
            if (!isSuccess) {
                return Message.buildFieldMessage("从数据库清空元数据失败");
            }
            // Clearing carries no payload, so an empty string is sent as the message body.
            if (!doNotify("clear", "")) {
                return Message.buildFieldMessage("清空元数据失败");
            }
        } catch (Exception e) {
            // Any exception from the database or the notification is turned into a response string
            // instead of propagating, with its toString text appended.
            return Message.buildExceptionMessage("清空元数据异常:" + e);
        }
        return Message.buildSuccessMessage("清空元数据成功 ");
    }

    /**
     * @uri /metadataPlus/remove
     * @params data, filename
     * @description 删除元数据
     */
    @Path("/remove")
    @POST
    @Produces(MediaType.TEXT_PLAIN)
    public String remove(@NotNull(message = "[data] param can not be null") @FormParam("data") String data,
                         @NotNull(message = "[filename] param can not be null") @FormParam("filename") String filename) {
        try {
            EsbRuntimeFileInBean bean = new EsbRuntimeFileInBean();
            bean.setFilename(filename);
            bean.setFileext("xml");
            bean.setFileblob(data.getBytes());
            List<EsbRuntimeFileInBean> list = new ArrayList<EsbRuntimeFileInBean>();
            list.add(bean);
            // The record is removed by file name alone, while the raw data is what the bus
            // receives in the notification.
            boolean isSuccess = db.deleteMetadata(filename);
            if (!isSuccess) {
                return Message.buildFieldMessage("从数据库删除元数据失败");
            }
            if (!doNotify("delete", data)) {
                return Message.buildFieldMessage("删除元数据失败");
            }
        } catch (Exception e) {
            return Message.buildExceptionMessage("删除元数据异常:" + e);
        }
        return Message.buildSuccessMessage("删除元数据成功 ");
    }

    /**
     * @uri /metadataPlus/append
     * @params data, filename, projectid
     * @description 新增元数据
     */
    @Path("/append")
    @POST
    @Produces(MediaType.TEXT_PLAIN)
    public String append(@NotNull(message = "[data] param can not be null") @FormParam("data") String data,
                         @NotNull(message = "[filename] param can not be null") @FormParam("filename") String filename, @FormParam("projectid") String projectid) {
        try {
            EsbRuntimeFileInBean bean = new EsbRuntimeFileInBean();
            bean.setFilename(filename);
            bean.setFileext("xml");
            // Stored as UTF-8 bytes, the same encoding doNotify uses for the message body, so the
            // stored copy and the notified copy carry identical bytes.
            bean.setFileblob(data.getBytes("UTF-8"));
            bean.setInoutside("all");
            // projectid has no NotNull constraint and may be null here.
            bean.setProjectid(projectid);
            List<EsbRuntimeFileInBean> list = new ArrayList<EsbRuntimeFileInBean>();
            list.add(bean);
            // The list holds one bean, so one metadata file is saved or updated per call.
            boolean isSuccess = db.saveOrUpdateRuntimeFile(null, "metadata", "metadata", list);
            if (!isSuccess) {
                return Message.buildFieldMessage("新增元数据入库失败");
            }
            // The notification runs only after the database write reports success.
            if (!doNotify("append", data)) {
                return Message.buildFieldMessage("新增元数据失败");
            }
        } catch (Exception e) {
            return Message.buildExceptionMessage("新增元数据异常:" + e);
        }
        return Message.buildSuccessMessage("新增元数据成功 ");
    }

    /**
     * Builds the admin message header; only MXSD_OPERATION varies, taking "clear", "delete" or
     * "append" from the callers above.
     */
    private Properties createHeader(String opt) {
            Properties prop = new Properties();
            prop.setProperty("MXSD_MSG_TYPE", "ADMIN_MESSAGE");
            prop.setProperty("MXSD_ADMIN_SUB_TYPE", "SERVICE_DEFINITION");
            prop.setProperty("MXSD_OPERATION", opt);
            prop.setProperty("MXSD_TARGET", "METADATA");
            return prop;
    }

    /**
     * Returns true only when both locations accept the message; the outgoing location is always
     * tried first.
     */
    public boolean doNotify(String opt, String data) {
        Properties head = createHeader(opt);
        // Starts as SUCCESS, so if encoding failed the check below would still pass for the first
        // location.
        byte[] result = ICompInvoker.SUCCESS;
        head.setProperty("MXSD_DISTINCT_TO", GlobalParam.getInstance().getCurOutLoc());
        try {
            // Java always supports UTF-8, so the catch below is not reached in practice.
            result = ManagerFactory.getManager().process(data.getBytes("UTF-8"), head);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // ESBNotifyHelper decides success from the returned bytes; on failure the incoming
        // location is never contacted.
        if (ESBNotifyHelper.isSuccess(result)) {
            logger.debug(GlobalParam.getInstance().getCurOutLoc() + " 通知成功");
        } else {
            logger.debug(GlobalParam.getInstance().getCurOutLoc() + " 通知失败");
            return false;
        }
        // A fresh header is built rather than reusing the object already passed to process, with
        // only the destination changed.
        head = createHeader(opt);
        head.setProperty("MXSD_DISTINCT_TO", GlobalParam.getInstance().getCurInLoc());
        try {
            result = ManagerFactory.getManager().process(data.getBytes("UTF-8"), head);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        if (ESBNotifyHelper.isSuccess(result)) {
            logger.debug(GlobalParam.getInstance().getCurInLoc() + " 通知成功");
        } else {
            logger.debug(GlobalParam.getInstance().getCurInLoc() + " 通知失败");
            return false;
        }

        return true;
    }
}
