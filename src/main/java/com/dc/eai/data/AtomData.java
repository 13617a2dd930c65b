package com.dc.eai.data;

/**
 * A node of the message data tree: a typed field, an array of nodes or a struct of named nodes.
 */
public abstract class AtomData {

	/**
	 * These test by class, so subclasses of Field, Array or CompositeData count too.
	 */
	public boolean isField() {
		return this instanceof Field;
	}

	public boolean isArray() {
		return this instanceof Array;
	}

	public boolean isStruct() {
		return this instanceof CompositeData;
	}
}
