package com.dc.esb.project.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * Host mappings of a project: each source host is reached through its destination host.
 */
public class HostMapResourceControl {
    /**
     * Starts empty, so a project without mappings gives an empty list, not null.
     */
    private List<HostMap> hostMaps = new ArrayList<HostMap>();

    public List<HostMap> getHostMaps() {
        return hostMaps;
    }

    /**
     * One mapping: sourceHost is reached through destHost.
     */
    public static class HostMap {
        private String sourceHost;
        private String destHost;

        public String getSourceHost() {
            return sourceHost;
        }

        public String getDestHost() {
            return destHost;
        }
    }
}
