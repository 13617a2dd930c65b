/*
 * Reads the "basexml" entry of the bean's byte map and returns one RealChannelModel per
 * channelsystem element under the root, each with the project ID and name. For "add", each model
 * also gets a description, a Service per channel name and a ServiceSysParam per param element. For
 * any other command, the models keep only the name and project ID. The list matches the
 * List<RealChannelModel> that AddServiceSystemOperator.operate casts its argument to.
 */
package com.dc.esb.monitor.view.importModule.container;

import com.dc.esb.monitor.view.importModule.interfaces.IParser;
import com.dc.esb.monitor.view.importZipResource.ImportDataBean;
import com.dc.esb.monitor.view.serviceMng.Service;
import com.dc.esb.monitor.view.servicesystem.ServiceSysParam;
import com.dc.esb.rest.model.RealChannelModel;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;

public class ChannelSystemParser implements IParser {

    @Override
    public Object parse(ImportDataBean dataBean) throws Exception {
        String cmd = dataBean.getResourceCmd();
        Map<String, byte[]> in = dataBean.getIn();
        // A new model is created for each channelsystem element.
        RealChannelModel channelSys;
        List returnObj = new ArrayList();
        SAXReader reader = new SAXReader();
        // imported XML must not resolve external entities
        reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
        reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        byte[] bytes = in.get("basexml");
        // Decoded as UTF-8 and then re-encoded as UTF-8 for the reader.
        String content = new String(bytes, "utf-8");
        Document doc = reader.read(new ByteArrayInputStream(content.getBytes("utf-8")));
        Element root = doc.getRootElement();
        // With no channelsystem elements the result is an empty list, whatever the command.
        List<Node> listObj = root.selectNodes("channelsystem");
        for(Node node : listObj){
            // A missing channelSystemName yields a model named "".
            String channelSystemName = node.selectSingleNode("channelSystemName")==null?"":node.selectSingleNode("channelSystemName").getText();
            channelSys = new RealChannelModel();
            channelSys.setProjectid(dataBean.getProjectid());
            channelSys.setName(channelSystemName);
            if("add".equals(cmd)) {
                String channelSystemDesc = node.selectSingleNode("channelSystemDesc")==null?"":node.selectSingleNode("channelSystemDesc").getText();
                channelSys.setDescription(channelSystemDesc);

                List<Node> channels = node.selectNodes("channels/channel");
                List<Service> listSvc = new ArrayList();
                // Each channel element's text becomes a bare Service whose base and extended
                // parameters are explicitly null.
                for(Node chnn : channels){
                    Service s = new Service();
                    s.setName(chnn.getText());
                    s.setBsParams(null);
                    s.setExtendParams(null);
                    listSvc.add(s);
                }
                channelSys.setServices(listSvc);

                List<Node> ps = node.selectNodes("params/param");
                List<ServiceSysParam> listSys = new ArrayList<ServiceSysParam>();
                // Missing paramname, paramvalue or paramdesc children become empty strings, so a
                // param element with no children still adds an empty entry.
                for(Node chnnSys : ps){
                    String paramname = chnnSys.selectSingleNode("paramname")==null?"":chnnSys.selectSingleNode("paramname").getText();
                    String paramvalue =  chnnSys.selectSingleNode("paramvalue")==null?"":chnnSys.selectSingleNode("paramvalue").getText();
                    String paramdesc =  chnnSys.selectSingleNode("paramdesc")==null?"":chnnSys.selectSingleNode("paramdesc").getText();
                    ServiceSysParam sys = new ServiceSysParam();
                    sys.setName(paramname);
                    sys.setValue(paramvalue);
                    sys.setDescription(paramdesc);
                    listSys.add(sys);
                }
                channelSys.setServSysParams(listSys);
            }
            // The model is added outside the add branch, so a "del" or unknown command still
            // returns one name-only model per element.
            returnObj.add(channelSys);
        }
        return returnObj;
    }
}
