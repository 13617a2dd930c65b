/*
 * Adds each ProtocolModel in the list as a protocol binding. Each model is converted to a
 * ProtocolBind, stored with ProtocolBindSvc.updateProtocol, and then sent to every location of the
 * binding through Protocol.sendTo. One message per model is appended, and the joined text is
 * returned.
 */
package com.dc.esb.monitor.view.importModule.container;

import com.dc.esb.monitor.impls.beans.ProtocolBind;
import com.dc.esb.monitor.impls.pm.ProtocolBindSvc;
import com.dc.esb.monitor.view.importModule.interfaces.IOperator;
import com.dc.esb.rest.model.ProtocolModel;
import com.dc.esb.rest.resource.Protocol;
import com.dc.esb.rest.util.Json2XmlUtil;
import com.dc.esb.rest.util.Message;

import java.util.List;

public class AddProtocolOperator implements IOperator {

    @Override
    public String operate(Object bean) {
        List<ProtocolModel> reqList = (List<ProtocolModel>) bean;
        Protocol mng = new Protocol();
        StringBuffer sb = new StringBuffer("");
        for (ProtocolModel cb : reqList) {
            try {
                ProtocolBind bind = Json2XmlUtil.protocolJSON2XML(cb);
                //数据库添加
                ProtocolBindSvc svc = new ProtocolBindSvc();
                String msg = null;
                // msg keeps only the first non-null result from sendTo, so null after the loop
                // means no location reported a problem, and any non-null result turns the outcome
                // into a warning.
                if (svc.updateProtocol(bind)) {
                    List<String> locations = bind.getLocations();
                    for (String loc : locations) {
                        String r = mng.sendTo(bind,loc);
                        if (msg == null) {
                            msg = r;
                        }
                    }
                    if(msg==null) {
                        sb.append(Message.buildSuccessMessage("新增协议["+bind.getProtocolId()+"]成功,通知容器成功"));
                    }else{
                        sb.append(Message.buildWarnMessage("新增协议["+bind.getProtocolId()+"]成功,通知容器失败"));
                    }
                } else {
                    sb.append(Message.buildFieldMessage("新增协议["+bind.getProtocolId()+"]失败," + msg));
                }
            } catch (Exception e) {
                // An exception for one model adds an exception message, and the loop goes on to
                // the next model.
                sb.append(Message.buildExceptionMessage(e));
            }
        }
        return sb.toString();
    }
}
