/*
 * Builds a ServiceModel for an imported channel from the "basexml" entry of the bean's byte map.
 * An "add" command yields a one-element list whose model carries a name, description, adapter,
 * protocol, the local_in location and a router with fixed local in and out endpoints. "del" yields
 * a model with only the name, and any other command an empty list. Unlike the business-service
 * import, no jar bytes or extra flags are returned.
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

public class ChannelParser implements IParser {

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
        // Absent id or description elements become empty strings.
        String name = root.selectSingleNode("id")==null ? "" : root.selectSingleNode("id").getText();
        String desc = root.selectSingleNode("description")==null ? "" : root.selectSingleNode("description").getText();
        if("add".equals(cmd)) {
            serviceModel.setProjectid(dataBean.getProjectid());
            serviceModel.setName(name);
            serviceModel.setDescription(desc);
            serviceModel.setRouterType("Y");
            // Channels are always placed at local_in, the counterpart of the local_out used for
            // business services.
            serviceModel.setLocation("local_in");

            List<Node> adapterFlow = root.selectNodes("adapterFlow/ref");
            // Each ref overwrites the adapter, so the last one wins.
            for(Node n : adapterFlow) {
                serviceModel.setAdapter(n.getText());
            }
            List<Node> protocols = root.selectNodes("protocols/protocol");
            // Only the first protocol is taken; if there is none, the protocol stays unset.
            if(protocols.size() != 0) {
                serviceModel.setProtocol(protocols.get(0).getText());
            }

            RouterInfo routerInfo = new RouterInfo();
            // The route endpoints use the same fixed settings as the business-service import: one
            // provider URL and set of factories, batch messaging off, and fixed names and IDs.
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
            // A fixed delivery mode and one session are set for every imported channel.
            routerInfo.setDeliverymode("2");
            routerInfo.setSessioncount(1);

            serviceModel.setRouter(routerInfo);
            returnObj.add(serviceModel);
        } else if("del".equals(cmd)) {
            serviceModel.setName(name);
            returnObj.add(serviceModel);
        }
        return returnObj;
    }
}
