/*
 * Stack of frames that builds a tree of track nodes as frames are pushed. Each pushed frame gets a
 * new node whose parent is the node of the frame on top, so call depth becomes tree depth. Pop is
 * not overridden, so nodes stay in the tree after their frames leave.
 */
package com.dc.esb.proxyservice.explainengine.impl.proxyengines;

import com.dc.esb.proxyservice.explainengine.impl.StackFrame;
import com.dc.esb.proxyservice.explainengine.interfaces.IProxyNode;

import java.util.Stack;

public class StackWithTrack extends Stack<StackFrame>{
    @Override
    public StackFrame push(StackFrame item) {
        TrackNode parent = null;
        if(size()>0) {
            StackFrame peek = super.peek();
            parent = peek.getTrackNode();
        }
        TrackNode child = new TrackNode(parent);
        setTrackNodeName(child, item.getProxyNode());
        if(parent !=null){
            parent.addChild(child);
        }
        item.setTrackNode(child);
        return super.push(item);
    }

    /**
     * Nodes named from, process, route or myHeader, compared ignoring case, are labelled by node
     * name; all others use the proxy ID, or the node name when that ID is null.
     */
    private void setTrackNodeName(TrackNode child, IProxyNode proxyNode) {
        String proxyID = proxyNode.getProxyID();
        String nodeName = proxyNode.getNodeName();
        if(nodeName.equalsIgnoreCase("from")|
                nodeName.equalsIgnoreCase("process")|nodeName.equalsIgnoreCase("route")||
                nodeName.equalsIgnoreCase("myHeader")){
            proxyID = nodeName;
        }
        proxyID=proxyID==null?proxyNode.getNodeName():proxyID;
        child.setNodeName(proxyID);
    }
}
