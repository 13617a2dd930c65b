/*
 * Clears or appends interface-service relation data, first through the runtime database and then
 * by notifying the runtime locations. Both endpoints follow the same order: the database step runs
 * first, and only if it succeeds is doNotify called. doNotify sends an admin message built by
 * createHeader to the current out location and then to the current in location. The message body
 * comes from getbody, which wraps the bean's file bytes and project id into a one-element JSON
 * array. An endpoint reports success only when the database step and both notifications succeed.
 */
package com.dc.esb.rest.resource;

import com.dc.esb.ESBNotifyHelper;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.impls.service.GlobalParam;
import com.dc.esb.monitor.view.runtimecfg.bean.EsbRuntimeFileInBean;
import com.dc.esb.monitor.view.runtimecfg.impls.EsbRuntimeDbOperateImpl;
import com.dc.esb.monitor.view.runtimecfg.interfaces.EsbRuntimeDbOperate;
import com.dc.esb.rest.model.InterfaceServiceRelationModel;
import com.dc.esb.rest.util.Message;
import com.renribex.impls.esb.admin.ManagerFactory;
import com.renribex.interfaces.esb.admin.ICompInvoker;
import com.google.gson.Gson;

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
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

@Path("interfaceServiceRelation")
public class InterfaceServiceRelationResource {

    /**
     * One logger shared by all instances; it records each location's notify outcome at debug
     * level.
     */
    private static MyLog logger = MyLogHelper.getFactory().getLog(InterfaceServiceRelationResource.class);

    private EsbRuntimeDbOperate db = new EsbRuntimeDbOperateImpl();

    @DELETE
    @Path("clear")
    @Produces(MediaType.TEXT_PLAIN)
    public String delete(@QueryParam("projectid") String projectid) {
        try {
            // The clear call takes no project id, so projectid only reaches the notification body.
            boolean isSuccess = db.clearInterfaceServiceRelation();
            if (!isSuccess) {
                return Message.buildFieldMessage("从数据库清空接口服务关系失败");
            } else {
                // Only projectid is set, so getbody sees a null file blob and sends an empty body
                // string.
                EsbRuntimeFileInBean bean = new EsbRuntimeFileInBean();
                bean.setProjectid(projectid);
                if (doNotify("delete", getbody(bean))) {
                    return Message.buildSuccessMessage("清空接口服务关系成功 ");
                } else {
                    return Message.buildFieldMessage("清空接口服务关系失败");
                }
            }
        } catch (Exception e) {
            // Any exception, including one from the database or the manager, becomes an exception
            // message built from the exception's toString.
            return Message.buildExceptionMessage("清空接口服务关系异常:" + e);
        }
    }

    @POST
    @Path("append")
    @Produces(MediaType.TEXT_PLAIN)
    public String append(@NotNull(message = "[data] param can not be null") @FormParam("data") String data,
                         @NotNull(message = "[filename] param can not be null") @FormParam("filename") String filename,
                         @FormParam("projectid") String projectid) {
        try {
            EsbRuntimeFileInBean bean = new EsbRuntimeFileInBean();
            bean.setFilename(filename);
            bean.setFileext("xml");
            bean.setFileblob(data.getBytes("UTF-8"));
            bean.setInoutside("all");
            bean.setProjectid(projectid);
            List<EsbRuntimeFileInBean> list = new ArrayList<EsbRuntimeFileInBean>();
            list.add(bean);

            // The row is stored before notification, so a failed notification still leaves the
            // relation saved while the caller gets a failure message.
            boolean isSuccess = db.saveOrUpdateRuntimeFile(null, "relation", "relation", list);
            if (!isSuccess) {
                return Message.buildFieldMessage("新增接口服务关系入库失败");
            }
            if (doNotify("add", getbody(bean))) {
                return Message.buildSuccessMessage("新增接口服务关系成功 ");
            } else {
                return Message.buildFieldMessage("新增接口服务关系失败");
            }
        } catch (Exception e) {
            return Message.buildExceptionMessage("新增接口服务关系异常:" + e);
        }
    }

    /**
     * Builds a new Properties object for each call; doNotify adds the target location to it before
     * sending.
     */
    private Properties createHeader(String opt) {
        Properties prop = new Properties();
        prop.setProperty("MXSD_MSG_TYPE", "ADMIN_MESSAGE");
        prop.setProperty("MXSD_ADMIN_SUB_TYPE", "UPDATE_INTERFACE_SERVICE_RELATION");
        prop.setProperty("MXSD_OPERATION", opt);

        return prop;
    }

    /**
     * Contacts the out location first and the in location only if the out send succeeded. It
     * returns true only when both succeed; for example, if the out send fails, the in location is
     * never contacted and the result is false.
     */
    public boolean doNotify(String opt, String data) {
        Properties head = createHeader(opt);
        // UTF-8 is a charset every Java platform must support, so the catch blocks below do not
        // run in practice.
        byte[] result = ICompInvoker.SUCCESS;
        //发送至出程序
        head.setProperty("MXSD_DISTINCT_TO", GlobalParam.getInstance().getCurOutLoc());
        try {
            result = ManagerFactory.getManager().process(data.getBytes("UTF-8"), head);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        if (ESBNotifyHelper.isSuccess(result)) {
            logger.debug(GlobalParam.getInstance().getCurOutLoc() + " 通知成功");
            //发送入程序
            head = createHeader(opt);
            head.setProperty("MXSD_DISTINCT_TO", GlobalParam.getInstance().getCurInLoc());
            try {
                result = ManagerFactory.getManager().process(data.getBytes("UTF-8"), head);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            if (ESBNotifyHelper.isSuccess(result)) {
                logger.debug(GlobalParam.getInstance().getCurInLoc() + " 通知成功");
                return true;
            } else {
                logger.debug(GlobalParam.getInstance().getCurInLoc() + " 通知失败");
                return false;
            }
        }
        logger.debug(GlobalParam.getInstance().getCurOutLoc() + " 通知失败");
        return false;
    }
    /**
     * Decodes the file bytes as UTF-8, treating a null blob as empty, and pairs them with the
     * project id. Gson then serializes a one-element list, so the result is always a JSON array.
     * The empty string is returned only if decoding throws.
     */
    private String getbody(EsbRuntimeFileInBean bean){
        try {
            InterfaceServiceRelationModel m= new InterfaceServiceRelationModel();
            m.setBody(new String(bean.getFileblob()==null?new byte[0]:bean.getFileblob(),"utf-8"));
            m.setProjectid(bean.getProjectid());
            List<InterfaceServiceRelationModel> list= new ArrayList<InterfaceServiceRelationModel>();
            list.add(m);
            return new Gson().toJson(list).toString();
        } catch (UnsupportedEncodingException e) {
            if (logger.isErrorEnabled()) {
                e.printStackTrace();
            }
        }
        return "";
    }
}
