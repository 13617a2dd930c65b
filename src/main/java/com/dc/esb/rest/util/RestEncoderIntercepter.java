/*
 * Re-decodes every form parameter value as UTF-8 before resource matching, for form values whose
 * UTF-8 bytes were read as ISO-8859-1 text.
 */
package com.dc.esb.rest.util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.container.PreMatching;
import javax.ws.rs.core.Form;
import javax.ws.rs.core.MultivaluedMap;

@PreMatching
public class RestEncoderIntercepter implements ContainerRequestFilter {

    public void filter(ContainerRequestContext requestContext) throws IOException {
        Form form = (Form) requestContext.getProperty("jersey.config.server.representation.decoded.form");
        // Requests with no decoded form under that property are left unchanged.
        if (form != null) {
            MultivaluedMap<String, String> params = form.asMap();
            for (Map.Entry<String, List<String>> entry : params.entrySet()) {
                List<String> valuelist = entry.getValue();
                List newvalue = new ArrayList();
                for (int i = 0; i < valuelist.size(); i++) {
                    // Encoding back to ISO-8859-1 restores the original bytes, which are then read
                    // as UTF-8: bytes C3 A9 read as ISO-8859-1 give "Ã©", and reading them again
                    // as UTF-8 yields "é".
                    newvalue.add(new String(valuelist.get(i).getBytes("ISO-8859-1"), "UTF-8"));
                }
                entry.setValue(newvalue);
            }

        }
    }

}
