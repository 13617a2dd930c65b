/*
 * Copies web-service connector settings from the child properties of a dom4j element into a
 * WSProtocolConfig, filling its common, request and response sub-configs in that order. The
 * request section reads plain property names, and the response section mostly reads the same names
 * with an "rs" prefix. The exception is "readTimeout", which goes into the advanced params and
 * only on the client side. Header properties are strings of "key=value" entries separated by ';',
 * turned into a map. The metadata property is split on commas into a list of service ids. The
 * session counts and the read timeout go through Integer.parseInt, so a missing or non-numeric
 * value throws and stops the remaining steps.
 */
package com.dc.esb.monitor.importIDE.parser;

import com.dc.esb.container.core.protocol.ProtocolConfig;
import com.dc.esb.container.protocol.ws.HttpAdvancedParams;
import com.dc.esb.container.protocol.ws.WSProtocolConfig;
import com.dc.esb.monitor.importIDE.ParserUtil;

import edu.emory.mathcs.backport.java.util.Arrays;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Element;

public class WSParser extends BaseParser {

    public WSParser() {
    }

    /**
     * The cast throws ClassCastException for any other config type. An exception in an earlier
     * section leaves the later sub-configs unfilled.
     */
    @Override
    public void parse(ProtocolConfig protocolConfig, Element ele) throws Exception {
        WSProtocolConfig wsConfig = (WSProtocolConfig) protocolConfig;
        parseCommon(wsConfig, ele);
        parseRequest(wsConfig, ele);
        parseResponse(wsConfig, ele);
    }

    private void parseCommon(WSProtocolConfig wsConfig, Element ele) throws Exception {
        String address = ParserUtil.getChildPropertyValue(ele, "address");
        wsConfig.getCommonConfig().setWsdlURI(address);
        String GroundProtocol = ParserUtil.getChildPropertyValue(ele, "GroundProtocol");
        wsConfig.getCommonConfig().setGroundProtocol(GroundProtocol);

        String wsType = ParserUtil.getChildPropertyValue(ele, "wsType");
        wsConfig.getCommonConfig().setWsType(wsType);

        // Boolean.parseBoolean is true only for "true" in any letter case. Null, "" and "yes" all
        // give false.
        boolean isSOAP12 = Boolean.parseBoolean(ParserUtil.getChildPropertyValue(ele, "isSOAP12"));
        wsConfig.getCommonConfig().setSOAP12(isSOAP12);

        String wsSecurity = ParserUtil.getChildPropertyValue(ele, "wsSecurity");
        wsConfig.getCommonConfig().setWsSecurity(wsSecurity);

        String serverType = ParserUtil.getChildPropertyValue(ele, "ServerType");
        wsConfig.getCommonConfig().setServerType(serverType);

        // The service id list is never null: a null or empty value gives an empty list. The split
        // does not trim and drops trailing empty pieces. For example, "a,b," gives [a, b], while
        // "a, ,b" gives [a, " ", b].
        String metaData = ParserUtil.getChildPropertyValue(ele, "metaData");
        List<String> serviceids = new ArrayList<String>();
        if (metaData != null && !metaData.equals("")) {
            serviceids.addAll(Arrays.asList(metaData.split(",")));
        }
        wsConfig.getCommonConfig().setServiceids(serviceids);

    }

    /**
     * Reads the request fields from plain property names. Note that the request encoding comes
     * from "encoding", not from a prefixed name.
     */
    private void parseRequest(WSProtocolConfig wsConfig, Element ele) throws Exception {
        String jndiContextFactory = ParserUtil.getChildPropertyValue(ele, "jndiContextFactory");
        wsConfig.getReqConfig().setJndiContextFactory(jndiContextFactory);

        String providerUrl = ParserUtil.getChildPropertyValue(ele, "providerUrl");
        wsConfig.getReqConfig().setProviderUrl(providerUrl);

        String connectionFactory = ParserUtil.getChildPropertyValue(ele, "connectionFactory");
        wsConfig.getReqConfig().setConnectionFactory(connectionFactory);

        String queueName = ParserUtil.getChildPropertyValue(ele, "queueName");
        wsConfig.getReqConfig().setQueueName(queueName);

        // "sessionCount" must be an integer string, or NumberFormatException is thrown before any
        // later request field is set.
        int sessioncount = Integer.parseInt(ParserUtil.getChildPropertyValue(ele, "sessionCount"));
        wsConfig.getReqConfig().setSessioncount(sessioncount);

        String pkgs = ParserUtil.getChildPropertyValue(ele, "pkgs");
        wsConfig.getReqConfig().setPkgs(pkgs);

        String Credential = ParserUtil.getChildPropertyValue(ele, "Credential");
        wsConfig.getReqConfig().setCredential(Credential);

        // header entries are written as "key=value" pairs separated by ';'
        String propHeader = ParserUtil.getChildPropertyValue(ele, "propHeader");
        // A null value or "" skips the header map.
        if (propHeader != null && !"".equals(propHeader)) {
            Map<String, String> map = new HashMap<String, String>();
            String[] setEntry = propHeader.split(";");
            for (String entry : setEntry) {
                // An entry with no '=' yields a one-element array, so pair[1] throws
                // ArrayIndexOutOfBoundsException. An entry such as "k=a=b" keeps "a=b", and a
                // repeated key keeps its last value.
                String[] pair = entry.split("=", 2);
                map.put(pair[0], pair[1]);
            }
            wsConfig.getReqConfig().setPropHeader(map);
        }
        String rqencoding = ParserUtil.getChildPropertyValue(ele, "encoding");
        wsConfig.getReqConfig().setEncoding(rqencoding);

        String authentication = ParserUtil.getChildPropertyValue(ele, "authentication");
        wsConfig.getReqConfig().setAuthentication(authentication);

        String principal = ParserUtil.getChildPropertyValue(ele, "principal");
        wsConfig.getReqConfig().setPrincipal(principal);

        // The operation is set only when the value is non-null, so a null keeps the operation the
        // config already holds. The other setters here receive the value as returned, null
        // included.
        String operation = ParserUtil.getChildPropertyValue(ele, "Operation");
        if (operation != null) {
            wsConfig.getReqConfig().setOperation(operation);
        }

    }

    /**
     * Mirrors parseRequest, with every property name prefixed by "rs", and ends with the
     * client-only read timeout.
     */
    private void parseResponse(WSProtocolConfig wsConfig, Element ele) throws Exception {
        String jndiContextFactory = ParserUtil.getChildPropertyValue(ele, "rsjndiContextFactory");
        wsConfig.getRespConfig().setJndiContextFactory(jndiContextFactory);

        String providerUrl = ParserUtil.getChildPropertyValue(ele, "rsproviderUrl");
        wsConfig.getRespConfig().setProviderUrl(providerUrl);

        String connectionFactory = ParserUtil.getChildPropertyValue(ele, "rsconnectionFactory");
        wsConfig.getRespConfig().setConnectionFactory(connectionFactory);

        String queueName = ParserUtil.getChildPropertyValue(ele, "rsqueueName");
        wsConfig.getRespConfig().setQueueName(queueName);

        // "rssessionCount" is parsed the same way as the request count and fails in the same way
        // on a non-numeric value.
        int sessioncount = Integer.parseInt(ParserUtil.getChildPropertyValue(ele, "rssessionCount"));
        wsConfig.getRespConfig().setSessioncount(sessioncount);

        String pkgs = ParserUtil.getChildPropertyValue(ele, "rspkgs");
        wsConfig.getRespConfig().setPkgs(pkgs);

        String Credential = ParserUtil.getChildPropertyValue(ele, "rsCredential");
        wsConfig.getRespConfig().setCredential(Credential);

        String propHeader = ParserUtil.getChildPropertyValue(ele, "rspropHeader");
        // For example, "a=1;b=2" gives {a=1, b=2}. When "rspropHeader" is null or empty, the
        // response header map is left as it was.
        if (propHeader != null && !"".equals(propHeader)) {
            Map<String, String> map = new HashMap<String, String>();
            String[] setEntry = propHeader.split(";");
            for (String entry : setEntry) {
                String[] pair = entry.split("=", 2);
                map.put(pair[0], pair[1]);
            }
            wsConfig.getRespConfig().setPropHeader(map);
        }

        String rqencoding = ParserUtil.getChildPropertyValue(ele, "rsencoding");
        wsConfig.getRespConfig().setEncoding(rqencoding);

        String authentication = ParserUtil.getChildPropertyValue(ele, "rsauthentication");
        wsConfig.getRespConfig().setAuthentication(authentication);
 
        String principal = ParserUtil.getChildPropertyValue(ele, "rsprincipal");
        wsConfig.getRespConfig().setPrincipal(principal);
 
        // The server side never reads "readTimeout". The value is parsed before any advanced
        // params object is created, so a bad number throws without changing them.
        if(!wsConfig.getServerSide()){
        	int readTimeout = Integer.parseInt(ParserUtil.getChildPropertyValue(ele, "readTimeout"));
        	// Advanced params are created only when absent, so an existing object keeps its other
        	// settings and only its read timeout is replaced.
        	if (wsConfig.getAdvancedParams() == null) {
				wsConfig.setAdvancedParams(new HttpAdvancedParams());
			}
			wsConfig.getAdvancedParams().setReadTimeout(readTimeout);
        }
 
    }
 
}
