/*
 * Packs a metadata dictionary import into a three-element list. The list holds the file name
 * decoded from the "metadatadictFileName" entry, the "basexml" entry parsed and serialized back to
 * XML, and the project id. Both entries are decoded as UTF-8 and must be present, because a
 * missing key hands new String a null array, which throws.
 */
package com.dc.esb.monitor.view.importModule.container;

import com.dc.esb.monitor.view.importModule.interfaces.IParser;
import com.dc.esb.monitor.view.importZipResource.ImportDataBean;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.io.SAXReader;

public class MetadatadictParser implements IParser {
    @Override
    public Object parse(ImportDataBean dataBean) throws Exception {
        String cmd = dataBean.getResourceCmd();
        Map<String, byte[]> in = dataBean.getIn();
        List returnObj = new ArrayList();
        byte[] bytes = in.get("basexml");
        String content = new String(bytes, "UTF-8");
        SAXReader reader = new SAXReader();
        reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
        reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        // Parsing before serializing means malformed XML ends the import with an exception instead
        // of being passed on.
        Document doc = reader.read(new ByteArrayInputStream(content.getBytes("utf-8")));
        byte[] InName = in.get("metadatadictFileName");
        returnObj.add(new String(InName, "UTF-8"));

        returnObj.add(doc.asXML());
        returnObj.add(dataBean.getProjectid());
        return returnObj;
    }
}
