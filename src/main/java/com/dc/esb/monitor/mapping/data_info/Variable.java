/*
 * Extends VariableInfo with identifiers that place a variable in a process scope (definition,
 * instance, token, task) and with three flags. These are set only through setters, after the
 * type-checked superclass constructor has run. The value and description getters return an empty
 * string instead of null, and toString returns the name. The SCOPE_ constants name the scopes; the
 * TYPE_ constants repeat six of the ten type names in VariableInfo.
 */
package com.dc.esb.monitor.mapping.data_info;

/**
 * 变量类
 */

public class Variable extends VariableInfo {

	private String varID, instanceID, tokenID, taskID, pdID;

	private boolean isBask, isEdit, isDel;

	/**
	 * Both constructors pass straight to VariableInfo. It throws on a blank name, on a blank or
	 * unknown type, or on a value that does not parse as that type.
	 */
	public Variable(String name, String type, Object value) throws Exception {
		super(name, type, value);
	}

	public Variable(String name, String type, Object value, String desc)
			throws Exception {
		super(name, type, value, desc);
	}

	public String getName() {
		return super.getName();
	}

	public String getType() {
		return super.getType();
	}

	public Object getValue() {
		if (super.getValue() == null)
			return "";
		else
			return super.getValue();
	}
	public String getDescription() {
		if (super.getDescription() == null)
			return "";
		else
			return super.getDescription();
	}
	public String getVarID() {
		return varID;
	}

	public String getInstanceID() {
		return instanceID;
	}

	public String getTokenID() {
		return tokenID;
	}

	public String getTaskID() {
		return taskID;
	}

	public String getPDID() {
		return pdID;
	}

	/**
	 * getIsBack and setIsBack read and write the field isBask.
	 */
	public boolean getIsBack() {
		return isBask;
	}

	public boolean getIsEdit() {
		return isEdit;
	}
	
	public boolean getIsdel() {
		return isDel;
	}

	public void setVarID(String _varID) {
		varID = _varID;
	}

	public void setInstanceID(String _instanceID) {
		instanceID = _instanceID;
	}

	public void setTokenID(String _tokenID) {
		tokenID = _tokenID;
	}

	public void setTaskID(String _taskID) {
		taskID = _taskID;
	}

	public void setPDID(String _pdID) {
		pdID = _pdID;
	}

	public void setIsBack(boolean _isBack) {
		isBask = _isBack;
	}

	public void setIsEdit(boolean _isEdit) {
		isEdit = _isEdit;
	}

	public void setIsDel(boolean _isDel) {
		isDel = _isDel;
	}
	public String toString() {
		return getName();
	}
	

	//流程实例生命周期定义
	public static final String SCOPE_PD = "pdvariable";
	public static final String SCOPE_TASK = "taskvariable";
	public static final String SCOPE_INSTANCE = "instancevariable";
	public static final String SCOPE_TOKEN = "tokenvariable";
	public static final String SCOPE_HISTORY_INSTANCE = "instancevariablehistory";	
	public static final String SCOPE_HISTORY_TOKEN = "tokenvariablehistory";
	
	//Variable Type
	public static final String TYPE_INT     = "int";
    public static final String TYPE_STRING  = "string";
    public static final String TYPE_DOUBLE  = "double";
    public static final String TYPE_FLOAT   = "float";
    public static final String TYPE_BOOLEAN = "boolean";
    public static final String TYPE_LONG    = "long";
    
}
