package com.dc.esb.project.transfer.adapter.factory;

import com.dc.esb.project.transfer.adapter.impl.ProtocolParseResource;

import java.io.StringReader;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * Gives the adapter that turns a project's protocol resource of a given type into a protocol
 * definition. Every type is held in the same form: the definition itself, whose root may name
 * its adapter flows in the attributes requestAdapter and responseAdapter.
 */
public class ProtocolAdapterFactory {

    /**
     * One instance serves every protocol type, since all types are held in the same form.
     */
    private static final ProtocolAdapterFactory ADAPTER = new ProtocolAdapterFactory();

    /**
     * protocolType is not read, so every type gets the same adapter.
     */
    public static ProtocolAdapterFactory getAdapter(String protocolType) {
        return ADAPTER;
    }

    /**
     * Content that is not XML is handed on as it is, with no adapter flows.
     */
    public ProtocolParseResource transfer(String protocolContent) {
        try {
            // A null content throws NullPointerException from StringReader. Only a
            // DocumentException takes the fallback below.
            Document doc = new SAXReader().read(new StringReader(protocolContent));
            Element root = doc.getRootElement();
            // attributeValue gives null for a missing attribute, so a root that lacks either
            // attribute yields a null adapter flow.
            return new ProtocolParseResource(protocolContent, root.attributeValue("requestAdapter"),
                    root.attributeValue("responseAdapter"));
        } catch (DocumentException e) {
            return new ProtocolParseResource(protocolContent, null, null);
        }
    }
}
