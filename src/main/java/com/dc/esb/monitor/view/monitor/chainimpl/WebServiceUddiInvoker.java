/*
 * Registers a UDDI service bean under the map's "businesskey" through a new UDDIProcessor. A
 * message other than "success" is appended to "warnmessage", but invokeRequest always returns
 * "success", so registration problems never mark the chain as failed.
 */
package com.dc.esb.monitor.view.monitor.chainimpl;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.view.uddi.Processor.IUDDIProcessor;
import com.dc.esb.monitor.view.uddi.Processor.UDDIProcessor;
import com.dc.esb.monitor.view.uddi.Processor.databean.ServiceBean;

import java.util.Map;

public class WebServiceUddiInvoker extends InvokerImpl {

    static MyLog logger = MyLogHelper.getFactory().getLog(
            WebServiceUddiInvoker.class);

    @Override
    protected String invokeRequest(Map map) {

        String result = "success";
        String warnMessage = "";
        String message = "";
    	String businessKey = "";

        if (logger.isDebugEnabled()) {
            logger.debug("向uddi server注册服务命令, map:\n" + map.toString());
        }
        
		IUDDIProcessor processor = UDDIProcessor.createInstance();
		businessKey = (String) map.get("businesskey");
		ServiceBean service = (ServiceBean) map.get("uddiserviceobject");	
		// saveServiceInfo must return a non-null message, since equals is called on it.
		message = processor.saveServiceInfo(businessKey,service);

        // With "warnmessage" holding "a" and message "b", the map gets "a\nb"; with no earlier
        // warning it gets just "b".
        if (!message.equals("success")) {
            warnMessage = (String) map.get("warnmessage");
            if (warnMessage == null) {
                map.put("warnmessage", message);
            } else {
                map.put("warnmessage", warnMessage + '\n' + message);
            }
        }

        return result;
    }

    @Override
    protected String invokeResponse(Map map) {
        return "success";
    }

}
