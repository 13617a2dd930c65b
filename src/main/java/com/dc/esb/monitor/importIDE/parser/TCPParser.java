/*
 * Copies TCP connector settings from the child properties of a dom4j element into a
 * TCPProtocolConfig, filling its common, request and response sub-configs in that order. Each
 * section branches on the config's server-side flag, so that flag must be set before parse is
 * called. The client branch also reads "address", "threadsCount" and client-only timeouts, and the
 * server branch reads other fields. Some property names are read into more than one sub-config.
 * "connectMode" and "port" go into all three, so those sub-configs get the same value. Numbers are
 * parsed with Integer.parseInt, so a missing or non-numeric value throws NumberFormatException.
 * That exception leaves the config partly filled.
 */
package com.dc.esb.monitor.importIDE.parser;

import com.dc.esb.container.core.protocol.ProtocolConfig;
import com.dc.esb.container.protocol.tcp.TCPProtocolConfig;
import com.dc.esb.monitor.importIDE.ParserUtil;

import org.dom4j.Element;

public class TCPParser extends BaseParser {

    public TCPParser() {

    }

    /**
     * The cast throws ClassCastException for any other config type. Common runs first, then
     * request, then response, and an exception in one section skips the sections after it.
     */
    @Override
    public void parse(ProtocolConfig protocolConfig, Element ele) throws Exception {
        TCPProtocolConfig tcpConfig = (TCPProtocolConfig) protocolConfig;
        parseCommon(tcpConfig, ele);
        parseRequest(tcpConfig, ele);
        parseResponse(tcpConfig, ele);

    }

    /**
     * Both branches set connectMode, port and thread count. Only the client branch sets a host
     * from "address", so a server-side common config keeps whatever host it already had.
     */
    private void parseCommon(TCPProtocolConfig tcpConfig, Element ele) throws Exception {
        if (!tcpConfig.getServerSide()) {
            String conMode = ParserUtil.getChildPropertyValue(ele, "connectMode");
            tcpConfig.getCommonConfig().setConnectMode(conMode);

            String ip = ParserUtil.getChildPropertyValue(ele, "address");
            tcpConfig.getCommonConfig().setHost(ip);

            // Integer.parseInt accepts only a plain optional sign and digits. For example, "8080"
            // gives 8080, while null, "" or "8080 " with a trailing space throw
            // NumberFormatException.
            int port = Integer.parseInt(ParserUtil.getChildPropertyValue(ele, "port"));
            tcpConfig.getCommonConfig().setPort(port);

            int threadCount = Integer.parseInt(ParserUtil.getChildPropertyValue(ele, "threadsCount"));
            tcpConfig.getCommonConfig().setNThreads(threadCount);
        } else {
            String conMode = ParserUtil.getChildPropertyValue(ele, "connectMode");
            tcpConfig.getCommonConfig().setConnectMode(conMode);

            int port = Integer.parseInt(ParserUtil.getChildPropertyValue(ele, "port"));
            tcpConfig.getCommonConfig().setPort(port);

            int threadCount = Integer.parseInt(ParserUtil.getChildPropertyValue(ele, "threadsCount"));
            tcpConfig.getCommonConfig().setNThreads(threadCount);
        }
    }

    /**
     * Both branches set connect mode, "rqpolicy", "rqencoding" and port. The client branch adds
     * connectTimeout, host and thread count. The server branch instead adds action and
     * readTimeout, and sets no host.
     */
    private void parseRequest(TCPProtocolConfig tcpConfig, Element ele) throws Exception {
        if (!tcpConfig.getServerSide()) {
            String conMode = ParserUtil.getChildPropertyValue(ele, "connectMode");
            tcpConfig.getReqConfig().setConnectMode(conMode);

            String rqpolicy = ParserUtil.getChildPropertyValue(ele, "rqpolicy");
            tcpConfig.getReqConfig().setPolicy(rqpolicy);

            String coding = ParserUtil.getChildPropertyValue(ele, "rqencoding");
            tcpConfig.getReqConfig().setEncoding(coding);

            int connectTimeout = Integer.parseInt(ParserUtil.getChildPropertyValue(ele, "connectTimeout"));
            tcpConfig.getReqConfig().setConnectTimeout(connectTimeout);

            String ip = ParserUtil.getChildPropertyValue(ele, "address");
            tcpConfig.getReqConfig().setHost(ip);

            int port = Integer.parseInt(ParserUtil.getChildPropertyValue(ele, "port"));
            tcpConfig.getReqConfig().setPort(port);

            int threadCount = Integer.parseInt(ParserUtil.getChildPropertyValue(ele, "threadsCount"));
            tcpConfig.getReqConfig().setNThreads(threadCount);

        } else {
            String conMode = ParserUtil.getChildPropertyValue(ele, "connectMode");
            tcpConfig.getReqConfig().setConnectMode(conMode);

            String rqpolicy = ParserUtil.getChildPropertyValue(ele, "rqpolicy");
            tcpConfig.getReqConfig().setPolicy(rqpolicy);

            String coding = ParserUtil.getChildPropertyValue(ele, "rqencoding");
            tcpConfig.getReqConfig().setEncoding(coding);

            // "action" must be an integer string. The response section reads the same property on
            // the client side, so one value can reach either sub-config depending on the side.
            int action = Integer.parseInt(ParserUtil.getChildPropertyValue(ele, "action"));
            tcpConfig.getReqConfig().setAction(action);

            int readTimeout = Integer.parseInt(ParserUtil.getChildPropertyValue(ele, "readTimeout"));
            tcpConfig.getReqConfig().setReadTimeout(readTimeout);

            int port = Integer.parseInt(ParserUtil.getChildPropertyValue(ele, "port"));
            tcpConfig.getReqConfig().setPort(port);

        }
    }

    /**
     * Policy and encoding come from the "rs"-prefixed properties. The rest reuse the request's
     * names, so the response and request sub-configs get the same connect mode and port, plus the
     * same host and threads on the client side.
     */
    private void parseResponse(TCPProtocolConfig tcpConfig, Element ele) throws Exception {
        if (!tcpConfig.getServerSide()) {
            String conMode = ParserUtil.getChildPropertyValue(ele, "connectMode");
            tcpConfig.getRespConfig().setConnectMode(conMode);

            int action = Integer.parseInt(ParserUtil.getChildPropertyValue(ele, "action"));
            tcpConfig.getRespConfig().setAction(action);

            String coding = ParserUtil.getChildPropertyValue(ele, "rsencoding");
            tcpConfig.getRespConfig().setEncoding(coding);

            int readTimeout = Integer.parseInt(ParserUtil.getChildPropertyValue(ele, "readTimeout"));
            tcpConfig.getRespConfig().setReadTimeout(readTimeout);

            // This reads "rspolicy" into the response config, despite the local variable name.
            String rqpolicy = ParserUtil.getChildPropertyValue(ele, "rspolicy");
            tcpConfig.getRespConfig().setPolicy(rqpolicy);

            String ip = ParserUtil.getChildPropertyValue(ele, "address");
            tcpConfig.getRespConfig().setHost(ip);

            int port = Integer.parseInt(ParserUtil.getChildPropertyValue(ele, "port"));
            tcpConfig.getRespConfig().setPort(port);

            int threadCount = Integer.parseInt(ParserUtil.getChildPropertyValue(ele, "threadsCount"));
            tcpConfig.getRespConfig().setNThreads(threadCount);

        } else {
            // On the server side, the response gets only connect mode, policy, encoding and port.
            // Action, readTimeout, host and threads are not set here.
            String conMode = ParserUtil.getChildPropertyValue(ele, "connectMode");
            tcpConfig.getRespConfig().setConnectMode(conMode);

            String rqpolicy = ParserUtil.getChildPropertyValue(ele, "rspolicy");
            tcpConfig.getRespConfig().setPolicy(rqpolicy);

            String coding = ParserUtil.getChildPropertyValue(ele, "rsencoding");
            tcpConfig.getRespConfig().setEncoding(coding);

            int port = Integer.parseInt(ParserUtil.getChildPropertyValue(ele, "port"));
            tcpConfig.getRespConfig().setPort(port);

        }
    }
}
