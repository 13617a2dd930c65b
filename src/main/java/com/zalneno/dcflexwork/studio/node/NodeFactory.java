package com.zalneno.dcflexwork.studio.node;

public class NodeFactory {

	/**
	 * Always returns null.
	 */
	public Node getNode(int type){
		Node node = null;
		return node;
	}
	
}
