package com.dc.esb.monitor.view.adapterType;

import com.dc.esb.monitor.impls.beans.AdapterType;
import com.dc.esb.monitor.view.DataObject;

/**
 * A row of the adapter type page: the type name, its description and its sort order. Two rows
 * with the same type name are the same adapter type.
 */
public class AdapterTypeBean extends DataObject {
	private String typeName;
	private String typeDesc;
	private String sequeue;

	public String getTypeName() {
		return typeName;
	}

	public void setTypeName(String typeName) {
		this.typeName = typeName;
	}

	public String getTypeDesc() {
		return typeDesc;
	}

	public void setTypeDesc(String typeDesc) {
		this.typeDesc = typeDesc;
	}

	public String getSequeue() {
		return sequeue;
	}

	public void setSequeue(String sequeue) {
		this.sequeue = sequeue;
	}

	public AdapterType toAdapterType() {
		AdapterType type = new AdapterType();
		type.setTypeName(typeName);
		type.setTypeDesc(typeDesc);
		type.setSequeue(sequeue);
		return type;
	}

	@Override
	public boolean equals(Object o) {
		// A bean with a null type name equals nothing, not even itself. Such a bean cannot be
		// found in a collection through equals.
		return o instanceof AdapterTypeBean && typeName != null
				&& typeName.equals(((AdapterTypeBean) o).typeName);
	}

	@Override
	public int hashCode() {
		// Hashes the type name alone, matching equals. Description and sequence do not count, and
		// a null name hashes to 0.
		return typeName == null ? 0 : typeName.hashCode();
	}
}
