/*
 * Process-wide registry from service id to its item list, synchronized on the class; adding an
 * existing id replaces the list.
 */
package com.dc.esb.mapping.newmapping;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MappingManager {
    private static Map<String, List<MappingItem>> mappingServices = new HashMap<String, List<MappingItem>>();

    public static synchronized void addMappingService(String serviceId, List<MappingItem> mappings) {
        mappingServices.put(serviceId, mappings);
    }

    public static synchronized List<MappingItem> getMappingService(String serviceId) {
        return mappingServices.get(serviceId);
    }

    public static synchronized void deleteMappingService(String serviceId) {
        // Clearing the removed list also empties it for any caller still holding it from
        // getMappingService.
        List<MappingItem> items = mappingServices.remove(serviceId);
        if (items != null) {
            items.clear();
            items = null;
        }
    }

}
