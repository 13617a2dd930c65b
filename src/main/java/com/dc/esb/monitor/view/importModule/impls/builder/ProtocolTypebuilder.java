/*
 * Parses the "basexml" entry as a JSON list of BindingDefine and turns its first element into an
 * XML protocol-type descriptor. The id, nickName, configImpl, parserImpl, connectorImpl and
 * location come from the model, while type ("protocoltype"), category ("DEFAULT") and an empty
 * description are fixed. The document goes to FileTools.saveXmlFile only when the resource path
 * normalizes inside ZIPDIR, and build returns null either way.
 */
package com.dc.esb.monitor.view.importModule.impls.builder;

import com.dc.esb.monitor.impls.beans.BindingDefine;
import com.dc.esb.monitor.view.importModule.interfaces.IBuilder;
import com.dc.esb.monitor.view.importZipResource.ImportDataBean;
import com.dc.esb.monitor.view.util.FileTools;
import com.dc.esb.rest.resource.IDEResourcePackResource;
import com.google.common.reflect.TypeToken;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ProtocolTypebuilder implements IBuilder<Object> {
    @Override
    public String build(Map<String, byte[]> history, Object bean) {
        ImportDataBean data = (ImportDataBean) bean;
        List<BindingDefine> models = null;
        BindingDefine model = null;
        try {
            // The anonymous TypeToken subclass captures List<BindingDefine>, so Gson builds typed
            // elements instead of generic maps. Only entry 0 is used and any later entries are
            // ignored.
            models = new Gson().fromJson(new String(history.get("basexml"), "utf-8" ),
                    new TypeToken<List<BindingDefine>>() {
                    }.getType());
            model = models.get(0);
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        //save conf
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        DocumentBuilder builder = null;
        try {
            builder = factory.newDocumentBuilder();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        }
        Document doc = builder.newDocument();

        // The order of the appends fixes the child order in the saved XML: id, type, nickName,
        // category, description, configImpl, parserImpl, connectorImpl, location.
        Element  root = doc.createElement("root");
        doc.appendChild(root);

        Element id = doc.createElement("id");
        id.appendChild(doc.createTextNode(model.getID()));
        root.appendChild(id);

        Element type = doc.createElement("type");
        type.appendChild(doc.createTextNode("protocoltype"));
        root.appendChild(type);

        Element nickName= doc.createElement("nickName");
        nickName.appendChild(doc.createTextNode(model.getName()));
        root.appendChild(nickName);

        Element category= doc.createElement("category");
        category.appendChild(doc.createTextNode("DEFAULT"));
        root.appendChild(category);

        Element description= doc.createElement("description");
        description.appendChild(doc.createTextNode(""));
        root.appendChild(description);

        Element configImpl= doc.createElement("configImpl");
        configImpl.appendChild(doc.createTextNode(model.getConfigImpl()));
        root.appendChild(configImpl);

        Element parserImpl= doc.createElement("parserImpl");
        parserImpl.appendChild(doc.createTextNode(model.getParserImpl()));
        root.appendChild(parserImpl);

        Element connectorImpl= doc.createElement("connectorImpl");
        // The model's invoker implementation is stored under the connectorImpl tag, not under a
        // tag of its own name.
        connectorImpl.appendChild(doc.createTextNode(model.getInvokerImpl()));
        root.appendChild(connectorImpl);

        Element location= doc.createElement("location");
        // String.valueOf turns the container type, whatever its declared type, into the text of
        // the location element.
        location.appendChild(doc.createTextNode(String.valueOf(model.getContainerType())));
        root.appendChild(location);

        File zipDir = new File(IDEResourcePackResource.ZIPDIR).getAbsoluteFile();
        File target = new File(IDEResourcePackResource.ZIPDIR + File.separator + data.getResourcePath()).getAbsoluteFile();
        // Both sides are made absolute and normalized, so ".." segments are removed before the
        // element-wise prefix test. A target outside ZIPDIR skips the save and returns null.
        if (!target.toPath().normalize().startsWith(zipDir.toPath().normalize())) {
            return null;
        }
        // The save path is rebuilt from the same ZIPDIR and resource path parts that made up
        // target.
        FileTools.saveXmlFile(doc, IDEResourcePackResource.ZIPDIR + File.separator + data.getResourcePath());
        return null;
    }
}
