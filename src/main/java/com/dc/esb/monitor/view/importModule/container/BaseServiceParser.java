/*
 * Turns an imported base-service package into objects for the import step. The "basexml" entry of
 * the bean's byte map is parsed with dom4j, and the resource command picks the result. "add"
 * yields a fully populated Service plus the "uploadjar" bytes, "del" yields a Service holding only
 * the name and raw location, and any other command gives an empty list.
 */
package com.dc.esb.monitor.view.importModule.container;

import com.dc.esb.monitor.view.DataTable;
import com.dc.esb.monitor.view.configMng.nodeMng.Param;
import com.dc.esb.monitor.view.importModule.interfaces.IParser;
import com.dc.esb.monitor.view.importZipResource.ImportDataBean;
import com.dc.esb.monitor.view.serviceMng.Service;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;

public class BaseServiceParser implements  IParser{

    @Override
    public Object parse(ImportDataBean dataBean) throws Exception {
        String cmd = dataBean.getResourceCmd();
        Map<String,byte[]> in = dataBean.getIn();
        List returnObj = new ArrayList();
        Service svc = new Service();
        SAXReader reader = new SAXReader();
        // imported XML must not resolve external entities
        reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
        reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        byte[] bytes = in.get("basexml");
        // Decoded as UTF-8 and re-encoded as UTF-8, so non-ASCII text survives whatever the
        // platform charset is.
        String content = new String(bytes, "utf-8");
        Document doc = reader.read(new ByteArrayInputStream(content.getBytes("utf-8")));
        Element root = doc.getRootElement();
        // Missing id or location elements become empty strings rather than null.
        String name = root.selectSingleNode("id") == null ? "" : root.selectSingleNode("id").getText();
        String location = root.selectSingleNode("location") == null ? "" : root.selectSingleNode("location").getText();
        if("add".equals(cmd)) {
            // An add needs exactly two entries in the map, since only basexml and uploadjar are
            // read; any other count returns the empty list without an error.
            if(in.size() != 2) {
                return returnObj;
            }
            String impl = root.selectSingleNode("impl") == null ? "" : root.selectSingleNode("impl").getText();
            svc.setProjectid(dataBean.getProjectid());
            svc.setName(name);
            svc.setType("BASE");
            // Location codes map "1" to IN and "2" to OUT; anything else, including an empty or
            // absent element, becomes COMMON.
            svc.setLocation("1".equals(location) ? "IN" : "2".equals(location) ? "OUT" : "COMMON");
            svc.setAdapterType("OTHER");
            svc.setServiceImpl(impl);
            //TODO 父服务id如何设置
            String parentId = "";
            List<Node> parentNode = root.selectNodes("parameters/extendsparameter");
            List<Node> selfNode = root.selectNodes("parameters/selfparameter/parameter");
            // Only the last extendsparameter element counts: each pass overwrites parentId, and an
            // element without a serviceid attribute resets it to "".
            for(Node objNode : parentNode){
                parentId = objNode.selectSingleNode("@serviceid")!=null ? objNode.selectSingleNode("@serviceid").getText() : "";
            }
            svc.setParent(parentId);
            List<Param> listParam2 = new ArrayList();
            // Each selfparameter/parameter becomes a Param, with any absent name, value or remark
            // attribute stored as an empty string; the list is then wrapped in a DataTable for the
            // service.
            for(Node objNode : selfNode){
                String sName = objNode.selectSingleNode("@name") != null ? objNode.selectSingleNode("@name").getText() : "";
                String sValue = objNode.selectSingleNode("@value") != null ? objNode.selectSingleNode("@value").getText() : "";
                String sMark = objNode.selectSingleNode("@remark") != null ? objNode.selectSingleNode("@remark").getText() : "";
                Param p = new Param();
                p.setName(sName);
                p.setValue(sValue);
                p.setDescription(sMark);
                listParam2.add(p);
            }
            DataTable bsParams = new DataTable();
            bsParams.setData(listParam2);
            svc.setBsParams(bsParams);
            // Callers read the result by position: index 0 is the Service and index 1 the jar
            // bytes, which are null if the map has no uploadjar key.
            returnObj.add(svc);
            returnObj.add(in.get("uploadjar"));
        } else if("del".equals(cmd)) {
            svc.setName(name);
            // Unlike add, the delete request keeps the location text without mapping it.
            svc.setLocation(location);
            returnObj.add(svc);
        }
        return returnObj;
    }
}
