/*
 * Stand-in for the message server's DCMessageImpl (the maker's product, served by no registry):
 * the header bytes are decoded into properties when the message is made, and encoded from them
 * again when it is sent.
 */
package com.dc.messageserver.core.impl.command;

import com.dc.messageserver.util.FormatHeaderUtil;

import java.util.HashMap;
import java.util.Map;

public class DCMessageImpl implements DCMessage {

    protected Map<String, Object> properties = new HashMap<String, Object>();

    protected byte[] body = new byte[0];

    protected DCMessageImpl() {
    }

    @SuppressWarnings("unchecked")
    public DCMessageImpl(byte[] header, byte[] body) throws IlleageMessageHeaderException {
        try {
            properties.putAll(FormatHeaderUtil.getInstance().bytes2map(header));
        } catch (RuntimeException e) {
            throw new IlleageMessageHeaderException("message header can not be decoded", e);
        }
        this.body = body == null ? new byte[0] : body;
    }

    public byte[] getAppHeader() {
        return FormatHeaderUtil.getInstance().map2bytes(properties);
    }

    public byte[] getAppBody() {
        return body;
    }

    /** The header as a map of property names to values. */
    public Map<String, Object> getProperties() {
        return properties;
    }
}
