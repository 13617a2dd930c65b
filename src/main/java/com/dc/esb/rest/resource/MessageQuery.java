/*
 * Exposes REST endpoints under messageQuery that read stored messages and their sub-messages
 * through MessageQueryDBImp and send store-forward admin commands to a node. The read endpoints
 * attach each message's sub-message list, looked up by the message id, before serializing. resend
 * and stopForward both first confirm that the message and the sub-message exist and take the
 * forward node from the sub-message rows. They then pack the sub id into a CompositeData request,
 * submit it with header properties through the manager's process call and map the byte reply to
 * success, failure or no response.
 */
package com.dc.esb.rest.resource;

import com.dc.eai.data.CompositeData;
import com.dc.eai.data.Field;
import com.dc.eai.data.FieldAttr;
import com.dc.eai.data.FieldType;
import com.dc.esb.monitor.impls.util.NewConvertUtil;
import com.dc.esb.monitor.view.CommonValidator;
import com.dc.esb.monitor.view.DataTable;
import com.dc.esb.monitor.view.topic.messageQuery.MessageBean;
import com.dc.esb.monitor.view.topic.messageQuery.MessageQueryDBImp;
import com.dc.esb.monitor.view.topic.messageQuery.SubMessageBean;
import com.dc.esb.rest.util.Message;
import com.renribex.impls.esb.admin.ManagerFactory;
import com.renribex.interfaces.esb.admin.ICompInvoker;

import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import javax.validation.constraints.NotNull;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

import org.apache.commons.lang.StringUtils;

@Path("messageQuery")
public class MessageQuery {
    @GET
    @Path("getMessage")
    @Produces(MediaType.TEXT_PLAIN)
    public String getMessage(@NotNull(message = "[pubjourid] param can not be null") @QueryParam("pubjourid") String pubjourid) {
        // Loads the messages for one pubjourid and fetches each one's sub-messages with a separate
        // query keyed by the message id, so n messages cost n+1 lookups.
        List<MessageBean> msgBeans = MessageQueryDBImp.getInstance().getAllData(pubjourid);
        List<SubMessageBean> subMsgBean = null;
        for (MessageBean msgBean : msgBeans) {
            subMsgBean = MessageQueryDBImp.getInstance().getAllSubData(msgBean.getId());
            msgBean.setSubMessageBean(subMsgBean);
        }
        return Message.buildSuccessMessage(msgBeans);
    }

    @GET
    @Path("getAllMessage")
    @Produces(MediaType.TEXT_PLAIN)
    public String getAllMessage() {
        // Same as getMessage, except that getAllData receives null in place of a pubjourid.
        List<MessageBean> msgBeans = MessageQueryDBImp.getInstance().getAllData(null);
        List<SubMessageBean> subMsgBean = null;
        for (MessageBean msgBean : msgBeans) {
            subMsgBean = MessageQueryDBImp.getInstance().getAllSubData(msgBean.getId());
            msgBean.setSubMessageBean(subMsgBean);
        }

        return Message.buildSuccessMessage(msgBeans);
    }

    @GET
    @Path("resend")
    @Produces(MediaType.TEXT_PLAIN)
    public String resend(@NotNull(message = "[pubjourid] param can not be null") @QueryParam("pubjourid") String pubjourid,
                         @NotNull(message = "[id] param can not be null") @QueryParam("id") String id) {
        // The request goes ahead only if pubjourid returns at least one message and id returns at
        // least one sub-message.
        List<MessageBean> msgBeans = MessageQueryDBImp.getInstance().getAllData(pubjourid);
        if (0 == msgBeans.size())
            return Message.buildFieldMessage("消息不存在");
        List<SubMessageBean> subMsgBeans = MessageQueryDBImp.getInstance().getAllSubData(id);
        if (0 == subMsgBeans.size())
            return Message.buildFieldMessage("消息对应的id不存在");

        String forwardnode = "";
        // Every sub-message row must have a non-empty default node, or the request is refused.
        // After the loop, forwardnode holds the last row's node, and that node becomes the
        // destination.
        for (SubMessageBean subMsgBean : subMsgBeans) {
            forwardnode = subMsgBean.getDefautlNode();
            if (CommonValidator.isNull(forwardnode))
                return Message.buildFieldMessage("转发节点不能为空!");
        }

        CompositeData cd = new CompositeData();
        // The sub id goes into a string field declared with length 10 and named subid, and
        // NewConvertUtil packs the structure into the request bytes.
        Field subidField = new Field(new FieldAttr(FieldType.FIELD_STRING, 10));
        subidField.setValue(id);
        cd.addField("subid", subidField);
        NewConvertUtil cu = new NewConvertUtil();
        byte[] req = cu.pack(cd);
        // The headers address the forward node and mark the request as an admin store-forward
        // command. MXSD_OPERATOR_TYPE selects the action: resend here, stop in stopForward.
        Properties appHeaders = new Properties();
        appHeaders.setProperty("MXSD_DISTINCT_TO", forwardnode);
        appHeaders.setProperty("MXSD_MSG_TYPE", "ADMIN_MESSAGE");
        appHeaders.setProperty("MXSD_ADMIN_SUB_TYPE", "STOREFORWARD");
        appHeaders.setProperty("MXSD_OPERATOR_TYPE", "resend");
        byte[] ret = ManagerFactory.getManager().process(req, appHeaders);
        // The reply is compared by content against ICompInvoker.SUCCESS and ICompInvoker.FAILED. A
        // null reply or any other bytes is reported as the node not responding.
        if (ret != null && Arrays.equals(ICompInvoker.SUCCESS, ret)) {
            return Message.buildSuccessMessage("消息重发成功");
        } else if (ret != null && Arrays.equals(ICompInvoker.FAILED, ret)) {
            return Message.buildFieldMessage("消息重发失败");
        } else {
            return Message.buildFieldMessage("消息重发失败,节点无响应:" + forwardnode);
        }
    }


    /**
     * 停止消息重发
     */
    @GET
    @Path("stopForward")
    @Produces(MediaType.TEXT_PLAIN)
    public String stopForward(@NotNull(message = "[pubjourid] param can not be null") @QueryParam("pubjourid") String pubjourid,
                              @NotNull(message = "[id] param can not be null") @QueryParam("id") String id) {
        // Applies the same existence checks as resend.
        List<MessageBean> msgBeans = MessageQueryDBImp.getInstance().getAllData(pubjourid);
        if (0 == msgBeans.size())
            return Message.buildFieldMessage("消息不存在");
        List<SubMessageBean> subMsgBeans = MessageQueryDBImp.getInstance().getAllSubData(id);
        if (0 == subMsgBeans.size())
            return Message.buildFieldMessage("消息对应的id不存在");
        SubMessageBean cuurSubMessage = null;
        final String tempId = pubjourid;
        // The anonymous DataTable queries getAllSubData with pubjourid, not id, on the first
        // getData call and caches the list in data. The loop below then picks the entry whose id
        // equals the requested id.
        DataTable dataTable = new DataTable() {
            @Override
            public List getData() {
                if (this.data == null) {
                    this.data = MessageQueryDBImp.getInstance().getAllSubData(tempId);
                }
                return this.data;
            }
        };
        //取得当前的消息
        for (Object obj : dataTable.getData()) {
            SubMessageBean subMessage = (SubMessageBean) obj;
            if (StringUtils.equals(subMessage.getId(), id)) {
                cuurSubMessage = subMessage;
                break;
            }
        }
        //当消息状态为非成功或失败时，进行消息的停止操作
        if (null == cuurSubMessage || "FAILED".equals(cuurSubMessage.getMessagestatus()) || "SUCCESS".equals(cuurSubMessage.getMessagestatus())) {
            return Message.buildSuccessMessage("消息重发已停止");
        }

        String forwardnode = "";
        for (SubMessageBean subMsgBean : subMsgBeans) {
            forwardnode = subMsgBean.getDefautlNode();
            if (CommonValidator.isNull(forwardnode))
                return Message.buildFieldMessage("转发节点不能为空!");
        }

        CompositeData cd = new CompositeData();
        Field subidField = new Field(new FieldAttr(FieldType.FIELD_STRING, 10));
        subidField.setValue(id);
        cd.addField("subid", subidField);
        NewConvertUtil cu = new NewConvertUtil();
        byte[] req = cu.pack(cd);
        Properties appHeaders = new Properties();
        appHeaders.setProperty("MXSD_DISTINCT_TO", forwardnode);
        appHeaders.setProperty("MXSD_MSG_TYPE", "ADMIN_MESSAGE");
        appHeaders.setProperty("MXSD_ADMIN_SUB_TYPE", "STOREFORWARD");
        // stop as the operator type is the only header that differs from resend.
        appHeaders.setProperty("MXSD_OPERATOR_TYPE", "stop");
        byte[] ret = ManagerFactory.getManager().process(req, appHeaders);
        if (ret != null && Arrays.equals(ICompInvoker.SUCCESS, ret)) {
            return Message.buildSuccessMessage("消息重发停止成功");
        } else if (ret != null && Arrays.equals(ICompInvoker.FAILED, ret)) {
            return Message.buildFieldMessage("消息重发停止失败");
        } else {
            return Message.buildFieldMessage("消息转发停止失败,节点无响应:" + forwardnode);
        }
    }

}
