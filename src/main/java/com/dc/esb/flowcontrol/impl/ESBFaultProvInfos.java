/*
 * Keeps one process-wide static map from service IDs to fault flag strings. IDs have the form
 * type:rest. When a type-3 ID names a channel in ServiceSystemManager's channel-system map,
 * setting or removing it applies to the key "4:"+id for each logical ID listed under that channel,
 * and the type-3 key itself is never stored. setFaultFlag, remove and containsKey are synchronized
 * on the class.
 */
package com.dc.esb.flowcontrol.impl;

import com.dc.esb.monitor.impls.util.ServiceSystemManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ESBFaultProvInfos {
    private static Map<String, String> map = new HashMap<String, String>(100);

    /**
     * Returns null both when the ID was never set and when it was stored with a null flag.
     */
    public static String getFaultFlag(String serviceID) {
        if (map.containsKey(serviceID)) {
            return map.get(serviceID);
        } else {
            return null;
        }
    }

    public synchronized static void setFaultFlag(String serviceID, String faultFlag) {
        // Example: "3:CH1" splits into type[0]="3" and type[1]="CH1", the channel name looked up
        // below.
        String[] type = serviceID.split(":");
        if (type[0].equals("3")){            
            ServiceSystemManager manager = ServiceSystemManager.getInstance();
            if (manager.getChannelSystem().containsKey(type[1])) {
                // If CH1 maps to the list [A, B], the keys "4:A" and "4:B" both receive faultFlag.
                List logicId = (List) manager.getChannelSystem().get(type[1]);
                for (int i = 0; i < logicId.size(); i++) {
                    String id = (String) logicId.get(i);
                    serviceID = "4:" + id;
                    map.put(serviceID, faultFlag);
                }
                // Returning here keeps the type-3 key out of the map; type-3 IDs for unknown
                // channels fall through and are stored as given.
                return;
            }
        }
        map.put(serviceID, faultFlag);
    }

    public synchronized static String remove(String serviceID) {
        String[] type = serviceID.split(":");       
        if (type[0].equals("3")){
            ServiceSystemManager manager = ServiceSystemManager.getInstance();
            if (manager.getChannelSystem().containsKey(type[1])) {
                List logicId = (List) manager.getChannelSystem().get(type[1]);
                for (int i = 0; i < logicId.size(); i++) {
                    String id = (String) logicId.get(i);
                    serviceID = "4:" + id;
                    if (map.containsKey(serviceID)) {
                        map.remove(serviceID);
                    }
                }
                // Removal by channel reports null rather than any removed flag.
                return null;
            }
        }
        if (map.containsKey(serviceID)) {
            return map.remove(serviceID);
        }
        return null;
    }

    public synchronized static boolean containsKey(String serviceID) {
        return map.containsKey(serviceID);
    }
}
