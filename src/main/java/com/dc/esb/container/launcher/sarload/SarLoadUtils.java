/*
 * Runs each configured SAR resource parser over one project's resources in a fixed sequence. Each
 * parser is looked up in SarParserContainer by a fixed key and receives the same Resources and
 * ProjectReader objects. The order runs database, common, host mapping, wsdl, identify, protocol
 * definition, protocol, adaptor flow, service attachment, service, sys, sf and exception handler.
 * Protocol definitions are therefore parsed before protocols, and adaptor flows and service
 * attachments before services.
 */
package com.dc.esb.container.launcher.sarload;

import com.dc.esb.project.ProjectReader;
import com.dc.esb.project.bean.Resources;

public class SarLoadUtils {

    /*按固定顺序调用各类资源的解析器*/
    public static void load(ProjectReader reader, Resources resource) {
        // A key that is absent from the parser properties yields null, so that step is skipped and
        // the remaining parsers still run.
        ISarParser dbParser = SarParserContainer.getInstance().getParser(
                "dbResource");
        if (dbParser != null) {
            // Parsers take the resources first and the reader second, the reverse of load's own
            // parameter order.
            dbParser.parse(resource, reader);
        }

        // The lookup key is spelled commenResource, and the properties file must use exactly that
        // spelling for this parser to run.
        ISarParser commenResourceParser = SarParserContainer.getInstance().getParser(
                "commenResource");
        if (commenResourceParser != null) {
            commenResourceParser.parse(resource, reader);
        }

        ISarParser hostResourceParser = SarParserContainer.getInstance().getParser(
                "hostMapping");
        if (hostResourceParser != null) {
            hostResourceParser.parse(resource, reader);
        }

        ISarParser wsdlResourceParser = SarParserContainer.getInstance().getParser(
                "wsdl");
        if (wsdlResourceParser != null) {
            wsdlResourceParser.parse(resource, reader);
        }

        ISarParser identifyParser = SarParserContainer.getInstance().getParser(
                "identify");
        if (identifyParser != null) {
            identifyParser.parse(resource, reader);
        }

        ISarParser protocolDefParser = SarParserContainer.getInstance().getParser(
                "protocolDefine");
        if (protocolDefParser != null) {
            protocolDefParser.parse(resource, reader);
        }

        ISarParser protocolParser = SarParserContainer.getInstance().getParser(
                "protocol");
        if (protocolParser != null) {
            protocolParser.parse(resource, reader);
        }

        ISarParser adptorFlowParser = SarParserContainer.getInstance().getParser(
                "adaptorFlow");
        if (adptorFlowParser != null) {
            adptorFlowParser.parse(resource, reader);
        }

        ISarParser svcAttachParser = SarParserContainer.getInstance().getParser(
                "serviceAttach");
        if (svcAttachParser != null) {
            svcAttachParser.parse(resource, reader);
        }

        ISarParser svcParser = SarParserContainer.getInstance().getParser(
                "service");
        if (svcParser != null) {
            svcParser.parse(resource, reader);
        }

        ISarParser sysParser = SarParserContainer.getInstance().getParser(
                "sys");
        if (sysParser != null) {
            sysParser.parse(resource, reader);
        }

        ISarParser sfParser = SarParserContainer.getInstance().getParser(
                "sf");
        if (sfParser != null) {
            sfParser.parse(resource, reader);
        }

        // The lookup key is spelled exceptionHander, so the properties entry must match it as
        // written.
        ISarParser exceptionParser = SarParserContainer.getInstance().getParser(
                "exceptionHander");
        if (exceptionParser != null) {
            exceptionParser.parse(resource, reader);
        }
    }

}
