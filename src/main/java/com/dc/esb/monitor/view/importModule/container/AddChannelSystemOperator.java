/*
 * Checks a RealChannelModel taken from the imported list and registers it as a real-channel
 * service system through the common data adaptor. The checks run in this order: the name must be
 * non-blank, must not be an ESB keyword, and must not be in the node's cached system.channel list.
 * Then the parameter list must validate, service names must be unique, and each service must be
 * among those ServiceSystemSvc.getUnsysnList returns. A failed check returns a warn message at
 * once, before anything is written.
 */
package com.dc.esb.monitor.view.importModule.container;

import com.dc.esb.container.serviceperiod.ServicePeriod;
import com.dc.esb.container.util.common.CommonUtil;
import com.dc.esb.monitor.cache.ConsoleCache;
import com.dc.esb.monitor.impls.service.GlobalParam;
import com.dc.esb.monitor.impls.service.ServicePeriodSvc;
import com.dc.esb.monitor.impls.service.ServiceSystemSvc;
import com.dc.esb.monitor.view.Util;
import com.dc.esb.monitor.view.configMng.protocolmng.Protocol;
import com.dc.esb.monitor.view.importModule.interfaces.IOperator;
import com.dc.esb.monitor.view.serviceMng.Service;
import com.dc.esb.monitor.view.servicesystem.ServiceSys;
import com.dc.esb.monitor.view.servicesystem.ServiceSysParam;
import com.dc.esb.monitor.view.util.FacesUtils;
import com.dc.esb.rest.model.RealChannelModel;
import com.dc.esb.rest.util.Message;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class AddChannelSystemOperator implements IOperator {

    @Override
    public String operate(Object bean) {
        List<RealChannelModel> reqList = (List<RealChannelModel>)bean;
        for(Iterator iterator = reqList.iterator();iterator.hasNext();){
            RealChannelModel model = (RealChannelModel) iterator.next();
            // Takes the first null entry out of each list, because the loops below call getName on
            // every service element.
            model.getServices().remove(null);
            model.getServSysParams().remove(null);
            if (Util.isNull(model.getName())) {
                return Message.buildWarnMessage("名称不能为空！");
            }

            if (CommonUtil.isKeyword(model.getName())) {
                return Message.buildWarnMessage("名称不能为ESB关键字");
            }
            boolean isUpdate = false;
            // The cache key is the current node joined to "#system.channel". The cache must hold a
            // list under that key, and a name already in that list is refused.
            List<String> serviceNames = (List<String>) ConsoleCache.getInstance().getData(FacesUtils.getCurrentNode() + "#" + "system.channel");
            if (serviceNames.contains(model.getName())) {
                isUpdate = true;
                return Message.buildWarnMessage("名称【" + model.getName() + "】已存在");
            }

            List<ServiceSysParam> serviceSysParam = model.getServSysParams();

            // An empty parameter list skips validation. A non-blank text from validateParamList is
            // passed back as the warning.
            if (0 != serviceSysParam.size()) {
                String warnMsg = ServiceSysParam.validateParamList(serviceSysParam);

                if (!Util.isNull(warnMsg)) {
                    return Message.buildWarnMessage(warnMsg);
                }
            }
            ServiceSys curObject = new ServiceSys();
            curObject.setName(model.getName());
            curObject.setDescription(model.getDescription());
            // The new system is flagged as a real channel and starts with an empty protocol
            // adaptor list.
            curObject.setRealChannel(true);
            List<Protocol> listProtocol = new ArrayList<Protocol>();
            curObject.setProtocolAdaptor(listProtocol);
            curObject.setProjectid(model.getProjectid());
            List<Service> modelServiceList = model.getServices();
            // Names are checked for repeats with a set. For services A, B, A the set has 2 names
            // against a list of 3, so the import is refused.
            Set set = new HashSet();
            for(Service temp : modelServiceList){
                set.add(temp.getName());
            }
            if (set.size()!= modelServiceList.size()){
                return  Message.buildWarnMessage("系统内渠道 名称不能重复");
            }
            List serviceNameList = new ArrayList();
            // Only services that getUnsysnList returns for this system name are accepted, and a
            // null or empty result refuses the import. Services and parameters are copied to the
            // new object only after every name is found.
            List<Service> serviceList = new ServiceSystemSvc().getUnsysnList(true, true, true, model.getName());

            if (null != serviceList && 0 != serviceList.size()) {
                for (Service bean1 : serviceList) {
                    serviceNameList.add(bean1.getName());
                }
                for(Service bean1 : modelServiceList){
                    if (!serviceNameList.contains(bean1.getName())){
                        return Message.buildWarnMessage("系统内渠道【"+bean1.getName()+"】不存在");
                    }
                }
                curObject.setServices(model.getServices());
                curObject.setServSysParams(model.getServSysParams());
            }else{
                return Message.buildWarnMessage("系统内渠道 不存在");
            }

            if(isUpdate){
                ServicePeriodSvc periodSvc = new ServicePeriodSvc();
                String locationId = GlobalParam.getInstance().getCurInLoc();
                List<ServicePeriod> oldPeriods = periodSvc.getAvailablePeriods(locationId, curObject.getName());
                List<ServicePeriod> newPeriods = null;

                String msg = "";
                String s = Util.getCommonDataAdpt().updateServiceSystem(curObject);
                if (s == null) {
                    msg = "success";
                    if (oldPeriods.size() > 0) {
                        msg = periodSvc.sendPeriodToContainer(locationId, "delete", oldPeriods);
                    }
                    if ("success".equals(msg)) {
                        newPeriods = periodSvc.getAvailablePeriods(locationId, curObject.getName());
                        if (newPeriods.size() > 0) {
                            msg = periodSvc.sendPeriodToContainer(locationId, "insert", newPeriods);
                        }
                    }

                    List<ServiceSys> sysList = new ArrayList<ServiceSys>();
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
            }else{
                // A null result from addServiceSystem means the system was saved. It is then
                // passed to doNotify with "add" in a one-element list before the success message
                // is returned. Any other text comes back as a field message.
                String s = Util.getCommonDataAdpt().addServiceSystem(curObject);
                if (s == null) {
                    List<ServiceSys> sysList = new ArrayList<ServiceSys>();
                    sysList.add(curObject);
                    new ServiceSystemSvc().doNotify(sysList, "add");
                    return  Message.buildSuccessMessage("保存成功");
                } else {
                    return Message.buildFieldMessage(s);
                }
            }
        }

       return null;
    }
}
