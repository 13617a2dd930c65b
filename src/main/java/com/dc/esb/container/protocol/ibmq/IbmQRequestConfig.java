package com.dc.esb.container.protocol.ibmq;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Config for request.
 */
@XmlRootElement(name = "request")
public class IbmQRequestConfig extends AbstractRQRPConfig implements Serializable {
    /**
     * Every field comes from AbstractRQRPConfig; this class only binds them under the "request"
     * element.
     */
    private static final long serialVersionUID = 1L;
}
