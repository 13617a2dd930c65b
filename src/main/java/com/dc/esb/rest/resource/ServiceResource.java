/*
 * Exposes REST operations under "service" for business ("BUSS") services: starting and stopping
 * them, undeploying their jars, listing and looking them up, and creating or updating them from
 * JSON or from an uploaded jar. Every operation returns text built by Message as a success, field,
 * warn or exception message. Creation goes from JSON through getServiceFromJsonData and addNew to
 * deploy, which submits the mapping, adapter, channel and binding data and then refreshes the
 * linked service system. Updates go through updateService, saveServicesys and updateSevice. The
 * instance fields fileName and jarFile are written by uploadFile and later read by
 * getServiceFromJsonData and deploy, so uploadFile must set them before those calls.
 */
package com.dc.esb.rest.resource;

import com.dc.esb.ESBNotifyHelper;
import com.dc.esb.container.deployment.impl.lsc.LscContribution;
import com.dc.esb.container.deployment.interfaces.IContribution;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.dao.DAOFactory;
import com.dc.esb.monitor.impls.DBGhost;
import com.dc.esb.monitor.impls.DBProcessHelper;
import com.dc.esb.monitor.impls.beans.ChannelBean;
import com.dc.esb.monitor.impls.beans.ServiceMappingBean;
import com.dc.esb.monitor.impls.service.ChannelSvc;
import com.dc.esb.monitor.impls.service.DeploySvc;
import com.dc.esb.monitor.impls.service.GlobalParam;
import com.dc.esb.monitor.impls.service.ServiceCfgSvc;
import com.dc.esb.monitor.impls.service.ServiceUtil;
import com.dc.esb.monitor.impls.service.SubmitSvc;
import com.dc.esb.monitor.impls.util.NamingUtil;
import com.dc.esb.monitor.view.DataObject;
import com.dc.esb.monitor.view.Util;
import com.dc.esb.monitor.view.adaptor.SvcMngAdaptor;
import com.dc.esb.monitor.view.configMng.protocolmng.Protocol;
import com.dc.esb.monitor.view.runtimecfg.bean.EsbRuntimeFileInBean;
import com.dc.esb.monitor.view.runtimecfg.impls.EsbRuntimeDbOperateImpl;
import com.dc.esb.monitor.view.runtimecfg.interfaces.EsbRuntimeDbOperate;
import com.dc.esb.monitor.view.serviceMng.Jar;
import com.dc.esb.monitor.view.serviceMng.MyPAddress;
import com.dc.esb.monitor.view.serviceMng.Service;
import com.dc.esb.monitor.view.servicesystem.ServiceSys;
import com.dc.esb.monitor.view.servicesystem.ServiceSysMngBean;
import com.dc.esb.monitor.view.util.FacesUtils;
import com.dc.esb.rest.model.ServiceModel;
import com.dc.esb.rest.util.FileUpload;
import com.dc.esb.rest.util.Message;
import com.renribex.impls.esb.admin.ManagerFactory;
import com.renribex.impls.esb.admin.dbprocess.exception.DBException;
import com.renribex.interfaces.esb.AdminServiceException;
import com.renribex.interfaces.esb.admin.ICompInvoker;
import com.renribex.interfaces.esb.admin.IManageComponent;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;
import javax.ws.rs.Consumes;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;

import org.apache.ibatis.session.SqlSession;
import org.glassfish.jersey.media.multipart.FormDataContentDisposition;
import org.glassfish.jersey.media.multipart.FormDataParam;

@Path("service")
public class ServiceResource {
    private static final MyLog log = MyLogHelper.getFactory().getLog(ServiceResource.class);
    /**
     * Store for runtime files, used to delete jar rows when undeploying and to save jar bytes in
     * add.
     */
    private EsbRuntimeDbOperate db = new EsbRuntimeDbOperateImpl();
    List<MyPAddress> list = MyPAddress.importPAddressList(ServiceUtil.getAddressList(true));
    /**
     * Used only by updateSevice to move a service to another group; its getMessage explains a
     * false result.
     */
    ServiceCfgSvc serviceCfgSvc = new ServiceCfgSvc();
    /**
     * Captured once when the instance is built and used only by uploadFile; every other method
     * fetches a fresh adaptor through Util.getSvcMngAdaptor().
     */
    SvcMngAdaptor svcMngAdaptor = Util.getSvcMngAdaptor();
    /**
     * Used only by updateSevice, which returns its getMessage text when doSubbmit reports false.
     */
    SubmitSvc submitSvc = new SubmitSvc();
    /**
     * Deployment unit name read from the last uploaded jar. It is null until uploadFile runs on
     * this instance, and deploy sends it as DEPLOY_NAME.
     */
    String fileName = null;
    /**
     * The saved upload on disk, set by uploadFile and sent by deploy as JAR_FILE; it is null on
     * the plain JSON creation path unless an upload ran earlier on this instance.
     */
    File jarFile = null;
    /**
     * With deploy_path "/opt/esb" on Unix this gives
     * "/opt/esb/middleware/tomcat/webapps/esbconsole/upload". If the property is unset, string
     * concatenation puts the literal "null" at the start.
     */
    String SERVER_UPLOAD_LOCATION_FOLDER = System.getProperty("com.dc.esb.deploy_path") +
            File.separator + "middleware" + File.separator + "tomcat" + File.separator + "webapps" + File.separator
            + "esbconsole" + File.separator + "upload";

    /**
     * Starts each comma-separated service at the current out location. The adaptor returns bytes
     * that ESBNotifyHelper.isSuccess judges. On failure those bytes are decoded with the platform
     * charset and placed in the field message as the names that were not found.
     */
    @GET
    @Path("startBusinessService")
    @Produces("text/plain")
    public String startBusService(@NotNull(message = "[name] param can not be null")
                                  @QueryParam("name")
                                  @Size(min = 1, message = "The size of [name] param must >=1") String name
    ) {
        List<String> outService = new ArrayList<String>();
        List<String> inService = new ArrayList<String>();
        // Pieces are not trimmed, so "a, b" yields "a" and " b" with its leading space.
        String names[] = name.split(",");
        for (String n : names) {
            outService.add(n);
        }
        byte[] failed = null;
        try {
            failed = (Util.getSvcMngAdaptor())
                    .startSvcs(outService, GlobalParam.getInstance().getCurOutLoc());
            if (!ESBNotifyHelper.isSuccess(failed)) {
                return Message.buildFieldMessage("业务服务" + new String(failed) + "未找到");
            }
        } catch (AdminServiceException e) {
            return Message.buildFieldMessage("启动业务服务失败");
        }
        return Message.buildSuccessMessage("启动业务服务成功");
    }

    /**
     * Mirrors startBusService, but services that are not found produce a warn message instead of a
     * field message.
     */
    @GET
    @Path("stopBusinessService")
    @Produces("text/plain")
    public String stopBusService(@NotNull(message = "[name] param can not be null")
                                 @QueryParam("name")
                                 @Size(min = 1, message = "The size of [name] param must >=1") String name
    ) {
        List<String> outService = new ArrayList<String>();
        String names[] = name.split(",");
        for (String n : names) {
            outService.add(n);
        }
        byte[] failed = null;
        try {
            failed = (Util.getSvcMngAdaptor())
                    .stopSvcs(outService, GlobalParam.getInstance().getCurOutLoc());
            if (!ESBNotifyHelper.isSuccess(failed)) {
                return Message.buildWarnMessage("业务服务" + new String(failed) + "未找到");
            }
        } catch (AdminServiceException e) {
            return Message.buildFieldMessage("停止业务服务失败");
        }
        return Message.buildSuccessMessage("停止业务服务成功");
    }

    /**
     * Undeploys the jars holding the named services. It refuses when any jar is in use or still
     * runs a service, checking every jar before any undeploy. Runtime file rows are then removed
     * when filename is given, and finally all jars are undeployed together.
     */
    @GET
    @Path("undepoyBusinessService")
    @Produces("text/plain")
    public String deleteBusService(@NotNull(message = "[name] param can not be null")
                                   @QueryParam("name")
                                   @Size(min = 1, message = "The size of [name] param must >=1") String name
            , @QueryParam("filename") String filename
    ) {
        List<DataObject> selectedServices = new ArrayList<DataObject>();
        List svcs = null;
        List<String> runingServices = new ArrayList<String>();
        String msg = "";
        //select the services to be deleted
        String names[] = name.split(",");
        for (String n : names) {
            DataObject s = new DataObject();
            s.setName(n);
            s.setLocation(GlobalParam.getInstance().getCurOutLoc());

            selectedServices.add(s);
        }
        //look up the jars that contain the selected services
        try {
            // Any failure here returns at once, so svcs is never null in the loops below.
            svcs = (Util.getSvcMngAdaptor()).getJarsList("BUSS", selectedServices);
        } catch (Exception e) {
            return Message.buildFieldMessage("无法获取指定服务的部署单元,服务可能未部署完成");
        }
        Jar jar;
        // A single used or running jar aborts the whole request before anything is deleted or
        // undeployed.
        for (int i = 0; i < svcs.size(); i++) {
            jar = (Jar) svcs.get(i);
            String jarName = jar.getName();
            if ((SvcMngAdaptor.isUsedJar(jar))) {
                return Message.buildFieldMessage("服务单元" + jar.getName() + "内的服务已经被使用，请到故障维护和服务系统管理删除对该服务单元内服务的使用");
            }
            //check whether services in the jar are running
            runingServices = (Util.getSvcMngAdaptor()).getRuningServices(jar);
            for (String item : runingServices) {
                msg = msg + "," + item;
            }
            if (!msg.equals("")) {
                return Message.buildFieldMessage("服务单元" + jarName + "内的服务:" + msg.substring(1) + " 正在运行，请停止后再卸载！");
            }
        }
        List<Jar> deleteList = new ArrayList<Jar>();
        for (int j = 0; j < svcs.size(); j++) {
            Jar s = (Jar) svcs.get(j);
            deleteList.add(s);
        }
        // Both the given filename and name + ".jar" are deleted under the key name, before
        // undeployJars and whatever its outcome.
        if (filename != null && filename.length() != 0) {
            db.deleteRuntimeFile(name, filename);
            db.deleteRuntimeFile(name, name + ".jar");
        } else {
            log.debug("filename is null");
        }
        try {
            List<String> failedJars = (Util.getSvcMngAdaptor()).undeployJars(deleteList);
            String s = "";
            // A null list means every jar was undeployed. An empty list also ends as success at
            // the final return, because s stays empty.
            if (failedJars == null) {
                return Message.buildSuccessMessage("卸载成功");
            }
            for (String f : failedJars) {
                s += "," + f;
            }
            if (s.length() > 0) {
                return Message.buildFieldMessage("卸载失败：" + s.substring(1));
            }
        } catch (Exception e) {
            return Message.buildExceptionMessage("卸载失败：" + e);
        }
        return Message.buildSuccessMessage("卸载成功");
    }

    /**
     * Lists business services at the current out location and node through the MyBatis statement
     * selectBussSevices. Each Service is converted to a ServiceModel, and the session is closed in
     * finally on both paths.
     */
    @GET
    @Path("getAllBusinessService")
    @Produces("text/plain")
    public String getAllBusService(
    ) {
        List<Service> list;
        List<ServiceModel> target;
        SqlSession session = null;
        try {
            session = DAOFactory.getInstance().getSqlMapper().openSession();
            HashMap<String, String> param = new HashMap<String, String>();
            param.put("location", GlobalParam.getInstance().getCurOutLoc());
            param.put("nodeid", FacesUtils.getCurrentNode());
            list = session.selectList("selectBussSevices", param);
            target = new ArrayList<ServiceModel>();
            for (Service s : list) {
                // The fully qualified rest-side ServiceUtil is used here because the imported
                // ServiceUtil is a different class.
                target.add(new com.dc.esb.rest.util.ServiceUtil().morph(s));
            }
        } catch (Exception e) {
            e.printStackTrace();
            return Message.buildExceptionMessage("业务操作失败");
        } finally {
            if (session != null) {
                session.close();
            }
        }
        return Message.buildSuccessMessage(target);
    }

    /**
     * Returns names of services that have a matching metadata_manager row. A service with several
     * matching rows appears once per row. A DBException is only printed, so the caller still gets
     * a success message, with an empty list when the query itself failed.
     */
    @GET
    @Path("getDeploymentService")
    @Produces("text/plain")
    public String getDeploymentService(

    ) {
        String sql = "select s.name from services s, metadata_manager m where s.name=m.service_id";
        List<ServiceModel> target = new ArrayList<ServiceModel>();
        try {
            List<Map<String, String>> data = DBProcessHelper.query(sql);
            for (Map<String, String> map : data) {
                String name = map.get("name");
                ServiceModel m = new ServiceModel();
                m.setName(name);
                target.add(m);
            }
        } catch (DBException e) {
            e.printStackTrace();
        }
        return Message.buildSuccessMessage(target);
    }

    /**
     * Queries common services of type BUSS for the given project and current node. serviceid is
     * added only when Util.isNull(name) is false. Any failure returns the same generic field
     * message, and the stack trace is printed only with debug logging on.
     */
    @GET
    @Path("getBusinessService")
    @Produces("text/plain")
    public String getBusService(@NotNull(message = "[name] param can not be null")
                                @QueryParam("name") String name,
                                @NotNull(message = "[name] param can not be null")
                                @QueryParam("projectid") String projectid) {
        List<Service> list;
        List<ServiceModel> target;
        Map<String, String> m = new HashMap<String, String>(4);
        if (!Util.isNull(name)) {
            m.put("serviceid", name);
        }
        m.put("servicetype", "BUSS");
        m.put("defaultOutLoc", GlobalParam.getInstance().getCurOutLoc());
        m.put("defaultInLoc", GlobalParam.getInstance().getCurInLoc());
        m.put("location", GlobalParam.getInstance().getCurOutLoc());
        m.put("nodeid", FacesUtils.getCurrentNode());
        m.put("projectid", projectid);

        SqlSession session = null;
        try {
            session = DAOFactory.getInstance().getSqlMapper().openSession();
            list = session.selectList("selectCommonSevices", m);

            target = new ArrayList<ServiceModel>();
            for (Service s : list) {
                target.add(new com.dc.esb.rest.util.ServiceUtil().morph(s));
            }
            return Message.buildSuccessMessage(target);
        } catch (Exception e) {
            if (log.isDebugEnabled())
                e.printStackTrace();
            return Message.buildFieldMessage("业务操作失败");
        } finally {
            if (session != null) {
                session.close();
            }

        }
    }

    /**
     * Reports whether a business service with exactly this name exists for the project, with no
     * node filter. A query failure returns the same "not found" text as a real absence.
     */
    @GET
    @Path("getBusServiceByName")
    @Produces("text/plain")
    public String getBusServiceByName(@NotNull(message = "[name] param can not be null")
                                      @QueryParam("name") String name,
                                      @QueryParam("projectid") String projectid) {
        List<Service> list;
        Map<String, String> m = new HashMap<String, String>(4);
        if (!Util.isNull(name)) {
            m.put("serviceid", name);
        }
        m.put("servicetype", "BUSS");
        m.put("defaultOutLoc", GlobalParam.getInstance().getCurOutLoc());
        m.put("defaultInLoc", GlobalParam.getInstance().getCurInLoc());
        m.put("location", GlobalParam.getInstance().getCurOutLoc());
        m.put("projectid", projectid);

        SqlSession session = null;
        try {
            session = DAOFactory.getInstance().getSqlMapper().openSession();
            list = session.selectList("selectCommonSevicesExactly", m);
            for (Service s : list) {
                // Names are compared case-sensitively after the exact query, so only an identical
                // name counts as present.
                if (s.getName().equals(name)) {
                    return Message.buildSuccessMessage(name + " 存在此业务服务");
                }
            }
            return Message.buildFieldMessage(name + " 不存在此业务服务");

        } catch (Exception e) {
            if (log.isDebugEnabled())
                e.printStackTrace();
            return Message.buildFieldMessage(name + " 不存在此业务服务");
        } finally {
            if (session != null) {
                session.close();
            }

        }
    }

    /**
     * Creates a service from JSON alone. isAddwithJar is false during parsing, so the JSON's own
     * name is kept. Parsing, naming and protocol-conflict errors come back as exception messages
     * before addNew runs.
     */
    @POST
    @Path("addBusinessService")
    @Produces("text/plain")
    public String addService(@NotNull(message = "[data] param can not be null")
                             @FormParam("data") String data
    ) {
        Service service;
        try {
            service = getServiceFromJsonData(data, false);
        } catch (Exception e) {
            return Message.buildExceptionMessage(e);
        }
        return addNew(service, true);
    }

    /**
     * First registers a contribution named after the service through DeploySvc, with version "0"
     * and type BUSS. It then resets the configured flag, marks the service as created, validates
     * it and calls deploy. Validation runs only after _deployService has succeeded. A non-null
     * string at any step becomes a field message.
     */
    public String addNew(Service curService, boolean isAddwithJar) {
        String s = null;
        DeploySvc deploySvc = new DeploySvc();
        IContribution contribution = new LscContribution();
        contribution.setName(curService.getName());
        contribution.setVersion("0");
        contribution.setDesc(curService.getDescription());
        deploySvc.setType("BUSS");
        deploySvc.setServiceImpl(curService.getServiceImpl());
        // A false result carries its reason in deploySvc.getMessage, which is reported below.
        if (!deploySvc._deployService(curService.getLocation(), contribution, isAddwithJar, curService.getProjectid())) {
            s = deploySvc.getMessage();
        }

        if (s != null) {
            return Message.buildFieldMessage("创建服务失败:" + s);
        }
        curService.setConfigured(false);  // clear the config
        curService.setIsCreate("true");

        s = curService.validate();   // check if the input is valid
        if (s != null) {
            return Message.buildFieldMessage("创建服务失败:" + s);
        }
        try {
            // deploy returns null on success or the concatenated error text.
            s = deploy(curService);
            if (s == null) {
                return Message.buildSuccessMessage("创建服务成功");
            } else {
                return Message.buildFieldMessage("创建服务失败:" + s);
            }
        } catch (Exception e) {
            return Message.buildExceptionMessage(e);
        }
    }

    private Service getServiceFromJsonData(String data, boolean isAddwithJar) throws Exception {
        Service curService = null;
        ServiceModel model = null;
        try {
            Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().setPrettyPrinting().disableHtmlEscaping().create();
            model = gson.fromJson(data, ServiceModel.class);
            if (model == null) {
                throw new Exception("data 参数不合法");
            }
            if (isAddwithJar)
                model.setName(fileName);
            curService = model.morhp2Service(true);
        } catch (Exception e1) {
            throw new Exception(e1);
        }
        if (curService.getName() == null || !NamingUtil.isValid(curService.getName())) {
            throw new Exception("服务名称不合法");
        }
        // A service sharing a protocol's id would clash with that protocol's binding, so such
        // names are refused.
        if (DBProcessHelper.hasExist("protocolid", curService.getName(), "protocolbind")) {
            throw new Exception("服务名称和某个协议名称冲突");
        }
        return curService;
    }

    /**
     * Updates an existing business service from JSON. It parses like getServiceFromJsonData but
     * has no protocol-name check and returns messages instead of throwing. It requires exactly one
     * exact match at the current location. It syncs the service system stored on that match with
     * the new one, then applies updateSevice.
     */
    @POST
    @Path("updateBusinessService")
    @Produces("text/plain")
    public String updateService(@NotNull(message = "[data] param can not be null")
                                @FormParam("data") String data
    ) {
        String s = null;
        Service curService = null;
        ServiceModel model = null;
        try {
            Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().setPrettyPrinting().disableHtmlEscaping().create();
            model = gson.fromJson(data, ServiceModel.class);
            if (model == null) {
                return Message.buildFieldMessage("data 参数不合法");
            }
            curService = model.morhp2Service(true);
        } catch (Exception e1) {
            return Message.buildExceptionMessage(e1);
        }
        if (curService.getName() == null || !NamingUtil.isValid(curService.getName())) {
            return Message.buildFieldMessage("服务名称不合法");
        }
        Map<String, String> m = new HashMap<String, String>(4);
        if (!Util.isNull(curService.getName())) {
            m.put("serviceid", curService.getName());
        }
        m.put("servicetype", "BUSS");
        m.put("defaultOutLoc", GlobalParam.getInstance().getCurOutLoc());
        m.put("defaultInLoc", GlobalParam.getInstance().getCurInLoc());
        m.put("location", GlobalParam.getInstance().getCurOutLoc());

        List<Service> list;
        // The session is opened outside the try, so the early return below closes it itself and
        // the finally block covers the other paths.
        SqlSession session = DAOFactory.getInstance().getSqlMapper().openSession();
        list = session.selectList("selectCommonSevicesExactly", m);
        // Zero matches and duplicate matches are both rejected.
        if (list == null || list.size() != 1) {
            session.close();
            return Message.buildFieldMessage("名称为[" + curService.getName() + "]的业务服务不存在");
        }
        s = curService.validate();   // check if the input is valid
        try {
            if (s == null) {
                // Service system changes are saved before the service itself; a later updateSevice
                // failure does not undo them.
                s = saveServicesys(list.get(0).getServiceSys(), curService); // keep the service systems consistent
                if (s != null) return Message.buildFieldMessage(s);
                s = updateSevice(curService);
                if (s == null) {
                    return Message.buildSuccessMessage("更新服务[" + curService.getName() + "]成功");
                } else {
                    return Message.buildFieldMessage("更新服务失败:" + s);
                }
            } else {
                return Message.buildFieldMessage("更新服务失败:" + s);
            }
        } catch (Exception e1) {
            return Message.buildExceptionMessage(e1);
        } finally {
            if (session != null) {
                session.close();
            }
        }
    }

    /**
     * Submits one service as lists of adapter, mapping and channel beans, plus protocol bindings
     * keyed by service name. The upload fields go in as DEPLOY_NAME and JAR_FILE. A null doSubbmit
     * result means success, after which every linked service system is flagged as changed and
     * saved. Their errors are joined with trailing spaces, so "e1" and "e2" give "e1 e2 ".
     */
    public String deploy(Service curs) throws Exception {
        List svcs = new ArrayList();
        svcs.add(curs);
        List adpts = new ArrayList(svcs.size());
        List svcMaping = new ArrayList(svcs.size());
        List<ChannelBean> cl = new ArrayList<ChannelBean>();
        Set<ServiceSys> sss = new HashSet<ServiceSys>();
        ServiceSysMngBean g = new ServiceSysMngBean(false);
        List svcsyslist = g.getDataList().getData();
        Service s;
        List<Protocol> pts;
        Map<String, List<Protocol>> protocolAdaptors = new HashMap<String, List<Protocol>>();
        for (int i = 0; i < svcs.size(); i++) {
            s = (Service) svcs.get(i);
            adpts.add(s.toDataAdapaterBean());
            svcMaping.add(toServiceMappingBean(s));
            cl.add(s.toChannelBean());
            // toServiceMappingBean has already read the location, so the mapping keeps the
            // requested location while later readers of s see the current out location.
            s.setLocation(GlobalParam.getInstance().getCurOutLoc());
            pts = s.getProtocolAdaptor();
            if (pts == null) {
                pts = new ArrayList<Protocol>();
            }
            protocolAdaptors.put(s.getName(), pts);

            // Only a service system found in the stored list by equals is linked. It is replaced
            // with that stored instance so the saved copy carries the new service.
            if (!Util.isNull(s.getServiceSys().getName())) {
                int indexOf = svcsyslist.indexOf(s.getServiceSys());
                if (indexOf >= 0) {
                    ServiceSys ss = (ServiceSys) svcsyslist.get(indexOf);
                    ss.addService(s);
                    s.setServiceSys(ss);
                    sss.add(ss);
                }
            }
        }
        Map<String, Object> map = new HashMap<String, Object>(5);
        map.put("SVC_MAPPING", svcMaping);
        map.put("ADAPTERS", adpts);
        map.put("DEPLOY_NAME", fileName);
        map.put("JAR_FILE", jarFile);
        map.put("CHANNEL_LIST", cl);
        map.put("BINDING_LIST", protocolAdaptors);
        try {
            String ret = (Util.getSvcMngAdaptor()).doSubbmit(map);
            if (ret == null) {
                for (ServiceSys serviceSys : sss) {
                    serviceSys.setServicesChanged(true);
                    String str = Util.getCommonDataAdpt().updateServiceSystem(serviceSys);
                    if (str != null) {
                        // ret is null on entry to this loop, so the first error starts from an
                        // empty string.
                        ret = (ret == null ? "" : ret) + str + " ";
                    }
                }
            }
            return ret;
        } catch (Exception ex) {
            throw ex;
        }

    }

    /**
     * Wraps the service as a config Service built from its name, physical address, session count,
     * publish mode, a null argument and project id. The group name, or null without a group, is
     * passed to the constructor and set again through setGroup.
     */
    private ServiceMappingBean toServiceMappingBean(Service s) {
        ServiceMappingBean mappingBean = new ServiceMappingBean(new com.renribex.impls.esb.admin.config.beans.Service(s.getName(),
                s.getMyPAddress().getPAddress(), s.getSessionCount(), s.getPublishMode(), null, s.getProjectid()),
                s.getType(), s.getGroup() == null ? null : s.getGroup().getName(),
                null, null);
        mappingBean.setGroup(s.getGroup() == null ? null : s.getGroup().getName());
        mappingBean.setLocation(s.getLocation());
        mappingBean.setNeedRouter(s.isNeedRouter());
        mappingBean.setDescription(s.getDescription());
        return mappingBean;
    }

    /**
     * Moves the service between service systems when Util.nequals(old, new) is false; otherwise it
     * does nothing and returns null. The service is removed from the stored copy of the old
     * system, which is saved, then added to the stored copy of the new one, which is saved. A save
     * error returns a message naming that system. Systems not found in the list are skipped.
     */
    private String saveServicesys(ServiceSys old, Service curService) {
        String s = null;
        ServiceSysMngBean g = new ServiceSysMngBean(false);
        ServiceSys news = curService.getServiceSys();
        if (!Util.nequals(old, curService.getServiceSys())) {
            List svcsyslist = g.getDataList().getData();
            // Looking old up in the fresh list edits the stored instance, not the copy loaded with
            // the service.
            int indexOf = svcsyslist.indexOf(old);
            if (indexOf >= 0) {
                old = ((ServiceSys) svcsyslist.get(indexOf));
                // Removal relies on Service.equals to find the entry.
                old.getServices().remove(curService);
                old.setServicesChanged(true);
                s = Util.getCommonDataAdpt().updateServiceSystem(old);
                if (s != null)
                    return "更新服务系统" + old.getName() + "失败：" + s;
            }
            indexOf = svcsyslist.indexOf(news);
            if (indexOf >= 0) {
                news = (ServiceSys) svcsyslist.get(indexOf);
                news.addService(curService);
                news.setServicesChanged(true);
                s = Util.getCommonDataAdpt().updateServiceSystem(news);
                if (s != null)
                    return "更新服务系统" + news.getName() + "失败：" + s;
            }
        }
        return s;
    }

    /**
     * Applies an update in three ordered steps: a group change when isGroupChanged is true, then
     * the channel and mapping update through ChannelSvc, then submission through SubmitSvc. The
     * first failure returns that service's message. It builds the same map as deploy without
     * DEPLOY_NAME and JAR_FILE. Exceptions are logged and returned as text, so callers get a
     * string rather than a throw.
     */
    public String updateSevice(Service sv) throws Exception {
        Util.logger.debug("update Service:" + sv.getName());
        String vm = sv.validate();
        if (vm != null)
            return vm;

        List svcs = new ArrayList(1);
        svcs.add(sv);
        List adpts = new ArrayList(svcs.size());
        List svcMaping = new ArrayList(svcs.size());
        List<ChannelBean> cl = new ArrayList<ChannelBean>();

        ChannelBean channelBean = sv.toChannelBean();
        ServiceMappingBean serviceMappingBean = toServiceMappingBean(sv);

        Map<String, List<Protocol>> protocolAdaptors = new HashMap<String, List<Protocol>>();
        List<Protocol> pts = sv.getProtocolAdaptor();
        if (pts == null) {
            pts = new ArrayList<Protocol>();
        }
        protocolAdaptors.put(sv.getName(), pts);

        adpts.add(sv.toDataAdapaterBean());
        svcMaping.add(serviceMappingBean);
        cl.add(channelBean);

        Map<String, Object> map = new HashMap<String, Object>(2);
        map.put("SVC_MAPPING", svcMaping);
        map.put("ADAPTERS", adpts);
        map.put("CHANNEL_LIST", cl);
        map.put("BINDING_LIST", protocolAdaptors);

        try {
            // Short-circuiting means getGroup() is dereferenced only when the group changed.
            if (sv.isGroupChanged() && !serviceCfgSvc.changeGroup(sv.getName(), sv.getGroup().getName())) {
                return serviceCfgSvc.getMessage();
            }
            ChannelSvc cs = new ChannelSvc();
            if (!cs.updateSvc(sv.getName(), serviceMappingBean, channelBean)) {
                return cs.getMessage();
            }
            if (submitSvc.doSubbmit(map)) {
                return null;
            } else {
                return submitSvc.getMessage();
            }
        } catch (Exception ex) {
            Util.logger.error("update service error: ", ex);
            return "update service error: " + ex.getMessage();
        }
    }

    /**
     * Reads the whole upload into memory and stores it as an "out" jar runtime file under
     * serviceid. It then sends the same bytes through doNotify. Both steps must succeed, and any
     * exception is returned as a message.
     */
    public String add(@FormDataParam("content") final InputStream fileInputStream,
                      @FormDataParam("content") final FormDataContentDisposition contentDispositionHeader,
                      @NotNull(message = "[name] param can not be null")
                      @FormDataParam("name") final String name,
                      @NotNull(message = "[serviceid] param can not be null")
                      @FormDataParam("serviceid") final String serviceid) {
        try {
            byte[] bigdata = FileUpload.inputStream2ByteArray(fileInputStream);
            EsbRuntimeFileInBean bean = new EsbRuntimeFileInBean();
            bean.setFilename(name);
            bean.setFileext("jar");
            bean.setInoutside("out");
            bean.setFileblob(bigdata);
            List<EsbRuntimeFileInBean> list = new ArrayList<EsbRuntimeFileInBean>();
            list.add(bean);
            if (!db.saveOrUpdateRuntimeFile(serviceid, "busi", "service", list)) {
                return Message.buildFieldMessage("部署服务jar包到数据库失败");
            }

            if (!doNotify(name, GlobalParam.getInstance().getCurOutLoc(),
                    serviceid, bigdata)) {
                return Message.buildFieldMessage("部署服务jar包失败");
            }
        } catch (Exception e) {
            return Message.buildExceptionMessage("部署服务jar包异常:" + e);
        }
        return Message.buildSuccessMessage("部署服务jar包成功 ");
    }


    /**
     * Sends the jar bytes to the admin manager as a DEPLOY_SVC admin message addressed to the
     * location, with version "0", project DEFAULT and the not-created flag. It succeeds only when
     * the reply, decoded as UTF-8, equals ICompInvoker.SUCCESS, ignoring case; a null reply fails.
     */
    private boolean doNotify(String fileName, String location, String serviceid, byte[] stream) {
        Properties prop = new Properties();
        prop.setProperty("MXSD_FILE_NAME", fileName);
        prop.setProperty("MXSD_CON_NAME", serviceid);
        prop.setProperty("MXSD_MSG_TYPE", "ADMIN_MESSAGE");
        prop.setProperty("MXSD_DISTINCT_TO", location);
        prop.setProperty("MXSD_CB_VERSION", "0");
        prop.setProperty("MXSD_ADMIN_SUB_TYPE", "DEPLOY_SVC");
        prop.setProperty("MXSD_DEPLOY_ISCREATED", String.valueOf(false));
        prop.setProperty("MXSD_PROJECT", "DEFAULT");
        IManageComponent manager = ManagerFactory.getManager();
        byte[] ret = manager.process(stream, prop);
        if (ret != null) {
            String result = "";
            String result1 = "";
            try {
                result = new String(ret, "utf-8");
                result1 = new String(ICompInvoker.SUCCESS, "utf-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            if (result.equalsIgnoreCase(result1))
                return true;
        }
        return false;

    }

    /**
     * upload a service jar and create the business services it contains
     *
     * @param fileInputStream
     * @param contentDispositionHeader
     * @return
     */
    @POST
    @Path("addBusinessServiceWithJar")
    @Consumes("multipart/form-data")
    public String uploadFile(@FormDataParam("file") InputStream fileInputStream,
                             @FormDataParam("file") FormDataContentDisposition contentDispositionHeader,
                             @NotNull(message = "[data] param can not be null")
                             @FormDataParam("data") String data
                             , @FormDataParam("isupdate") String isupdate) {
        // Saves the uploaded jar, checks its deployment version and names the unit after it. It
        // uploads or updates the unit, fills the JSON-built service with name and method from the
        // jar's service list, and deploys it.
        String uploadName = contentDispositionHeader.getFileName();
        if (uploadName != null) {
            // keep only the file name so the upload stays inside the upload folder
            uploadName = new File(uploadName).getName();
        }
        // An upload named "svc.jar" is saved as "<upload folder>/svc.jar". A null name ends the
        // path in "null".
        String filePath = SERVER_UPLOAD_LOCATION_FOLDER + File.separator + uploadName;
        String str;
        //save the uploaded jar into the upload folder
        File dir = new File(SERVER_UPLOAD_LOCATION_FOLDER);
        // mkdir creates only the last folder, so the parent folders must already exist.
        if (!dir.exists() || !dir.isDirectory()) {
            dir.mkdir();
        }
        FileUpload.saveFile(fileInputStream, filePath);
        //check the jar package version
        IContribution ecb = svcMngAdaptor.getContributionFromJar(filePath);
        // Only the literal "success" lets processing continue; any other string is returned as the
        // error.
        str = svcMngAdaptor.validateDeployVersion(ecb);
        Service service;
        if ("success".equals(str)) {
            if (Util.isNull(ecb.getName())) {
                return Message.buildFieldMessage("jar包里面没有部署单元名称");
            }
            // Both fields must be set here, before getServiceFromJsonData reads fileName and
            // deploy reads both.
            fileName = ecb.getName();
            jarFile = new File(filePath);
            try {
                service = getServiceFromJsonData(data, true);
            } catch (Exception e) {
                return Message.buildExceptionMessage(e);
            }
            ecb.setDesc(service.getDescription());
            svcMngAdaptor.setServiceImpl(service.getServiceImpl());
            // Boolean.valueOf is true only for "true" in any case; null or other text takes the
            // first-upload path.
            if (Boolean.valueOf(isupdate)) {
                str = svcMngAdaptor.update_uploadFile("BUSS", fileName, ecb,
                        service.getLocation(), service.getProjectid());
            } else {
                str = svcMngAdaptor.uploadFile("BUSS", fileName, ecb,
                        service.getLocation(), service.getProjectid());
            }
        } else {
            return Message.buildFieldMessage(str);
        }
        if (str != null) {
            return Message.buildFieldMessage(str);
        }
        // Each row overwrites the service name, so after the loop the service carries the last
        // row's name: rows A then B leave "B". The method is replaced only when a service has
        // exactly one method; otherwise the earlier value remains. An empty list keeps the jar's
        // unit name.
        List<String[]> rawList = svcMngAdaptor.getJarSvcList("BUSS");
        String[] row;
        List methods;
        for (int i = 0; i < rawList.size(); i++) {
            row = rawList.get(i);
            //set service info
            service.setName(row[0]);
            //set method
            methods = null;
            try {
                methods = svcMngAdaptor.getMethodsBySvc(service.getName());
            } catch (AdminServiceException e) {
                return Message.buildExceptionMessage(e);
            }
            if (methods != null && methods.size() == 1) {
                service.setMethod((String) methods.get(0));
            }

        }
        try {
            // Only the one service built above is deployed.
            str = deploy(service);
            if (str == null) {
                return Message.buildSuccessMessage("创建服务成功");
            } else {
                return Message.buildFieldMessage("创建服务失败:" + str);
            }
        } catch (Exception e) {
            return Message.buildExceptionMessage(e);
        }

    }

    /**
     * Undeploys every business jar of a project on the current node, found through the getSvcByPid
     * query. Unlike deleteBusService, it skips the in-use and running checks and deletes no
     * runtime file rows. Only a null failure list counts as success; any other list, even an empty
     * one, ends in the failure message.
     */
    @GET
    @Path("undepoyBuss")
    @Produces("text/plain")
    public String deleteByPid(@NotNull(message = "[projectid] param can not be null")
                              @QueryParam("projectid") String projectid
    ) {

        //select the jar to be deleted
        List<DataObject> selectedServices = new ArrayList<DataObject>();
        Map<String, Object> m = new HashMap<String, Object>();
        m.put("SERVICETYPE", "BUSS");
        m.put("projectid", projectid);
        m.put("nodeid", FacesUtils.getCurrentNode());

        try {
            // 通过pid 删除所有业务的jar
            List<Map<String, String>> result =
                    DBProcessHelper
                            .execute(new DBGhost("getSvcByPid", m));
            for (Map<String, String> maps : result) {
                DataObject s = new DataObject();
                // Each row's serviceid becomes a selection at the current out location, which
                // getJarsList turns into the owning jars.
                s.setName(maps.get("serviceid"));
                s.setLocation(GlobalParam.getInstance().getCurOutLoc());
                selectedServices.add(s);
            }
            List svcs = (Util.getSvcMngAdaptor())
                    .getJarsList("BUSS", selectedServices);
            List<Jar> deleteList = new ArrayList<Jar>();
            for (int i = 0; i < svcs.size(); i++) {
                Jar s = (Jar) svcs.get(i);
                deleteList.add(s);
            }
            List<String> failedJars = (Util.getSvcMngAdaptor())
                    .undeployJars(deleteList);
            if (failedJars == null) {
                return Message.buildSuccessMessage("卸载服务成功");
            }

        } catch (Exception e) {
            e.printStackTrace();
            return Message.buildExceptionMessage(e);
        }
        log.debug("===工程[ " + projectid
                + " ]卸载业务服务失败");
        return Message.buildFieldMessage("卸载服务失败:");
    }
}
