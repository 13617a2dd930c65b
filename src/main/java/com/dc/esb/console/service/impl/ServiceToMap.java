/*
 * Turns a console service definition, held as the first element of a positional request list, into
 * the parameter maps and beans used to register, deploy, bind and route that service. Most public
 * methods read only element 0 as a Service and add the current node from FacesUtils. The
 * deployment path also reads element 2, a pass-through flag, and element 3, the contribution. Hub
 * routing builds one request body through ChannelSvc, then asks addService for each center node to
 * deep-copy it and rewrite provider URLs. Local nodes use in-memory addresses; remote nodes get
 * one TCP in-address per loop of the current node.
 */
package com.dc.esb.console.service.impl;

import com.dc.eai.data.Array;
import com.dc.eai.data.CompositeData;
import com.dc.eai.data.Field;
import com.dc.eai.data.FieldAttr;
import com.dc.eai.data.FieldType;
import com.dc.esb.container.deployment.interfaces.IContribution;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.impls.beans.ChannelBean;
import com.dc.esb.monitor.impls.beans.DataAdapterBean;
import com.dc.esb.monitor.impls.beans.ProtocolMapping;
import com.dc.esb.monitor.impls.beans.ServiceMappingBean;
import com.dc.esb.monitor.impls.service.AddSvcMpSvc;
import com.dc.esb.monitor.impls.service.ChannelSvc;
import com.dc.esb.monitor.impls.service.GlobalParam;
import com.dc.esb.monitor.impls.util.LocationUtil;
import com.dc.esb.monitor.impls.util.NewConvertUtil;
import com.dc.esb.monitor.interfaces.IProtocolMapping;
import com.dc.esb.monitor.sequence.manager.SequenceManagerFactory;
import com.dc.esb.monitor.view.configMng.protocolmng.Protocol;
import com.dc.esb.monitor.view.globalnodeMng.GlobalNodeSvc;
import com.dc.esb.monitor.view.hubrouter.HubRouterBean;
import com.dc.esb.monitor.view.hubrouter.HubRouterSvc;
import com.dc.esb.monitor.view.hubrouter.ServiceAddress;
import com.dc.esb.monitor.view.serviceMng.Service;
import com.dc.esb.monitor.view.util.FacesUtils;
import com.dc.esb.rest.model.GlobalNodeModel;
import com.dc.esb.rest.model.LoopModel;
import com.renribex.impls.esb.Address;
import com.renribex.interfaces.esb.IAddress;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class ServiceToMap {
    private static MyLog log = MyLogHelper.getFactory().getLog(ServiceToMap.class);
    /**
     * Positional inputs: index 0 is always the Service; toDeploymentMap also needs index 2 (a
     * value whose toString is parsed as a boolean) and, when that is false, index 3 as an
     * IContribution.
     */
    private List reqList;

    public ServiceToMap(List reqList) {
        this.reqList = reqList;
    }

    public Map toServiceInfoMap() {
        Service service = (Service) this.reqList.get(0);

        Map<String, Object> param = new HashMap<String, Object>();
        param.put("name", service.getName());
        param.put("nodeid", FacesUtils.getCurrentNode());
        if (log.isInfoEnabled()) {
            log.info("服务[" + service.getName() + "] 类型[" + service.getType() + "]");
        }
        // A null service type becomes an empty string, so the map never carries null under "type".
        param.put("type", service.getType() != null ? service.getType() : "");
        param.put("contribution", service.getName());
        param.put("isCreate", Boolean.valueOf(false));
        param.put("p", "false");
        param.put("description", service.getDescription());
        param.put("location", service.getLocation());
        // Millisecond timestamp taken when the map is built, for example "2020-01-02 03:04:05.678"
        // in this pattern.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        String timestamp = sdf.format(new Date());
        param.put("timestamp", timestamp);
        param.put("nodeid", FacesUtils.getCurrentNode());
        param.put("projectid", service.getProjectid());
        return param;
    }

    public Map toDeploymentMap() {
        Service service = (Service) this.reqList.get(0);
        // Boolean.valueOf yields true only for "true" ignoring case, so any other text, such as
        // "yes", takes the file-reading branch.
        boolean isPassThrough = Boolean.valueOf(this.reqList.get(2).toString()).booleanValue();
        byte[] stream = null;
        byte[] dest = null;
        String path = null;
        String version = "0";
        try {
            // Non-pass-through services ship the deployed contribution file's bytes; pass-through
            // services ship the bytes of their location string, and path stays null while version
            // stays "0".
            if (!isPassThrough) {
                IContribution ecb = (IContribution) this.reqList.get(3);
                version = ecb.getVersion();
                // Backslashes are turned into forward slashes so the stored file path has the same
                // form on every platform.
                path = (new File(ecb.getDeployLocation())).getAbsolutePath().replace("\\", "/");
                FileInputStream fis = new FileInputStream(path);
                FileChannel fc = fis.getChannel();
                // The buffer is sized from available() and filled by a single read, so the file
                // content is whatever that one read returns.
                ByteBuffer bb = ByteBuffer.allocate(fis.available());
                fc.read(bb);
                fc.close();
                stream = bb.array();
                dest = new byte[stream.length];

                if (log.isDebugEnabled()) {
                    log.debug("Location:" + service.getLocation() + "\t文件大小:" + stream.length);
                }
            } else {
                stream = service.getLocation().getBytes();
                dest = new byte[stream.length];
            }
        } catch (FileNotFoundException e) {
            throw new IllegalStateException("Deployed file not found: " + path, e);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read deployed file: " + path, e);
        }

        // The bytes are copied into a separate array of equal length, and that copy is stored as
        // "filecontent".
        System.arraycopy(stream, 0, dest, 0, stream.length);

        Map<String, Object> map = new HashMap<String, Object>();
        map.put("location", service.getLocation());
        map.put("name", service.getName());
        // A default-locale SimpleDateFormat is used here, unlike the fixed pattern in
        // toServiceInfoMap.
        map.put("deploydate", (new SimpleDateFormat()).format(new Date()));
        map.put("filepath", path);
        map.put("filecontent", dest);
        map.put("description", service.getDescription());
        map.put("version", version);
        map.put("username", GlobalParam.getInstance().getCurrentUser() == null ? "" : GlobalParam.getInstance().getCurrentUser());
        map.put("serviceImpl", service.getServiceImpl());
        // Each call takes a new id from the "deployment_sq" sequence, so calling twice produces
        // two different deployment ids.
        map.put("id", SequenceManagerFactory.getInstance().getSequenceManager("deployment_sq").nextValue());
        map.put("nodeid",FacesUtils.getCurrentNode());
        return map;
    }

    public Map toDataAdapter() {
        Service service = (Service) this.reqList.get(0);
        DataAdapterBean bean = service.toDataAdapaterBean();
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("id", bean.getDataAdapterID());
        params.put("location", bean.getLocation());
        params.put("type", bean.getAdapterType());
        params.put("data", bean.getAdapterTemplate());
        params.put("nodeid",FacesUtils.getCurrentNode());
        return params;
    }

    public Map toServiceMap() {
        Service service = (Service) this.reqList.get(0);
        ChannelBean cb = service.toChannelBean();
        Map<String, Object> param = new HashMap<String, Object>();
        param.put("servicename", cb.getName());
        param.put("name", cb.getName());
        // The location comes from the global current output location, not from the service itself.
        param.put("location", GlobalParam.getInstance().getCurOutLoc());
        param.put("hubnodeid", FacesUtils.getCurrentNode());
        param.put("outaddressid", cb.getOut());
        param.put("inaddressid", cb.getIn());
        param.put("sessioncount", cb.getSessioncount());
        param.put("deliverymode", cb.getDeliveryMode());
        // A channel whose in/out addresses differ from the location defaults is stored as a
        // service partition; see isSP.
        if (isSP(cb)) {
            param.put("type", "SERVICE_PARTITION");
        } else {
            param.put("type", "SERVICE");
        }
        param.put("nodeid", FacesUtils.getCurrentNode());
        param.put("projectid", cb.getProjectid());
        return param;
    }

    /**
     * Returns a one-element list keyed by service name, location and the fixed "SERVICE" type,
     * with the current node as both hub node and node.
     */
    public List<Map> toDelBindmap() {
        List l = new ArrayList();
        Service service = (Service) this.reqList.get(0);
        Map<String, Object> param = new HashMap<String, Object>();
        param.put("serviceid", service.getName());
        param.put("location", service.getLocation());
        param.put("type", "SERVICE");
        param.put("hubnodeid", FacesUtils.getCurrentNode());
        param.put("nodeid", FacesUtils.getCurrentNode());
        l.add(param);
        return l;
    }

    /**
     * Yields one binding map per protocol adaptor; a null or empty adaptor list gives an empty
     * list.
     */
    public List<Map> toBindmap() {
        Service service = (Service) this.reqList.get(0);
        List l = new ArrayList();
        List<Protocol> protocols = service.getProtocolAdaptor();

        if (protocols != null && protocols.size() > 0) {
            for (int i = 0; i < protocols.size(); i++) {
                IProtocolMapping request = new ProtocolMapping();
                request.setProtocolId(protocols.get(i).getName());
                request.setLocation(service.getLocation());
                request.setSType("SERVICE");
                request.setVersion("0");
                request.setServiceId(service.getName());

                // Order of the adaptor list matters: the first protocol is mapped as the request
                // and every later one as a response, so with three adaptors the map types are
                // request, response, response.
                if (i == 0) {
                    request.setMapType("request");
                } else {
                    request.setMapType("response");
                }

                Map<String, Object> params = new HashMap<String, Object>();
                params.put("serviceid", request.getServiceId());
                params.put("location", request.getLocation());
                params.put("version", request.getVersion());
                params.put("type", request.getSType());
                params.put("protocolid", request.getProtocolId());
                params.put("maptype", request.getMapType());
                params.put("nodeid", FacesUtils.getCurrentNode());

                l.add(params);
            }
        }
        return l;
    }

    public List<HubRouterBean> toEsb_hubrouter() {
        List<HubRouterBean> li = new ArrayList<HubRouterBean>();
        Service service = (Service) this.reqList.get(0);
        ChannelBean bean = service.toChannelBean();
        List<ChannelBean> cb = new ArrayList<ChannelBean>();
        cb.add(bean);
        // The request body is built once here and passed to addService for every node, which
        // copies it before editing.
        CompositeData body = (new ChannelSvc()).getRequest(cb);
        String currentNode = FacesUtils.getCurrentNode();
        GlobalNodeSvc nodeSvc = new GlobalNodeSvc();
        List<LoopModel> currentLoopsInfo = nodeSvc.getCurrentLoopsInfo(currentNode);
        List<GlobalNodeModel> allNodeInfo = nodeSvc.getAllCenterNodeInfo();
        // Each center node gets its own HubRouterBean named after its node id; only the node
        // matching the current one, compared ignoring case, takes the local branch.
        for (GlobalNodeModel globalNodeModel : allNodeInfo) {
            String nodeid = globalNodeModel.getNodeId();
            HubRouterBean addressBean = new HubRouterBean();
            addressBean.setNodeName(nodeid);
            if (isCurrentNode(currentNode, globalNodeModel)) {
                li.addAll(addService(currentLoopsInfo, true, body, addressBean));
            } else {
                li.addAll(addService(currentLoopsInfo, false, body, addressBean));
            }
        }
        return li;
    }

    /**
     * Registers the service mapping through AddSvcMpSvc with a fresh empty CompositeData, then
     * returns the mapping's category, method name, argument flag and location keyed by service
     * name.
     */
    public Map toBussservices() {
        Service service = (Service) this.reqList.get(0);
        ServiceMappingBean bean = toServiceMappingBean(service);
        (new AddSvcMpSvc()).addConfig(bean, new CompositeData());
        Map<String, Object> param = new HashMap<String, Object>();
        param.put("serviceid", bean.getService().getName());
        param.put("category", bean.getCategory());
        param.put("methodname", bean.getMethodName());
        param.put("isarg", Boolean.valueOf(bean.isArg()));
        param.put("location", bean.getLocation());
        param.put("hubnodeid", FacesUtils.getCurrentNode());
        param.put("nodeid", FacesUtils.getCurrentNode());
        return param;
    }

    /**
     * Performs the same registration and returns the same keys as toBussservices.
     */
    public Map toPaddress() {
        Service service = (Service) this.reqList.get(0);
        ServiceMappingBean bean = toServiceMappingBean(service);
        (new AddSvcMpSvc()).addConfig(bean, new CompositeData());
        Map<String, Object> param = new HashMap<String, Object>();
        param.put("serviceid", bean.getService().getName());
        param.put("category", bean.getCategory());
        param.put("methodname", bean.getMethodName());
        param.put("isarg", Boolean.valueOf(bean.isArg()));
        param.put("location", bean.getLocation());
        param.put("hubnodeid", FacesUtils.getCurrentNode());
        param.put("nodeid", FacesUtils.getCurrentNode());
        return param;
    }

    /**
     * Works on a deep copy of the body so rewriting provider URLs for one node does not alter the
     * body that later nodes receive.
     */
    public List<HubRouterBean> addService(List<LoopModel> serviceHost, boolean desitionIsLocal, CompositeData original, HubRouterBean routerAddressBean) {
        CompositeData mCD = cloneCD(original);
        List<HubRouterBean> li = new ArrayList<HubRouterBean>();
        // Local branch: every SVMP entry gets in-memory provider URLs for both directions, and the
        // bean's address list is cleared before the single new in/out pair is added.
        if (desitionIsLocal) {
            Array SVMPList = mCD.getArray("SVMPList");
            for (int i = 0; i < SVMPList.size(); i++) {
                CompositeData struct = SVMPList.getStruct(i);
                CompositeData structIn = struct.getStruct("servicein");
                structIn.getField("providerUrl").setValue("memory://127.0.0.1");
                CompositeData structOut = struct.getStruct("serviceout");
                structOut.getField("providerUrl").setValue("memory://127.0.0.1");
                // Address extraction and the service name are applied only when a router bean is
                // supplied.
                if (routerAddressBean != null) {
                    String serviceName = struct.getField("name").strValue();
                    routerAddressBean.setServicename(serviceName);
                    Address inaddress = getAddress(structIn);
                    Address outaddress = getAddress(structOut);
                    ServiceAddress serviceAddress = new ServiceAddress();
                    serviceAddress.setInAddress(inaddress);
                    serviceAddress.setOutAddress(outaddress);
                    routerAddressBean.getServiceAddress().clear();
                    routerAddressBean.addServiceAddress(serviceAddress);
                }
                HubRouterSvc hubRS = new HubRouterSvc();
                if (hubRS.isExits(routerAddressBean)) {
                }
                li.add(routerAddressBean);
            }
        } else {
            List<CompositeData> smList = new ArrayList<CompositeData>();
            Array SVMPList = mCD.getArray("SVMPList");
            // The size is read before the loop, so structs inserted by addStruct below are not
            // iterated over again.
            int size = SVMPList.size();
            for (int i = 0; i < size; i++) {
                CompositeData sm = SVMPList.getStruct(i);
                cloneSM(sm, serviceHost, smList);
                for (int j = 0; j < serviceHost.size(); j++) {
                    CompositeData svmp = smList.get(j);
                    SVMPList.addStruct(j, svmp);
                    if (routerAddressBean != null) {
                        CompositeData structIn = svmp.getStruct("servicein");
                        String serviceName = svmp.getField("name").strValue();
                        routerAddressBean.setServicename(serviceName);
                        Address inaddress = getAddress(structIn);
                        // The in-address id is set to the loop id, so each routed address names
                        // the loop it points to.
                        inaddress.setId(serviceHost.get(j).getLoopId());
                        ServiceAddress serviceAddress = new ServiceAddress();
                        serviceAddress.setInAddress(inaddress);
                        routerAddressBean.getServiceAddress().clear();
                        routerAddressBean.addServiceAddress(serviceAddress);
                    }
                    HubRouterSvc hubRS = new HubRouterSvc();
                    if (hubRS.isExits(routerAddressBean)) {
                    }
                    li.add(routerAddressBean);
                }
            }
        }
        return li;
    }

    // Deep copy through pack/unpack
    private CompositeData cloneCD(CompositeData sm) {
        NewConvertUtil util = new NewConvertUtil();
        byte[] smBytes = util.pack(sm);
        return util.unpack(smBytes);
    }

    /**
     * Copies eight string fields of an address struct into Properties under the keys the Address
     * constructor reads, for example "conFactory" becomes "QueueConnectionFactory" and "factory"
     * becomes "JNDIContextFactory".
     */
    private Address getAddress(CompositeData routerAddress) {
        // Each getField call here assumes the field exists; a struct lacking any of these eight
        // fields fails on strValue.
        String queueName = routerAddress.getField("queueName").strValue();
        String sessionCount = routerAddress.getField("sessionCount").strValue();
        String deliveryMode = routerAddress.getField("deliveryMode").strValue();
        String factory = routerAddress.getField("factory").strValue();
        String conFactory = routerAddress.getField("conFactory").strValue();
        String providerUrl = routerAddress.getField("providerUrl").strValue();
        String locationDepend = routerAddress.getField("locationDepend").strValue();
        String batchMessage = routerAddress.getField("isBatchMessage").strValue();

        Properties prop = new Properties();
        prop.setProperty("QueueConnectionFactory", conFactory);
        prop.setProperty("JNDIContextFactory", factory);
        prop.setProperty("QueueName", queueName);
        prop.setProperty("ProviderURL", providerUrl);
        prop.setProperty("DeliveryMode", deliveryMode);
        prop.setProperty("SessionCount", sessionCount);
        prop.setProperty("LocationDepend", locationDepend);
        prop.setProperty("isBatchMessage", batchMessage);

        return new Address(prop);
    }

    /**
     * Appends one independent copy of sm to resultList for each loop in cluster, in cluster order,
     * so an empty cluster adds nothing.
     */
    private void cloneSM(CompositeData sm, List<LoopModel> cluster, List<CompositeData> resultList) {
        for (LoopModel loop : cluster) {
            CompositeData mCD = cloneCD(sm);
            CompositeData structIn = mCD.getStruct("servicein");
            String port = parsePort(structIn);

            structIn.getField("providerUrl").setValue("tcp://" + loop.getLoopIp() + ":" + port);
            Field sessionCount = structIn.getField("sessionCount");
            // A missing sessionCount field is created as a 10-wide string field set to "1"; an
            // existing one that is null or "0" is raised to "1", so every copy has at least one
            // session.
            if (sessionCount == null) {
                Field scF = new Field(new FieldAttr(FieldType.FIELD_STRING, 10));
                scF.setValue("1");
                structIn.addField("sessionCount", scF);
            } else {
                Object fvalue = sessionCount.getValue();
                if ((fvalue == null) || ("0".equals(fvalue.toString()))) {
                    sessionCount.setValue("1");
                }
            }
            if ("0".equals(sessionCount)) {
                structIn.getField("sessionCount").setValue("1");
            }
            CompositeData structOut = mCD.getStruct("serviceout");
            // Only the inbound side points at the remote loop; the outbound side stays in memory
            // on the local host.
            structOut.getField("providerUrl").setValue("memory://127.0.0.1");

            // A nodeid field holding the loop id is added to the inbound struct, which tags each
            // copy with the loop it targets.
            Field nodeField = new Field(new FieldAttr(FieldType.FIELD_STRING, 10));
            nodeField.setValue(loop.getLoopId());
            structIn.addField("nodeid", nodeField);

            resultList.add(mCD);
        }
    }

    /**
     * Node ids are compared ignoring case; currentNode must not be null.
     */
    private boolean isCurrentNode(String currentNode, GlobalNodeModel globalNodeModel) {
        return currentNode.equalsIgnoreCase(globalNodeModel.getNodeId());
    }

    private String parsePort(CompositeData structIn) {
        String url = structIn.getField("providerUrl").getValue().toString();
        return url.substring(url.lastIndexOf(":") + 1);
    }

    /**
     * Builds the config-level Service from name, the physical address string, session count,
     * publish mode and project id, and passes the group name, or null when there is no group, both
     * to the constructor and to setGroup.
     */
    private ServiceMappingBean toServiceMappingBean(Service s) {
        ServiceMappingBean serviceMappingBean = new ServiceMappingBean(new com.renribex.impls.esb.admin.config.beans.Service(s.getName(), s.getMyPAddress().getPAddress(), s.getSessionCount(), s.getPublishMode(), null, s.getProjectid()), s.getType(), s.getGroup() == null ? null : s.getGroup().getName(), null, null);

        serviceMappingBean.setGroup(s.getGroup() == null ? null : s.getGroup().getName());
        serviceMappingBean.setLocation(s.getLocation());
        serviceMappingBean.setNeedRouter(s.isNeedRouter());
        return serviceMappingBean;
    }

    /**
     * Returns false only when both default addresses exist for the current output location and the
     * channel's in and out ids equal them ignoring case. Example: defaults "IN1"/"OUT1" with
     * channel "in1"/"OUT2" gives true.
     */
    private boolean isSP(ChannelBean channelBean) {
        String in = channelBean.getIn();
        String out = channelBean.getOut();
        IAddress defaultIn = LocationUtil.getDefaultIn(GlobalParam.getInstance().getCurOutLoc());
        IAddress defaultOut = LocationUtil.getDefaultOut(GlobalParam.getInstance().getCurOutLoc());
        // A missing default address on either side counts as a partition; a null channel in or out
        // id with both defaults present fails on equalsIgnoreCase.
        if ((defaultIn == null) || (defaultOut == null) || (!in.equalsIgnoreCase(defaultIn.getID())) ||
                (!out.equalsIgnoreCase(defaultOut.getID()))) {
            return true;
        }
        return false;
    }
}
