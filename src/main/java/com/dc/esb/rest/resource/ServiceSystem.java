/*
 * Exposes REST endpoints under serviceSystem to list, filter, add, update and delete service
 * systems, and returns every result as a text string built by Message. The handlers read the
 * current system list from Util.getCommonDataAdpt().getServiceSystemList(false) and check requests
 * against it. Add and update parse a JSON form field into RealChannelModel and run the same chain
 * of checks in order: name, then existence, then system parameters, protocol adaptors, member
 * services and service protocols. They then copy the model into a fresh ServiceSys, save it
 * through the data adapter, and on success call ServiceSystemSvc.doNotify with the action name.
 * Update also resends service periods: it deletes from the container the periods present before
 * the save and inserts those present after it.
 */
package com.dc.esb.rest.resource;

import com.dc.esb.container.serviceperiod.ServicePeriod;
import com.dc.esb.container.util.common.CommonUtil;
import com.dc.esb.monitor.impls.pm.ProtocolManager;
import com.dc.esb.monitor.impls.service.GlobalParam;
import com.dc.esb.monitor.impls.service.ServicePeriodSvc;
import com.dc.esb.monitor.impls.service.ServiceSystemSvc;
import com.dc.esb.monitor.impls.service.ServiceUtil;
import com.dc.esb.monitor.view.Util;
import com.dc.esb.monitor.view.configMng.protocolmng.Protocol;
import com.dc.esb.monitor.view.serviceMng.AdaptorConfig;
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

@Path("serviceSystem")
public class ServiceSystem {

    @GET
    @Path("getAllServiceSystem")
    @Produces(MediaType.TEXT_PLAIN)
    public String getAllServiceSystem() {

        // Loads the system list, then attaches to each system its parameters and member services,
        // both looked up by the system's name, so a request costs two extra adapter lookups per
        // system.
        List<com.dc.esb.monitor.view.servicesystem.ServiceSys> list = Util.getCommonDataAdpt().getServiceSystemList(false);
        // A null or empty list goes straight into the success message without the enrichment loop.
        if (null == list || 0 == list.size()) {
            return Message.buildSuccessMessage(list);
        } else {
            List<ServiceSysParam> servSysParams = null;
            List<Service> services = null;
            ServiceSys curObject = new ServiceSys();
            curObject.setRealChannel(false);
            // The setters change the list's own beans, so the enriched list is the one returned
            // below.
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
    @Path("getServiceSystem")
    @Produces(MediaType.TEXT_PLAIN)
    public String getServiceSystem(@NotNull(message = "[name] param can not be null") @QueryParam("name") String name,
                                   @NotNull(message = "[name] param can not be null") @QueryParam("projectid") String projectid) {
        // Every system is enriched before filtering, so the lookup cost is the same however few
        // systems match.
        List<ServiceSys> list = Util.getCommonDataAdpt().getServiceSystemList(false);
        if (null == list || 0 == list.size()) {
            return Message.buildSuccessMessage(list);
        } else {
            List<ServiceSysParam> servSysParams = null;
            List<Service> services = null;
            ServiceSys curObject = new ServiceSys();
            curObject.setRealChannel(false);
            curObject.setName(name);
            for (ServiceSys bean : list) {
                servSysParams = Util.getCommonDataAdpt().getServiceSysParam(bean.getName());
                bean.setServSysParams(servSysParams);

                services = Util.getCommonDataAdpt().getSysService(bean.getName());
                bean.setServices(services);
                bean.setServices(services);
            }
            List returnList = new ArrayList();
            for (Object o : list) {
                // Keeps a system when its name starts with the given name, ignoring case, and its
                // project id equals projectid exactly. For example, name "pay" with projectid "p1"
                // keeps "PaySys" in p1, but not "PaySys" in p2 or "MyPay" in p1.
                if (((ServiceSys) o).getName().toLowerCase().startsWith(name.toLowerCase()) && projectid.equals(((ServiceSys) o).getProjectid())) {
                    returnList.add(o);
                }
            }
            // The filtered list is returned as a success even when it is empty.
            return Message.buildSuccessMessage(returnList);
        }
    }

    @POST
    @Path("addServiceSystem")
    @Produces(MediaType.TEXT_PLAIN)
    public String addServiceSystem(@NotNull(message = "[data] param can not be null") @FormParam("data") String data) {
        try {
            Gson gson = new Gson();
            // Gson returns null for empty JSON input, which the next check turns into a field
            // message; malformed JSON throws and ends in the catch at the bottom.
            RealChannelModel model = gson.fromJson(data, RealChannelModel.class);
            //判断系统参数是否合法
            if (model == null) {
                return Message.buildFieldMessage("参数不合法");
            }
            // List.remove(null) drops only the first null entry of each list. Both lists must be
            // non-null here, otherwise the NullPointerException is caught below and returned as an
            // exception message.
            model.getServices().remove(null);
            model.getServSysParams().remove(null);
            // The name must pass Util.isNull and must not be an ESB keyword as judged by
            // CommonUtil.isKeyword.
            if (Util.isNull(model.getName())) {
                return Message.buildWarnMessage("名称不能为空！");
            } else if (CommonUtil.isKeyword(model.getName())) {
                return Message.buildWarnMessage("名称不能为ESB关键字");
            }

            // Existing names are collected to reject a duplicate. List.contains uses equals, so
            // the match is exact and case-sensitive: "Pay" and "pay" are different names.
            List<ServiceSys> list = Util.getCommonDataAdpt().getServiceSystemList(false);
            List serviceNames = new ArrayList();

            if (null == list || 0 == list.size()) {
            } else {
                for (ServiceSys bean : list) {
                    serviceNames.add(bean.getName());
                }
                //判断当前名称是否已经存在
                if (serviceNames.contains(model.getName())) {
                    return Message.buildWarnMessage("名称【" + model.getName() + "】已存在");
                }
            }
            //检测系统参数是否合法
            List<ServiceSysParam> serviceSysParam = model.getServSysParams();
            // Any warning text that Util.isNull does not treat as empty stops the add and is
            // returned unchanged.
            String warnMsg = ServiceSysParam.validateParamList(serviceSysParam);
            if (!Util.isNull(warnMsg)) {
                return Message.buildWarnMessage(warnMsg);
            }

            ServiceSys proObject = new ServiceSys();
            proObject.setRealChannel(false);
            // The source list of the adaptor config that ProtocolManager returns for a
            // non-real-channel system (called with 2) is the set of registered protocols that
            // adaptors and services may refer to.
            AdaptorConfig protocolAdaptor = ProtocolManager.getInstance().getProtocolAdaptor(proObject, 2);
            List srcList = protocolAdaptor.getSrcList();
            List listId = new ArrayList();
            if (null == srcList || 0 == srcList.size()) {
                return Message.buildWarnMessage("没有可用的协议配置");
            } else {
                // Add rejects only a null adaptor list, so an empty list goes on to the next
                // checks; update rejects both.
                if (null == model.getProtocolAdaptor()) {
                    return Message.buildWarnMessage("协议适配不能为空");
                }
                //ProtocolAdaptor正确性检测
                List listType = new ArrayList();
                List listSystem = new ArrayList();
                //注册列表
                for (int i = 0; i < srcList.size(); i++) {
                    // Records the id and type of each registered protocol; add checks adaptors
                    // against listId only.
                    Protocol pro = (Protocol) srcList.get(i);
                    listId.add(pro.getId());
                    listType.add(pro.getType());
                }
                for (int i = 0; i < model.getProtocolAdaptor().size(); i++) {
                    Protocol p = model.getProtocolAdaptor().get(i);
                    // Each requested adaptor's id is overwritten with its name, and the name must
                    // equal a registered protocol id. The first unknown name stops the request,
                    // and the changed adaptor objects are the ones saved later.
                    p.setID(p.getName());
                    //判断指定协议适配是否存在
                    if (!listId.contains(p.getName())) {
                        return Message.buildWarnMessage("指定协议适配不存在");
                    }

                }
                //判断包含的系统内服务名称是否有重复

                List<Service> modelServiceList = model.getServices();
                // Duplicates are found by comparing the set size with the list size. Names
                // ["a","b","a"] give a set of 2 against a list of 3, so the request is rejected.
                // Two null names also count as one.
                Set set = new HashSet();
                for (Service temp : modelServiceList) {
                    set.add(temp.getName());
                }
                if (set.size() != modelServiceList.size()) {
                    return Message.buildWarnMessage("系统内服务名称不能重复");

                }

                //判断包含的系统内服务名称是否存在
                List<Service> serviceList = new ServiceSystemSvc().getUnsysnList(false, true, true, model.getName());
                List serviceNameList = new ArrayList();
                // Every requested member must appear by name among the services returned by
                // getUnsysnList for this system. A non-empty member list with no candidates fails
                // at once; when the candidates are null and no members were requested, no check
                // runs.
                if (modelServiceList.size() > 0 && (null == serviceList || 0 == serviceList.size())) {
                    return Message.buildWarnMessage("系统内服务不存在");
                } else if (null != serviceList) {
                    for (Service bean : serviceList) {
                        serviceNameList.add(bean.getName());
                    }
                    for (Service bean : modelServiceList) {
                        if (serviceNameList.contains(bean.getName())) {
                        } else {
                            return Message.buildWarnMessage("系统内服务【" + bean.getName() + "】不存在");
                        }
                    }
                }

                //判断系统内服务的协议名称是否非法
                List<Service> services = model.getServices();
                // Adding "" and null lets a service leave its receive or send protocol blank; any
                // other value must be a registered protocol id. These entries are appended after
                // the adaptor check, so an adaptor with an empty or null name is still rejected.
                listId.add("");
                listId.add(null);
                for (Service serv : services) {

                    if (listId.contains(serv.getRecv_protocol()) && listId.contains(serv.getSend_protocol())) {
                        continue;
                    } else {
                        return Message.buildWarnMessage("系统内服务协议名称非法");
                    }
                }

                //所有判断通过后执行add操作
                ServiceSys curObject = new ServiceSys();

                // The saved object is built only from the validated model, with realChannel forced
                // to false.
                curObject.setName(model.getName());
                curObject.setDescription(model.getDescription());
                curObject.setRealChannel(false);
                curObject.setServSysParams(model.getServSysParams());
                curObject.setProtocolAdaptor(model.getProtocolAdaptor());
                curObject.setServices(model.getServices());
                curObject.setProjectid(model.getProjectid());
                //判断系统名称是否跟原有的服务名称重复
                ServiceUtil svu = new ServiceUtil();

                // A system may not share its name with a service found by
                // ServiceUtil.getServiceByID.
                if (svu.getServiceByID(curObject.getName()) != null) {
                    return Message.buildWarnMessage("服务系统名称不能和服务名称相同");
                }
                // addServiceSystem returns null on success and an error text otherwise. Listeners
                // are notified with "add" only after a successful save.
                String s = Util.getCommonDataAdpt().addServiceSystem(curObject);
                if (s == null) {
                    List<ServiceSys> sysList = new ArrayList<ServiceSys>();
                    sysList.add(curObject);
                    ServiceSystemSvc sys = new ServiceSystemSvc();
                    sys.doNotify(sysList, "add");
                    return Message.buildSuccessMessage("保存成功");
                } else {
                    return Message.buildFieldMessage(s);
                }
            }
        } catch (Exception e) {
            // Any exception from parsing, checking or saving becomes an exception message and does
            // not propagate.
            return Message.buildExceptionMessage(e);
        }
    }

    @POST
    @Path("updateServiceSystem")
    @Produces(MediaType.TEXT_PLAIN)
    public String updateServiceSystem(@NotNull(message = "[data] param can not be null") @FormParam("data") String data) {
        try {
            Gson gson = new Gson();
            RealChannelModel model = gson.fromJson(data, RealChannelModel.class);
            //判断系统参数是否合法
            if (model == null) {
                return Message.buildFieldMessage("参数不合法");
            }
            model.getServices().remove(null);
            model.getServSysParams().remove(null);
            if (Util.isNull(model.getName())) {
                return Message.buildWarnMessage("名称不能为空！");
            } else if (CommonUtil.isKeyword(model.getName())) {
                return Message.buildWarnMessage("名称不能为ESB关键字");
            }

            // Update requires the name to exist already, the reverse of the add check. When the
            // store is empty, no system can be updated.
            List<ServiceSys> list = Util.getCommonDataAdpt().getServiceSystemList(false);
            List serviceNames = new ArrayList();

            if (null == list || 0 == list.size()) {
                return Message.buildWarnMessage("服务系统【" + model.getName() + "】不存在");
            } else {
                for (ServiceSys bean : list) {
                    serviceNames.add(bean.getName());
                }
                //判断当前名称是否已经存在
                if (!serviceNames.contains(model.getName())) {
                    return Message.buildWarnMessage("服务系统【" + model.getName() + "】不存在");
                }
            }

            //检测系统参数是否合法
            List<ServiceSysParam> serviceSysParam = model.getServSysParams();
            String warnMsg = ServiceSysParam.validateParamList(serviceSysParam);
            if (!Util.isNull(warnMsg)) {
                return Message.buildWarnMessage(warnMsg);
            }

            ServiceSys proObject = new ServiceSys();
            proObject.setRealChannel(false);
            AdaptorConfig protocolAdaptor = ProtocolManager.getInstance().getProtocolAdaptor(proObject, 2);
            List srcList = protocolAdaptor.getSrcList();
            List listId = new ArrayList();
            if (null == srcList || 0 == srcList.size()) {
                return Message.buildWarnMessage("没有可用的协议配置");
            } else {
                // Here both a null and an empty adaptor list are rejected.
                if (null == model.getProtocolAdaptor() || 0 == model.getProtocolAdaptor().size()) {
                    return Message.buildWarnMessage("协议适配不能为空");
                }
                //ProtocolAdaptor正确性检测
                List listType = new ArrayList();
                List listSystem = new ArrayList();
                //注册列表
                for (int i = 0; i < srcList.size(); i++) {
                    Protocol pro = (Protocol) srcList.get(i);
                    listId.add(pro.getId());
                    listType.add(pro.getType());
                }
                for (int i = 0; i < model.getProtocolAdaptor().size(); i++) {
                    Protocol p = model.getProtocolAdaptor().get(i);
                    // Besides the id match, each adaptor's type must be one of the registered
                    // types. Id and type are looked up separately, each in its own list.
                    p.setID(p.getName());
                    //判断指定协议适配是否存在
                    if (!listId.contains(p.getName())) {
                        return Message.buildWarnMessage("指定协议适配不存在");
                    }
                    //判断当前的协议是否存在
                    if (!listType.contains(p.getType())) {
                        return Message.buildWarnMessage("指定协议适配类型不存在");
                    }
                }
                //判断包含的系统内服务名称是否有重复
                List<Service> modelServiceList = model.getServices();
                Set set = new HashSet();
                for (Service temp : modelServiceList) {
                    set.add(temp.getName());
                }
                if (set.size() != modelServiceList.size()) {
                    return Message.buildWarnMessage("系统内服务名称不能重复");
                }

                //判断包含的系统内服务名称是否存在
                List<Service> serviceList = new ServiceSystemSvc().getUnsysnList(false, true, true, model.getName());
                List serviceNameList = new ArrayList();
                if (modelServiceList.size() > 0 && (null == serviceList || 0 == serviceList.size())) {
                    return Message.buildWarnMessage("系统内服务不存在");
                } else if (null != serviceList) {
                    for (Service bean : serviceList) {
                        serviceNameList.add(bean.getName());
                    }
                    for (Service bean : modelServiceList) {
                        if (serviceNameList.contains(bean.getName())) {
                        } else {
                            return Message.buildWarnMessage("系统内服务【" + bean.getName() + "】不存在");
                        }
                    }
                }

                //判断系统内服务的协议名称是否非法
                List<Service> services = model.getServices();
                listId.add("");
                listId.add(null);
                for (Service serv : services) {

                    if (listId.contains(serv.getRecv_protocol()) && listId.contains(serv.getSend_protocol())) {
                        continue;
                    } else {
                        return Message.buildWarnMessage("系统内服务协议名称非法");
                    }
                }

                //所有判断通过后执行update操作
                ServiceSys curObject = new ServiceSys();
                curObject.setName(model.getName());
                curObject.setDescription(model.getDescription());
                curObject.setRealChannel(false);
                curObject.setServSysParams(model.getServSysParams());
                curObject.setProtocolAdaptor(model.getProtocolAdaptor());
                curObject.setServices(model.getServices());
                ServicePeriodSvc periodSvc = new ServicePeriodSvc();
                // Old periods are read before updateServiceSystem runs and new ones after it. The
                // container therefore first drops the periods that applied before the save and
                // then receives those that apply now.
                String locationId = GlobalParam.getInstance().getCurInLoc();
                List<ServicePeriod> oldPeriods = periodSvc.getAvailablePeriods(locationId, curObject.getName());
                List<ServicePeriod> newPeriods = null;
                String msg = "";

                // updateServiceSystem returns null on success or an error text.
                String s = Util.getCommonDataAdpt().updateServiceSystem(curObject);
                if (s == null) {
                    // msg starts as "success" so the insert step still runs when there are no old
                    // periods. Any other result from the delete step skips the insert.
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
                    // Listeners are notified with "update" whenever the save succeeded, even if
                    // sending periods failed. A period failure is reported afterwards as a field
                    // message.
                    List<ServiceSys> sysList = new ArrayList<ServiceSys>();
                    sysList.add(curObject);
                    ServiceSystemSvc sys = new ServiceSystemSvc();
                    sys.doNotify(sysList, "update");
                    if (!"success".equals(msg)) {
                        return Message.buildFieldMessage(msg);
                    }
                    return Message.buildSuccessMessage("更新成功");
                } else if (s.startsWith("服务系统信息保存成功，但通知容器时出现错误: ")) {
                    // A text with this prefix and any other error text are both returned unchanged
                    // as a field message.
                    return Message.buildFieldMessage(s);
                } else {
                    return Message.buildFieldMessage(s);
                }
            }
        } catch (Exception e) {
            return Message.buildExceptionMessage(e);
        }
    }

    @DELETE
    @Path("deleteServiceSystem")
    @Produces(MediaType.TEXT_PLAIN)
    public String deleteServiceSystem(@NotNull(message = "[name] param can not be null") @QueryParam("name") String name) {
        try {

            // name holds one or more system names separated by commas, so "a,b" becomes ["a","b"].
            // Spaces are kept, so "a, b" looks up " b".
            List<String> argList = new ArrayList<String>(Arrays.asList(name.split(",")));

            List<ServiceSys> list = Util.getCommonDataAdpt().getServiceSystemList(false);
            List serviceNames = new ArrayList();

            if (null == list || 0 == list.size()) {
                return Message.buildWarnMessage("服务系统不存在");
            } else {
                for (ServiceSys bean : list) {
                    serviceNames.add(bean.getName());
                }
                // Every name must exist before anything is deleted; the first missing name stops
                // the request, with nothing deleted.
                for (int i = 0; i < argList.size(); i++) {
                    if (serviceNames.contains(argList.get(i))) {
                    } else {
                        return Message.buildWarnMessage("服务系统【" + argList.get(i) + "】不存在");
                    }
                }
                // deleteServiceSystem returns null on success, otherwise an error text.
                String msg = new ServiceSystemSvc().deleteServiceSystem(argList);
                if (msg == null) return Message.buildSuccessMessage("删除成功");
                else return Message.buildFieldMessage(msg);
            }

        } catch (Exception e) {
            return Message.buildExceptionMessage(e);
        }
    }

    @DELETE
    @Path("clearByProject")
    @Produces(MediaType.TEXT_PLAIN)
    public String clearByProject(@NotNull(message = "[projectid] param can not be null") @QueryParam("projectid") String projectid) {
        // Collects the names of the systems whose project id equals projectid and deletes them in
        // one call. When no system matches, an empty list is passed to deleteServiceSystem.
        List<ServiceSys> list = Util.getCommonDataAdpt().getServiceSystemList(false);
        List serviceNames = new ArrayList();
        for (ServiceSys bean : list) {
            if (projectid.equals(bean.getProjectid())) {
                serviceNames.add(bean.getName());
            }
        }
        String msg = new ServiceSystemSvc().deleteServiceSystem(serviceNames);
        // A failure text is returned with a fixed suffix appended.
        if (msg == null) return Message.buildSuccessMessage("清空服务系统成功");
        else return Message.buildFieldMessage(msg + "清空服务系统失败");
    }

}
