/*
 * Keeps interface definitions both in the runtime-file database and in the running ESB. Each
 * endpoint changes the database through EsbRuntimeDbOperate, then announces the change through
 * ManagerFactory's manager. The location field chooses whether the notice goes to GlobalParam's
 * current in location or its current out location. send and sendSg build the same admin header
 * set, and sendSg also adds MXSD_FROM from the node's first loop. Both go through doNotify, which
 * adds the destination and returns the raw reply.
 */
package com.dc.esb.rest.resource;

import com.dc.esb.ESBNotifyHelper;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.impls.service.GlobalParam;
import com.dc.esb.monitor.view.globalnodeMng.GlobalNodeSvc;
import com.dc.esb.monitor.view.runtimecfg.bean.EsbRuntimeFileInBean;
import com.dc.esb.monitor.view.runtimecfg.impls.EsbRuntimeDbOperateImpl;
import com.dc.esb.monitor.view.runtimecfg.interfaces.EsbRuntimeDbOperate;
import com.dc.esb.rest.model.LoopModel;
import com.dc.esb.rest.util.Message;
import com.renribex.impls.esb.admin.ManagerFactory;
import com.renribex.interfaces.esb.admin.ICompInvoker;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.validation.constraints.NotNull;
import javax.ws.rs.FormParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@Path("interfacePlus")
public class InterfacePlusResource {
    private static MyLog logger = MyLogHelper.getFactory().getLog(InterfacePlusResource.class);

    private EsbRuntimeDbOperate db = new EsbRuntimeDbOperateImpl();

    @POST
    @Path("delete")
    @Produces(MediaType.TEXT_PLAIN)
    public String delete(
            @NotNull(message = "[name] param can not be null") @FormParam("name") String name,
            @NotNull(message = "[location] param can not be null") @FormParam("location") String location,
            @NotNull(message = "[serviceid] param can not be null") @FormParam("serviceid") String serviceid) {
        try {
            // Exact, case-sensitive match on in; any other value, such as IN or out, selects the
            // current out location.
            String side = "in".equals(location) ? GlobalParam.getInstance().getCurInLoc() : GlobalParam.getInstance().getCurOutLoc();
            if (!db.deleteRuntimeFile(serviceid, name)) {
                return Message.buildFieldMessage("从数据库删除接口定义失败");
            }
            // The row is already deleted at this point; the notification carries an empty body,
            // and its boolean result does not change the reply.
            send("delete", name, side, "");
        } catch (Exception e) {
            return Message.buildExceptionMessage("删除接口定义异常:" + e);
        }
        return Message.buildSuccessMessage("删除接口定义成功 ");
    }

    @Path("add")
    @POST
    @Produces(MediaType.TEXT_PLAIN)
    public String add(
            @NotNull(message = "[name] param can not be null") @FormParam("name") String name,
            @NotNull(message = "[location] param can not be null") @FormParam("location") String location,
            @NotNull(message = "[content] param can not be null") @FormParam("content") String content,
            @NotNull(message = "[serviceid] param can not be null") @FormParam("serviceid") String serviceid,
            @FormParam("projectid") String projectid) {
        try {
            // The definition is stored as an xml runtime file named by name, with the content as
            // UTF-8 bytes; projectid may be null.
            EsbRuntimeFileInBean bean = new EsbRuntimeFileInBean();
            bean.setFilename(name);
            bean.setFileext("xml");
            bean.setInoutside(location);
            bean.setFileblob(content.getBytes("UTF-8"));
            bean.setProjectid(projectid);

            List<EsbRuntimeFileInBean> list = new ArrayList();
            list.add(bean);
            boolean isSuccess = db.saveOrUpdateRuntimeFile(serviceid, "busi", "interface", list);
            if (!isSuccess) {
                return Message.buildFieldMessage("新增接口定义到数据库失败");
            }

            // Checked case-insensitively after the row is saved: IN maps to the current in
            // location and Out to the current out location. Any other value returns an error with
            // the row already stored.
            if (location.equalsIgnoreCase("in")) {
                location = GlobalParam.getInstance().getCurInLoc();
            } else if (location.equalsIgnoreCase("out")) {
                location = GlobalParam.getInstance().getCurOutLoc();
            } else {
                return Message.buildExceptionMessage("location 参数非法:" + location);
            }

            if (!send("add", name, location, content)) {
                return Message.buildFieldMessage("新增接口定义失败");
            }
        } catch (Exception e) {
            return Message.buildExceptionMessage("新增接口定义异常:"+e);
        }
        return Message.buildSuccessMessage("新增接口定义成功 ");
    }

    public boolean send(String opt, String name, String location, String content) {
        Properties prop = new Properties();
        // The header marks an admin SERVICE_DEFINITION message for an INTERFACE target; opt names
        // the operation (add or delete from this class) and name names the definition.
        prop.setProperty("MXSD_MSG_TYPE", "ADMIN_MESSAGE");
        prop.setProperty("MXSD_ADMIN_SUB_TYPE", "SERVICE_DEFINITION");
        prop.setProperty("MXSD_OPERATION", opt);
        prop.setProperty("MXSD_TARGET", "INTERFACE");
        prop.setProperty("MXSD_DEFINITION_ENAME", name);
        byte[] result = null;
        try {
            result = doNotify(content.getBytes("UTF-8"), prop, location);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // Success needs a non-null reply that ESBNotifyHelper.isSuccess accepts; anything else
        // returns false.
        if (result != null && ESBNotifyHelper.isSuccess(result)) {
            logger.debug(location + " 通知成功");
            return true;
        }
        return false;
    }

    public boolean sendSg(String opt, String name, String location, String content, String nodeid) {
        Properties prop = new Properties();
        prop.setProperty("MXSD_MSG_TYPE", "ADMIN_MESSAGE");
        prop.setProperty("MXSD_ADMIN_SUB_TYPE", "SERVICE_DEFINITION");
        prop.setProperty("MXSD_OPERATION", opt);
        prop.setProperty("MXSD_TARGET", "INTERFACE");
        prop.setProperty("MXSD_DEFINITION_ENAME", name);
        GlobalNodeSvc gnSv = new GlobalNodeSvc();
        // Only the node's first current loop supplies MXSD_FROM; with no loops the header is left
        // out, and the message matches what send builds.
        List<LoopModel> looplist = gnSv.getCurrentLoopsInfo(nodeid);
        if (looplist.size() > 0) {
            String loopid = looplist.get(0).getLoopId();
            prop.setProperty("MXSD_FROM", loopid);
        }

        byte[] result = null;
        try {
            result = doNotify(content.getBytes("UTF-8"), prop, location);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        if (result != null && ESBNotifyHelper.isSuccess(result)) {
            logger.debug(location + " 通知成功");
            return true;
        }
        return false;
    }

    /**
     * Sets MXSD_DISTINCT_TO on the caller's Properties, so the passed header object is changed,
     * and returns the manager's raw reply.
     */
    private byte[] doNotify(byte[] body, Properties head, String location) {
        byte[] result = ICompInvoker.SUCCESS;
        head.setProperty("MXSD_DISTINCT_TO", location);
        result = ManagerFactory.getManager().process(body, head);
        return result;
    }
}
