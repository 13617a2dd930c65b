/*
 * Holds one pair of instance samples, an input and an output, each as a name plus raw content
 * bytes, stored and returned by reference with no checks.
 */
package com.dc.esb.monitor.impls.metadata;

import com.dc.esb.monitor.interfaces.IInstance;

public class MetadataInstance implements IInstance {

	private byte[] inContent;
	private String inName;
	private byte[] outContent;
	private String outName;

	public byte[] getInInstanceContent() {
		return inContent;
	}

	public String getInInstanceName() {
		return inName;
	}

	public byte[] getOutInstanceContent() {
		return outContent;
	}

	public String getOutInstanceName() {
		return outName;
	}

	/**
	 * Input and output are set separately, and nothing keeps a name matched with its content.
	 */
	public void setInInstanceContent(byte[] content) {
		inContent = content;
	}

	public void setInInstanceName(String inInstanceName) {
		inName = inInstanceName;
	}

	public void setOutInstanceContent(byte[] content) {
		outContent = content;
	}

	public void setOutInstanceName(String outInstanceName) {
		outName = outInstanceName;
	}

}
