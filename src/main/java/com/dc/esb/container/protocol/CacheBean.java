package com.dc.esb.container.protocol;

import java.io.Serializable;
import java.util.List;

/**
 * A context as it is cached in memcached: its stack elements and the original data.
 */
public class CacheBean implements Serializable {

	private static final long serialVersionUID = 1L;

	private List<String> elements;
	private byte[] data;
	private int stackSize;

	public List<String> getElements() {
		return elements;
	}

	public void setElements(List<String> elements) {
		this.elements = elements;
	}

	public byte[] getData() {
		return data;
	}

	public void setData(byte[] data) {
		this.data = data;
	}

	public int getStackSize() {
		return stackSize;
	}

	public void setStackSize(int stackSize) {
		this.stackSize = stackSize;
	}


}
