/*
 * Turns a protocol definition XML document into the list the import step consumes. For the "add"
 * command it reads the root attributes protocolName, id, mode, ioDirection and side. It then
 * copies the attributes of the common, request and response elements into key/value lists and
 * gathers the advanced element's attributes through ProtocolParser.getNoteAttribute, wrapping
 * everything in one ProtocolModel. For any other command the list holds only the id string.
 */
package com.dc.esb.monitor.view.importModule.container;

import com.dc.esb.rest.model.KeyValue;
import com.dc.esb.rest.model.ProtocolAttr;
import com.dc.esb.rest.model.ProtocolContent;
import com.dc.esb.rest.model.ProtocolModel;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.tree.DefaultAttribute;

public class CommonParser {
    /**
     * Returns a raw list of exactly one element: a ProtocolModel when cmd is "add", otherwise the
     * id String, so callers must branch on cmd the same way before casting.
     */
    public List parse(Document doc, String cmd) throws Exception {
        boolean isIn = false;
        ProtocolModel protocolModel = new ProtocolModel();
        List returnObj = new ArrayList();
        Element root = doc.getRootElement();
        // Each attribute is looked up twice, and a missing one yields "" so the later endsWith and
        // equalsIgnoreCase calls never see null.
        String protocolType = root.selectSingleNode("@protocolName") == null ? "" : root.selectSingleNode("@protocolName").getText();
        String id = root.selectSingleNode("@id") == null ? "" : root.selectSingleNode("@id").getText();
        if ("add".equals(cmd)) {
            String communicateType = root.selectSingleNode("@mode") == null ? "" : root.selectSingleNode("@mode").getText();
            String ioDirection = root.selectSingleNode("@ioDirection") == null ? "" : root.selectSingleNode("@ioDirection").getText();
            String side = root.selectSingleNode("@side") == null ? "" : root.selectSingleNode("@side").getText();
            protocolModel.setId(id);
            protocolModel.setProtocolType(protocolType);
            // The protocol name's suffix decides direction: "TcpChannelConnector" sets isIn and
            // local_in, while "TcpConnector" gives local_out.
            if (protocolType.endsWith("ChannelConnector")) {
                isIn = true;
                protocolModel.setLocations("local_in");
            } else {
                isIn = false;
                protocolModel.setLocations("local_out");
            }
            ProtocolContent protocolContent = new ProtocolContent();
            protocolContent.setProtocolName(protocolType);
            protocolContent.setId(id);
            protocolContent.setMode(communicateType);
            protocolContent.setIoDirection(ioDirection);
            protocolContent.setSide(side);
            // All four sections start as empty ProtocolAttr objects so getCommon, getRequest and
            // getResponse below work even when the matching element is absent; the advanced one is
            // replaced at the end.
            protocolContent.setCommon(new ProtocolAttr());
            protocolContent.setRequest(new ProtocolAttr());
            protocolContent.setResponse(new ProtocolAttr());
            protocolContent.setAdvanced(new ProtocolAttr());

            Node common = doc.getRootElement().selectSingleNode("common");
            if (common != null) {
                List<KeyValue> list = new ArrayList<KeyValue>();
                // Only the element's attributes are copied, in document order; its child elements
                // and text are not read.
                List<DefaultAttribute> children = ((Element)common).attributes();
                for (DefaultAttribute it : children) {
                    list.add(new KeyValue(it.getName(), it.getValue()));
                }
                protocolContent.getCommon().setKeyValue(list);
            }
            Node request = doc.getRootElement().selectSingleNode("request");
            if (request != null) {
                List<KeyValue> list = new ArrayList<KeyValue>();
                List<DefaultAttribute> children = ((Element)request).attributes();
                for (DefaultAttribute it : children) {
                    list.add(new KeyValue(it.getName(), it.getValue()));
                }
                // The default request adapter goes to inbound protocols and to any protocol whose
                // mode is asynchronous in any letter case, so an outbound connector with
                // mode="Asynchronous" still gets it.
                if(isIn || communicateType.equalsIgnoreCase("asynchronous")){
                    protocolContent.getRequest().setRequestAdapter("default_protocolAdapter_req_in");
                }
                protocolContent.getRequest().setKeyValue(list);
            }
            Node response = doc.getRootElement().selectSingleNode("response");
            if (response != null) {
                List<KeyValue> list = new ArrayList<KeyValue>();
                List<DefaultAttribute> children = ((Element)response).attributes();
                for (DefaultAttribute it : children) {
                    list.add(new KeyValue(it.getName(), it.getValue()));
                }
                // Same rule as the request side, choosing the default response adapter.
                if(isIn || communicateType.equalsIgnoreCase("asynchronous")){
                    protocolContent.getResponse().setResponseAdaprer("default_protocolAdapter_res_in");
                }
                protocolContent.getResponse().setKeyValue(list);
            }
            ProtocolAttr advance = new ProtocolAttr();
            List<KeyValue> lkvm =new ArrayList();
            // root.element gives the first child named advanced, or null when there is none, and
            // that value goes straight to getNoteAttribute.
            Element adv = root.element("advanced");
            Map<String, String> map = ProtocolParser.getNoteAttribute(adv);
            Iterator it = map.entrySet().iterator();
            while (it.hasNext()) {
            	KeyValue kv = new KeyValue();
                Map.Entry entry = (Map.Entry) it.next();
                String key = (String) entry.getKey();
                String val = (String) entry.getValue();
                kv.setKey(key);
                kv.setValue(val);
                lkvm.add(kv);
                // Because the list is set inside the loop, the advanced section receives it only
                // when the map has at least one entry; an empty map leaves advance's key/value
                // list untouched.
                advance.setKeyValue(lkvm);
            }
            protocolContent.setAdvanced(advance);
            protocolModel.setContent(protocolContent);
            returnObj.add(protocolModel);
        } else {
            // Any command other than "add" yields just the id.
            returnObj.add(id);
        }
        return returnObj;
    }
}
