/*
 * Exposes channel systems, ServiceSys records flagged as real channels, over JAX-RS: reads that
 * enrich each system with its parameters and member services, JSON-driven add and update, and
 * three delete variants. Add and update share one validation path. They decode the data form field
 * with Gson, drop a null entry, then check the name, its uniqueness or existence, the parameter
 * list, duplicate member names and that every member is an allowed service. They then build a
 * fresh ServiceSys and save it through the common data adapter. After a successful save both call
 * ServiceSystemSvc.doNotify, and update also resends period settings to the container.
 */
package com.dc.esb.rest.resource;

import com.dc.esb.container.serviceperiod.ServicePeriod;
import com.dc.esb.container.util.common.CommonUtil;
import com.dc.esb.monitor.impls.service.GlobalParam;
import com.dc.esb.monitor.impls.service.ServicePeriodSvc;
import com.dc.esb.monitor.impls.service.ServiceSystemSvc;
import com.dc.esb.monitor.view.Util;
import com.dc.esb.monitor.view.configMng.protocolmng.Protocol;
import com.dc.esb.monitor.view.serviceMng.Service;
import com.dc.esb.monitor.view.servicesystem.ServiceSys;
import com.dc.esb.monitor.view.servicesystem.ServiceSysParam;
import com.dc.esb.rest.model.RealChannelModel;
import com.dc.esb.rest.util.Message;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.validation.constraints.NotNull;
import javax.ws.rs.DELETE;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

/**
 * 渠道系统接口
 *
 */
@Path("realChannel")
public class RealChannel {

    @GET
    @Path("getAllRealChannel")
    @Produces(MediaType.TEXT_PLAIN)
    public String getAllRealChannel() {
        // A null or empty list is returned unchanged, so callers may receive an empty or null
        // payload rather than an error.
        List<ServiceSys> list = Util.getCommonDataAdpt().getServiceSystemList(true);
        if (null == list || 0 == list.size())
            return Message.buildSuccessMessage(list);
        else {
            List<ServiceSysParam> servSysParams = null;
            List<Service> services = null;
            // Each system costs two more adapter calls, one for its parameters and one for its
            // member services, so response time grows with the number of systems.
            for (ServiceSys bean : list) {
                servSysParams = Util.getCommonDataAdpt().getServiceSysParam(bean.getName());
                bean.setServSysParams(servSysParams);
                services = Util.getCommonDataAdpt().getSysService(bean.getName());
                bean.setServices(services);
            }
            return Message.buildSuccessMessage(list);
        }
    }

    @GET
    @Path("getRealChannel")
    @Produces(MediaType.TEXT_PLAIN)
    public String getRealChannel(
            @NotNull(message = "[name] param can not be null") @QueryParam("name") String name,
            @NotNull(message = "[name] param can not be null") @QueryParam("projectid") String projectid) {
        List<ServiceSys> list = Util.getCommonDataAdpt().getServiceSystemList(true);
        if (null == list || 0 == list.size())
            return Message.buildSuccessMessage(list);
        else {
            List<ServiceSysParam> servSysParams = null;
            List<Service> services = null;
            // Every system is enriched before filtering, so the lookups run even for systems the
            // filter below will drop.
            for (ServiceSys bean : list) {
                servSysParams = Util.getCommonDataAdpt().getServiceSysParam(bean.getName());
                bean.setServSysParams(servSysParams);
                services = Util.getCommonDataAdpt().getSysService(bean.getName());
                bean.setServices(services);
            }
            List returnList = new ArrayList();
            for (ServiceSys channel : list) {
                // The name matches as a case-insensitive prefix, so "ab" selects "ABC". The
                // project ID must match exactly, and a system with a null project ID never
                // matches.
                if (channel.getName().toLowerCase().startsWith(name.toLowerCase()) && projectid.equals(channel.getProjectid())) {
                    returnList.add(channel);
                }
            }
            return Message.buildSuccessMessage(returnList);
        }
    }

    @POST
    @Path("addRealChannel")
    @Produces(MediaType.TEXT_PLAIN)
    public String addRealChannel(
            @NotNull(message = "[data] param can not be null") @FormParam("data") String data) {
        try {
            Gson gson = new Gson();
            // Gson yields null for empty input, which the next check turns into a field message.
            RealChannelModel model = gson.fromJson(data, RealChannelModel.class);
            if (model == null)
                return Message.buildFieldMessage("参数不合法");
            // List.remove(Object) removes only the first null entry, which a trailing comma in a
            // JSON array can produce. A second null would remain.
            model.getServices().remove(null);
            model.getServSysParams().remove(null);
            if (Util.isNull(model.getName()))
                return Message.buildWarnMessage("名称不能为空！");

            if (CommonUtil.isKeyword(model.getName()))
                return Message.buildWarnMessage("名称不能为ESB关键字");

            List<ServiceSys> list = Util.getCommonDataAdpt().getServiceSystemList(true);
            // Names of all existing systems are gathered so that a new name equal to any of them
            // is rejected. The comparison is case-sensitive.
            List serviceNames = new ArrayList();
            if (null != list && 0 != list.size()) {
                for (ServiceSys bean : list) {
                    serviceNames.add(bean.getName());
                }
                if (serviceNames.contains(model.getName()))
                    return Message.buildWarnMessage("名称【" + model.getName() + "】已存在");
            }

            List<ServiceSysParam> serviceSysParam = model.getServSysParams();
            // The parameter list is validated only when it has entries; any non-empty warning text
            // from validateParamList stops the add.
            if (0 != serviceSysParam.size()) {
                String warnMsg = ServiceSysParam.validateParamList(serviceSysParam);
                if (!Util.isNull(warnMsg))
                    return Message.buildWarnMessage(warnMsg);
            }

            ServiceSys curObject = new ServiceSys();
            curObject.setName(model.getName());
            curObject.setDescription(model.getDescription());
            curObject.setRealChannel(true);
            // A new channel starts with an empty protocol adaptor list and the real-channel flag
            // set.
            List<Protocol> listProtocol = new ArrayList<Protocol>();
            curObject.setProtocolAdaptor(listProtocol);
            List<Service> modelServiceList = model.getServices();
            Set set = new HashSet();
            for (Service temp : modelServiceList) {
                set.add(temp.getName());
            }
            // The set collapses repeated member names. For example, two members both named "s1"
            // give a set of size 1 against a list of size 2, so the request is refused.
            if (set.size() != modelServiceList.size())
                return Message.buildWarnMessage("系统内渠道 名称不能重复");
            List serviceNameList = new ArrayList();
            // The candidate services come from getUnsysnList with a third flag of true. Each
            // requested member must appear among them by name, and when there are no candidates,
            // any requested member fails.
            List<Service> serviceList = new ServiceSystemSvc().getUnsysnList(true, true, true, model.getName());
            if (null != serviceList && 0 != serviceList.size()) {
                for (Service bean : serviceList)
                    serviceNameList.add(bean.getName());
                for (Service bean : modelServiceList) {
                    if (!serviceNameList.contains(bean.getName()))
                        return Message.buildWarnMessage("系统内渠道【" + bean.getName() + "】不存在");
                }
            } else if (modelServiceList.size() > 0)
                return Message.buildWarnMessage("系统内渠道 不存在");
            curObject.setServices(model.getServices());
            curObject.setServSysParams(model.getServSysParams());
            curObject.setProjectid(model.getProjectid());
            // A null result means the system was saved. Only then is a notification sent, with
            // "add" as the action and a one-element list holding the saved object.
            String result = Util.getCommonDataAdpt().addServiceSystem(curObject);
            if (result == null) {
                //通知配置信息改动
                List<ServiceSys> sysList = new ArrayList();
                sysList.add(curObject);
                new ServiceSystemSvc().doNotify(sysList, "add");

                return Message.buildSuccessMessage("保存成功");
            } else {
                return Message.buildFieldMessage(result);
            }
        } catch (Exception e) {
            return Message.buildExceptionMessage(e);
        }
    }

    @POST
    @Path("updateRealChannel")
    @Produces(MediaType.TEXT_PLAIN)
    public String updateRealChannel(
            @NotNull(message = "[data] param can not be null") @FormParam("data") String data) {
        try {
            Gson gson = new Gson();
            RealChannelModel model = gson.fromJson(data, RealChannelModel.class);
            if (model == null)
                return Message.buildFieldMessage("参数不合法");
            model.getServices().remove(null);
            model.getServSysParams().remove(null);
            if (Util.isNull(model.getName()))
                return Message.buildWarnMessage("名称不能为空！");

            if (CommonUtil.isKeyword(model.getName()))
                return Message.buildWarnMessage("名称不能为ESB关键字");

            List<ServiceSys> list = Util.getCommonDataAdpt().getServiceSystemList(true);
            List serviceNames = new ArrayList();
            if (null != list && 0 != list.size()) {
                for (ServiceSys bean : list) {
                    serviceNames.add(bean.getName());
                }
                // Update requires the name to exist already, the reverse of the uniqueness check
                // in addRealChannel. An empty store rejects every update.
                if (!serviceNames.contains(model.getName()))
                    return Message.buildWarnMessage("渠道系统【" + model.getName() + "】不存在");
            } else
                return Message.buildWarnMessage("渠道系统【" + model.getName() + "】不存在");

            List<ServiceSysParam> serviceSysParam = model.getServSysParams();
            if (0 != serviceSysParam.size()) {
                String warnMsg = ServiceSysParam.validateParamList(serviceSysParam);
                if (!Util.isNull(warnMsg))
                    return Message.buildWarnMessage(warnMsg);
            }

            ServiceSys curObject = new ServiceSys();
            curObject.setName(model.getName());
            curObject.setDescription(model.getDescription());
            curObject.setRealChannel(true);
            List<Protocol> listProtocol = new ArrayList<Protocol>();
            curObject.setProtocolAdaptor(listProtocol);
            List<Service> modelServiceList = model.getServices();
            Set set = new HashSet();
            for (Service temp : modelServiceList) {
                set.add(temp.getName());
            }
            if (set.size() != modelServiceList.size())
                return Message.buildWarnMessage("系统内渠道 名称不能重复");
            List serviceNameList = new ArrayList();
            // Here the third flag is false. The system's current members are then added to the
            // candidates, so a member the system already holds still passes the check below.
            List<Service> serviceList = new ServiceSystemSvc().getUnsysnList(true, true, false, model.getName());
            List<Service> ser = Util.getCommonDataAdpt().getSysService(model.getName());
            serviceList.addAll(ser);
            if (null != serviceList && 0 != serviceList.size()) {
                for (Service bean : serviceList)
                    serviceNameList.add(bean.getName());
                for (Service bean : modelServiceList) {
                    if (!serviceNameList.contains(bean.getName()))
                        return Message.buildWarnMessage("系统内渠道【" + bean.getName() + "】不存在");
                }
            } else if (modelServiceList.size() > 0)
                return Message.buildWarnMessage("系统内渠道 不存在");
            curObject.setServices(model.getServices());
            curObject.setServSysParams(model.getServSysParams());

            // 收集原有周期服务配置
            ServicePeriodSvc periodSvc = new ServicePeriodSvc();
            // Old periods are read before the update because the update may change which periods
            // are available for this system at the current location.
            String locationId = GlobalParam.getInstance().getCurInLoc();
            List<ServicePeriod> oldPeriods = periodSvc.getAvailablePeriods(locationId, curObject.getName());
            List<ServicePeriod> newPeriods = null;

            // msg tracks the outcome of the period resend. It becomes "success" after a good save
            // and is overwritten by each sendPeriodToContainer call.
            String msg = "";

            String result = Util.getCommonDataAdpt().updateServiceSystem(curObject);
            if (result == null) {
                msg = "success";
                // 补发周期服务配置
                if (oldPeriods.size() > 0) {
                    // Old periods are removed from the container first. The freshly read ones are
                    // inserted only if that removal answered "success", and the insert is skipped
                    // when there are none.
                    msg = periodSvc.sendPeriodToContainer(locationId, "delete", oldPeriods);
                }

                if ("success".equals(msg)) {
                    newPeriods = periodSvc.getAvailablePeriods(locationId, curObject.getName());

                    if (newPeriods.size() > 0) {
                        msg = periodSvc.sendPeriodToContainer(locationId, "insert", newPeriods);
                    }
                }
            } else {
                // Any non-null result ends the request here as a field message, skipping the
                // period resend and the notification.
                if (result.startsWith("服务系统信息保存成功，但通知容器时出现错误: ")) {
                    return Message.buildFieldMessage(result);
                }
                return Message.buildFieldMessage(result);
            }

            //通知配置信息改动
            List<ServiceSys> sysList = new ArrayList();
            sysList.add(curObject);
            // The notification is sent after every successful save, even when the period resend
            // failed. That failure is reported afterwards.
            new ServiceSystemSvc().doNotify(sysList, "update");

            if (!"success".equals(msg))
                return Message.buildFieldMessage(msg);

            return Message.buildSuccessMessage("更新成功");
        } catch (Exception e) {
            return Message.buildExceptionMessage(e);
        }
    }

    @DELETE
    @Path("deleteRealChannel")
    @Produces(MediaType.TEXT_PLAIN)
    public String deleteRealChannel(@NotNull(message = "[name] param can not be null") @QueryParam("name") String name) {
        try {
            // Names arrive comma-separated, and every one must match an existing system before
            // deleteServiceSystem runs, so one unknown name deletes nothing.
            List<String> argList = new ArrayList<String>(Arrays.asList(name.split(",")));
            List<ServiceSys> list = Util.getCommonDataAdpt().getServiceSystemList(true);
            List serviceNames = new ArrayList();
            if (null != list && 0 != list.size()) {
                for (ServiceSys bean : list) {
                    serviceNames.add(bean.getName());
                }
                for (int i = 0; i < argList.size(); i++) {
                    if (!serviceNames.contains(argList.get(i)))
                        return Message.buildWarnMessage("渠道系统【" + argList.get(i) + "】不存在");
                }
            } else
                return Message.buildWarnMessage("渠道系统不存在");
            // deleteServiceSystem receives the whole list in one call and answers null when it
            // succeeds.
            String msg = new ServiceSystemSvc().deleteServiceSystem(argList);
            if (msg == null)
                return Message.buildSuccessMessage("删除成功");
            else
                return Message.buildFieldMessage(msg);
        } catch (Exception e) {
            return Message.buildExceptionMessage(e);
        }
    }

    @DELETE
    @Path("clear")
    @Produces(MediaType.TEXT_PLAIN)
    public String clear() {
        try {
            // All system names are collected and handed to one deleteServiceSystem call; an empty
            // store passes an empty list.
            List<ServiceSys> list = Util.getCommonDataAdpt().getServiceSystemList(true);
            List<String> argList = new ArrayList();
            for (ServiceSys sys : list) {
                argList.add(sys.getName());
            }
            String msg = new ServiceSystemSvc().deleteServiceSystem(argList);
            if (msg == null)
                return Message.buildSuccessMessage("清空渠道系统成功");
            else
                return Message.buildFieldMessage(msg + "清空渠道系统失败");
        } catch (Exception e) {
            return Message.buildExceptionMessage(e);
        }
    }

    @DELETE
    @Path("clearByProjectid")
    @Produces(MediaType.TEXT_PLAIN)
    public String clearByProjectid(@NotNull(message = "[projectid] param can not be null") @QueryParam("projectid") String projectid) {
        // Only systems whose project ID equals the parameter are deleted. Unlike the other delete
        // endpoints this method has no catch block, so any exception leaves the method instead of
        // becoming an exception message.
        List<ServiceSys> list = Util.getCommonDataAdpt().getServiceSystemList(true);
        List serviceNames = new ArrayList();
        for (ServiceSys bean : list) {
            if (projectid.equals(bean.getProjectid()))
                serviceNames.add(bean.getName());
        }
        String msg = new ServiceSystemSvc().deleteServiceSystem(serviceNames);
        if (msg == null)
            return Message.buildSuccessMessage("清空渠道系统成功");
        else
            return Message.buildFieldMessage(msg + "清空渠道系统失败");
    }

}
