/*
 * Stops a channel named by the bean's string form and deletes it only when the stop reply has
 * status success. The one or two replies are returned as a JSON array.
 */
package com.dc.esb.monitor.view.importModule.container;

import com.dc.esb.monitor.view.importModule.interfaces.IOperator;
import com.dc.esb.rest.resource.ChannelResource;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import net.sf.json.JSONObject;

public class DelChannelOperator implements IOperator {

	@Override
	public String operate(Object bean) {
		ChannelResource cr = new ChannelResource();
		List sb = new ArrayList();
		String msg = cr.stopChannel(String.valueOf(bean));
        sb.add(msg);
        // The stop reply is parsed as a JSON object with a status field; any status other than
        // success, compared without regard to case, skips deletion.
        if("success".equalsIgnoreCase((JSONObject.fromObject(msg).get("status").toString()))){
        	msg = cr.deleteChannel(String.valueOf(bean));
        	sb.add(msg);
        }    
        return new Gson().toJson(sb);
	}

}
