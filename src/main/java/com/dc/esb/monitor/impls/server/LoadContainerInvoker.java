/*
 * Builds a container's startup configuration and returns it packed by NewConvertUtil. The
 * structure holds base services, data adapters and, for locations LocationUtil recognizes as in or
 * out containers, proxy services. The body is the container's location string, and "local_in"
 * selects the IN node type while anything else selects OUT. loadAdapters copies advance settings
 * from big-file templates onto matching adapter parameters and attaches service parameters, then
 * appends protocol adapters without either step.
 */
package com.dc.esb.monitor.impls.server;

import com.dc.eai.data.Array;
import com.dc.eai.data.CompositeData;
import com.dc.eai.data.Field;
import com.dc.eai.data.FieldAttr;
import com.dc.eai.data.FieldType;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.impls.beans.AdapterTemplate;
import com.dc.esb.monitor.impls.beans.BaseServiceBean;
import com.dc.esb.monitor.impls.beans.BaseSvcParamBean;
import com.dc.esb.monitor.impls.beans.DataAdapterBean;
import com.dc.esb.monitor.impls.cdpackunpack.DataAdapterPackUtil;
import com.dc.esb.monitor.impls.service.AdapterTemplateSvc;
import com.dc.esb.monitor.impls.service.ProxyServiceSvc;
import com.dc.esb.monitor.impls.service.ServiceUtil;
import com.dc.esb.monitor.impls.util.BaseServiceBeanUtil;
import com.dc.esb.monitor.impls.util.DataAdapterBeanUtil;
import com.dc.esb.monitor.impls.util.LocationUtil;
import com.dc.esb.monitor.impls.util.NewConvertUtil;
import com.dc.esb.monitor.view.configMng.nodeMng.Param;
import com.dc.esb.monitor.view.serviceMng.proxySvcMng.ProxyConfig;
import com.renribex.interfaces.esb.AdminServiceException;
import com.renribex.interfaces.esb.admin.ICompInvoker;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class LoadContainerInvoker implements ICompInvoker {
	private static final MyLog log = MyLogHelper.getFactory().getLog(LoadContainerInvoker.class);
	
	@Override
	public byte[] invoke(byte[] body, Properties headers)
			throws AdminServiceException {
		// The default survives only if decoding throws; otherwise the decoded body replaces it.
		String location = "IN";
		try {
			location = new String(body, "utf-8");
		} catch (UnsupportedEncodingException e) {
			if (log.isErrorEnabled()) {
				log.error(e, e);
			}
		}

		// A null or empty location changes only the debug message; processing continues with that
		// value.
		if ((location == null) || ("".equals(location))) {
			if (log.isDebugEnabled()) {
				log.debug("无效的容器:" + location);
			}
		} else {
			if (log.isDebugEnabled()) {
				log.debug("容器启动 :" + location);
			}
		}
		
		// The match here is case-sensitive, while loadAdapters decides its own node type with a
		// case-insensitive comparison.
		if("local_in".equals(location)){
			this.nodType = "IN";
		}else{
			this.nodType = "OUT";
		}

		CompositeData cd = new CompositeData();
		Array bases = loadBase(location);
		cd.addArray("bases", bases);

		
		// headers must be non-null; the MXSD_NodeType header is passed to the adapter query
		// unchanged.
		CompositeData bus = loadAdapters(location, headers.getProperty("MXSD_NodeType"));
		cd.addStruct("adapters", bus);
		if (LocationUtil.isOutContainer(location)
				|| LocationUtil.isInContainer(location)) {
			Array proxySvcs = loadProxySvcs(location);
			cd.addArray("proxyservices", proxySvcs);
		}
		NewConvertUtil convert = new NewConvertUtil();

		return convert.pack(cd);
	}

	private Array loadProxySvcs(String location) {
		Array svcArray = new Array();
		ProxyServiceSvc proxySvc = new ProxyServiceSvc();
		// proxys must be non-null, since its size is logged before the loop.
		List<ProxyConfig> proxys = proxySvc.loadFullProxyService(location);
		log.debug("查询到代理服务总数:"+proxys.size());
		for (ProxyConfig proxy : proxys) {
			CompositeData cd = new CompositeData();
			Field name = new Field(new FieldAttr(FieldType.FIELD_STRING, 20));
			Field contents = new Field(new FieldAttr(FieldType.FIELD_STRING, 20));

			name.setValue(proxy.getServiceId());
			Field installerType = new Field(new FieldAttr(FieldType.FIELD_STRING, 20));
			// A null installer type is sent as "other".
			installerType.setValue(proxy.getInstallerType() == null ? "other" : proxy.getInstallerType());
			
			// This check comes before any field is added to cd, so a skipped proxy leaves no
			// partial struct in the array.
			if(proxy.getEngineConfig() == null) {
				log.error("没有查询到该代理服务的配置:" + proxy.getServiceId() + "处理下一个代理服务");
				continue;
			}
			contents.setValue(proxy.getEngineConfig());

			cd.addField("name", name);
			cd.addField("installerType", installerType);
			cd.addField("contents", contents);
			
			Field projectid = new Field(new FieldAttr(FieldType.FIELD_STRING, 10));
			projectid.setValue(proxy.getProjectid());
			cd.addField("projectid", projectid);
			svcArray.addStruct(cd);
		}
		return svcArray;
	}

	/**
	 * Written by invoke; loadAdapters declares a local of the same name, so this field does not
	 * affect the adapter lookup.
	 */
	String nodType = null;
	private CompositeData loadAdapters(String location, String nodeType) {
		List<DataAdapterBean> adapters = DataAdapterBeanUtil.getAllDataAdapter(location, nodeType);
		
		String nodType = "";
		// Sets the node type used as the key for both template lookups below.
		if ("local_in".equalsIgnoreCase(location)) {
			nodType = "IN";
		} else {
			nodType = "OUT";
		}
		
		Map<String,List<BaseSvcParamBean>> map = new AdapterTemplateSvc().getSvcParamMap(nodType);	
		Map<String,AdapterTemplate> fileMap = new AdapterTemplateSvc().getBigfileMap(nodType);
		
		for(DataAdapterBean bean:adapters){
			
			// fileMap is keyed by adapter id; an adapter with no template keeps its parameters as
			// loaded.
			AdapterTemplate files = fileMap.get(bean.getDataAdapterID());
			if(files != null){
				List<Param> adp = bean.getAdapterParam();
				List<Param> adpBIG = files.getAdapterParam();
				// For each template parameter with a non-null advance value, the value is copied
				// onto every adapter parameter of the same name; template "timeout" with advance
				// "Y" sets "Y" on the adapter's "timeout" parameter.
				for(Param p:adpBIG){
					if(p.getAdvance() != null){
						for(Param pa:adp){
							if(pa.getName().equals(p.getName())){
								pa.setAdvance(p.getAdvance());
							}
						}
					}

				}
			}
			
			// Gets null when the service-parameter map has no entry for this adapter id.
			bean.setSvcParams(map.get(bean.getDataAdapterID()));
		}

		List<DataAdapterBean> proAdapters = DataAdapterBeanUtil
				.getAllProtocolAdapters(location);

		// Protocol adapters are appended after the merge loop, so they get no template merge and
		// no service parameters.
		adapters.addAll(proAdapters);
		
		return new DataAdapterPackUtil().packDataAdapter(adapters);
	}

	private Array loadBase(String location) {
		// A null common list is replaced by an empty one; the extension list is then appended and
		// must itself be non-null.
		List<String> svcList = ServiceUtil.getCommBaseServices();
		if (svcList == null)
			svcList = new ArrayList<String>();
		svcList.addAll(ServiceUtil.getExtServices(location));

		List<BaseServiceBean> list = new ArrayList<BaseServiceBean>();
		BaseServiceBeanUtil util = new BaseServiceBeanUtil();
		for (String name : svcList) {
			// Adds one bean per service id, in list order.
			list.add(util.getBeanByID(name));
		}
		util.pack(list);
		return util.pack(list);
	}

}
