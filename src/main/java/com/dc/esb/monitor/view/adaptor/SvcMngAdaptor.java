/*
 * Provides the service-management view's facade over the ESB monitor's deploy, submit, update,
 * start/stop, undeploy, upgrade and query helpers. Most operations delegate to a helper held in a
 * field and turn its boolean result into a string: null on success, otherwise that helper's
 * getMessage() text. The helpers live as long as the adaptor and are reused across calls, so
 * per-call settings such as the deploy type are written onto the shared instance just before each
 * call. Target locations come from the GlobalParam singleton's current inbound and outbound
 * locations, which getLocationList maps from a deploy type.
 */
package com.dc.esb.monitor.view.adaptor;

import com.dc.esb.container.ManagementException;
import com.dc.esb.container.deployment.helper.LscDeployHelper;
import com.dc.esb.container.deployment.interfaces.IContribution;
import com.dc.esb.monitor.dao.DAOFactory;
import com.dc.esb.monitor.dao.services.CommonDao;
import com.dc.esb.monitor.impls.DBProcessHelper;
import com.dc.esb.monitor.impls.beans.BaseServiceBean;
import com.dc.esb.monitor.impls.beans.ChannelBean;
import com.dc.esb.monitor.impls.beans.ServiceMappingBean;
import com.dc.esb.monitor.impls.floweditor.TemplateImpl;
import com.dc.esb.monitor.impls.service.BaseServiceSvc;
import com.dc.esb.monitor.impls.service.ChannelSvc;
import com.dc.esb.monitor.impls.service.DeployBaseSvc;
import com.dc.esb.monitor.impls.service.DeploySvc;
import com.dc.esb.monitor.impls.service.GlobalParam;
import com.dc.esb.monitor.impls.service.ServiceCfgSvc;
import com.dc.esb.monitor.impls.service.ServiceManagerSvc;
import com.dc.esb.monitor.impls.service.ServiceQueryUtil;
import com.dc.esb.monitor.impls.service.ServiceStatusMng;
import com.dc.esb.monitor.impls.service.ServiceUtil;
import com.dc.esb.monitor.impls.service.ServiceVersionSvc;
import com.dc.esb.monitor.impls.service.SubmitSvc;
import com.dc.esb.monitor.impls.service.UndeploySvc;
import com.dc.esb.monitor.impls.service.UpgradeSvc;
import com.dc.esb.monitor.impls.util.SvcMPBeanUtil;
import com.dc.esb.monitor.view.DataChangeManager;
import com.dc.esb.monitor.view.DataObject;
import com.dc.esb.monitor.view.DataService;
import com.dc.esb.monitor.view.Util;
import com.dc.esb.monitor.view.configMng.protocolmng.Protocol;
import com.dc.esb.monitor.view.serviceMng.Jar;
import com.dc.esb.monitor.view.serviceMng.Service;
import com.dc.esb.monitor.view.util.FacesUtils;
import com.renribex.impls.esb.admin.dbprocess.exception.DBException;
import com.renribex.interfaces.esb.AdminServiceException;
import com.icesoft.faces.component.inputfile.InputFile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.ibatis.session.SqlSession;

public class SvcMngAdaptor extends DataService {
    /**
     * Shared by every deploy overload and by getMethodsBySvc and getJarSvcList; setType is called
     * on it before each deploy, so its type reflects the most recent upload call.
     */
    protected DeploySvc deploySvc;
    protected SubmitSvc submitSvc;
    protected ServiceManagerSvc serviceManagerSvc;
	/**
	 * Only the five-argument uploadFile forwards this value to deploySvc.
	 */
	private String serviceImpl ="";

	public String getServiceImpl() {
		return serviceImpl;
	}

	public void setServiceImpl(String serviceImpl) {
		this.serviceImpl = serviceImpl;
	}

	/**
	 * Used only by getBeanByID.
	 */
	SvcMPBeanUtil svcMPBeanUtil = new SvcMPBeanUtil();

	public ServiceMappingBean getBeanByID(String svcID) {
		return svcMPBeanUtil.getBeanByID(svcID);
	}

    /**
     * Only these three helpers are built here; the others come from field initializers, and
     * setDeploySvc can later replace deploySvc.
     */
    public SvcMngAdaptor() {
        deploySvc = new DeploySvc();
        submitSvc = new SubmitSvc();
        serviceManagerSvc = new ServiceManagerSvc();
    }

    /**
     * Deploys to the GlobalParam current outbound location, not a caller-chosen one; returns null
     * on success or deploySvc's message on failure.
     */
    public String uploadFile(String curSvcType, String uploadName, IContribution contribution, String projectId) {
        deploySvc.setType(curSvcType);
        if (deploySvc.deployService(GlobalParam.getInstance().getCurOutLoc(), contribution, projectId)) {
            return null;
        } else {
            return deploySvc.getMessage();
        }
    }

    /**
     * Unlike the other overloads, this pushes serviceImpl onto deploySvc before deploying to the
     * given location.
     */
    public String uploadFile(String curSvcType, String uploadName, IContribution contribution, String location, String projectId) {
        deploySvc.setType(curSvcType);
		deploySvc.setServiceImpl(getServiceImpl());
        if (deploySvc.deployService(location, contribution, projectId)) {
            return null;
        } else {
            return deploySvc.getMessage();
        }
    }

    /**
     * Same contract as uploadFile but calls update_deployService, for redeploying onto an existing
     * deployment.
     */
    public String update_uploadFile(String curSvcType, String uploadName, IContribution contribution, String location, String projectId) {
        deploySvc.setType(curSvcType);
        if (deploySvc.update_deployService(location, contribution, projectId)) {
            return null;
        } else {
            return deploySvc.getMessage();
        }
    }

    protected DeployBaseSvc deployBaseSvc = new DeployBaseSvc();

    /**
     * Base-service jars can target one or both locations: getLocationList resolves deployType, and
     * the file is read from the upload component.
     */
    public String uploadFile_bs(String deployType, String curSvcType, String uploadName, InputFile inputFile, String projectId) {
        deployBaseSvc.setType(curSvcType);
        if (deployBaseSvc.deployService(getLocationList(deployType), uploadName, inputFile.getFile(), projectId)) {
            return null;
        } else {
            return deployBaseSvc.getMessage();
        }
    }

    /**
     * Null means the submit succeeded; otherwise submitSvc's message is returned.
     */
    public String doSubbmit(Map map) {
        if (submitSvc.doSubbmit(map)) {
            return null;
        } else {
            return submitSvc.getMessage();
        }
    }

    /**
     * Same as the single-argument form but scoped to the given node id.
     */
    public String doSubbmit(Map map, String nodeid) {
        if (submitSvc.doSubbmit(map, nodeid)) {
            return null;
        } else {
            return submitSvc.getMessage();
        }
    }

    /**
     * Accepts either the symbolic "IN"/"OUT" or the actual location name. Any other value, null
     * included, selects both. Example: "OUT" gives [outLoc], while "ALL" gives [inLoc, outLoc], in
     * that order.
     */
    public static List<String> getLocationList(String deployType) {
    	List<String> locationList = new ArrayList<>(2);
        if ("IN".equals(deployType) || GlobalParam.getInstance().getCurInLoc().equals(deployType)) {
            locationList.add(GlobalParam.getInstance().getCurInLoc());
        } else if ("OUT".equals(deployType) || GlobalParam.getInstance().getCurOutLoc().equals(deployType)) {
            locationList.add(GlobalParam.getInstance().getCurOutLoc());
        } else {
            locationList.add(GlobalParam.getInstance().getCurInLoc());
            locationList.add(GlobalParam.getInstance().getCurOutLoc());
        }
        return locationList;
    }

    protected BaseServiceSvc baseServiceSvc = new BaseServiceSvc();

    /**
     * Registers the given base-service beans under uploadName at every location resolved from
     * deployType.
     */
    public String deployBaseSvcs(List<BaseServiceBean> cl, String deployType, String uploadName, String projectId) {
        if (baseServiceSvc.addBaseService(uploadName, cl, getLocationList(deployType), projectId)) {
            return null;
        } else {
            return baseServiceSvc.getMessage();
        }
    }

    /**
     * Updates the base service identified by the service's name with the bean converted from it.
     */
    public String updateBaseSvc(Service s) throws Exception {
        if (baseServiceSvc.update(s.getName(), s.toBaseServiceBean())) {
            return null;
        }
        return baseServiceSvc.getMessage();
    }

    ServiceCfgSvc serviceCfgSvc = new ServiceCfgSvc();

    /**
     * Base services take a separate path. Others are validated, then packed into a map of
     * single-element lists that submitSvc understands. Steps run in order: group change, channel
     * update, submit. A failure returns at once, so earlier steps stay applied.
     */
    public String updateSevice(Service sv) throws Exception {
    	if ("BASE".equals(sv.getType())) {
    		return updateBaseSvc(sv);
    	}
		Util.logger.debug("update Service:" + sv.getName());
		// validate returns an error message, or null when the service is acceptable.
		String vm = sv.validate();
		if(vm != null){
			return vm;
		}
		List svcs = new ArrayList<Service>(1);
		svcs.add(sv);
		// Sized from svcs, which always holds exactly this one service.
		List adpts = new ArrayList<>(svcs.size());
		List svcMaping = new ArrayList<>(svcs.size());
		List<ChannelBean> cl = new ArrayList<ChannelBean>();
		ChannelBean channelBean = sv.toChannelBean();
		ServiceMappingBean serviceMappingBean = sv.toServiceMappingBean();
		serviceMappingBean.setDescription(sv.getDescription());
		Map<String,List<Protocol>> protocolAdaptors = new HashMap<String, List<Protocol>>();
			List<Protocol> pts = sv.getProtocolAdaptor();
			if(pts == null){
				pts = new ArrayList<Protocol>();
			}
			// With exactly two protocols, the first is looked up among the current node's
			// asynchronous protocols. If it is one, the pair is reversed: [A, B] with A
			// asynchronous becomes [B, A]. A failed query is only printed, and the original order
			// is kept.
			if(pts.size() == 2){
				String asynName = pts.get(0).getID();//异步协议id
				Map<String,Object> param = new HashMap<String, Object>();
				param.put("nodeid", FacesUtils.getCurrentNode());
				param.put("protocolid", asynName);
				SqlSession session = null;
				try {
					session = DAOFactory.getInstance().getSqlSession();
					List<Protocol> list = session.selectList("queryAsynProtocolList",param);
					if(list.size() > 0){//证明这个协议是异步协议
						List<Protocol> pt = new ArrayList<Protocol>();
						pt.add(pts.get(1));//发送协议 变为 返回协议
						pt.add(pts.get(0));//返回协议 变为 发送协议
						pts = pt;
					}
				}catch (Exception ex){
					ex.printStackTrace();
				}finally {
					// Closed in finally so the session is released whether the query succeeded or
					// threw.
					if(session != null)
						session.close();
				}
			}
            // Bindings are keyed by service name, matching the name used for the channel and group
            // updates.
            protocolAdaptors.put(sv.getName() , pts);

            adpts.add(sv.toDataAdapaterBean());
			svcMaping.add(serviceMappingBean);
			cl.add(channelBean);

		// The four keys below are the fixed names of the parts that submitSvc.doSubbmit receives.
		Map<String,Object> map = new HashMap<String, Object>(2);
		map.put("SVC_MAPPING" , svcMaping);
		map.put("ADAPTERS" , adpts);
		map.put("CHANNEL_LIST" , cl);
		map.put("BINDING_LIST" , protocolAdaptors);
		try {
			// GROUP_UPDATE is fired only after the group change succeeds, so listeners never see a
			// failed change.
			if(sv.isGroupChanged()){
				if(serviceCfgSvc.changeGroup(sv.getName(), sv.getGroup().getName())){
					DataChangeManager.firePropertyChange("GROUP_UPDATE");
				}else{
					return serviceCfgSvc.getMessage();
				}
			}
			// The channel is updated before submission; if it fails, nothing is submitted,
			// although any group change above has already been made.
			ChannelSvc cs = new ChannelSvc();
			if(!cs.updateSvc(sv.getName(),serviceMappingBean, channelBean)){
				return cs.getMessage();
			}
			if (submitSvc.doSubbmit(map)) {
				return null;
			}
			return submitSvc.getMessage();
		}catch (Exception ex){
			Util.logger.error("update service error: ",ex);
			return "update service error: " + ex.getMessage();
		}
    }

    public void updateServiceDes(Service sv){
    	ServiceUtil.updateDes(sv);
    }

    public List getBusiSvcList() {
        CommonDao commonDao = new CommonDao();
        return commonDao.getBussServiceList();
    }

    public List getMethodsBySvc(String name) throws AdminServiceException {
        return deploySvc.getMethodsBySvc(name);
    }

    /**
     * "BASE" (exact case) reads the base-service helper's list; every other type reads
     * deploySvc's.
     */
    public List<String[]> getJarSvcList(String curSvcType) {
        if ("BASE".equals(curSvcType)) {
            return deployBaseSvc.getServiceList();
        }
        return deploySvc.getServiceList();
    }

    /**
     * Combines the inner public services with external base services at the current inbound
     * location.
     */
    public List<Service> getChannelAdaptorServices() {
        List<Service> bases = new ArrayList<>();
        bases.addAll(com.dc.esb.monitor.impls.util.ServiceQueryUtil.getBaseServiceInfo("inner", "ESB_PUBLIC_SVC"));
        bases.addAll(com.dc.esb.monitor.impls.util.ServiceQueryUtil.getBaseServiceInfo("ext",
                GlobalParam.getInstance().getCurInLoc()));
        return bases;
    }

    /**
     * Same as getChannelAdaptorServices but takes external base services from the current outbound
     * location.
     */
    public List<Service> getBussAdaptorServices() {
        List<Service> bases = new ArrayList<>();
        bases.addAll(com.dc.esb.monitor.impls.util.ServiceQueryUtil.getBaseServiceInfo("inner", "ESB_PUBLIC_SVC"));
        bases.addAll(com.dc.esb.monitor.impls.util.ServiceQueryUtil.getBaseServiceInfo("ext",
                GlobalParam.getInstance().getCurOutLoc()));
        return bases;
    }


    public List<Service> getBaseServices() {
        return Service.importBaseServiceList(ServiceUtil.getBaseServiceList());
    }

    public DeploySvc getDeploySvc() {
        return deploySvc;
    }

    public void setDeploySvc(DeploySvc deploySvc) {
        this.deploySvc = deploySvc;
    }


    /**
     * Returns whatever byte array serviceManagerSvc.stopServices produces for these names at that
     * location.
     */
    public byte[] stopSvcs(List<String> svcs, String location) throws AdminServiceException {
        return serviceManagerSvc.stopServices(svcs, location);
    }


    public byte[] startSvcs(List<String> svcs, String location) throws AdminServiceException {
        return serviceManagerSvc.startServices(svcs, location);
    }

    /**
     * Wraps the single service in a list and uses the list overload.
     */
    public void refreshStatus(Service s) throws AdminServiceException {
        List<Service> list = new ArrayList<Service>(1);
        list.add(s);
        refreshStatus(list);
    }

    /**
     * Refreshes through the ServiceStatusMng singleton.
     */
    public void refreshStatus(List<Service> dataObjectList) throws AdminServiceException {
        ServiceStatusMng.getInstance().refresh();
    }


	private ServiceQueryUtil serviceQueryUtil = new ServiceQueryUtil();

    public List<Service> query(Map<String, String> params) {
        return serviceQueryUtil.query(params);
    }

    private UndeploySvc undeploySvc = new UndeploySvc();

    /**
     * An empty result from undeploy becomes null, so null means nothing was reported; a non-empty
     * list is returned unchanged.
     */
    public List<String> undeployJars(List<Jar> list) throws AdminServiceException {
        List<String> r = undeploySvc.undeploy(list);
        if(r != null && r.size() == 0){
            return null;
        }
        return r;
    }


    /**
     * True when some service from this jar at this location appears in ServiceSystemMap or is a
     * fault provider with FaultType '1'. Name and location are quoted through escapeSqlLiteral. A
     * DBException is logged and yields false.
     */
    public static boolean isUsedJar(Jar j) {
        String sql = new StringBuilder("  select serviceinfo.serviceid ").append(" from serviceinfo, deployments where serviceinfo.contribution = '").append(escapeSqlLiteral(j.getName())).append("'").append("   and serviceinfo.contribution = deployments.name").append("   and serviceinfo.location = '").append(escapeSqlLiteral(j.getLocation())).append("'").append("   and serviceinfo.serviceid in (select serviceid from ServiceSystemMap ").append("   union all select serviceid from ESB2_FAULT_PROV where FaultType='1')").toString();
        List<Map<String, String>> datas = null;
        try {
            datas = DBProcessHelper.query(sql);
            return datas != null && datas.size() > 0;
        } catch (DBException e) {
            Util.logger.error(e);
        }
        return false;
    }

    // 转义单引号, 防止拼接进 SQL 字符串字面量时被截断
    private static String escapeSqlLiteral(String value) {
        // Doubling keeps the quote inside the literal: x'y becomes x''y. A null value goes to
        // StringBuilder.append, which writes the text null.
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Matches type case-insensitively; types other than BUSS and BASE yield an empty list.
     */
    public List<Jar> getJarsList(String curSvcType) {
        if ("BUSS".equalsIgnoreCase(curSvcType)) {
            return com.dc.esb.monitor.impls.util.ContributionUtil.getBussContribsByLoc(GlobalParam.getInstance().getCurOutLoc());
        } else if ("BASE".equalsIgnoreCase(curSvcType)) {
            return com.dc.esb.monitor.impls.util.ContributionUtil.getBaseContribsByLoc(GlobalParam.getInstance().getCurInLoc(), GlobalParam.getInstance().getCurOutLoc());
        }
        return new ArrayList<Jar>();
    }

    /**
     * Gathers the deployment units behind the given services, deduplicated across all of them. A
     * type other than BUSS or BASE adds nothing and returns an empty list.
     */
    public List<Jar> getJarsList(String curSvcType, List<DataObject> services) {
        List<Jar> result = new ArrayList<Jar>();
        // 记录已添加的部署单元及其版本, 用于去重
        Map<String, List<String>> contributionNames = new HashMap<String, List<String>>();
        List<String> distributedNames = new ArrayList<String>();
        for (DataObject item : services) {
            String serviceName = item.getName();
            String location = item.getLocation();
            // Business jars are deduplicated by name and version, so two versions of one jar are
            // both kept.
            if ("BUSS".equalsIgnoreCase(curSvcType)) {
                List<Jar> jars = com.dc.esb.monitor.impls.util.ContributionUtil
                        .getBussContribsBySvc(serviceName, location);
                for (Jar jar : jars) {
                    String cbName = jar.getName();
                    String version = jar.getVersion();
                    if (contributionNames.get(cbName) == null) {
                        contributionNames.put(cbName, new ArrayList<String>());
                    }
                    // 若已添加, 则略过
                    if (!contributionNames.get(cbName).contains(version)) {
                        contributionNames.get(cbName).add(version);
                        result.add(jar);
                    }
                }
                // result accumulates across services and is never null, so this message appears
                // only while no jar has been found for any service so far.
                if (result == null || result.size() == 0) {
                    Util.showInfoMsg("无法获取"
                            + "[" + "serviceName:" + serviceName + "/location:" + location + "]"
                            + "的部署单元,服务可能未部署完成");
                }
            } else if ("BASE".equalsIgnoreCase(curSvcType)) {
                // 同一位置的同名部署单元只加入一次
                Jar jar = com.dc.esb.monitor.impls.util.ContributionUtil
                        .getBaseContribsBySvc(serviceName, location);
                if (jar == null) {
                    Util.showInfoMsg("无法获取"
                            + "[" + "serviceName:" + serviceName + "/location:" + location + "]"
                            + "的部署单元,可能是内置基础服务");
                    // Stops the whole loop, not just this service, returning only the jars
                    // collected before it.
                    break;
                }
                String jarName = jar.getName();
                // The key is location and jar name concatenated, so one jar name deployed at two
                // locations gives two entries.
                if (!distributedNames.contains(location + jarName)) {
                    distributedNames.add(location + jarName);
                    result.add(jar);
                }
            }
        }
        return result;
    }

    public List<String> getRuningServices(Jar jar) {
        List<String> result = new ArrayList<String>();
        // Status is forced to be read for this call; the previous flag is restored in finally,
        // even when the lookup throws.
        boolean oldValue = GlobalParam.getInstance().isIgnoreStatus();
        GlobalParam.getInstance().setIgnoreStatus(false);
        try {
            Map<String, String> services = ServiceUtil.getSvcStatus(getServices(jar));
            if (services != null) {
                for (Map.Entry<String, String> item : services.entrySet()) {
                    // Only services whose status text equals the running value are collected.
                    if (item.getValue() != null && item.getValue().equals("运行中")) {
                        result.add(item.getKey());
                    }
                }
            }
        } catch (AdminServiceException e) {
            Util.logger.error(e);
            // On a status error, the names gathered so far (usually none) are returned rather than
            // an exception.
            return result;
        } finally {
            GlobalParam.getInstance().setIgnoreStatus(oldValue);
        }
        // 获取已运行的服务
        return result;
    }

    /**
     * Never returns null; a missing list becomes an empty one.
     */
    public List<String> getServices(Jar jar) {
        List<String> result = com.dc.esb.monitor.impls.util.ContributionUtil.getSvcListByContrib(
                jar.getName(), jar.getLocation());
        return result == null ? new ArrayList<String>() : result;
    }

    TemplateImpl templateImpl = new TemplateImpl();

    /**
     * Null on success; otherwise the template helper's message.
     */
    public String deletePxSvc(List<Service> servicesList) {
        if (templateImpl.deleteService(servicesList)) {
            return null;
        } else {
            return templateImpl.getMessage();
        }

    }

    /**
     * May be null until getSvs creates it, so read it through getSvs.
     */
    protected ServiceVersionSvc svs;

    /**
     * Uses a fresh UpgradeSvc per call, so its message describes only this upgrade.
     */
    public String upgradeSvc(IContribution contribution, String projectId) throws Exception {
        UpgradeSvc ugs = new UpgradeSvc();
        if (ugs.upgrade(contribution, projectId)) {
            return null;
        }
        return ugs.getMessage();
    }

    /**
     * Returns null when the contribution cannot be built; the exception is only printed.
     */
    public IContribution getContributionFromJar(String filename) {
        IContribution contribution = null;
        try {
            contribution = LscDeployHelper.createContribution(filename);
        } catch (ManagementException e) {
            e.printStackTrace();
        }
        return contribution;
    }

    /**
     * Always returns a new empty map, whatever the location.
     */
    public Map<String,List<IContribution>> getContributions(String locationId) {
        return new HashMap<String,List<IContribution>>();
    }

    /**
     * Always false for any name.
     */
    public boolean isUpdateSvc(String eSBContributionName) {
        return false;
    }

    /**
     * Checks the new contribution's version against what is deployed at the current outbound
     * location.
     */
    public String validateDeployVersion(IContribution newContribution) {
        return getSvs().validateDeployVersion(GlobalParam.getInstance().getCurOutLoc(), newContribution);
    }

	/**
	 * Creates the version helper on first use and reuses it afterwards.
	 */
	public ServiceVersionSvc getSvs() {
		if (svs == null) {
			svs =  new ServiceVersionSvc();
		}
		return svs;
	}

    /**
     * Same null-for-empty convention as the single-argument undeployJars, scoped to the given
     * node.
     */
    public List<String> undeployJars(List<Jar> list, String nodeid) throws AdminServiceException {
        List<String> r = undeploySvc.undeploy(list, nodeid);
        if(r != null && r.size() == 0){
            return null;
        }
        return r;
    }


}
