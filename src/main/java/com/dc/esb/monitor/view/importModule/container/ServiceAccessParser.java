/*
 * Reads service access controls from the "basexml" entry. Each control child of the root becomes a
 * ServiceControl carrying its serviceid and channelid attributes, in document order. The command
 * is read but does not change the result, so add and delete imports produce the same list.
 */
package com.dc.esb.monitor.view.importModule.container;

import com.dc.esb.monitor.impls.beans.ServiceControl;
import com.dc.esb.monitor.view.importModule.interfaces.IParser;
import com.dc.esb.monitor.view.importZipResource.ImportDataBean;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;

public class ServiceAccessParser implements IParser {
    @Override
    public Object parse(ImportDataBean dataBean) throws Exception {
        String cmd = dataBean.getResourceCmd();
        Map<String, byte[]> in = dataBean.getIn();
        List returnObj = new ArrayList();
        SAXReader reader = new SAXReader();
        reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
        reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        byte[] bytes = in.get("basexml");
        String content = new String(bytes, "utf-8");
        Document doc = reader.read(new ByteArrayInputStream(content.getBytes("utf-8")));
        Element root = doc.getRootElement();

        // Only direct children named control are matched; with none, the returned list is empty.
        List listObj = root.selectNodes("control");
        for (Iterator it = listObj.iterator(); it.hasNext();) {
            Node node = (Node) it.next();
            ServiceControl s = new ServiceControl();
            // A missing attribute is stored as an empty string, so a control that has only
            // serviceid yields a ServiceControl whose channel id is empty rather than null.
            String serviceid = node.selectSingleNode("@serviceid") == null ? "" : node.selectSingleNode(
                    "@serviceid").getText();
            s.setServiceId(serviceid);
            String channelid = node.selectSingleNode("@channelid") == null ? "" : node.selectSingleNode(
                    "@channelid").getText();
            s.setChannelId(channelid);
            returnObj.add(s);
        }
        return returnObj;
    }
}
