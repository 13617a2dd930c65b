/*
 * Reads and writes the XML that describes a contribution's services. readConfig parses a composite
 * document and turns each component element into a ServiceCell carrying name, interface,
 * implementation, type and model properties. It adds each cell to an LscContribution seeded from
 * an LscDeployInfo, which getDeployInfo builds from an EsbDeployInfo document. write goes the
 * other way: it builds a composite document from a contribution and hands it to the shared
 * AsynFileSaver. Both readers parse with a SAXReader whose entity resolver yields empty input, and
 * both close the stream they are given.
 */
package com.dc.esb.container.deployment.helper;

import com.dc.esb.container.deployment.impl.lsc.LscContribution;
import com.dc.esb.container.deployment.impl.lsc.LscDeployInfo;
import com.dc.esb.container.deployment.impl.lsc.ServiceCell;
import com.dc.esb.container.deployment.interfaces.IServiceCell;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.service.ServiceType;
import com.dc.esb.container.util.file.AsynFileSaver;
import com.dc.esb.container.util.file.Dom4jFileStoreHandler;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.List;
import java.util.Set;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.Node;
import org.dom4j.QName;
import org.dom4j.io.SAXReader;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class LscDocHelper {

    /**
     * Used for the interface, and then also the implementation, of a component that names neither.
     */
    private static final String _default_interface = "com.dc.esb.container.core.sclite.IService";
    private static final String _default_ns = "http://com.dc.esb.deploy";
    /**
     * Prefix bound to a composite's default namespace so the XPath queries can reach its elements.
     */
    private static final String _prefix = "esb";

    private static final String _name_attr = "name";
    private static final String _composite_node = "composite";
    private static final String _component_node = "component";
    private static final String _impl_node = "implementation.java";
    private static final String _impl_attr = "class";
    private static final String _interface_node = "interface.java";
    private static final String _interface_attr = "interface";
    /**
     * Holds BASE, BUSINESS or PROXY; it is read from every composite but written only for the
     * contribution named dynamic.
     */
    private static final String _stype_attr = "service.type";
    private static final String _model_attr = "model";

    private static final MyLog log = MyLogHelper.getFactory().getLog(LscDocHelper.class);

    // External entities in uploaded deployment files resolve to nothing.
    private static final EntityResolver NO_EXTERNAL_ENTITIES = new EntityResolver() {
        public InputSource resolveEntity(String publicId, String systemId) {
            return new InputSource(new StringReader(""));
        }
    };

    /**
     * @param is         流
     * @param info       部署信息
     * @return
     * @throws IOException
     */
    public static LscContribution readConfig(InputStream is, LscDeployInfo info)
            throws IOException {

        if (log.isDebugEnabled()) {
            log.debug("Analyzing contribution " + info.getContributionName() + "......");
        }

        SAXReader reader = new SAXReader();
        reader.setEntityResolver(NO_EXTERNAL_ENTITIES);
        LscContribution contribution = new LscContribution();

        // These header fields come from the deploy descriptor, not from the composite.
        contribution.setContainerType(info.getContainerType());
        contribution.setDeployType(info.getDeployType());
        contribution.setVersion(info.getVersion());
        contribution.setName(info.getContributionName());
        try {
            Document doc = reader.read(is);
            // An XPath step without a prefix matches only elements in no namespace. So when the
            // root declares a default namespace, it is bound to the esb prefix and every query
            // below is prefixed. For example, with xmlns="X" on the root, "component" would find
            // nothing, but "esb:component" finds the children.
            String uri = hasDefaultNS(doc);
            boolean hasDefaultNS = !"".equals(uri);
            if (hasDefaultNS)
                doc.getRootElement().add(new Namespace(_prefix, uri));


            List<Node> components = doc.getRootElement().selectNodes(hasDefaultNS ? _prefix + ":" + _component_node : _component_node);
            Node temp = null;
            if (components != null && components.size() > 0) {
                for (Node node : components) {
                    String servicename = "", serviceInterface = "", serviceImpl = "", model = "";
                    ServiceType serviceType = null;
                    try {
                        // A missing name attribute makes selectSingleNode return null and this
                        // call throw, which the catch below reports as an invalid component.
                        servicename = node.selectSingleNode("@" + _name_attr)
                                .getText().trim();
                        // Duplicate names are rejected; this IOException is also caught below and
                        // rewrapped, so its message ends up after "Invalid component ...:".
                        if (contribution.hasService(servicename)) {
                            throw new IOException("Duplicate service " + servicename + " in contribution " + contribution.getName());
                        }
                        //获取服务类型： BASE BUSINESS PROXY
                        Node n = node.selectSingleNode("@" + _stype_attr);
                        // Exact, case-sensitive match after trimming; any other value leaves
                        // serviceType null, so the property is never set.
                        if (n != null) {
                            if ("BASE".equals(n.getText().trim())) {
                                serviceType = ServiceType.BASE;
                            } else if ("BUSINESS".equals(n.getText().trim())) {
                                serviceType = ServiceType.BUSINESS;
                            } else if ("PROXY".equals(n.getText().trim())) {
                                serviceType = ServiceType.PROXY;
                            }
                        }

                        n = node.selectSingleNode("@" + _model_attr);
                        if (n != null) {
                            model = n.getText().trim();
                        }


                        // 服务接口那个类
                        temp = node.selectSingleNode(hasDefaultNS ? _prefix + ":" + _interface_node : _interface_node);
                        if (temp != null) {
                          //<interface.java interface="com.dc.esb.container.c.S_esb_base_demo"/>
                            serviceInterface = temp.selectSingleNode(
                                    "@" + _interface_attr).getText().trim();
                        } else {
                            serviceInterface=_default_interface;
                        }


                        // 服务实现那个类
                        temp = node.selectSingleNode(hasDefaultNS ? _prefix + ":" + _impl_node : _impl_node);
                        if (temp != null) {
                          //<implementation.java class="com.dc.esb.container.c.S_esb_base_demo"/>
                            serviceImpl = temp.selectSingleNode(
                                    "@" + _impl_attr).getText().trim();
                            if ("".equals(serviceInterface))
                                serviceInterface = serviceImpl;
                        } else {
                            serviceImpl = serviceInterface;
                        }

                        ServiceCell cell = new ServiceCell();
                        if (serviceType != null)
                            cell.setServiceProperty("serviceType", serviceType);

                        cell.setServiceName(servicename);
                        cell.setServiceProperty("interface", serviceInterface);
                        cell.setServiceProperty("impl", serviceImpl);
                        cell.setServiceProperty("contribution", info.getContributionName());
                        cell.setServiceProperty("model", model);


                        contribution.addService(cell);

                    } catch (Exception e) {
                        // A failure in any one component aborts the whole read, and the original
                        // exception is kept as the cause.
                        throw new IOException("Invalid component in contribution " + contribution.getName() + ": " + e.getMessage(), e);
                    }
                }
            } else {
            	log.debug("Component nodes not found, "+" there is no services defined in the composite file");
            }
        } catch (DocumentException e) {
            // Only the parser's message is carried into the IOException.
            throw new IOException("Parse error: " + e.getMessage());
        } finally {
            // The caller's stream is closed here whether parsing succeeds or fails.
            if (is != null)
                is.close();
        }
        return contribution;

    }

    /**
     * To write the contribution to file.
     *
     * @param contribution he contribution will be written.
     * @param path                the path to write.
     * @throws IOException
     */
    public static void write(LscContribution contribution, String path)
            throws IOException {
        if (log.isDebugEnabled()) {
            log.debug("Write contribution named "
                    + contribution.getName() + " to local file ......");
        }
        Document doc = constructDocuemnt(contribution);
        // The document is fully built before this call; only the storing is handed off.
        AsynFileSaver.getInstance().save(new Dom4jFileStoreHandler(path, doc));
    }

    /**
     * Construct document.
     *
     * @param contribution The cotribution to construct document.
     * @return
     */
    private static Document constructDocuemnt(LscContribution contribution) {
        // Elements are created without a namespace, so readConfig reads such a file back through
        // its unprefixed queries.
        Document doc = DocumentFactory.getInstance().createDocument();
        Element root = DocumentFactory.getInstance().createElement(
                new QName(_composite_node));
        root.addAttribute(_name_attr, contribution.getName());
        doc.setRootElement(root);

        Set<IServiceCell> services = contribution.getServices();
        boolean isDynamic = false;//判断是否是动态部署,通过名称来判定
        // Only a contribution literally named dynamic keeps service types in its written file.
        if ("dynamic".equals(contribution.getName()))
            isDynamic = true;
        if (services.size() > 0) {
            for (IServiceCell cell : services) {
                Element componentElem = DocumentFactory.getInstance()
                        .createElement(_component_node);
                root.add(componentElem);
                componentElem.addAttribute(_name_attr, cell.getServiceName());
                if (isDynamic && cell.getServiceProperty("serviceType") != null) {
                    //动态部署时,添加服务type属性
                    componentElem.addAttribute(_stype_attr, ((ServiceType) cell
                            .getServiceProperty("serviceType")).name());
                }

                // Model is written only when non-empty; on reload, readConfig turns an absent
                // model back into an empty string.
                String model = (String) cell.getServiceProperty("model");
                if (model != null && !"".equals(model)) {
                    componentElem.addAttribute(_model_attr, model);
                }

                // Interface and implementation each get their own child element when non-empty,
                // matching the elements readConfig looks for.
                String serviceInterface = String.valueOf(cell.getServiceProperty("interface"));
                if (serviceInterface != null && !"".equals(serviceInterface)) {
                    Element interfaceElem = DocumentFactory.getInstance().createElement(_interface_node);
                    interfaceElem.addAttribute(_interface_attr, serviceInterface);
                    componentElem.add(interfaceElem);
                }

                String serviceImpl = String.valueOf(cell.getServiceProperty("impl"));
                if (serviceImpl != null && !"".equals(serviceImpl)) {
                    Element implElem = DocumentFactory.getInstance().createElement(_impl_node);
                    implElem.addAttribute(_impl_attr, serviceImpl);
                    componentElem.add(implElem);
                }
            }
        }
        return doc;
    }

    /**
     * Returns the URI of the first unprefixed namespace declared on the root, or an empty string
     * if there is none; namespaces declared only on child elements are not considered.
     */
    private static String hasDefaultNS(Document doc) {
        String uri = "";
        List<Namespace> nsList = doc.getRootElement().declaredNamespaces();
        if (nsList != null && nsList.size() > 0) {
            for (Namespace ns : nsList) {
                if ("".equals(ns.getPrefix())) {
                    uri = ns.getURI();
                    break;
                }
            }
        }
        return uri;
    }


    public static LscDeployInfo getDeployInfo(InputStream in) throws IOException {
        LscDeployInfo info = null;
        try {
            SAXReader reader = new SAXReader();
            reader.setEntityResolver(NO_EXTERNAL_ENTITIES);
            Element root = reader.read(in).getRootElement();
            info = new LscDeployInfo();
            // The queries are absolute, so the root element must be EsbDeployInfo; any other root
            // leaves every field unset but still returns an info object.
            Node node = root.selectSingleNode("/EsbDeployInfo/ContainerType");
            // Each element is optional; when one is missing, its setter is simply not called.
            if (node != null)
                info.setContainerType(node.getText().trim());

            node = root.selectSingleNode("/EsbDeployInfo/ContributionName");
            if (node != null)
                info.setContributionName(node.getText().trim());

            node = root.selectSingleNode("/EsbDeployInfo/DeployType");
            if (node != null)
                info.setDeployType(node.getText().trim());


            node = root.selectSingleNode("/EsbDeployInfo/ServiceVersion");
            if (node != null)
                info.setVersion(node.getText().trim());
        } catch (DocumentException e) {
            // Parse failures come back with a fixed message and no cause.
            throw new IOException("Read deploy info file failed!");
        } finally {
            if (in != null)
                in.close();
        }
        return info;
    }


    public static void main(String[] args) throws Exception {
        LscDocHelper.getDeployInfo(new FileInputStream("E:\\sample_user\\new_container_test\\middleware\\tomcat\\webapps\\esbconsole\\upload\\S_base_demo.jar"));
    }

}
