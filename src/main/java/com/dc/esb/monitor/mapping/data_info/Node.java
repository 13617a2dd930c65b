package com.dc.esb.monitor.mapping.data_info;

/**
 * The mapping node the mapping tool edits: its id keys the node's entries in the process
 * definition (the "xml_map" service lists, the expression of the data mapping task).
 */
public class Node {
    private String id;

    public Node(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    /**
     * Changing the id cuts the node off from the entries keyed by the old id.
     */
    public void setId(String id) {
        this.id = id;
    }
}
