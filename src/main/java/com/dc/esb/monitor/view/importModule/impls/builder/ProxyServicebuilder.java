/*
 * Imports a proxy service by reading "basexml" as JSON into a ServiceModel and "proxyConf" as raw
 * engine-config text. The engine config is written to conf/<resourceName>.xml next to the resource
 * path. After that, saveDoc builds a fixed-shape XML descriptor from the model and writes it at
 * the resource path itself. Both target paths must normalize inside ZIPDIR, or neither is written,
 * and build returns null in all cases.
 */
package com.dc.esb.monitor.view.importModule.impls.builder;

import com.dc.esb.monitor.view.importModule.interfaces.IBuilder;
import com.dc.esb.monitor.view.importZipResource.ImportDataBean;
import com.dc.esb.monitor.view.util.FileTools;
import com.dc.esb.rest.model.ServiceModel;
import com.dc.esb.rest.resource.IDEResourcePackResource;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ProxyServicebuilder implements IBuilder<Object>  {
    @Override
    public String build(Map<String, byte[]> history, Object bean) {
        ImportDataBean data = (ImportDataBean) bean;
        // Pretty printing and HTML escaping affect only Gson output, and this instance is used
        // solely to parse.
        Gson gson = new GsonBuilder()
                .excludeFieldsWithoutExposeAnnotation() //不对没有@Expose注解的属性进行操作
                .setPrettyPrinting() //格式化输出
                .disableHtmlEscaping() //默认是GSON把HTML 转义的
                .create();
        byte[] in=history.get("basexml");
        byte[] engin=history.get("proxyConf");
        try {
            ServiceModel serviceModel = gson.fromJson(new String(in, "utf-8" ), ServiceModel.class);
            String engineConfig = new String(engin, "utf-8" );
            // Example: ZIPDIR "/z", resource path "p/svc.xml" and resource name "svc" give
            // "/z/p/conf/svc.xml".
            String docpath=new File(IDEResourcePackResource.ZIPDIR + File.separator + data.getResourcePath()).getParent()+File.separator+"conf"+File.separator+data.getResourceName()+".xml";
            Path zipDir = Paths.get(IDEResourcePackResource.ZIPDIR).toAbsolutePath().normalize();
            // Both paths are checked before either write, so a rejected path leaves no file from
            // this call. Path.startsWith matches whole name elements.
            if (!Paths.get(docpath).toAbsolutePath().normalize().startsWith(zipDir)
                    || !Paths.get(IDEResourcePackResource.ZIPDIR + File.separator + data.getResourcePath()).toAbsolutePath().normalize().startsWith(zipDir)) {
                return null;
            }
            // The engine config is written before the descriptor, so this order holds whenever
            // both succeed.
            FileTools.saveFile(engineConfig,docpath );
            // saveDoc rebuilds its target from data instead of receiving the path checked above.
            saveDoc(serviceModel, data);
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Builds a root element whose id and nickName both hold the model name. It adds the constants
     * type "proxy", engineType "simple", category "service" and passThrough "true", plus an empty
     * lastModified. It then writes the document with FileTools.saveXmlFile at the resource path
     * under ZIPDIR.
     */
    private void saveDoc(ServiceModel model, ImportDataBean data){
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        DocumentBuilder builder = null;
        try {
            builder = factory.newDocumentBuilder();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        }
        Document doc = builder.newDocument();

        Element  root = doc.createElement("root");
        doc.appendChild(root);

        Element  id = doc.createElement("id");
        id.appendChild(doc.createTextNode(model.getName()));
        root.appendChild(id);

        Element  type = doc.createElement("type");
        type.appendChild(doc.createTextNode("proxy"));
        root.appendChild(type);

        Element  nickName = doc.createElement("nickName");
        nickName.appendChild(doc.createTextNode(model.getName()));
        root.appendChild(nickName);

        Element  engineType = doc.createElement("engineType");
        engineType.appendChild(doc.createTextNode("simple"));
        root.appendChild(engineType);

        Element  category = doc.createElement("category");
        category.appendChild(doc.createTextNode("service"));
        root.appendChild(category);

        Element  lastModified = doc.createElement("lastModified");
        lastModified.appendChild(doc.createTextNode(""));
        root.appendChild(lastModified);

        Element  passThrough = doc.createElement("passThrough");
        passThrough.appendChild(doc.createTextNode("true"));
        root.appendChild(passThrough);

        // contribution is appended with no text or children, giving an empty element in the
        // output.
        Element  contribution = doc.createElement("contribution");
        root.appendChild(contribution);

        // The adapter reference is nested one level deep: adapterFlow contains a single ref
        // carrying the model's adapter.
        Element  adapterFlow = doc.createElement("adapterFlow");
        Element  ref = doc.createElement("ref");
        ref.appendChild(doc.createTextNode(model.getAdapter()));
        adapterFlow.appendChild(ref);
        root.appendChild(adapterFlow);

        FileTools.saveXmlFile(doc, IDEResourcePackResource.ZIPDIR + File.separator + data.getResourcePath());

    }
}
