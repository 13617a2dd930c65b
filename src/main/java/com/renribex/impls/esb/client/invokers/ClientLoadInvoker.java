/*
 * Auto-run admin invoker that receives the client's service configuration as XML and rewrites each
 * entry's logical providerURL to a physical address through LogicAddressMappingManager. When the
 * usewas setting is "true", it also merges the result through LocationHolder. It then reloads the
 * ClientConfig singleton from that XML and hands it to ConsumerClient. Next it instantiates the
 * configured IServiceHandler by reflection, starts the provider listener with it, and saves the
 * services on a background thread. It returns ICompInvoker.SUCCESS, or logs any exception and
 * returns null.
 */
package com.renribex.impls.esb.client.invokers;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.impls.client.ClientConfigSaver;
import com.dc.esb.monitor.impls.logicAddressMapping.LogicAddressMappingManager;
import com.dc.esb.monitor.impls.was.client.LocationHolder;
import com.renribex.impls.esb.Address;
import com.renribex.impls.esb.ESBConfig;
import com.renribex.impls.esb.admin.AbstractAutoRunInvoker;
import com.renribex.impls.esb.client.ClientConfig;
import com.renribex.impls.esb.client.ConsumerClient;
import com.renribex.interfaces.esb.admin.ICompInvoker;
import com.renribex.interfaces.esb.client.IServiceHandler;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.List;
import java.util.Properties;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;

public class ClientLoadInvoker extends AbstractAutoRunInvoker {

    private static final MyLog log = MyLogHelper.getFactory().getLog(ClientLoadInvoker.class);

    private ConsumerClient listener;

    public ClientLoadInvoker() {
        // Passes the waiting and retry settings, with at most two retries, to the base auto-run
        // invoker.
        super.setAlwaysWait(true);
        super.setRetry(true);
        super.setMaxRetryCount(2);
        listener = ConsumerClient.getInstance();
    }

    public byte[] autoRun(byte[] body, Properties headers) {
        try {
            ByteArrayInputStream bis = null;
            try {
            	
            	if (log.isInfoEnabled()) {
            		log.info("成功获取配置");
            	}
                String config = new String(body, "utf8");
                log.debug("service logic configration :" + config);
                // Address translation must happen before the reload so that the stored
                // configuration carries physical addresses.
                config = toPhsicAddress(config);
                // The property is compared case-insensitively; when it is absent or holds any
                // other value, the unmerged XML is used.
                if (ESBConfig.getConfig().getProperty("usewas") != null
                 && "true".equalsIgnoreCase(ESBConfig.getConfig().getProperty("usewas"))) { 
                 	String serviceConf = LocationHolder.getInstance().merge(config);
                 	bis = new ByteArrayInputStream(serviceConf.getBytes("utf-8"));
                 	log.debug("service phsic configration :" + serviceConf);
                } else {
                 	bis = new ByteArrayInputStream(config.getBytes("utf-8"));
                 	log.debug("service phsic configration :" + config);
                }
                ((ClientConfig)ClientConfig.getInstance()).reload(bis);
                listener.setConfig(ClientConfig.getInstance());
            }
            catch (Exception e) {
                if (log.isErrorEnabled()) {
                    log.error("Client Reload ERROR:" + e);
                }
                // Rethrowing sends control to the outer catch, which logs the error and returns
                // null without starting any listener.
                throw e;
            }
            finally {
                // The stream is closed on both success and failure, and errors from close are
                // ignored.
                if (bis != null) {
                    try {
                        bis.close();
                    }
                    catch (Throwable e) {
                    }
                }
            }

            IServiceHandler handler = null;
            String handerImplName =
                            ESBConfig.getConfig().getProperty("com.renribex.esb.client.service.invoker");
            // A missing handler class name is logged, and the listener is then started with a null
            // handler.
            if (handerImplName == null) {
            	log.error("There is no implement class configuration for serviceHander");
            }
            else {
                // The named class needs an accessible no-argument constructor; any reflection
                // failure is caught by the outer handler.
                handler = (IServiceHandler) Class.forName(handerImplName).newInstance();
            }
            if (log.isInfoEnabled()) {
            	log.info("Node type :[" + ESBConfig.getConfig().getNodeType() + "]");
            }
            listener.startProviderListener(handler, listener.getExecutor(), null);
            // Saving runs on its own thread, so this method returns without waiting for it.
            new Thread(new ClientConfigSaver(ClientConfig.getInstance().getServices())).start();
            return ICompInvoker.SUCCESS;
        }
        catch (Exception e) {
            log.error(e, e);
        }
        return null;
    }

    /**
     * Treats each child of the root element as one service entry; an entry whose providerURL has a
     * mapping gets the physical address, and other entries keep their logical URL. The document is
     * written back indented with tabs and line breaks, and null is returned on any parse or write
     * failure.
     */
    private String toPhsicAddress(String logicAddress) {
        try {
            // external entities and DTDs are not resolved
            SAXReader reader = new SAXReader();
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            Document doc = reader.read(new StringReader(logicAddress));
            Element rootElement = doc.getRootElement();
            List<Element> list = rootElement.elements();
            for (Element element : list) {
                Address logic = readAddress(element);
                String phsic = LogicAddressMappingManager.getInstance().getPhsicAddress(
                    logic.getProviderURL());
                if (phsic != null) {
                    element.element("providerURL").setText(phsic);
                }
            }
            StringWriter sw = new StringWriter();
            XMLWriter writer = new XMLWriter(sw, new OutputFormat("\t", true));
            writer.write(doc);
            return sw.getBuffer().toString();
        }
        catch (Throwable e) {
            log.error(e, e);
        }

        return null;
    }

    /**
     * Each child element's name becomes a property key and its trimmed text the value; when a name
     * repeats, the last occurrence wins.
     */
    private Address readAddress(Element item) {
        List<Element> propList = item.elements();
        Properties serviceprops = new Properties();
        for (int j = 0; j < propList.size(); j++) {
            Element itemProp = propList.get(j);
            serviceprops.setProperty(itemProp.getName(), itemProp.getTextTrim());
        }
        return new Address(serviceprops);
    }

}
