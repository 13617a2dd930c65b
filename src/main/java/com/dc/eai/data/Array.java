package com.dc.eai.data;

import java.util.ArrayList;
import java.util.List;

/**
 * An ordered list of nodes: fields, structs or nested arrays, addressed by index from 0.
 */
public class Array extends AtomData {

	/**
	 * Holds any AtomData. The typed getters cast, so asking for the wrong kind throws
	 * ClassCastException.
	 */
	private List<AtomData> items = new ArrayList<AtomData>();

	public void addField(Field field) {
		items.add(field);
	}

	public void addStruct(CompositeData struct) {
		items.add(struct);
	}

	/**
	 * Inserts at index, moving the node there and those after it one place on.
	 */
	public void addStruct(int index, CompositeData struct) {
		items.add(index, struct);
	}

	public void addArray(Array array) {
		items.add(array);
	}

	public AtomData getObject(int index) {
		return items.get(index);
	}

	public Field getField(int index) {
		return (Field) items.get(index);
	}

	public CompositeData getStruct(int index) {
		return (CompositeData) items.get(index);
	}

	public Array getArray(int index) {
		return (Array) items.get(index);
	}

	public int size() {
		return items.size();
	}

	/**
	 * Replaces the node at index, or appends it when index is at or past the end.
	 */
	void setObject(int index, AtomData data) {
		// Used by CompositeData.addObject. Index 7 on a 3-item list stores the node at 3, not at
		// 7.
		if (index < items.size())
			items.set(index, data);
		else
			items.add(data);
	}

	public String toString() {
		return items.toString();
	}
}
