/*
 * A mutable trace tree node holding a name, a parent link, an ordered list of children and a map
 * of named variables. The constructor only stores the parent and does not link back, so the caller
 * must also call addChild on the parent for the node to appear in getChildren.
 */
package com.dc.esb.proxyservice.explainengine.impl.proxyengines;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class TrackNode {
    private TrackNode parent;
    /**
     * Set at construction and never replaced, so getChildren never returns null.
     */
    private List<TrackNode> children = new LinkedList<TrackNode>();
    private Map<String, Object> localVariable = new HashMap<String, Object>();
    private String nodeName;

    public TrackNode(TrackNode parent) {
        this.parent = parent;
    }

    public TrackNode getParent() {
        return parent;
    }

    public List<TrackNode> getChildren() {
        return children;
    }

    public void addChild(TrackNode child) {
        children.add(child);
    }

    public void addVariable(String name, Object value) {
        localVariable.put(name, value);
    }

    /**
     * Returns the live map, so readers see later addVariable calls and can change the node's
     * variables directly.
     */
    public Map<String, Object> getLocalVariable() {
        return localVariable;
    }

    public String getNodeName() {
        return nodeName;
    }

    public void setNodeName(String nodeName) {
        this.nodeName = nodeName;
    }

    public void setParent(TrackNode parent) {
        this.parent = parent;
    }
}
