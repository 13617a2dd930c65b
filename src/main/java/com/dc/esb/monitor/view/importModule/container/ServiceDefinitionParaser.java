/*
 * Produces a positional list describing a service definition. It holds a file name built from the
 * root element name, that root name, the serialized XML (only for "add"), and the project id.
 */
package com.dc.esb.monitor.view.importModule.container;

import com.dc.esb.monitor.view.importModule.interfaces.IParser;
import com.dc.esb.monitor.view.importZipResource.ImportDataBean;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class ServiceDefinitionParaser implements IParser{
  @Override
  public Object parse(ImportDataBean dataBean) throws Exception {
    String cmd=dataBean.getResourceCmd();
    Map<String,byte[]> in=dataBean.getIn();
    List returnObj=new ArrayList();
    byte[] bytes=in.get("basexml");
    String content=new String(bytes,"utf-8");
    SAXReader reader=new SAXReader();
    reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
    reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    Document doc=reader.read(new ByteArrayInputStream(content.getBytes("utf-8")));
    Element root=doc.getRootElement();
    String rootName=root.getName();

    // For a root element <Foo> the name is "service_Foo.xml". Because the XML is inserted only on
    // add, the project id sits at index 3 for add and at index 2 otherwise, so consumers must read
    // positions according to the command.
    returnObj.add("service_"+rootName+".xml");
    returnObj.add(rootName);
    if("add".equals(cmd)) {
      returnObj.add(doc.asXML());
    }

    returnObj.add(dataBean.getProjectid());
    return returnObj;
  }
}
