/*
 * Singleton that holds per-flow adaptor attributes and request-validation expressions loaded from
 * adaptorAttributes.xml under the adapter path. It registers with RefresherMonitor, with its
 * trigger bound to that file. On refresh it reloads the file and pushes each flow's attributes
 * into the AdaptorFlowAttr of flows that AdaptorFlowConfig knows. Flows whose attributes
 * disappeared from the file get a fresh empty attribute object. Attribute keys are stored as
 * owner~key and are split again at the first "~" when applied.
 */
package com.dc.esb.container.adaptor.frame;

import com.dc.esb.container.ConfigException;
import com.dc.esb.container.ContainerConfig;
import com.dc.esb.container.core.frame.IAdaptorFrame;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.util.file.AbstractFileRefresher;
import com.dc.esb.container.util.file.FileRefreshTrigger;
import com.dc.esb.container.util.file.RefresherMonitor;
import com.dc.esb.xmlbean.adaptor.attributes.AdaptorType;
import com.dc.esb.xmlbean.adaptor.attributes.AdaptorsDocument;
import com.dc.esb.xmlbean.adaptor.attributes.AttributeType;
import com.dc.esb.xmlbean.adaptor.attributes.AttributesType;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.xmlbeans.XmlOptions;

public class AdaptorAttrConfig extends AbstractFileRefresher {
    private static MyLog log = MyLogHelper.getFactory().getLog(AdaptorAttrConfig.class);

    //适配器属性文档
    private AdaptorsDocument doc = null;
    //适配器文件所在的路径
    private String adaptorPath = ContainerConfig.getInstance().getAdapterPath();
    //适配器文件路径
    private String adaptorAttrXML = adaptorPath + File.separator + "adaptorAttributes.xml";
    private String adaptorPathAutobak = adaptorPath + File.separator + "autobak";
    private String adaptorAttrXMLAutobak = adaptorPathAutobak + File.separator + "adaptorAttributes.xml";
    //存放所有适配器的属性
    private Map<String, Properties> attributes = new HashMap<String, Properties>();
    private Map<String, String> validations = new HashMap<String, String>();
    /**
     * Separator between owner and attribute name. Owner "svcA" with key "retry" is stored as
     * "svcA~retry".
     */
    private final static String _joint = "~";
    private IAdaptorFrame frame = null;

    //输出时的XmlOptions
    private XmlOptions xmlop = new XmlOptions().setSavePrettyPrint().setUseDefaultNamespace();

    private static AdaptorAttrConfig attrConfig = null;

    /**
     * The class lock makes the lazy creation happen once, so the constructor's registration with
     * the monitor also happens only once.
     */
    public static synchronized AdaptorAttrConfig getInstance() {
        if (attrConfig == null) {
            attrConfig = new AdaptorAttrConfig();
        }
        return attrConfig;
    }


    /**
     * The trigger is given the file before the instance is registered, so the monitor never sees
     * this refresher without a file to watch.
     */
    private AdaptorAttrConfig() {
        frame = AdaptorFactory.getAdaptorFrame();
        //创建一个新文档
        newDocument();
        ((FileRefreshTrigger) this.getRefreshTrigger()).setFile(new File(this.adaptorAttrXML));
        RefresherMonitor.getInstance().register(this);
    }

    /**
     * 创建一个新文档
     */
    private void newDocument() {
        doc = AdaptorsDocument.Factory.newInstance();
        doc.addNewAdaptors();

    }

    /**
     * 注册适配器属性
     *
     * @param flowname
     * @param props
     */
    public void registerAttributes(String flowname, Properties props) {
        // Replaces the whole Properties for the flow; it does not merge with an earlier
        // registration.
        if (log.isInfoEnabled())
            log.info("Register adaptor attributes to " + flowname + ": \n" + props);
        attributes.put(flowname, props);
    }

    /**
     * 注册适配器请求校验表达式
     *
     * @param flowname
     * @param validation
     */
    public void registerValidation(String flowname, String validation) {
        if (log.isInfoEnabled())
            log.info("Register validation to " + flowname + ": " + validation);
        validations.put(flowname, validation);
    }

    /**
     * 获得指定适配器的属性
     *
     * @param flowname
     * @return
     */
    public Properties getAttributes(String flowname) {
        return attributes.get(flowname);
    }

    /**
     * 获取指定适配器请求校验表达式
     *
     * @param flowname
     * @return
     */
    public String getValidation(String flowname) {
        return validations.get(flowname);
    }


    /**
     * 加载适配器属性配置文件
     *
     * @throws ConfigException
     */
    public void loadFromLocal() throws ConfigException {
        // A missing file loads nothing and raises no error, and existing registrations are left as
        // they are.
        File file = new File(adaptorAttrXML);
        try {
            if (file.exists()) {
                if (log.isInfoEnabled()) {
                    log.info("Start to load adaptor attributes from local file " + adaptorAttrXML);
                }
                // This local doc shadows the field, so the parsed document is used only inside
                // this method.
                AdaptorsDocument doc = AdaptorsDocument.Factory.parse(file);
                AdaptorType[] atypeArray = doc.getAdaptors().getAdaptorArray();
                for (AdaptorType atype : atypeArray) {
                    String flowname = atype.getName();
                    String validation = atype.getValidate();
                    // A null or empty validate attribute registers nothing for that flow.
                    if (validation != null && !validation.equals(""))
                        this.registerValidation(flowname, validation);
                    AttributesType attrsType = atype.getAttributes();
                    Properties attrs = drawAttributes(attrsType);
                    // drawAttributes returns null when an adaptor has no attributes, so such a
                    // flow stays unregistered. On refresh that counts as its attributes having
                    // disappeared.
                    if (attrs != null) {
                        this.registerAttributes(flowname, attrs);
                    }
                }
            }
        } catch (Exception e) {
            // Any read or parse error is wrapped. Entries registered before the failure stay in
            // the maps unless the caller restores them, as refresh does.
            throw new ConfigException("Load adaptor attributes from local failed", e);
        }
    }

    /**
     * Flattens the attributes into owner~key entries. For owner "common", key "timeout" and value
     * "30", the entry is "common~timeout" = "30". A null owner becomes the text "null" through
     * string concatenation.
     */
    private Properties drawAttributes(AttributesType attrsType) {
        Properties result = null;
        if (attrsType != null) {
            AttributeType[] attrArray = attrsType.getAttributeArray();
            if (attrArray != null && attrArray.length > 0) {
                result = new Properties();
                for (AttributeType attr : attrArray) {
                    String owner = attr.getOwner();
                    result.setProperty(owner + _joint + attr.getKey(), attr.getValue());
                }
            }
        }
        return result;
    }

    @Override
    public void refresh() {
        //用于比较哪些适配器流程属性需要更新
        Map<String, Properties> attributesbak = new HashMap<String, Properties>(this.attributes);
        Map<String, String> validationsbak = new HashMap<String, String>(this.validations);
        this.attributes.clear();
        this.validations.clear();
        try {
            this.loadFromLocal();
        } catch (ConfigException e) {
            // A failed load keeps the previous attributes and validations, so no flow is reset.
            log.error("Refresh adaptor attributes failed, the previous ones are kept", e);
            this.attributes.clear();
            this.attributes.putAll(attributesbak);
            this.validations.clear();
            this.validations.putAll(validationsbak);
            return;
        }
        //更新流程属性
        for (String flowname : this.attributes.keySet()) {
            // Removing each reloaded flow from the snapshot leaves only the flows that no longer
            // have attributes in the file.
            if (attributesbak.containsKey(flowname)) {
                attributesbak.remove(flowname);
            }
            // Flows unknown to AdaptorFlowConfig are skipped here, but their attributes stay
            // stored in this class.
            if (AdaptorFlowConfig.getInstance().hasFlow(flowname)) {
                AdaptorFlowAttr flowAttr = (AdaptorFlowAttr) AdaptorFlowConfig.getInstance().getFlow(flowname).getAttribute();
                //_attrs中包含特殊属性和通用属性
                Properties _attrs = this.attributes.get(flowname);
                if (log.isDebugEnabled()) {
                    log.debug("Update attributes: " + flowname + " --> " + _attrs);
                }
                // Values are written into the flow's existing attribute object without clearing it
                // first, so a key dropped from the file keeps its old value on a flow that still
                // has other attributes.
                if (_attrs != null && _attrs.size() > 0) {
                    for (Object obj : _attrs.keySet()) {
                        String key = String.valueOf(obj);
                        int index = key.indexOf(_joint);
                        // A key without "~" is applied as a common attribute under its full name.
                        if (index == -1) {//兼容原有方式，通用属性
                            flowAttr.setCommonAttr(key, String.valueOf(_attrs.get(key)));
                            continue;
                        }

                        // The key is split at the first "~", and the prefix "common" is matched
                        // ignoring case. "common~timeout" sets common attribute "timeout".
                        // "svcA~retry" sets the specific attribute "retry" of svcA. "a~b~c" sets
                        // attribute "b~c" of service "a".
                        String pre = key.substring(0, index);
                        if ("common".equalsIgnoreCase(pre)) {//通用属性
                            flowAttr.setCommonAttr(key.substring(index + 1), String.valueOf(_attrs.get(key)));
                        } else {//特殊属性
                            flowAttr.setSpecificAttr(pre, key.substring(index + 1), String.valueOf(_attrs.get(key)));
                        }
                    }
                }
            }
        }
        //对于剩余的适配器流程属性需要置空
        for (String flowname : attributesbak.keySet()) {
            // Flows that lost all their attributes get a new empty AdaptorFlowAttr.
            if (AdaptorFlowConfig.getInstance().hasFlow(flowname)) {
                AdaptorFlowConfig.getInstance().getFlow(flowname).setAttribute(AdaptorFactory.newAttr());
            }
        }
    }

}
