/*
 * Static registry of IBootStrap configurations by project id: setting an id again replaces the
 * previous entry, and an unknown id returns null.
 */
package com.dc.esb.container.project;

import com.dc.esb.container.project.interfaces.IBootStrap;

import java.util.HashMap;
import java.util.Map;

public class ProjectConfigManager {
    public static Map<String, IBootStrap> map = new HashMap<String, IBootStrap>();

    public static void setPorjectConfig(String projectid, IBootStrap config) {
        map.put(projectid, config);
    }

    public static IBootStrap getProjectConfig(String projectid) {
        return map.get(projectid);
    }
}
