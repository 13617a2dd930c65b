/*
 * Keeps one shared registry of the web service URL paths, wildcard URL patterns and protocol
 * bindings that are being served. The add and remove methods are synchronized and ignore null
 * input and duplicate entries. isServiceMappingExist answers whether a request URL is served: it
 * cuts an absolute http or https URL down to its path, tries an exact match, and then tries the
 * wildcard patterns.
 */
package com.dc.esb.container.protocol.ws.server;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.protocol.ws.WSProtocolConfig;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class WebServiceCenter {
    private static final MyLog log = MyLogHelper.getFactory().getLog(WebServiceProvider.class);

    private List<String> serviceurls = new ArrayList<String>();
    private List<String> wildcardUrls = new ArrayList<String>();
    private List<WSProtocolConfig> servicebindings = new ArrayList<WSProtocolConfig>();

    /**
     * Created lazily by the first getInstance call and then returned to every caller.
     */
    private static WebServiceCenter instance;

    /**
     * Returns the backing list itself, not a copy, so callers see later additions and removals.
     */
    public List<WSProtocolConfig> getServiceBindings() {
        return servicebindings;
    }

    public static WebServiceCenter getInstance() {
        if (instance == null)
            instance = new WebServiceCenter();
        return instance;
    }

    private WebServiceCenter() {
    }

    public synchronized void addservice(String url) {
        if (url == null)
            return;
        // Patterns ending in "*" are kept apart from exact paths and are not logged when added.
        if(this.isWildCardURL(url)){
        	if (wildcardUrls.contains(url))
                return;
        	wildcardUrls.add(url);
        }else{
        	if (serviceurls.contains(url))
                return;
        	serviceurls.add(url);   
        	if (log.isInfoEnabled()) {
                log.info("Added Servlet mapping: " + url);
            }
        }

    }

    public synchronized void addservicebinding(WSProtocolConfig binding) {
        if (binding == null)
            return;
        if (servicebindings.contains(binding))
            return;
        servicebindings.add(binding);
        if (log.isInfoEnabled()) {
        	log.info("Added WebService Binding: " + binding);
        }
    }
    
    public boolean isServiceMappingExist(String url){
    	if (url == null)
            return false;   	
    	if(url.startsWith("http://") || url.startsWith("https://")){
    		try {
				URL u = new URL(url);
				url = u.getPath();
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
    	}
    	boolean exist = false;
    	// An exact mapping wins, and the wildcard search runs only when none is found.
    	exist = serviceurls.contains(url);
    	if(!exist){
    		exist = match(url);
    	}
    	return exist;
    }
    
    
    // Checks the url itself, then each parent path followed by "/*", against the wildcard mappings.
    private boolean match(String url){
    	boolean match = wildcardUrls.contains(url);
    	if(!match){
    		String remainURL = url;
    		int lastSplit = 0;
    		StringBuilder wildCard = new StringBuilder("");
    		while((lastSplit=remainURL.lastIndexOf("/"))!=-1){
    			remainURL = remainURL.substring(0, lastSplit);
    			wildCard.append(remainURL).append("/*");
    			match=wildcardUrls.contains(wildCard.toString());
    			if(match) break;
    			else{
    				// The builder is cleared so that each candidate is built fresh from the
    				// shortened prefix.
    				wildCard.delete(0, wildCard.length());
    			}
    		}
        	return match;
    	}
    	return match;    	
    }
    
    private boolean isWildCardURL(String url){
    	return url != null && url.endsWith("*") ;
    }

    public synchronized void removeservice(String url) {
        if (url == null)
            return;
        if(this.isWildCardURL(url)){
        	if (wildcardUrls.contains(url))
                wildcardUrls.remove(url);   
        }else{
        	if (serviceurls.contains(url)){
        		serviceurls.remove(url);
        		if (log.isInfoEnabled()) {
                    log.info("Delete Servlet mapping: " + url);
                }
        	}        		
        }  
    }

    public synchronized void removeservicebinding(WSProtocolConfig binding) {
    	if (binding == null)
    		return;
    	if (servicebindings.contains(binding)){
    		servicebindings.remove(binding);
    		if (log.isInfoEnabled()) {
    			log.info("Delete WebService Binding: " + binding);
    		}
    	}       
    }
    
    public static void main(String[] args){
    	String url = "http://127.0.0.1:8888/*";
    	WebServiceCenter center = new WebServiceCenter();
    	center.addservice(WebServiceList.geturlpath(url));
    	System.out.println(center.isServiceMappingExist("http://127.0.0.1:8888/a"));
    }
}
