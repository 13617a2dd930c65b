/*
 * Validates and saves imported service systems passed in as a list of RealChannelModel objects.
 * Each model's name, parameters, protocol adaptors and member services are checked against cached
 * and live configuration. The model is then copied into a ServiceSys, which is either updated or
 * added through the common data adapter and followed by a notification. Whether it is updated or
 * added depends on whether the name appears in the console cache entry for the current node. Every
 * path through the loop body returns, so the result reflects the first model, and an empty list
 * yields null.
 */
package com.dc.esb.monitor.view.importModule.container;

import com.dc.esb.container.serviceperiod.ServicePeriod;
import com.dc.esb.container.util.common.CommonUtil;
import com.dc.esb.monitor.cache.ConsoleCache;
import com.dc.esb.monitor.impls.pm.ProtocolManager;
import com.dc.esb.monitor.impls.service.GlobalParam;
import com.dc.esb.monitor.impls.service.ServicePeriodSvc;
import com.dc.esb.monitor.impls.service.ServiceSystemSvc;
import com.dc.esb.monitor.impls.service.ServiceUtil;
import com.dc.esb.monitor.view.Util;
import com.dc.esb.monitor.view.configMng.protocolmng.Protocol;
import com.dc.esb.monitor.view.importModule.interfaces.IOperator;
import com.dc.esb.monitor.view.serviceMng.AdaptorConfig;
import com.dc.esb.monitor.view.serviceMng.Service;
import com.dc.esb.monitor.view.servicesystem.ServiceSys;
import com.dc.esb.monitor.view.servicesystem.ServiceSysParam;
import com.dc.esb.monitor.view.util.FacesUtils;
import com.dc.esb.rest.model.RealChannelModel;
import com.dc.esb.rest.util.Message;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AddServiceSystemOperator implements IOperator {
    @Override
    public String operate(Object bean1) {
        // The cast is unchecked, so a list holding other element types fails with
        // ClassCastException when the loop reads its first element.
        List<RealChannelModel> reqList = (List<RealChannelModel>) bean1;
        for (RealChannelModel model : reqList) {
            // List.remove(Object) drops only the first null entry from each list, so a second null
            // entry would stay in place.
            model.getServices().remove(null);
            model.getServSysParams().remove(null);

            if (Util.isNull(model.getName())) {
                return Message.buildWarnMessage("名称不能为空！");
            }
            if (CommonUtil.isKeyword(model.getName())){
                return Message.buildWarnMessage("名称不能为ESB关键字");
            }

            // The cached list of known system names for the current node picks the mode: a name
            // found there, such as a re-imported system, is updated, while a missing or empty
            // cache entry means the system is added as new.
            List<String> serviceNames = (List<String>) ConsoleCache.getInstance().getData(FacesUtils.getCurrentNode() + "#" + "system.service");
            boolean isUpdate = false;
            if (null != serviceNames && 0 != serviceNames.size()) {
                if (serviceNames.contains(model.getName())) {
                    isUpdate = true;
                }
            }

            List<ServiceSysParam> serviceSysParam = model.getServSysParams();
            // A non-empty message from the parameter validator stops the import and is returned as
            // the warning text.
            String warnMsg = ServiceSysParam.validateParamList(serviceSysParam);

            if (!Util.isNull(warnMsg)) {
                return Message.buildWarnMessage(warnMsg);
            }

            ServiceSys proObject = new ServiceSys();
            proObject.setRealChannel(false);
            // This ServiceSys only carries the realChannel=false flag for the adaptor lookup; the
            // source list it yields supplies the protocol IDs that the model may reference below.
            AdaptorConfig protocolAdaptor = ProtocolManager.getInstance().getProtocolAdaptor(proObject, 2);
            List srcList = protocolAdaptor.getSrcList();
            List listId = new ArrayList<>();
            if (null == srcList || 0 == srcList.size()) {
                return Message.buildWarnMessage("没有可用的协议配置");
            }
            if (null == model.getProtocolAdaptor()) {
                return Message.buildWarnMessage("协议适配不能为空");
            }
            List listType = new ArrayList();
            List listSelectedType = new ArrayList();
            for (int index = 0; index < srcList.size(); index++) {
                Protocol pro = (Protocol) srcList.get(index);
                listId.add(pro.getId());
                listType.add(pro.getType());
            }
            // Each requested adaptor's ID is overwritten with its name, and that name must match
            // one of the available protocol IDs, otherwise the "adaptor does not exist" warning is
            // returned.
            for (int index = 0; index < model.getProtocolAdaptor().size(); index++) {
                Protocol p = model.getProtocolAdaptor().get(index);
                p.setID(p.getName());
                if (!listId.contains(p.getName())) {
                    return Message.buildWarnMessage("指定协议适配不存在");
                }
            }
            List<Service> modelServiceList = model.getServices();
            // Duplicate names collapse in the set, so names [a, b, a] give a set of 2 against a
            // list of 3 and the import is rejected.
            Set set = new HashSet();
            for (Service temp : modelServiceList) {
                set.add(temp.getName());
            }
            if (set.size() != modelServiceList.size()) {
                return Message.buildWarnMessage("系统内服务名称不能重复");
            }
            ServiceSystemSvc svc = new ServiceSystemSvc();
            // Every imported service must appear among the services this lookup returns for the
            // system name; an empty result rejects the whole model.
            List<Service> serviceList = svc.getUnsysnList(false, true, true, model.getName());
            List serviceNameList = new ArrayList();
            if (null == serviceList || 0 == serviceList.size()) {
                return Message.buildWarnMessage("系统内服务不存在");
            }
            for (Service bean : serviceList) {
                serviceNameList.add(bean.getName());
            }
            for (Service bean : modelServiceList) {
                if (!serviceNameList.contains(bean.getName())) {
                    return Message.buildWarnMessage("系统内服务【" + bean.getName() + "】不存在");
                }
            }
            List<Service> services = model.getServices();
            // Adding the empty string, null and the literal "null" to the allowed IDs lets a
            // service leave a protocol unset: recv_protocol null with send_protocol equal to a
            // known protocol ID passes, while an unknown name on either side fails.
            listId.add("");
            listId.add(null);
            listId.add("null");
            for (Service serv : services) {
                if (!(listId.contains(serv.getRecv_protocol()) && listId.contains(serv.getSend_protocol()))) {
                    return Message.buildWarnMessage("系统内服务协议名称非法");
                }
            }

            //如果配置的名称与服务名字完全相同，给出提示：服务系统名称不能和服务名称相同
            ServiceSys curObject = new ServiceSys();
            // The record to be persisted copies the model's fields and is always marked as not a
            // real channel.
            curObject.setName(model.getName());
            curObject.setDescription(model.getDescription());
            curObject.setRealChannel(false);
            curObject.setServSysParams(model.getServSysParams());
            curObject.setProtocolAdaptor((List) model.getProtocolAdaptor());
            curObject.setServices(model.getServices());
            curObject.setProjectid(model.getProjectid());

            ServiceUtil serviceUtil = new ServiceUtil();
            // A system may not share its name with an existing service, so a non-null lookup by
            // that ID ends the import with a warning.
            com.renribex.impls.esb.admin.config.beans.Service checkService = serviceUtil.getServiceByID(curObject.getName());
            if (checkService != null) {
                return Message.buildWarnMessage("服务系统名称不能和服务名称相同");
            }

            if (isUpdate) {
                // A null result from the adapter means the update was stored; any other string is
                // passed back to the caller as a field message.
                String s = Util.getCommonDataAdpt().updateServiceSystem(curObject);
                if (s == null) {
                    String msg = "success";
                    //同步更新服务期
                    ServicePeriodSvc periodSvc = new ServicePeriodSvc();
                    // Periods are resent to the container as a delete of the current list followed
                    // by an insert of a freshly read list. The insert runs only when the delete
                    // replied "success" or there was nothing to delete, and msg ends up holding
                    // the reply of the last step that was sent.
                    List<ServicePeriod> oldPeriods = periodSvc.getAvailablePeriods(GlobalParam.getInstance().getCurInLoc(), curObject.getName());

                    if (oldPeriods.size() > 0) {
                        msg = periodSvc.sendPeriodToContainer(GlobalParam.getInstance().getCurInLoc(), "delete", oldPeriods);
                    }

                    if ("success".equals(msg)) {
                        List<ServicePeriod> newPeriods = periodSvc.getAvailablePeriods(GlobalParam.getInstance().getCurInLoc(), curObject.getName());

                        if (newPeriods.size() > 0) {
                            msg = periodSvc.sendPeriodToContainer(GlobalParam.getInstance().getCurInLoc(), "insert", newPeriods);
                        }
                    }

                    // The update notification goes out even when the period resend failed; only
                    // after it is sent is the failure message returned in place of success.
                    List<ServiceSys> sysList = new ArrayList<>();
                    sysList.add(curObject);
                    new ServiceSystemSvc().doNotify(sysList, "update");
                    if (!"success".equals(msg)) {
                        return Message.buildFieldMessage(msg);
                    }

                    return Message.buildSuccessMessage("更新成功");
                } else if (s.startsWith("服务系统信息保存成功，但通知容器时出现错误: ")) {
                    return Message.buildFieldMessage(s);
                } else {
                    return Message.buildFieldMessage(s);
                }
            } else {
                // For a new system, a null result again means success, and it is followed by an
                // "add" notification.
                String s = Util.getCommonDataAdpt().addServiceSystem(curObject);
                if (s == null) {
                    List<ServiceSys> sysList = new ArrayList<>();
                    sysList.add(curObject);
                    new ServiceSystemSvc().doNotify(sysList, "add");

                    return Message.buildSuccessMessage("保存成功");
                } else {
                    return Message.buildFieldMessage(s);
                }
            }
        }
        // Reached only when the list is empty.
        return null;
    }
}
