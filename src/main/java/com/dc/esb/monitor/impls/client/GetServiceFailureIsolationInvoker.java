/*
 * Rebuilds the service failure isolation list from a JSON body and saves it. autoRun decodes the
 * body as UTF-8 and clears the ServiceFailureManager map once the JSON parses. It adds one entry
 * per stateArray element from its resourcename and description, then calls saveFile unless the
 * body was blank.
 */
package com.dc.esb.monitor.impls.client;

import com.dc.esb.flowcontrol.impl.client.ServiceFailureManager;
import com.renribex.impls.esb.ESBConfig;
import com.renribex.impls.esb.admin.AbstractAutoRunInvoker;

import java.io.IOException;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetServiceFailureIsolationInvoker extends AbstractAutoRunInvoker {

    @Override
    public byte[] autoRun(byte[] body, Properties headers) {
        String helloPrefix = ESBConfig.getConfig().getProperty("identify.node");
        try {
            String jsonResult = new String(body, "utf-8");
            // A blank body skips both the clear and the save, so the previous list stays in force.
            if (jsonResult == null || jsonResult.trim().length() == 0) {
                return null;
            }
            JSONObject resultParam = new JSONObject(jsonResult);
            ServiceFailureManager.getInstance().getServiceFailureMap().clear();
            if (resultParam.has("stateArray")) {
                JSONArray paramArray = resultParam.getJSONArray("stateArray");   
                if (paramArray != null && paramArray.length() > 0) {
                    for (int index = 0; index < paramArray.length(); index++) {
                        JSONObject obj = (JSONObject) paramArray.get(index);
                        // Both keys are required. getString throws on a missing key, the exception
                        // is printed, and only the entries added before it are saved.
                        String resourcename = obj.getString("resourcename");
                        String description = obj.getString("description");
                        ServiceFailureManager.getInstance().addServiceFailure(resourcename , description);
                    }
                } 	
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // Also runs when the JSON failed to parse; the map was not cleared then, so the old
            // entries are written back.
            ServiceFailureManager.getInstance().saveFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }
}
