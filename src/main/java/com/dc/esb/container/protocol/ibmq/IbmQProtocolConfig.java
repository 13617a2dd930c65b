package com.dc.esb.container.protocol.ibmq;

import com.dc.esb.container.core.protocol.AdvancedConfig;
import com.dc.esb.container.core.protocol.ProtocolConfig;
import com.dc.esb.container.protocol.AdvancedParam;
import com.dc.esb.container.protocol.ibmq.enume.IoDirectionEnum;
import com.dc.esb.container.protocol.ibmq.enume.ModeEnum;
import com.dc.esb.container.protocol.ibmq.enume.ServerSideEnum;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.namespace.QName;

/**
 * IBM MQ protocol settings, bound by JAXB to the "protocol.ibmq" XML: header attributes, the
 * common, request, response and reconnect sections, and the advanced attributes. The advanced
 * attributes are read through getAdvanced() as Properties; the two forms are kept the same when
 * the XML is read, when setAdvanced is called and before the XML is written.
 */
@XmlRootElement(name = "protocol.ibmq")
@XmlAccessorType(XmlAccessType.FIELD)
public class IbmQProtocolConfig extends AdvancedConfig implements ProtocolConfig, Serializable {
    private static final long serialVersionUID = 1L;
    @XmlAttribute
    private String id;
    @XmlAttribute(name = "ioDirection")
    private IoDirectionEnum ioDirection;
    @XmlAttribute(name = "mode")
    private ModeEnum mode;
    @XmlAttribute
    private String protocolName;
    @XmlAttribute(name = "side")
    private ServerSideEnum serverSide;
    /**
     * The sections start out non-null, and JAXB keeps these values when an element is absent. A
     * protocol without, for example, a reconn section still has default settings.
     */
    @XmlElement(name = "common")
    private IbmQCommConfig common = new IbmQCommConfig();
    @XmlElement(name = "request")
    private IbmQRequestConfig request = new IbmQRequestConfig();
    @XmlElement(name = "response")
    private IbmQResponseConfig response = new IbmQResponseConfig();
    @XmlElement(name = "reconn")
    private IbmQReconnConfig reconn = new IbmQReconnConfig();
    @XmlElement
    private AdvancedParam advanced;

    @Override
    public String getID() {
        return id;
    }

    @Override
    public void setID(String id) {
        this.id = id;
    }

    /**
     * The int form is the enum ordinal, and 0 when unset.
     */
    @Override
    public int getIODirection() {
        // The int form depends on the order of the enum constants, so reordering them changes what
        // stored ints mean.
        return ioDirection != null ? ioDirection.ordinal() : 0;
    }

    @Override
    public void setIODirection(int ioDirection) {
        // An int outside the enum range throws ArrayIndexOutOfBoundsException instead of leaving
        // the field unset.
        this.ioDirection = IoDirectionEnum.values()[ioDirection];
    }

    @Override
    public int getMode() {
        return mode != null ? mode.ordinal() : 0;
    }

    @Override
    public void setMode(int mode) {
        this.mode = ModeEnum.values()[mode];
    }

    @Override
    public String getProtocolName() {
        return protocolName;
    }

    @Override
    public void setProtocolName(String protocolName) {
        this.protocolName = protocolName;
    }

    @Override
    public boolean getServerSide() {
        // An absent side attribute leaves serverSide null, which reads as false.
        return serverSide == ServerSideEnum.TRUE;
    }

    @Override
    public void setServerSide(boolean isServerSide) {
        this.serverSide = isServerSide ? ServerSideEnum.TRUE : ServerSideEnum.FALSE;
    }

    public IbmQCommConfig getCommon() {
        return common;
    }

    public void setCommon(IbmQCommConfig common) {
        this.common = common;
    }

    public IbmQRequestConfig getRequest() {
        return request;
    }

    public void setRequest(IbmQRequestConfig request) {
        this.request = request;
    }

    public IbmQResponseConfig getResponse() {
        return response;
    }

    public void setResponse(IbmQResponseConfig response) {
        this.response = response;
    }

    public IbmQReconnConfig getReconn() {
        return reconn;
    }

    public void setReconn(IbmQReconnConfig reconn) {
        this.reconn = reconn;
    }

    /**
     * Replaces all advanced parameters with the attributes of the given one.
     */
    public void setAdvanced(AdvancedParam advanced) {
        this.advanced = advanced;
        copyToProperties();
    }

    private void copyToProperties() {
        // The object getAdvanced() returns is cleared and refilled in place, so entries added
        // there earlier are dropped.
        Properties props = getAdvanced();
        props.clear();
        if (advanced != null) {
            for (Map.Entry<QName, Object> e : advanced.getMap().entrySet()) {
                // Null values are skipped because Properties cannot hold a null value.
                if (e.getValue() != null) {
                    // A namespaced attribute gets the key "{namespace}local"; an attribute without
                    // a namespace gets only its local name.
                    props.setProperty(e.getKey().toString(), e.getValue().toString());
                }
            }
        }
    }

    /**
     * JAXB callback: the advanced attributes just read become the Properties.
     */
    void afterUnmarshal(Unmarshaller unmarshaller, Object parent) {
        // JAXB finds this method by its signature and calls it once the element is read.
        copyToProperties();
    }

    /**
     * JAXB callback: parameters added through getAdvanced() are written too.
     */
    boolean beforeMarshal(Marshaller marshaller) {
        // Before writing, the Properties replace the attribute map, so values are written as
        // strings. A map entry with no matching property is not written.
        HashMap<QName, Object> map = new HashMap<QName, Object>();
        for (String key : getAdvanced().stringPropertyNames()) {
            map.put(new QName(key), getAdvanced().getProperty(key));
        }
        if (advanced == null) {
            // When no advanced element was read or set, one is created here, so an empty advanced
            // element is written.
            advanced = new AdvancedParam();
        }
        advanced.setMap(map);
        return true;
    }
}
