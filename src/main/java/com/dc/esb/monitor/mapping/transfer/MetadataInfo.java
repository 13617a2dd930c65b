/*
 * Holds one indexed metadata element: its id, absolute path, array path, and how its value and row
 * are addressed. Every field starts as an empty string or false and is then set by the
 * constructor.
 */
package com.dc.esb.monitor.mapping.transfer;

public class MetadataInfo {
	/**
	 * Goes through the setters, so the null check in setRowLabel also applies to constructor
	 * input; the other strings are stored as given.
	 */
	public MetadataInfo(String id, 
			String rowLabel,
			String valueSource, 
			String unique, 
			String fullPath,
			String arrayPath,
			boolean isInArray,
			boolean isSDOHeader) {
		setId(id);
		setRowLabel(rowLabel);
		setValueSource(valueSource);
		setUnique(unique);
		setFullPath(fullPath);
		setArrayPath(arrayPath);
		setInArray(isInArray);
		setSDOHeader(isSDOHeader);
	}
	
	private String id = "";
	private boolean isInArray = false;
	private String rowLabel = "";
	private String valueSource = "";
	private String unique = "";
	private String arrayPath = "";
	private boolean isSDOHeader = false;

	private String fullPath = "";

	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public boolean isInArray() {
		return isInArray;
	}
	public void setInArray(boolean isInArray) {
		this.isInArray = isInArray;
	}
	public String getRowLabel() {
		return rowLabel;
	}
	public void setRowLabel(String rowLabel) {
		// MetaDataMerger calls startsWith on the row label, so null is stored as an empty string,
		// which the merger treats as having no row label.
		this.rowLabel = rowLabel == null ? "" : rowLabel;
	}
	public String getValueSource() {
		return valueSource;
	}
	public void setValueSource(String valueSource) {
		this.valueSource = valueSource;
	}
	public String getUnique() {
		return unique;
	}
	public void setUnique(String unique) {
		this.unique = unique;
	}
	public String getFullPath() {
		return fullPath;
	}
	public void setFullPath(String fullPath) {
		this.fullPath = fullPath;
	}
	
	/**
	 * Prints one field per line under the id in angle brackets, as seen in the parser's console
	 * output.
	 */
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("\n<").append(id).append(">\n");
		sb.append("rowLabel=").append(rowLabel).append("\n");
		sb.append("valueSource=").append(valueSource).append("\n");
		sb.append("unique=").append(unique).append("\n");
		sb.append("fullPath=").append(fullPath).append("\n");
		sb.append("arrayPath=").append(arrayPath).append("\n");
		sb.append("isInArray=").append(isInArray).append("\n");
		sb.append("isSDOHeader=").append(isSDOHeader).append("\n");
		
		return sb.toString();
	}
	public String getArrayPath() {
		return arrayPath;
	}
	public void setArrayPath(String arrayPath) {
		this.arrayPath = arrayPath;
	}
	public boolean isSDOHeader() {
		return isSDOHeader;
	}
	public void setSDOHeader(boolean isSDOHeader) {
		this.isSDOHeader = isSDOHeader;
	}
}
