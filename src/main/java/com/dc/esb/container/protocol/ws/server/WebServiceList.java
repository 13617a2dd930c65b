/*
 * Holds two static maps that the whole process shares. One maps a service name, which is a port
 * type local name, to its WSDL Definition. The other maps a URL key to its WSProtocolConfig. For
 * HTTP the key is the path of the WSDL URI, and otherwise it is the full URI. The add methods keep
 * an existing entry unless asked to override it. The removal methods rebuild the same key to find
 * the binding and drop the definition by port type name.
 */
package com.dc.esb.container.protocol.ws.server;

import com.dc.esb.container.protocol.ws.WSProtocolConfig;

import java.io.File;
import java.io.FilenameFilter;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.wsdl.Definition;
import javax.xml.namespace.QName;

public class WebServiceList {
    private static HashMap<String, Definition> wslist = new HashMap<String, Definition>();
    private static HashMap<String, WSProtocolConfig> wsbindinglist = new HashMap<String, WSProtocolConfig>();

    /**
     * If wsname is null, the name comes from the single port type in the WSDL. A WSDL with zero
     * port types, or more than one, is skipped without notice.
     */
    public static synchronized void addList(String wsname, Definition wsdl, boolean isoverride) {
        if (wsdl == null) return;
        if (wsname == null) {
            Map portypes = wsdl.getPortTypes();
            int n = portypes.size();
            if (n != 1) return;
            QName qwsname = (QName) portypes.keySet().iterator().next();
            wsname = qwsname.getLocalPart();
        }
        if (wslist.containsKey(wsname)) {
            if (isoverride) {
                wslist.put(wsname, wsdl);
            }
        } else wslist.put(wsname, wsdl);
    }
    
    /**
     * Scans every binding and returns the first one whose port type equals the given name. The
     * order of the scan follows HashMap iteration order.
     */
    public static synchronized WSProtocolConfig getBindingByPortTypeName(String portTypeName){
    	if (portTypeName == null) return null;
    	Iterator ii = wsbindinglist.values().iterator();
    	while(ii.hasNext()){
    		WSProtocolConfig config = (WSProtocolConfig) ii.next();
    		if(portTypeName.equals(config.getCommonConfig().getPortType())) return config;
    	}
    	return null;
    }

    public static synchronized void addBindingList(String url, WSProtocolConfig config, boolean isoverride, boolean isHttp) {
        if (config == null) return;
        if (url == null)
			try {
				url = isHttp ? new URI(config.getCommonConfig().getWsdlURI()).getPath() : config.getCommonConfig().getWsdlURI();
			} catch (URISyntaxException e) {				
				e.printStackTrace();
				url = config.getCommonConfig().getWsdlURI();
			}
        if (wsbindinglist.containsKey(url)) {
            if (isoverride) {
                wsbindinglist.put(url, config);
            }
        } else wsbindinglist.put(url, config);
    }
    
    /**
     * Returns the input unchanged when it cannot be parsed as a URL. For example, a bare path such
     * as "/svc" has no protocol, so it comes back as it is.
     */
    public static String geturlpath(String surl){
        try{
            URL url = new URL(surl);
            return url.getPath();
        }catch(Exception e){
            e.printStackTrace();
        }
        return surl;
    }

    public static synchronized Definition getWsDefinition(String wsname) {
        return wslist.get(wsname);
    }

    public static synchronized boolean existsWsDefinition(String wsname) {
        return wslist.containsKey(wsname);
    }

    public static WSProtocolConfig getWebServiceBinding(String url) {
        return wsbindinglist.get(url);
    }

    public static synchronized boolean existsWebServiceBinding(String url) {
        return wsbindinglist.containsKey(url);
    }

    public static synchronized int getListCount() {
        return wslist.size();
    }

    public static synchronized int getBindingListCount() {
        return wsbindinglist.size();
    }

    public static synchronized void removeBinding(String url) {
       wsbindinglist.remove(url);
    }
    
    public static synchronized void removeDefinitionByPortTypeName(String portTypeName){
    	wslist.remove(portTypeName);
    }
    
    /**
     * Removes only the definition named by the binding's port type, and the binding stays
     * registered.
     */
    public static synchronized void removeDefinitionByUrl(String url){
    	WSProtocolConfig wsbinding = wsbindinglist.get(url);
    	if(wsbinding!=null)
    		wslist.remove(wsbindinglist.get(url).getCommonConfig().getPortType());
    }

    /**
     * Always overrides an earlier binding stored under the same derived key.
     */
    public static void add2List(WSProtocolConfig wsbinding, boolean isHttp) throws Exception{
        if (wsbinding == null) return;
        addBindingList(null, wsbinding, true, isHttp);

        if (wsbinding.getCommonConfig().getWsdlURI() != null) {
            String wsuri = wsbinding.getCommonConfig().getWsdlURI();
            File f = new File(wsuri);
            f.listFiles(new FilenameFilter() {
                public boolean accept(File dir, String name) {
                    return name.endsWith(".wsdl");
                }});
        }
    }

    /**
     * Rebuilds the key the same way addBindingList does, including its fallback to the raw URI, so
     * the entry stored by add2List is found.
     */
    public static void remove2List(WSProtocolConfig wsbinding, boolean isHttp) throws Exception {
        if (wsbinding == null) return;
        String key = wsbinding.getCommonConfig().getWsdlURI();
        if (isHttp && key != null) {
            try {
                key = new URI(key).getPath();
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }
        }
        wsbindinglist.remove(key);
        wslist.remove(wsbinding.getCommonConfig().getPortType());
    }
    
    /**
     * Uses the raw WSDL URI as the key, which matches the bindings stored with isHttp false.
     */
    public static void remove2List(WSProtocolConfig wsbinding) throws Exception {
        if (wsbinding == null) return;
        wsbindinglist.remove(wsbinding.getCommonConfig().getWsdlURI());
        wslist.remove(wsbinding.getCommonConfig().getPortType());
    }
    
    public static void remove2List(String url, boolean deleteDefinition) throws Exception {
        if (url == null) return;
        // The definition is dropped only when a binding exists under the url and deleteDefinition
        // is true.
        WSProtocolConfig wsbinding = wsbindinglist.get(url);
        if(wsbinding!=null){
        	wsbindinglist.remove(url);
        	if(deleteDefinition)
        		wslist.remove(wsbinding.getCommonConfig().getPortType());
        }            
    }
}
