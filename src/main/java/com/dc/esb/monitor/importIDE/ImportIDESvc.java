/*
 * Imports configuration exported from a design tool and packed as ZIP entries. Adapter definitions
 * (.adp) are parsed by ConfigParse into ParseResult objects, and proxy definitions (.bpm) are
 * parsed by EngineParser into Result objects; both are then written into the monitor's stores.
 * Callers can hand over a whole ZIP through importAdapter, importProxy or importConfig. They can
 * also feed single entries through addAdatper and addProxy and then call submit, which shares
 * state through the two instance lists. Where both kinds are saved, proxies go before adapters.
 * Each adapter result first has its protocols registered and bound to a location, then becomes
 * either a deployed business service or an inbound channel; both paths build an adapter template
 * derived from the adapter ID.
 */
package com.dc.esb.monitor.importIDE;

import com.dc.esb.container.deployment.impl.lsc.LscContribution;
import com.dc.esb.container.deployment.interfaces.IContribution;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.impls.DBProcessHelper;
import com.dc.esb.monitor.impls.beans.AdapterTemplate;
import com.dc.esb.monitor.impls.beans.BaseSvcParamBean;
import com.dc.esb.monitor.impls.beans.ChannelBean;
import com.dc.esb.monitor.impls.beans.DataAdapterBean;
import com.dc.esb.monitor.impls.beans.ProtocolMapping;
import com.dc.esb.monitor.impls.beans.ServiceMappingBean;
import com.dc.esb.monitor.impls.pm.BindingObject;
import com.dc.esb.monitor.impls.pm.ProtocolBindSvc;
import com.dc.esb.monitor.impls.pm.ProtocolManager;
import com.dc.esb.monitor.impls.service.AdapterTemplateSvc;
import com.dc.esb.monitor.impls.service.ChannelSvc;
import com.dc.esb.monitor.impls.service.DeploySvc;
import com.dc.esb.monitor.impls.service.GlobalParam;
import com.dc.esb.monitor.impls.service.ProxyServiceSvc;
import com.dc.esb.monitor.impls.service.RunnableCompManager;
import com.dc.esb.monitor.impls.service.SubmitSvc;
import com.dc.esb.monitor.impls.service.TransformerSvc;
import com.dc.esb.monitor.impls.util.ChannelUtil;
import com.dc.esb.monitor.importIDE.proxy.EngineParser;
import com.dc.esb.monitor.importIDE.proxy.Result;
import com.dc.esb.monitor.interfaces.IProtocolMapping;
import com.dc.esb.monitor.view.adapterTmpMng.AdapterTemplateManager;
import com.dc.esb.monitor.view.adaptor.ProtocolMngAdaptor;
import com.dc.esb.monitor.view.configMng.protocolmng.Protocol;
import com.dc.esb.monitor.view.dataMng.formatmng.Format;
import com.dc.esb.monitor.view.serviceMng.proxySvcMng.ProxyConfig;
import com.renribex.impls.esb.admin.config.beans.Service;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ImportIDESvc {
    static MyLog logger = MyLogHelper.getFactory().getLog(ImportIDESvc.class);
    /**
     * Filled by addAdatper and read by submit; nothing here clears it, so a second submit saves
     * the same results again.
     */
    List<ParseResult> adapters = new ArrayList<ParseResult>();
    /**
     * Filled by addProxy and read by submit, with the same lifetime as the adapters list.
     */
    List<Result> proxys = new ArrayList<Result>();

    /**
     * Owns the stream it opens and closes it in the finally block even when parsing or saving
     * throws.
     */
    public void importAdapter(File zipFile) throws Exception {
        ZipInputStream in = new ZipInputStream(new FileInputStream(zipFile));
        try {
            importAdapter(in);
        } finally {
            in.close();
        }
    }

    /**
     * Only entries ending in .adp are read; getNextEntry skips the rest. The caller keeps
     * ownership of the stream, which is not closed here.
     */
    public void importAdapter(ZipInputStream zipFile) throws Exception {
        ZipEntry fileEntry = null;
        List<ParseResult> results = new ArrayList<ParseResult>();
        while ((fileEntry = zipFile.getNextEntry()) != null) {
            ByteArrayOutputStream outEntry = new ByteArrayOutputStream();
            if (fileEntry.getName().endsWith(".adp")) {
                int c = -1;
                // ZipInputStream.read returns -1 at the end of the current entry, not the whole
                // archive, so this copies exactly one entry.
                while ((c = zipFile.read()) != -1) {
                    outEntry.write(c);
                }
                results.add(new ConfigParse(new ByteArrayInputStream(outEntry.toByteArray())).parse());
            }
        }
        // Nothing is saved until every entry has parsed, so a parse error leaves the stores
        // untouched; a failure inside saveAdapter can still leave earlier results saved.
        saveAdapter(results);
    }

    /**
     * Works on local lists that shadow the fields, so entries queued through addAdatper or
     * addProxy are neither used nor cleared here.
     */
    public void importConfig(ZipInputStream zipFile) throws Exception {
        List<ParseResult> adapters = new ArrayList<ParseResult>();
        List<Result> proxys = new ArrayList<Result>();
        ZipEntry fileEntry = null;
        while ((fileEntry = zipFile.getNextEntry()) != null) {
            ByteArrayOutputStream outEntry = new ByteArrayOutputStream();
            if (fileEntry.getName().endsWith(".adp")) {
                int c = -1;
                while ((c = zipFile.read()) != -1) {
                    outEntry.write(c);
                }
                adapters.add(new ConfigParse(new ByteArrayInputStream(outEntry.toByteArray())).parse());
            } else if (fileEntry.getName().endsWith(".bpm")) {
                int c = -1;
                while ((c = zipFile.read()) != -1) {
                    outEntry.write(c);
                }
                outEntry.flush();
                logger.debug("代理服务配置文件：");
                // The whole proxy definition is logged at debug level, decoded as UTF-8 like the
                // reader below.
                logger.debug(new String(outEntry.toByteArray(), "UTF-8"));
                Reader r = new InputStreamReader(new ByteArrayInputStream(outEntry.toByteArray()), "UTF-8");

                proxys.add(new EngineParser().LoadFromStream(r));
            }
        }
        // Proxies are saved before adapters, the same order as submit.
        saveProxy(proxys);
        saveAdapter(adapters);
    }

    /**
     * The stream must already be positioned on the entry by getNextEntry. Only bytes up to the end
     * of that entry are read, in 2048-byte chunks.
     */
    public void addAdatper(ZipEntry fileEntry, ZipInputStream zipFile) throws Exception {
        ByteArrayOutputStream outEntry = new ByteArrayOutputStream();
        int c = -1;
        byte[] buffer = new byte[2048];
        while ((c = zipFile.read(buffer)) != -1) {
            outEntry.write(buffer, 0, c);
        }
        outEntry.flush();
        adapters.add(new ConfigParse(new ByteArrayInputStream(outEntry.toByteArray())).parse());
    }

    /**
     * Same contract as addAdatper, but the bytes are parsed as a UTF-8 proxy definition and queued
     * for submit.
     */
    public void addProxy(ZipEntry fileEntry, ZipInputStream zipFile) throws Exception {
        ByteArrayOutputStream outEntry = new ByteArrayOutputStream();
        int c = -1;
        byte[] buffer = new byte[2048];
        while ((c = zipFile.read(buffer)) != -1) {
            outEntry.write(buffer, 0, c);
        }
        outEntry.flush();
        logger.debug("代理服务配置文件：");
        logger.debug(new String(outEntry.toByteArray(), "UTF-8"));
        Reader r = new InputStreamReader(new ByteArrayInputStream(outEntry.toByteArray()), "UTF-8");
        proxys.add(new EngineParser().LoadFromStream(r));
    }

    public void submit() throws Exception {
        saveProxy(proxys);
        saveAdapter(adapters);
    }

    public void importProxy(File zipFile) throws Exception {
        ZipInputStream in = new ZipInputStream(new FileInputStream(zipFile));
        try {
            importProxy(in);
        } finally {
            in.close();
        }
    }

    /**
     * Unlike importConfig, the .bpm bytes go to LoadFromStream as a raw byte stream rather than a
     * UTF-8 reader.
     */
    public void importProxy(ZipInputStream zipFile) throws Exception {
        ZipEntry fileEntry = null;
        List<Result> results = new ArrayList<Result>();
        while ((fileEntry = zipFile.getNextEntry()) != null) {
            ByteArrayOutputStream outEntry = new ByteArrayOutputStream();
            if (fileEntry.getName().endsWith(".bpm")) {
                int c = -1;
                while ((c = zipFile.read()) != -1) {
                    outEntry.write(c);
                }
                results.add(new EngineParser().LoadFromStream(new ByteArrayInputStream(outEntry.toByteArray())));
            }
        }
        saveProxy(results);
    }

    /**
     * A null list is ignored. For each proxy, every mapping is stored first as an outbound
     * SDO2SDOService transformer, keyed by the mapping's key as service ID. Then the proxy config
     * is updated if a proxyservices row with that service ID exists, or added otherwise.
     */
    public void saveProxy(List<Result> results) throws Exception {
        if (results != null)
            for (Result proxy : results) {
                for (Map.Entry<String, String> m : proxy.getMappings().entrySet()) {
                    Format f = new Format();
                    f.setType("OUT");
                    f.setTransformtype("SDO2SDOService");
                    f.setTemplate("");
                    f.setServiceId(m.getKey());
                    f.setMappingData(m.getValue());
                    new TransformerSvc().updateTransformer(f);
                }
                ProxyConfig curConfig = new ProxyConfig();
                curConfig.setServiceId(proxy.getServiceId());
                curConfig.setEngineConfig(proxy.getProxyEngineConfig());
                curConfig.setNodeConfig(proxy.getXpdlConfig());
                curConfig.setProxyType("out");
                ProxyServiceSvc proxySvc = new ProxyServiceSvc();

                if (DBProcessHelper.hasExist("serviceid", curConfig.getServiceId(), "proxyservices")) {
                    proxySvc.updateProxyConfig(curConfig);
                } else {
                    // Only the add path is checked; a failed add stops the loop with the service's
                    // message, and proxies already handled stay saved.
                    if (!proxySvc.addProxyConfig(curConfig)) {
                        throw new Exception(proxySvc.getMessage());
                    }
                }
            }
    }

    /**
     * Turns a non-service result into an inbound channel at the current in-location. Logic results
     * get an empty protocol list, so the channel carries no protocol bindings.
     */
    private void addChannel(ParseResult result) {
        List<Protocol> protocols = result.getProtocols();
        if (result.isLogic()) {
            protocols = new ArrayList<Protocol>();
        }
        result.getService().getDataAdapterBean().setAdapterType(AdapterTemplateManager.IN);
        createAdapterTemplate(result.getService().getDataAdapterBean());
        // The template name chosen by createAdapterTemplate is copied onto the channel, so this
        // must run after that call.
        result.getService().setAdapterTemplate(result.getService().getDataAdapterBean().getAdapterTemplate());
        // Adds the channel when no channel of that name exists at the in-location and updates it
        // otherwise, then starts just this one channel.
        if (!ChannelUtil.hashExists(result.getService().getName(), GlobalParam.getInstance().getCurInLoc())) {
            new ChannelSvc().addChannel(result.getService(), protocols);
        } else {
            new ChannelSvc().updateChannel(result.getService().getName(), null, result.getService(), protocols);
        }
        List<String> channles = new ArrayList<String>();
        channles.add(result.getService().getName());
        RunnableCompManager.getInstance().startChannels(channles, GlobalParam.getInstance().getCurInLoc());
    }

    /**
     * Handles results in order. Each protocol is updated if ProtocolManager already knows its ID,
     * otherwise added, and a non-null message from add aborts with an exception. Every protocol,
     * new or updated, is then bound by sendProtocol before the result itself is saved.
     */
    public void saveAdapter(List<ParseResult> results) throws Exception {
        if (results == null) {
            return;
        }
        for (ParseResult result : results) {
            for (Protocol p : result.getProtocols()) {
                String msg = null;
                ProtocolMngAdaptor ada = new ProtocolMngAdaptor();
                if (ProtocolManager.getInstance().hasExists(p.getID())) {
                    ada.update(p);
                } else if ((msg = ada.add(p)) != null) {
                    throw new Exception(msg);
                }
                sendProtocol(p);
            }
            if (result.isService()) {
                saveService(result);
            } else {
                // Any result not flagged as a service, logic or not, becomes a channel.
                addChannel(result);
            }
        }
    }

    /**
     * Server-side protocols bind to the current in-location and client-side ones to the
     * out-location. The mapping uses the location as its service ID with map type LOCATION.
     */
    public void sendProtocol(Protocol p) {
        ProtocolBindSvc svc = new ProtocolBindSvc();
        String location = p.getCurProtocol().getServerSide() ? GlobalParam.getInstance().getCurInLoc() : GlobalParam.getInstance().getCurOutLoc();
        IProtocolMapping map = new ProtocolMapping();
        map.setProtocolId(p.getID());
        map.setLocation(location);
        map.setSType("SERVICE");
        map.setVersion("");
        map.setServiceId(location);
        map.setMapType("LOCATION");
        // Any earlier binding is released first so bind starts clean. The container is notified
        // only when bind succeeds; a failed bind is silently ignored.
        svc.releaseBind(map);
        if (svc.bind(map)) {
            ProtocolManager manager = ProtocolManager.getInstance();
            manager.setDirty(true);
            BindingObject obj = new BindingObject();
            obj.setServiceid(location);
            obj.setSType("LOCATION");
            obj.setLocation(location);
            obj.setProtocolid(p.getID());
            manager.pushItem(obj, "update_protocol");
            manager.doNotifyContainer();
        }
    }

    /**
     * Deploys the service contribution (version "0") only for non-proxy results that have no
     * serviceinfo row yet; otherwise deploy stays true and the existing service is reused. Then
     * updateSvc and SubmitSvc persist the channel, its outbound adapter template and protocol
     * bindings, and any failure is logged and thrown.
     */
    private void saveService(ParseResult result) throws Exception {
        DeploySvc deploySvc = new DeploySvc();
        IContribution contribution = new LscContribution();
        contribution.setName(result.getService().getName());
        contribution.setVersion("0");
        deploySvc.setType("BUSS");
        boolean deploy = true;
        if (!result.isProxyService() && !DBProcessHelper.hasExist("serviceid", result.getService().getName(), "serviceinfo"))
            deploy = deploySvc.deployService(contribution, true, null);
        if (deploy) {
            ChannelBean channelBean = result.getService();
            List<ChannelBean> cl = new ArrayList<ChannelBean>();
            cl.add(channelBean);
            List<Protocol> pts = result.getProtocols();
            // The four map keys below carry the service mapping, adapters, channel and bindings
            // that doSubbmit consumes, with bindings keyed by channel name.
            Map<String, List<Protocol>> protocolAdaptors = new HashMap<String, List<Protocol>>();
            protocolAdaptors.put(channelBean.getName(), pts);
            List adpts = new ArrayList();
            channelBean.getDataAdapterBean().setAdapterType(AdapterTemplateManager.OUT);
            createAdapterTemplate(channelBean.getDataAdapterBean());
            adpts.add(channelBean.getDataAdapterBean());
            List svcMaping = new ArrayList();
            // The service address is looked up from the channel's in ID.
            Service svc = new Service(channelBean.getName(), DBProcessHelper.getAddrByID(channelBean.getIn()), channelBean.getSessioncount(), channelBean.getDeliveryMode(), channelBean.getNodeid(), null);
            ServiceMappingBean smb = new ServiceMappingBean(svc, "BUSS", "", "", "");
            if (result.isProxyService()) {
                smb.setServiceType("PROXY");
            }
            svcMaping.add(smb);
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("SVC_MAPPING", svcMaping);
            map.put("ADAPTERS", adpts);
            map.put("CHANNEL_LIST", cl);
            map.put("BINDING_LIST", protocolAdaptors);
            ChannelSvc cs = new ChannelSvc();
            if (!cs.updateSvc(channelBean.getName(), null, channelBean)) {
                logger.error("update service failed : " + cs.getMessage());
                throw new Exception("update service failed : " + cs.getMessage());
            }
            SubmitSvc submitSvc = new SubmitSvc();
            if (!submitSvc.doSubbmit(map)) {
                logger.error("update service failed : " + submitSvc.getMessage());
                throw new Exception("update service failed : " + submitSvc.getMessage());
            }
            DBProcessHelper helper = new DBProcessHelper();
            // quotes in the service name are doubled so the SQL literal stays intact
            String serviceName = channelBean.getName() == null ? null : channelBean.getName().replace("'", "''");
            // Reached only with isService set (or isProxyService, checked first), so exactly one
            // update is queued. It resets the prepared flag for this service at the out-location,
            // and proxy results also get servicetype PROXY.
            if (result.isProxyService()) {
                helper.addBatch("update serviceinfo set servicetype='PROXY',prepared='false' where serviceid ='" + serviceName + "' and location='" + GlobalParam.getInstance().getCurOutLoc() + "'");
            } else if (result.isService()) {
                helper.addBatch("update serviceinfo set prepared='false' where serviceid ='" + serviceName + "' and location='" + GlobalParam.getInstance().getCurOutLoc() + "'");
            }
            helper.submit();
        } else {
            logger.error("deploy service failed : " + deploySvc.getMessage());
            throw new Exception("deploy service failed : " + deploySvc.getMessage());
        }
    }

    /**
     * The default template name is the adapter ID plus "_ide". When no template row has that name,
     * it is assigned and a new template is added. When one exists, the adapter's own template name
     * is kept if set, otherwise the "_ide" name is used, and that template is updated. Listeners
     * are notified in both cases.
     */
    void createAdapterTemplate(DataAdapterBean adapter) {
        String adapters = null;
        boolean isAdd = false;
        if (!DBProcessHelper.hasExist("name", adapter.getDataAdapterID() + "_ide", "esb_adapter_template")) {
            adapter.setAdapterTemplate(adapter.getDataAdapterID() + "_ide");
            isAdd = true;
        }
        if (adapter.getAdapterTemplate() == null) {
            adapter.setAdapterTemplate(adapter.getDataAdapterID() + "_ide");
        }
        adapters = adapter.getDataAdapterContentsWithoutProtocol();
        // For anything but IN templates, every occurrence of the adapter ID in the content becomes
        // DEFAULT_SERVICE. For example, ID "acct" turns each "acct" into that constant. replaceAll
        // treats the ID as a regular expression.
        if (!"IN".equals(adapter.getAdapterType())) {
            adapters = adapters.replaceAll(adapter.getDataAdapterID(), AdapterTemplateManager.DEFAULT_SERVICE);
        }
        AdapterTemplate template = new AdapterTemplate();
        template.setAdapters(adapters);
        template.setName(adapter.getAdapterTemplate());
        template.setType(adapter.getAdapterType());
        template.setAdapterParam(adapter.getAdapterParam());
        template.setBasvcParam(new ArrayList<BaseSvcParamBean>());
        template.setRemark("");
        if (isAdd) {
            new AdapterTemplateSvc().add(template);
        } else {
            new AdapterTemplateSvc().update(template);
        }
        new AdapterTemplateSvc().doNotify(template);
    }
}
