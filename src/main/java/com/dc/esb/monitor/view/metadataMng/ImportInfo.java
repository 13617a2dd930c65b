package com.dc.esb.monitor.view.metadataMng;

import java.util.List;

/**
 * A metadata file queued for import, for one service: besides the file itself, its index, whether
 * its elements keep their order, the operation (wsdl) and the related files it refers to.
 */
public class ImportInfo extends RelationInfo {
	private String index;
	private String serviceID;
	/**
	 * True when the elements of the file keep their order.
	 */
	private boolean order;
	private boolean hasRelation;
	/**
	 * Null until it is set; the list is kept as given, not copied.
	 */
	private List<RelationInfo> relationFile;
	/**
	 * Set for wsdl files: the operation that the import is for.
	 */
	private String operation;

	public String getIndex() {
		return index;
	}

	public void setIndex(String index) {
		this.index = index;
	}

	public String getServiceID() {
		return serviceID;
	}

	public void setServiceID(String serviceID) {
		this.serviceID = serviceID;
	}

	public boolean isOrder() {
		return order;
	}

	public void setOrder(boolean order) {
		this.order = order;
	}

	public boolean isHasRelation() {
		return hasRelation;
	}

	public void setHasRelation(boolean hasRelation) {
		this.hasRelation = hasRelation;
	}

	public List<RelationInfo> getRelationFile() {
		return relationFile;
	}

	public void setRelationFile(List<RelationInfo> relationFile) {
		this.relationFile = relationFile;
	}

	public String getOperation() {
		return operation;
	}

	public void setOperation(String operation) {
		this.operation = operation;
	}
}
