package com.dc.esb.container.protocol.ws.server.utils;

import com.ibm.wsdl.extensions.PopulatedExtensionRegistry;
import com.ibm.wsdl.extensions.schema.SchemaConstants;

import java.util.List;

import javax.wsdl.Types;
import javax.wsdl.extensions.UnknownExtensibilityElement;
import javax.wsdl.extensions.UnknownExtensionDeserializer;
import javax.wsdl.extensions.UnknownExtensionSerializer;
import javax.xml.namespace.QName;

/**
 * The SOAP, HTTP and MIME extensions of WSDL, with the schemas under types kept as their DOM
 * elements (UnknownExtensibilityElement), which is how the WSDL helpers read and rewrite them.
 */
public class MyExtensionRegistry extends PopulatedExtensionRegistry {
    /**
     * For each XSD schema QName in the list, these registrations take the place of the populated
     * registry's own, so a schema under types is read and written as an
     * UnknownExtensibilityElement.
     */
    private static final long serialVersionUID = 1L;

    public MyExtensionRegistry() {
        for (QName schema : (List<QName>) SchemaConstants.XSD_QNAME_LIST) {
            registerDeserializer(Types.class, schema, new UnknownExtensionDeserializer());
            registerSerializer(Types.class, schema, new UnknownExtensionSerializer());
            mapExtensionTypes(Types.class, schema, UnknownExtensibilityElement.class);
        }
    }
}
