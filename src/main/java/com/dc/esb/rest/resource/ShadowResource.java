/*
 * Exposes one GET endpoint that passes its five query parameters unchanged to
 * ShadowSvc.getShadowInfo and wraps the result in a success message.
 */
package com.dc.esb.rest.resource;

import com.dc.esb.monitor.view.opshadow.ShadowSvc;
import com.dc.esb.rest.util.Message;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

@Path("shadowResService")
public class ShadowResource {

    @GET
    @Path("getShadowInfo")
    @Produces(MediaType.TEXT_PLAIN)
    public String getShadowInfo(@QueryParam("startTime") String startTime,
                                @QueryParam("endTime") String endTime,
                                @QueryParam("menuname") String menuname,
                                @QueryParam("currentPage") String currentPage,
                                @QueryParam("pageNum") String pageNum
    ) {
        // No parameter is checked here, and any parameter left out of the query arrives as null.
        // An exception from the service is not caught in this method.
        return Message.buildSuccessMessage(new ShadowSvc().getShadowInfo(startTime, endTime, menuname, currentPage, pageNum));
    }

}
