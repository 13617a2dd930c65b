/*
 * getNode returns null for whatever type it receives.
 */
package com.zalneno.dcflexwork.studio.node;

public class NodeFactory {

	public Node getNode(int type){
		return null;
	}
	
}
