/*
 * Builds the request header map that AccessServiceClient sends: caller tag "console", invocation
 * time in epoch milliseconds, and page size and page index as strings.
 */
package com.dc.esb.monitor.view.sdoUtil;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class MessageUtil {
    public static Map<String, Object> buildHeader(Integer pageNumber, Integer pageSize) {
        Map<String, Object> header = new HashMap<String, Object>();
        long orderID = new Date().getTime();
        header.put("invokeFrom", "console");
        header.put("invokeTime", new Date().getTime());
        // Null arguments fall back to page 1 with size 10; for example, buildHeader(null, 20)
        // gives pageIndex "1" and pageSize "20".
        if (pageSize == null) {
            pageSize = Integer.valueOf(10);
        }
        if (pageNumber == null) {
            pageNumber = Integer.valueOf(1);
        }
        header.put("pageSize", "" + pageSize);
        header.put("pageIndex", "" + pageNumber);
        return header;
    }
}
