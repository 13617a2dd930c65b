/*
 * Converts XML text into an IServiceDataObject. parseXML encodes the text and calls XMLParser's
 * non-public readEncoding and then readXmlContent by reflection on the same byte stream, getting a
 * map of values. xmlToSDO then copies each map entry into a new data object with set. Any failure
 * in the reflective calls is printed, and parseXML returns null instead of a map.
 */
package com.dc.esb.filetransfer.sdk.util;

import com.dc.esb.container.core.data.IServiceDataObject;
import com.dc.esb.container.data.DataFactory;
import com.dc.governance.metadata.impls.runtime.XMLParser;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.Stack;

public class Xml2SDOTool {

    public static IServiceDataObject xmlToSDO(String xml) {
        IServiceDataObject sdo = DataFactory.newServiceDataObject();
        Map<String, Object> contextValues = parseXML(xml, "utf-8", false);
        for (Map.Entry<String, Object> entry : contextValues.entrySet()) {
            sdo.set(entry.getKey(), entry.getValue());
        }
        return sdo;
    }

    /**
     * Accepts a String, encoded with encode, or a byte[] used as is. isCD and the stack are passed
     * through to readXmlContent unchanged.
     */
    private static Map<String, Object> parseXML(Object obj, String encode, boolean isCD) {
        Map<String, Object> contextValues = null;
        byte[] bytes = null;
        if (obj instanceof String) {
            try {
                bytes = String.valueOf(obj).getBytes(encode);
            } catch (UnsupportedEncodingException e1) {
                e1.printStackTrace();
            }
        } else if (obj instanceof byte[]) {
            bytes = (byte[]) obj;
        }
        XMLParser parser = new XMLParser();
        InputStream in = new ByteArrayInputStream(bytes);
        Stack stack = new Stack();
        try {
            // the parser's reading methods are not public, so they are invoked reflectively
            Method readEncoding = parser.getClass().getSuperclass().getDeclaredMethod("readEncoding", InputStream.class);
            readEncoding.setAccessible(true);

            Method readXmlContent = parser.getClass().getDeclaredMethod("readXmlContent", InputStream.class, boolean.class, Stack.class);
            readXmlContent.setAccessible(true);

            readEncoding.invoke(parser, in);
            // The result of readXmlContent is cast unchecked to Map<String, Object>.
            contextValues = (Map<String, Object>) readXmlContent.invoke(parser, in, isCD, stack);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return contextValues;
    }

    public static void main(String[] args) {
    }
}
