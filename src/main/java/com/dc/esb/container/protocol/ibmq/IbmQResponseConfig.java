/*
 * Holds the response-side settings, bound by JAXB to a "response" element and adding one attribute
 * that says whether replies are matched by correlation.
 */
package com.dc.esb.container.protocol.ibmq;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Config for response.
 */
@XmlRootElement(name = "response")
public class IbmQResponseConfig extends AbstractRQRPConfig implements Serializable {

    /**
     * Keeps its initializer value of true when the XML omits the attribute.
     */
    @XmlAttribute
    private boolean correlation = true;

    public boolean isCorrelation() {
        return correlation;
    }

    public void setCorrelation(boolean correlation) {
        this.correlation = correlation;
    }
}
