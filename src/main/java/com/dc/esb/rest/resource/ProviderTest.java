/*
 * Test endpoint that sets the canned reply text used for one outbound protocol (HTTP, TCP or JMS)
 * by storing it in a static field of MessageBean.
 */
package com.dc.esb.rest.resource;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.demo.utils.MessageBean;
import com.dc.esb.rest.util.Message;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;

@Path("provider")
public class ProviderTest {

    private static final MyLog log = MyLogHelper.getFactory().getLog(ProviderTest.class);

    @GET
    @Path("test")
    @Produces("text/plain")
    public String test(@QueryParam("selOutPro") @NotNull(message = "[selOutPro] param can not be null") 
                       	@Size(min = 1, message = "The size of [selOutPro] param must >= 1") String selOutPro, 
                       @QueryParam("params") @NotNull(message = "[params] param can not be null") 
                       	@Size(min = 1, message = "The size of [params] param must >= 1") String params) {
        // The upper-cased value must match one whole word, so "tcp" passes but "TCPX" does not.
        if (!selOutPro.toUpperCase().matches("(HTTP|TCP|JMS)")) {
            return Message.buildFieldMessage("selOutPro 参数值非法，只能是HTTP,TCP,JMS中的一个");
        }
        try {
            // The parameter's characters are taken back as ISO-8859-1 bytes and decoded as UTF-8,
            // which restores UTF-8 text that arrived decoded as Latin-1.
            params = new String(params.getBytes("ISO-8859-1"), "UTF-8");
            if ("TCP".equalsIgnoreCase(selOutPro)) MessageBean.tcpResp = params;
            if ("HTTP".equalsIgnoreCase(selOutPro)) MessageBean.httpResp = params;
            if ("JMS".equalsIgnoreCase(selOutPro)) MessageBean.mqResp = params;
        } catch (Exception e) {
            // Encoding errors are only logged; the reply still reports success and the stored
            // reply may be unchanged.
            log.error(e);
        }
        return Message.buildSuccessMessage("success");
    }
}
