/*
 * Routes management requests for shared resources and message processors by the MXSD_TARGET_TYPE
 * property, and returns null for any other target. For message processors, the body is converted
 * into a model and the action registers, replaces or removes that processor's configuration.
 * Outcomes are recorded in msgCollector and in a serialized ResultData. The resource branch only
 * validates the resource name before returning a serialized result.
 */
package com.dc.esb.monitor.impls.client;

import com.dc.esb.container.ConfigException;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.msgprocess.MsgProcessManager;
import com.dc.esb.monitor.impls.beans.ResultData;
import com.dc.esb.monitor.impls.messageprocess.MessageModel;
import com.dc.esb.monitor.impls.util.ResultUtils;
import com.dc.esb.monitor.interfaces.IMessageProcessor;
import com.renribex.interfaces.esb.AdminServiceException;
import com.renribex.interfaces.esb.admin.ICompInvoker;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class ResourceManageStub implements ICompInvoker, IClientModule, IMessageProcessor {

    private static final MyLog log = MyLogHelper.getFactory().getLog(ResourceManageStub.class);

    @Override
    public byte[] invoke(byte[] arg0, Properties arg1) throws AdminServiceException {
        String subType = arg1.getProperty("MXSD_TARGET_TYPE");
        String actionType = arg1.getProperty("MXSD_ACTION_TYPE");
        if ("RESOURCE".equalsIgnoreCase(subType))
            return dispatch2Res(arg0, arg1, subType, actionType);
        else if ("MSGPROCESSOR".equalsIgnoreCase(subType))
            return dispatch2MP(arg0, arg1, subType, actionType);
        return null;
    }

    /**
     * ADD and MODIFY both go through registerConfig, so one path creates or replaces an entry, and
     * DELETE removes it. Any other action, or a ConfigException, leaves flag false and returns
     * ERROR with the service id in the result list.
     */
    private byte[] dispatch2MP(byte[] messageModel, Properties props,
        String subType, String actionType) {
        ResultData rd = new ResultData();
        List<String> retList = new ArrayList<String>();
        String fileName = props.getProperty("MXSD_RESOURCENAME");
        // The resource name is only checked for presence here; the processor itself is identified
        // by the id inside the model.
        if (null == fileName) {
            if (log.isErrorEnabled())
                log.error("invalid Message Processor:" + fileName);
            msgCollector.addError(sysBundle.getString("error.invalidPorcessor", fileName),
                sysBundle.getString("moduleName.messageProcess"));
            rd.setResultMessage("无效的Message Processor:" + fileName);
            rd.setResultType("ERROR");
            return ResultUtils.list2Bytearray(rd, retList).toByteArray();
        }
        boolean flag = false;
        String msg = null;
        if (log.isInfoEnabled())
            log.info("ActionType:" + actionType + "\t fileName:" + fileName);
        // Conversion happens before the action check, so the body is decoded even for unrecognised
        // actions.
        MessageModel mm = packer.toModel(messageModel);
        if ("MODIFY".equalsIgnoreCase(actionType) || "ADD".equalsIgnoreCase(actionType)) {
            try {
                MsgProcessManager.getInstance().registerConfig(
                    mm.getMessageProcessServiceId(), mm.getMessageProcessType(),
                    mm.getMessageType(), mm.getMessageProcessRule(),
                    mm.getChannelExpr(), mm.getServiceExpr());
                msg = sysBundle.getString("info.updateItem", mm.getMessageProcessServiceId());
                flag = true;
            } catch (ConfigException e) {
                e.printStackTrace();
                msg = sysBundle.getString("error.updateItem", mm.getMessageProcessServiceId());
                msgCollector.addError(msg, sysBundle.getString("moduleName.messageProcess"));
            }
        } else if ("DELETE".equalsIgnoreCase(actionType)) {
            try {
                MsgProcessManager.getInstance().removeConfig(mm.getMessageProcessServiceId());
                msg = sysBundle.getString("info.deleteItem", mm.getMessageProcessServiceId());
                flag = true;
            } catch (ConfigException e) {
                e.printStackTrace();
                msg = sysBundle.getString("error.removeItem", mm.getMessageProcessServiceId());
                msgCollector.addError(msg, sysBundle.getString("moduleName.messageProcess"));
            }
        }
        // On failure the service id goes into the result list so the caller can see which
        // processor was not applied.
        if (!flag) {
            rd.setResultType("ERROR");
            retList.add(mm.getMessageProcessServiceId());
        }

        if (flag) {
            rd.setResultType("SUCCESS");
            msgCollector.addInfo(msg, sysBundle.getString("moduleName.messageProcess"));
        }
        return ResultUtils.list2Bytearray(rd, retList).toByteArray();
    }

    private byte[] dispatch2Res(byte[] arg0, Properties arg1, String subType,
        String actionType) {
        ResultData rd = new ResultData();
        List<String> retList = new ArrayList<String>();
        String fileName = arg1.getProperty("MXSD_RESOURCENAME");
        // A missing MXSD_RESOURCENAME yields an ERROR result with an empty list.
        if (null == fileName) {
            if (log.isErrorEnabled())
                log.error("invalid fileName:" + fileName);
            rd.setResultMessage("文件名无效:" + fileName);
            rd.setResultType("ERROR");
            return ResultUtils.list2Bytearray(rd, retList).toByteArray();
        }
        boolean flag = false;
        String msg = "";
        if (flag) {
            rd.setResultType("SUCCESS");
            msgCollector.addInfo(msg, sysBundle.getString("moduleName.sharedResource"));
        }
        return ResultUtils.list2Bytearray(rd, retList).toByteArray();
    }
}
