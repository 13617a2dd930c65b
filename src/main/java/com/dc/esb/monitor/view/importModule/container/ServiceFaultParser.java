/*
 * Converts fault maintenance entries from the "basexml" entry into FaultMaintenanceDataBean
 * objects, one per malfunction child of the root, in document order. The command is not consulted,
 * and a root without malfunction children gives an empty list.
 */
package com.dc.esb.monitor.view.importModule.container;

import com.dc.esb.monitor.view.importModule.interfaces.IParser;
import com.dc.esb.monitor.view.importZipResource.ImportDataBean;
import com.dc.esb.monitor.view.monitor.flowControl.faultmaintenance.FaultMaintenanceDataBean;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;

public class ServiceFaultParser implements IParser {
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
        List listObj = root.selectNodes("malfunction");
        for (Iterator it = listObj.iterator(); it.hasNext();) {
            Node node = (Node) it.next();
            FaultMaintenanceDataBean fm = new FaultMaintenanceDataBean();
            // Absent attributes default to empty strings, so a malfunction without a source yields
            // a bean whose service id is empty rather than null.
            String malfunctiontype = node.selectSingleNode("@malfunctiontype") == null ? "" : node
                    .selectSingleNode("@malfunctiontype").getText();
            String malfunctionsource = node.selectSingleNode("@malfunctionsource") == null ? "" : node
                    .selectSingleNode("@malfunctionsource").getText();
            String malfunctionremark = node.selectSingleNode("@malfunctionremark") == null ? "" : node
                    .selectSingleNode("@malfunctionremark").getText();
            String exp = node.selectSingleNode("@expression") == null ? "" : node.selectSingleNode(
                    "@expression").getText();
            // Fault type is mapped ignoring case: "service" or "SERVICE" becomes "1", and "system"
            // becomes "2". Any other value, including an empty one, is stored unchanged.
            fm.setFaultType("service".equalsIgnoreCase(malfunctiontype) ? "1" : ("system"
                    .equalsIgnoreCase(malfunctiontype) ? "2" : malfunctiontype));
            // The malfunction source is stored as the service id and the remark as the
            // description.
            fm.setServiceId(malfunctionsource);
            fm.setDescription(malfunctionremark);
            returnObj.add(fm);
        }
        return returnObj;
    }
}
