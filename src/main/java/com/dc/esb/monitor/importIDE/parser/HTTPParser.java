/*
 * Fills an HTTPProtocolConfig in five passes over the same element: common URI, request, response,
 * advanced tuning and security. Some request and response fields depend on the protocol name. For
 * example, "HTTPChannelConnector" reads serverType and action for the request and contentTypes for
 * the response, while "HTTPServiceConnector" reads action only for the response. The security pass
 * creates any missing security, key store or trust store objects before setting them.
 */
package com.dc.esb.monitor.importIDE.parser;

import com.dc.esb.container.core.protocol.ProtocolConfig;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.protocol.http.AdvancedParams;
import com.dc.esb.container.protocol.http.HTTPProtocolConfig;
import com.dc.esb.container.protocol.http.KeyStoreConfig;
import com.dc.esb.container.protocol.http.SecurityConfig;
import com.dc.esb.monitor.importIDE.ParserUtil;

import org.dom4j.Element;

public class HTTPParser extends BaseParser {
    
    static MyLog log = MyLogHelper.getFactory().getLog(HTTPParser.class);

    @Override
    public void parse(ProtocolConfig config, Element ele) throws Exception {
        // Throws ClassCastException when ParserManager created a different config class for this
        // protocol name.
        HTTPProtocolConfig protocol = (HTTPProtocolConfig) config;
        // 分别解析
        parseCommon(protocol, ele);
        // The passes write separate sections of the config, so their order does not change the
        // result.
        parseRequest(protocol, ele);
        parseResponse(protocol, ele);
        parseAdvanced(protocol, ele);
        parseSecurity(protocol, ele);
    }

    /* 通用配置 */
    private void parseCommon(HTTPProtocolConfig config, Element ele) throws Exception {
        String url = ParserUtil.getChildPropertyValue(ele, "address"); // HTTP地址
        config.getCommonConfig().setURI(url);
    }

    /* 请求配置 */
    private void parseRequest(HTTPProtocolConfig config, Element ele) throws Exception {
        String method = ParserUtil.getChildPropertyValue(ele, "method"); // 请求方式
        config.getReqConfig().setMethod(method);
        String coding = ParserUtil.getChildPropertyValue(ele, "rqencoding"); 
        config.getReqConfig().setEncoding(coding);
        // Only a channel connector reads serverType and action. Its action must be an integer, or
        // parsing stops with NumberFormatException.
        if ("HTTPChannelConnector".equalsIgnoreCase(config.getProtocolName())) {
            String serverType = ParserUtil.getChildPropertyValue(ele, "serverType"); // 服务类型
            config.getReqConfig().setServerType(serverType);
            int action = Integer.parseInt(ParserUtil.getChildPropertyValue(ele, "action")); // action
            config.getReqConfig().setAction(action);
        }

    }

    /* 响应配置 */
    private void parseResponse(HTTPProtocolConfig config, Element ele) throws Exception {
        String coding = ParserUtil.getChildPropertyValue(ele, "rsencoding"); 
        config.getRespConfig().setEncoding(coding);
        // A service connector takes action into the response section. Every other HTTP protocol
        // takes contentTypes instead. Both connector kinds read the same "action" property, but
        // they store it in different sections.
        if ("HTTPServiceConnector".equalsIgnoreCase(config.getProtocolName())) {
            int action = Integer.parseInt(ParserUtil.getChildPropertyValue(ele, "action")); // action
            config.getRespConfig().setAction(action);
        } else {
            String contentTypes = ParserUtil.getChildPropertyValue(ele, "contentTypes"); 
            config.getRespConfig().setContentType(contentTypes);
        }
    }

    /* 高级配置 */
    private void parseAdvanced(HTTPProtocolConfig config, Element ele) throws Exception {
        AdvancedParams advancedParams = config.getAdvancedParams();
        if (advancedParams == null) {
            advancedParams = new AdvancedParams();
        }
        // Each tuning value is applied only when the lookup is non-null. Non-null text must parse
        // as an int: "3000" sets a timeout of 3000, while an empty string throws
        // NumberFormatException.
        String connectionTimeout = ParserUtil.getChildPropertyValue(ele, "connectionTimeout");
        if (connectionTimeout != null) {
            advancedParams.setConnectionTimeout(Integer.parseInt(connectionTimeout));
        }
        String readTimeout = ParserUtil.getChildPropertyValue(ele, "readTimeout");
        if (readTimeout != null) {
            advancedParams.setReadTimeout(Integer.parseInt(readTimeout));
        }
        String soLinger = ParserUtil.getChildPropertyValue(ele, "soLinger");
        if (soLinger != null) {
            advancedParams.setSoLinger(Integer.parseInt(soLinger));
        }
        // Boolean.parseBoolean gives true only for "true" in any letter case. Any other text gives
        // false.
        String tcpNoDelay = ParserUtil.getChildPropertyValue(ele, "tcpNoDelay");
        if (tcpNoDelay != null) {
            advancedParams.setTcpNoDelay(Boolean.parseBoolean(tcpNoDelay));
        }
        String connPerHostCount = ParserUtil.getChildPropertyValue(ele, "connPerHostCount");
        if (connPerHostCount != null) {
            advancedParams.setConnPerHostCount(Integer.parseInt(connPerHostCount));
        }
        String maxConnCount = ParserUtil.getChildPropertyValue(ele, "maxConnCount");
        if (maxConnCount != null) {
            advancedParams.setMaxConnCount(Integer.parseInt(maxConnCount));
        }
        String readBufferSize = ParserUtil.getChildPropertyValue(ele, "readBufferSize");
        if (readBufferSize != null) {
            advancedParams.setReadBufferSize(Integer.parseInt(readBufferSize));
        }
        String writeBufferSize = ParserUtil.getChildPropertyValue(ele, "writeBufferSize");
        if (writeBufferSize != null) {
            advancedParams.setWriteBufferSize(Integer.parseInt(writeBufferSize));
        }

    }

    /* 安全配置 */
    private void parseSecurity(HTTPProtocolConfig config, Element ele) throws Exception {
        // The security section is created and attached when missing, so the setters below always
        // have an object to write to inside the config.
        SecurityConfig securityConfig = config.getSecurity();
        if (securityConfig == null) {
            securityConfig = new SecurityConfig();
            config.setSecurity(securityConfig);
        }
        // Both stores are read before the null checks, and each one that is missing is created and
        // attached on its own.
        KeyStoreConfig keyStore = securityConfig.getKeyStore();
        KeyStoreConfig trustStore = securityConfig.getTrustStore();
        if (keyStore == null) {
            keyStore = new KeyStoreConfig();
            securityConfig.setKeyStore(keyStore);
        }
        if (trustStore == null) {
            trustStore = new KeyStoreConfig();
            securityConfig.setTrustStore(trustStore);
        }
        String protocol = ParserUtil.getChildPropertyValue(ele, "protocol");
        securityConfig.setProtocol(protocol);
        // A missing or unrecognised value yields false, meaning one-way.
        String bidirectional = ParserUtil.getChildPropertyValue(ele, "bidirectional");
        securityConfig.setBidirectional(Boolean.parseBoolean(bidirectional));

        // Key store settings come from dotted property names. The trust store below reads the same
        // three names with the "trustStore." prefix.
        String path = ParserUtil.getChildPropertyValue(ele, "keyStore.path");
        keyStore.setPath(path);
        String keyPass = ParserUtil.getChildPropertyValue(ele, "keyStore.keyPass");
        keyStore.setKeyPass(keyPass);
        String type = ParserUtil.getChildPropertyValue(ele, "keyStore.type");
        keyStore.setType(type);

        String tpath = ParserUtil.getChildPropertyValue(ele, "trustStore.path");
        trustStore.setPath(tpath);
        String tkeyPass = ParserUtil.getChildPropertyValue(ele, "trustStore.keyPass");
        trustStore.setKeyPass(tkeyPass);
        String ttype = ParserUtil.getChildPropertyValue(ele, "trustStore.type");
        trustStore.setType(ttype);
    }
    
}
