/*
 * Maps a connector type name to a parser and to an empty protocol config, comparing names without
 * regard to case. Both methods test the same names in the same order, so one name gives a matching
 * pair: make the config with createProtocolConfig, then fill it with the parser from
 * getProtocolParser. The TCP and WS parsers cast the config to their own type, so pairing one of
 * them with a config made for another name throws ClassCastException. An unknown name gives null
 * from both methods.
 */
package com.dc.esb.monitor.importIDE.parser;

import com.dc.esb.container.core.protocol.ProtocolConfig;
import com.dc.esb.container.protocol.ejb.EJBProtocolConfig;
import com.dc.esb.container.protocol.http.HTTPProtocolConfig;
import com.dc.esb.container.protocol.jdbc.JDBCProtocolConfig;
import com.dc.esb.container.protocol.jms.JMSProtocolConfig;
import com.dc.esb.container.protocol.tcp.TCPProtocolConfig;
import com.dc.esb.container.protocol.ws.WSProtocolConfig;

public class ParserManager {

    public ParserManager() {

    }

    /**
     * Builds a new instance on every call; nothing is cached, and the class holds no fields.
     */
    public static ParserManager getInstance() {
        return new ParserManager();
    }

    /**
     * The ChannelConnector and ServiceConnector names of one protocol share a parser class, while
     * JDBC matches only "JDBCClient". A null name fails every equalsIgnoreCase test and falls
     * through to null, so callers must check the result.
     */
    public IProtocolParser getProtocolParser(String protocol) {
        if ("HTTPChannelConnector".equalsIgnoreCase(protocol) || "HTTPServiceConnector".equalsIgnoreCase(protocol)) {
            return new HTTPParser();
        } else if ("TCPChannelConnector".equalsIgnoreCase(protocol) || "TCPServiceConnector".equalsIgnoreCase(protocol)) {
            return new TCPParser();
        } else if ("JMSChannelConnector".equalsIgnoreCase(protocol) || "JMSServiceConnector".equalsIgnoreCase(protocol)) {
            return new JMSParser();
        } else if ("EJBChannelConnector".equalsIgnoreCase(protocol) || "EJBServiceConnector".equalsIgnoreCase(protocol)) {
            return new EJBParser();
        } else if ("WSChannelConnector".equalsIgnoreCase(protocol) || "WSServiceConnector".equalsIgnoreCase(protocol)) {
            return new WSParser();
        } else if ("JDBCClient".equalsIgnoreCase(protocol)) {
            return new JDBCParser();
        }
        return null;
    }

    /**
     * A name that gives a parser in getProtocolParser gives a config here, and the reverse also
     * holds, because both methods use the same name list. For example, "tcpservicecONNECTOR"
     * yields a TCPProtocolConfig here and a TCPParser there.
     */
    public ProtocolConfig createProtocolConfig(String protocol) {
        if ("HTTPChannelConnector".equalsIgnoreCase(protocol) || "HTTPServiceConnector".equalsIgnoreCase(protocol)) {
            return new HTTPProtocolConfig();
        } else if ("TCPChannelConnector".equalsIgnoreCase(protocol) || "TCPServiceConnector".equalsIgnoreCase(protocol)) {
            return new TCPProtocolConfig();
        } else if ("JMSChannelConnector".equalsIgnoreCase(protocol) || "JMSServiceConnector".equalsIgnoreCase(protocol)) {
            return new JMSProtocolConfig();
        } else if ("EJBChannelConnector".equalsIgnoreCase(protocol) || "EJBServiceConnector".equalsIgnoreCase(protocol)) {
            return new EJBProtocolConfig();
        } else if ("WSChannelConnector".equalsIgnoreCase(protocol) || "WSServiceConnector".equalsIgnoreCase(protocol)) {
            return new WSProtocolConfig();
        } else if ("JDBCClient".equalsIgnoreCase(protocol)) {
            return new JDBCProtocolConfig();
        }
        return null;
    }

}
