/*
 * Builds a ServiceModel for an imported business service from the "basexml" entry of the bean's
 * byte map. For "add", the model gets a name, description, service system, implementation,
 * adapter, protocol and a router with fixed local in and out endpoints. The returned list then
 * holds the model, the "uploadjar" bytes and the pass-through flag text, in that order. For "del"
 * only the name is set, and any other command returns an empty list.
 */
package com.dc.esb.monitor.view.importModule.container;

import com.dc.esb.monitor.view.importModule.interfaces.IParser;
import com.dc.esb.monitor.view.importZipResource.ImportDataBean;
import com.dc.esb.monitor.view.serviceMng.MyPAddress;
import com.dc.esb.rest.model.RouterInfo;
import com.dc.esb.rest.model.ServiceModel;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;

public class BussServiceParser implements IParser {

    @Override
    public Object parse(ImportDataBean dataBean) throws Exception {
        String cmd = dataBean.getResourceCmd();
        Map<String, byte[]> in = dataBean.getIn();
        List returnObj = new ArrayList();
        ServiceModel serviceModel = new ServiceModel();
        SAXReader reader = new SAXReader();
        // imported XML must not resolve external entities
        reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
        reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        byte[] bytes = in.get("basexml");
        String content = new String(bytes,"utf-8");
        Document doc = reader.read(new ByteArrayInputStream(content.getBytes("utf-8")));
        Element root = doc.getRootElement();
        // Missing id and description elements become empty strings.
        String name = root.selectSingleNode("id")==null ? "" : root.selectSingleNode("id").getText();
        String location = root.selectSingleNode("location")==null ? "" : root.selectSingleNode("location").getText();
        String desc = root.selectSingleNode("description")==null ? "" : root.selectSingleNode("description").getText();
        if("add".equals(cmd)) {
            serviceModel.setProjectid(dataBean.getProjectid());
            serviceModel.setName(name);
            serviceModel.setDescription(desc);
            String servicesystem = root.selectSingleNode("servicesystem")==null ? "" : root.selectSingleNode("servicesystem").getText();
            serviceModel.setSystem(servicesystem);
            //Router
            serviceModel.setRouterType("Y");
            // An added business service is always placed at local_out.
            serviceModel.setLocation("local_out");
            String impl = root.selectSingleNode("impl")==null ? "" : root.selectSingleNode("impl").getText();
            serviceModel.setServiceImpl(impl);

            List<Node> adapterFlow = root.selectNodes("adapterFlow/ref");
            // Only the last adapterFlow/ref is kept, since each pass overwrites the adapter.
            for(Node n : adapterFlow) {
                serviceModel.setAdapter(n.getText());
            }
            List<Node> protocols = root.selectNodes("protocols/protocol");
            // Only the first protocol element is used; with none, the protocol stays unset on the
            // model.
            if(protocols.size() != 0) {
                serviceModel.setProtocol(protocols.get(0).getText());
            }

            RouterInfo routerInfo = new RouterInfo();
            // Both endpoints share the same provider URL, JNDI factory and connection factory,
            // with batch messaging off, and differ only in their fixed names and IDs.
            MyPAddress routein = new MyPAddress();
            MyPAddress routeout = new MyPAddress();
            routein.setJNDIContextFactory("com.dc.messageclient.jndi.MessageServerInitialContextFactory");
            routein.setLocationDepend("false");
            routein.setProviderURL("tcp://127.0.0.1:4141");
            routein.setQueueConnFactory("ConnectionFactory");
            routein.setBatchMessage(false);
            routein.setName("provider.in");
            routein.setID("4cc95abd8b9cba4705f290b39dee3d6a");
            routeout.setJNDIContextFactory("com.dc.messageclient.jndi.MessageServerInitialContextFactory");
            routeout.setLocationDepend("false");
            routeout.setProviderURL("tcp://127.0.0.1:4141");
            routeout.setQueueConnFactory("ConnectionFactory");
            routeout.setBatchMessage(false);
            routeout.setName("default.out");
            routeout.setID("70022232c41f240289cac75d5b3e3884");

            routerInfo.setRoutein(routein);
            routerInfo.setRouteout(routeout);
            // The delivery mode and a single session are the same fixed values for every imported
            // service.
            routerInfo.setDeliverymode("2");
            routerInfo.setSessioncount(1);

            serviceModel.setRouter(routerInfo);
            returnObj.add(serviceModel);
            returnObj.add(in.get("uploadjar"));
            // Without a passThrough element the flag is the string "false"; otherwise the element
            // text is returned as is, not parsed into a boolean.
            String isPassThrogh = root.selectSingleNode("passThrough")==null ? "false" : root.selectSingleNode("passThrough").getText();
            returnObj.add(isPassThrogh);
        } else if("del".equals(cmd)) {
            // A delete request carries only the name; description and all other fields stay unset.
            serviceModel.setName(name);
            returnObj.add(serviceModel);
        }
        return returnObj;
    }
}
