/*
 * Registers each protocol resource meant for this node's side with the project's protocol config
 * and flow-mapping managers. parse picks the side from the node type (2 means OUT, anything else
 * IN) and gets both managers for the project. For each matching resource, it converts the content
 * through the adapter for its protocol type, merges any stored advance settings into the resulting
 * definition, and registers it. The registered config then decides which request and response
 * adapters get default names before the mapping is registered. A ConfigException for one resource
 * is printed and the loop moves on.
 */
package com.dc.esb.container.launcher.sarload.impl;

import com.dc.esb.container.ConfigException;
import com.dc.esb.container.core.protocol.ProtocolConfig;
import com.dc.esb.container.launcher.sarload.ISarParser;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.protocol.FormatXmlUtils;
import com.dc.esb.container.protocol.ProtocolAdvanceManager;
import com.dc.esb.container.protocol.ProtocolConfigManager;
import com.dc.esb.container.protocol.ProtocolMappingManager;
import com.dc.esb.container.sclite.ProtocolManagerContainer;
import com.dc.esb.project.ProjectReader;
import com.dc.esb.project.bean.Location;
import com.dc.esb.project.bean.ProtocolResource;
import com.dc.esb.project.bean.Resources;
import com.dc.esb.project.transfer.adapter.factory.ProtocolAdapterFactory;
import com.dc.esb.project.transfer.adapter.impl.ProtocolParseResource;
import com.renribex.impls.esb.ESBConfig;

import java.io.StringReader;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

public class ProtocolSarParser implements ISarParser {
    private static final MyLog log = MyLogHelper.getFactory().getLog(ProtocolSarParser.class);

    @Override
    public void parse(Resources resource,
            ProjectReader reader) {
        int nodeType = ESBConfig.getConfig().getNodeType();
        Location nodeLocation = Location.IN;
        if (nodeType == 2) {
            nodeLocation = Location.OUT;
        }
        
        String projectName=resource.getOpt().getProject();
        ProtocolConfigManager protocolConfigManager = ProtocolManagerContainer.getInstance().getProtocolConfigManager(projectName);
        // The project name is set on the config manager before any registerConfig call below.
        protocolConfigManager.setProjectName(projectName);
        ProtocolMappingManager protocolMappingManager = ProtocolManagerContainer.getInstance().getProtocolMappingManager(projectName);
        
        List<ProtocolResource> protocolResources = resource.getOpt().getProtocolResources();
        if (protocolResources == null || protocolResources.isEmpty()) {
            if (log.isDebugEnabled()) {
                log.debug("protocol resources not found, load has skiped...");
            }
            return;
        }

        // One reader is built and reused for every resource in the loop.
        SAXReader sReader=new SAXReader();
        // 禁止解析外部实体和外部DTD
        try {
            sReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            sReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            sReader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        } catch (SAXException e) {
            // If a feature cannot be set, the error is printed and parsing still goes on with the
            // reader as it is.
            e.printStackTrace();
        }
        for (ProtocolResource protocolResource : protocolResources) {
            String protocolID = protocolResource.getResourceName();
            String protocolContent = protocolResource.getProtocolContent();
            
            Document doc=null;
            try {
               // Content that fails to parse is only printed; the resource still goes on to the
               // location check and conversion.
               doc=sReader.read(new StringReader(protocolContent));
            } catch (DocumentException e) {
                e.printStackTrace();
            }
            
            Location location = protocolResource.getLocation();
            // Resources for the other side are skipped only after the parse, so every resource's
            // content is parsed.
            if (!location.equals(nodeLocation)) {
                continue;
            }
            
            try {
                // The adapter is chosen by the resource's protocol type and turns the raw content
                // into the definition plus the names of its request and response adapters.
                ProtocolParseResource protocolParseResource = ProtocolAdapterFactory.getAdapter(protocolResource.getProtocolType())
                        .transfer(protocolContent);
                
                String protocolDefine = protocolParseResource.getProtocolContent();
                String protoclAdvanceInfo=ProtocolAdvanceManager.getInstance().getAdvance(protocolID);
                // Advance settings stored under the same protocol ID are merged into the
                // definition only when they are non-blank.
                if(protoclAdvanceInfo!=null&&protoclAdvanceInfo.trim().length()>0){
                    protocolDefine=FormatXmlUtils.mergeProtocolAdvance(protocolDefine, protoclAdvanceInfo);
                }
                protocolConfigManager.registerConfig(protocolID, protocolDefine);
                // The config is read back after registering, so the server-side, mode and
                // direction flags come from the merged definition.
                ProtocolConfig  config = protocolConfigManager.getConfig(protocolID);
                boolean serverSide = config.getServerSide();
                String requestAdapter=protocolParseResource.getRequestAdapter();
                String responseAdapter=protocolParseResource.getResponseAdaprer();
                // Defaults are filled only on the server side; on the client side the adapters are
                // registered as the conversion gave them, blank or null included.
                if(serverSide){
                    switch(config.getMode()){
                    // Mode 1 fills only one default, chosen by IO direction: direction 1 fills a
                    // blank request adapter, direction 2 a blank response adapter, and any other
                    // direction fills none.
                    case 1:
                        switch(config.getIODirection()){
                        case 1:
                            if(requestAdapter==null
                                    ||requestAdapter.trim().length()==0){
                            requestAdapter="default_protocolAdapter_req_in";}
                            break;
                        case 2:
                            if(responseAdapter==null
                            ||responseAdapter.trim().length()==0){
                            responseAdapter="default_protocolAdapter_res_in";}
                            break;
                        }
                       break;
                    // Any other mode fills both, e.g. mode 2 with request "x" and a blank response
                    // registers "x" and default_protocolAdapter_res_in.
                    default:
                        if(requestAdapter==null
                            ||requestAdapter.trim().length()==0){
                            requestAdapter="default_protocolAdapter_req_in";
                        }
                        if(responseAdapter==null
                            ||responseAdapter.trim().length()==0){
                              responseAdapter="default_protocolAdapter_res_in";
                            }
                       break;
                    }
                }
                // Registers the adapter pair under the protocol ID whether or not defaults were
                // applied.
                protocolMappingManager.registerFlowMapping(protocolID, requestAdapter, responseAdapter);
            } catch (ConfigException e) {
                e.printStackTrace();
            }
        }
    }
}
