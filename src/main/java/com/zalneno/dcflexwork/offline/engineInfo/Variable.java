/*
 * Workflow variable that adds engine identifiers (variable, instance, token, task and process
 * definition IDs) and three permission flags to the name, type and value checked by VariableInfo.
 * Construction goes through VariableInfo, so the same name, type and value validation applies, and
 * failures surface as the thrown Exception. The SCOPE_ constants give scope names. getValue and
 * getDescription return an empty string instead of null.
 */
package com.zalneno.dcflexwork.offline.engineInfo;

/**
 * 工作流变量
 */
public class Variable extends VariableInfo {
    
    public static final String SCOPE_PD = "pdvariable";
    public static final String SCOPE_TASK = "taskvariable";
    public static final String SCOPE_INSTANCE = "instancevariable";
    public static final String SCOPE_TOKEN = "tokenvariable";
    public static final String SCOPE_HISTORY_INSTANCE = "instancevariablehistory";
    public static final String SCOPE_HISTORY_TOKEN = "tokenvariablehistory";
    
    private String varID;
    private String instanceID;
    private String tokenID;
    private String taskID;
    private String pdID;
    /**
     * Read and written through getIsBack and setIsBack.
     */
    private boolean isBask;//是否可以撤销
    private boolean isEdit;//是否可以编辑
    private boolean isDel;//是否可以删除
    
    
    /**
     * These redeclare VariableInfo's type constants with identical strings. VariableInfo's
     * constructor compares the type against Variable.TYPE_ constants, so changing a value here
     * changes which types it accepts. The date, time, dateTime and integer constants are not
     * redeclared and resolve to VariableInfo's.
     */
    public static final String TYPE_INT = "int";
    public static final String TYPE_STRING = "string";
    public static final String TYPE_DOUBLE = "double";
    public static final String TYPE_FLOAT = "float";
    public static final String TYPE_BOOLEAN = "boolean";
    public static final String TYPE_LONG = "long";


    /**
     * 构造函数
     *
     * @param      name       变量名
     * @param      type        变量类型
     * @param      value       变量值
     *
     * @exception   Exception   变量值与变量类型不匹配
     */
    public Variable(String name,String type,Object value) throws Exception {
        // Throws when the value is null, because no type is recognised then.
        super(name,type,value);
    }

    /**
     * 构造函数
     *
     * @param      name       变量名
     * @param      type        变量类型
     * @param      value       变量值
     * @param      desc        变量描述
     *
     * @exception   Exception   变量值与变量类型不匹配
     */

    public Variable(String name,String type,Object value,String desc)throws Exception {
        super(name,type,value,desc);
    }

    public String getName() {
        return super.getName();
    }

    public String getType() {
        return super.getType();
    }

    public Object getValue() {
        // The value can only be null after a later setValue(null), since a successful constructor
        // always stores a converted value.
        if(super.getValue() == null)
            return "";
        else
            return super.getValue();
    }

    /**
     * 得到变量描述
     * <p>
     *
     * @return     变量名描述
     *
     */
    public String getDescription() {
        if(super.getDescription() == null)
            return "";
        else
            return super.getDescription();
    }

    public String getVarID(){
        return varID;
    }
    
    public String getInstanceID(){
        return instanceID;
    }
    
    public String getTokenID(){
        return tokenID;
    }
    
    public String getTaskID(){
        return taskID;
    }
    
    public String getPDID(){
        return pdID;
    }
    
    public boolean getIsBack(){
        return isBask;
    }
    
    public boolean getIsEdit(){
        return isEdit;
    }
    
    public boolean getIsdel(){
        return isDel;
    }  
    
    public void setVarID(String _varID){
        varID = _varID;
    }
    
    public void setInstanceID(String _instanceID){
        instanceID = _instanceID;
    }
    
    public void setTokenID(String _tokenID){
        tokenID = _tokenID;
    }
    
    public void setTaskID(String _taskID){
        taskID = _taskID;
    }
    
    public void setPDID(String _pdID){
        pdID = _pdID;
    }
    
    public void setIsBack(boolean _isBack){
        isBask  = _isBack;
    }
    
    public void setIsEdit(boolean _isEdit){
        isEdit  = _isEdit;
    }
    
    public void setIsDel(boolean _isDel){
        isDel = _isDel;
    }

    /**
     * 转化成输出字符串
     * @return     变量名
     */
    public String toString() {
        // Returns the name, which the constructors require to be non-blank unless setName changes
        // it later.
        return this.getName();
    }
}
