/*
 * Parses a JSON body whose "stateArray" holds one object per dimension group. Each object becomes
 * a DimensionBean carrying its comma-joined dimension names, priority, enable flag and
 * dimensionType, tagged with this node's "identify.node". The beans are sorted and stored as the
 * global flow-control priority, then saved. A blank body or a missing or empty stateArray changes
 * nothing, and the method always returns null.
 */
package com.dc.esb.monitor.impls.client;

import com.dc.esb.flowcontrol.impl.DimensionBean;
import com.dc.esb.flowcontrol.impl.invoker.ParameterUpdateInvoker;
import com.dc.esb.monitor.view.monitor.beans.flowserver.impl.FlowControlServerManager;
import com.renribex.impls.esb.ESBConfig;
import com.renribex.impls.esb.admin.AbstractAutoRunInvoker;

import java.util.Arrays;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 加载远程流量控制优先级信息
 *
 */
public class LoadFlowRemoteControlPriorityInvoker extends AbstractAutoRunInvoker {
    @Override
    public byte[] autoRun(byte[] body, Properties headers) {
        String currentNode = ESBConfig.getConfig().getProperty("identify.node");
        try {
            // A null body throws in the String constructor and is caught below. Malformed JSON
            // throws from the JSONObject constructor and is caught the same way.
            String jsonResult = new String(body, "utf-8");
            if (jsonResult == null || jsonResult.trim().length() == 0)
                return null;
            JSONObject resultParam = new JSONObject(jsonResult);

            DimensionBean[] dimensions=null;
            if (resultParam.has("stateArray")) {
                JSONArray paramArray = resultParam.getJSONArray("stateArray");
                if (paramArray != null && paramArray.length() > 0) {
                    int j=0;
                    // The array is sized to the element count, and j advances once per element, so
                    // every slot is filled before sorting.
                    dimensions=new DimensionBean[paramArray.length()];
                    for (int index = 0; index < paramArray.length(); index++) {
                        JSONObject obj = (JSONObject) paramArray.get(index);
                        String priority=obj.getString("priority");
                        String enable   =obj.getString("enable");
                        String type     =obj.getString("dimensionType");
                        JSONArray dimensiones=obj.getJSONArray("dimensions");
                        String dims="";
                        // Example: dimensions [{"dimension":"A"},{"dimension":"B"}] builds "A,B,"
                        // and the trailing comma is cut to give "A,B". No dimensions gives "".
                        StringBuffer buffer=new StringBuffer();
                        if (dimensiones!=null && dimensiones.length()>0) {
                            for (int i=0;i<dimensiones.length();i++) {
                                JSONObject dim=(JSONObject) dimensiones.get(i);
                                buffer.append(dim.get("dimension")+",");
                            }
                        }
                        if (buffer.toString().lastIndexOf(",")!=-1) {
                            dims=buffer.toString().substring(0,buffer.toString().length()-1);
                        }
                        boolean b=false;
                        try{
                            // Boolean.valueOf(String) is true only for "true" in any case. Any
                            // other text, or null, gives false.
                            b=Boolean.valueOf(enable);
                        }catch (Exception e){
                            log.error("dimension name=["+dims+"] available=["+enable+"]");
                        }
                        DimensionBean dimensionBean = new DimensionBean(dims, priority, b, type);
                        dimensionBean.setNodeid(currentNode);
                        dimensions[j++] = dimensionBean;
                    }
                    // Sorted by DimensionBean's own natural ordering before being stored.
                    Arrays.sort(dimensions);
                    loadFlowCtrl(dimensions);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Sets the global priority and calls save(), unlike the local variant, which uses
     * setLocalPriority and saveLocal.
     */
    private void loadFlowCtrl(DimensionBean[] dimensions) {
        FlowControlServerManager instance = FlowControlServerManager.getInstance();
        instance.setPriority(dimensions);
        ParameterUpdateInvoker.save();
    }
}
