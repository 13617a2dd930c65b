/*
 * Turns a tree of TrackNode objects into a JSON string. format passes the root to mergeNode.
 * mergeNode maps the node's name either to a list built by mergeChildNode, when the node has
 * children, or to the node's variable map from getTrackInfoMap, when it is a leaf. mergeChildNode
 * calls mergeNode again for children that have children of their own, so the two methods walk the
 * whole tree depth first. The root's UniqueFlowNo variable is added to the top-level map before
 * Gson serializes it.
 */
package com.dc.esb.proxyservice.explainengine.impl.proxyengines;

import com.dc.esb.proxyservice.explainengine.interfaces.ITrackFormatter;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TrackFormatter implements ITrackFormatter {
    private static final String FROM = "from";
    private static final String PROCESS = "process";
    private static final String MYHEADER = "myHeader";
    private static final String ProxyBreak = "ProxyBreak";
    private static final String ProxyContinue = "ProxyContinue";

    @Override
    public String format(TrackNode node) {
        Map<String, Object> map = mergeNode(node);
        // The value is cast to String, so a non-String value under UniqueFlowNo throws
        // ClassCastException, and a missing key puts null into the map.
        String flowno = (String) node.getLocalVariable().get("UniqueFlowNo");
        map.put("UniqueFlowNo", flowno);
        Gson gson = new Gson();
        return filter(gson.toJson(map));
    }

    private String filter(String str){
        return str;
    }

    private Map<String, Object> mergeNode(TrackNode node) {
        Map<String, Object> map = new HashMap<String, Object>();
        List<TrackNode> children = node.getChildren();
        // A node with an empty child list is handled as a leaf, so its name maps to its variable
        // map, or to null.
        if (children != null && children.size() > 0) {
            List<Map<String, Object>> childlist = mergeChildNode(node);
            map.put(node.getNodeName(), childlist);
        } else {
            Map<String, Object> trackInfoMap = getTrackInfoMap(node);
            map.put(node.getNodeName(), trackInfoMap);
        }
        return map;
    }

    // 添加子节点
    private List<Map<String, Object>> mergeChildNode(TrackNode node) {
        List<Map<String, Object>> childlist = new ArrayList<Map<String, Object>>();
        int count = 0;
        for (TrackNode child : node.getChildren()) {
            count++;
            String nodeName = child.getNodeName();

            // myHeader children, matched without regard to case, add only their express variable,
            // as {name: express}, and are never skipped; the key keeps the child's own casing.
            if (nodeName.equalsIgnoreCase(MYHEADER)) {
                Map<String, Object> cmap = new HashMap<String, Object>();
                String express = (String) child.getLocalVariable().get("express");
                cmap.put(nodeName, express);
                childlist.add(cmap);
            } else {
                // A when node with no children is counted as a condition that was not met and is
                // dropped, so an empty when never appears in the output.
                boolean noMeetCondition = (nodeName.equalsIgnoreCase("when") && child.getChildren().size() == 0);
                // Break, continue, from and process nodes add no entry, so the list can be shorter
                // than the number of children.
                if (nodeName.equalsIgnoreCase(ProxyBreak) || nodeName.equalsIgnoreCase(ProxyContinue)
                        || nodeName.equalsIgnoreCase(FROM)
                        || nodeName.equalsIgnoreCase(PROCESS) || noMeetCondition ) {
                    continue;
                }

                // A child with children becomes a one-entry map from mergeNode that holds its own
                // nested list; a leaf becomes {name: variables-or-null}. For example, children
                // [from, myHeader, to] with a leaf to give [{myHeader: express}, {to: {...}}].
                if (child.getChildren() != null && child.getChildren().size() > 0) {
                    Map<String, Object> trackMap = mergeNode(child);
                    childlist.add(trackMap);
                } else {
                    Map<String, Object> cmap = new HashMap<String, Object>();
                    Map<String, Object> trackInfoMap = getTrackInfoMap(child);
                    cmap.put(nodeName, trackInfoMap);
                    childlist.add(cmap);
                }
            }
        }
        return childlist;
    }

    /**
     * Applies the same case-insensitive myHeader test as the first branch of mergeChildNode.
     */
    private boolean isCondation(TrackNode child) {
        String nodeName = child.getNodeName();
        return nodeName.equalsIgnoreCase(MYHEADER);
    }


    /**
     * Returns the node's own map, not a copy, but only when it contains a UniqueFlowNo key;
     * otherwise it returns null, and that null becomes the node's value in the merged map.
     */
    private Map<String, Object> getTrackInfoMap(TrackNode node) {
        Map<String, Object> localVariable = node.getLocalVariable();
        Set<String> entries = localVariable.keySet();
        if (entries.contains("UniqueFlowNo")) {
            return localVariable;
        }

        return null;
    }

    /**
     * 输出追踪节点的信息
     *
     * @param node
     */

    private StringBuffer getTrackInfo(TrackNode node) {
        StringBuffer buffer = new StringBuffer();
        Map<String, Object> localVariable = node.getLocalVariable();
        Set<String> entries = localVariable.keySet();
        // Builds "key":"value" pairs joined by ", " with no surrounding braces, only when
        // UniqueFlowNo is present. Each value is quoted from its string form, so numbers come out
        // as strings. The count check drops the separator after the last entry: three keys give
        // two separators.
        if (entries.contains("UniqueFlowNo")) {
            int count = 0;
            for (String entry : entries) {
                count++;
                buffer.append("\"");
                buffer.append(entry);
                buffer.append("\"");
                buffer.append(":");
                buffer.append("\"");
                buffer.append(localVariable.get(entry));
                buffer.append("\"");
                if (count < entries.size()) {
                    buffer.append(", ");
                }
            }
        }
        return buffer;
    }

}
