/*
 * Converts service validity period settings from the "basexml" entry into ServicePeriodDataBean
 * objects, one per validperiod child of the root, in document order. Each bean takes its resource
 * type, service id and channel id from attributes, plus a fixed list of five period slots. The
 * slots start disabled and are then overwritten from a JSON array held in the expression
 * attribute, which Gson decodes. The command is not consulted, and a root without validperiod
 * children gives an empty list.
 */
package com.dc.esb.monitor.view.importModule.container;

import com.dc.esb.monitor.view.importModule.interfaces.IParser;
import com.dc.esb.monitor.view.importZipResource.ImportDataBean;
import com.dc.esb.monitor.view.serviceperiod.ServicePeriodDataBean;
import com.dc.esb.monitor.view.serviceperiod.SubDataBean;
import com.google.common.reflect.TypeToken;
import com.google.gson.Gson;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;

public class ServiceLimitParser implements IParser {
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
        List listObj = root.selectNodes("validperiod");
        for (Iterator it = listObj.iterator(); it.hasNext();) {
            Node node = (Node) it.next();
            ServicePeriodDataBean s = new ServicePeriodDataBean();
            String resourceType = node.selectSingleNode("@resourceType") == null ? "" : node.selectSingleNode(
                    "@resourceType").getText();
            s.setServiceType(resourceType);
            String serviceResource = node.selectSingleNode("@serviceResource") == null ? "" : node
                    .selectSingleNode("@serviceResource").getText();
            s.setServiceId(serviceResource);
            String channelResource = node.selectSingleNode("@channelResource") == null ? "" : node
                    .selectSingleNode("@channelResource").getText();
            s.setChannelId(channelResource);
            // The expression is a JSON array of period entries. Its lower-case keys periodtype and
            // isenabled are rewritten to periodType and isEnabled before Gson binding. The
            // replacement works on the whole string, values included.
            String exp = node.selectSingleNode("@expression") == null ? "" : node.selectSingleNode(
                    "@expression").getText();

            if (exp != null) {
                exp = exp.replace("periodtype", "periodType");
                exp = exp.replace("isenabled", "isEnabled");
            }

            // Five slots with period types "1" to "5", each starting with isEnabled "0", so every
            // bean carries all five periods even when the expression names fewer.
            List<SubDataBean> sbuList = new ArrayList();
            SubDataBean s1 = new SubDataBean();
            s1.setPeriodType("1");
            s1.setIsEnabled("0");
            sbuList.add(s1);
            SubDataBean s2 = new SubDataBean();
            s2.setPeriodType("2");
            s2.setIsEnabled("0");
            sbuList.add(s2);
            SubDataBean s3 = new SubDataBean();
            s3.setPeriodType("3");
            s3.setIsEnabled("0");
            sbuList.add(s3);
            SubDataBean s4 = new SubDataBean();
            s4.setPeriodType("4");
            s4.setIsEnabled("0");
            sbuList.add(s4);
            SubDataBean s5 = new SubDataBean();
            s5.setPeriodType("5");
            s5.setIsEnabled("0");
            sbuList.add(s5);
            // TypeToken here comes from Guava; its getType() supplies the generic
            // List<SubDataBean> type that Gson's fromJson(String, Type) needs in order to build
            // SubDataBean elements.
            List<SubDataBean> sb = (List<SubDataBean>) new Gson().fromJson(exp,
                    new TypeToken<List<SubDataBean>>() {
                    }.getType());

            // an empty expression parses to null; the defaults above then stay
            if (sb != null) {
                // Each parsed entry overwrites the isEnabled and expression of the slot with the
                // same period type. For example, [{"periodtype":"2","isenabled":"1"}] enables slot
                // 2, while slots 1, 3, 4 and 5 stay "0". Entries whose period type is outside "1"
                // to "5" match no slot and are dropped, and when two entries share a type the
                // later one wins.
                for (SubDataBean sdb : sb) {
                    for (int i = 0; i < sbuList.size(); i++) {
                        if (sbuList.get(i).getPeriodType().equals(sdb.getPeriodType())) {
                            sbuList.get(i).setIsEnabled(sdb.getIsEnabled());
                            sbuList.get(i).setExpression(sdb.getExpression());
                        }
                    }
                }
            }
            s.setSubDataBean(sbuList);

            returnObj.add(s);
        }
        return returnObj;
    }
}
