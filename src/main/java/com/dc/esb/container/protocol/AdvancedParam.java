/*
 * Binds an XML element named "advance" through JAXB using direct field access, so the element's
 * arbitrary attributes are gathered into one map.
 */
package com.dc.esb.container.protocol;

import java.util.HashMap;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.namespace.QName;

@XmlRootElement(name="advance")
@XmlAccessorType(XmlAccessType.FIELD)
public class AdvancedParam {
    /**
     * Every attribute on the element lands here, keyed by its qualified name.
     */
    @XmlAnyAttribute
    private  HashMap<QName,Object> map=new HashMap<QName,Object>();

    public HashMap<QName, Object> getMap() {
        return map;
    }

    public void setMap(HashMap<QName, Object> map) {
        this.map = map;
    }
}
