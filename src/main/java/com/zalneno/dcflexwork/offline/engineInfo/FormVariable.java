/*
 * Extends VariableInfo with identifiers (variable, instance, token, task, process definition),
 * edit flags, binding and mapping data, form name and version, and node fields. Name and type pass
 * straight through to VariableInfo. Value and description are replaced by an empty string when the
 * stored value is null, so those two getters never return null. Of the constants, only four TYPE_
 * values are read inside this class, by changeType.
 */
package com.zalneno.dcflexwork.offline.engineInfo;

public class FormVariable extends com.zalneno.dcflexwork.offline.engineInfo.VariableInfo
{
    public final static String SCOPE_PD = "pdvariable"; // 作为processdefinition的变量

    public final static String SCOPE_TASK = "taskvariable"; // 作为activityinstance的输入输出变量

    public final static String SCOPE_INSTANCE = "instancevariable";

    public final static String SCOPE_TOKEN = "tokenvariable";

    public final static String SCOPE_HISTORY_INSTANCE = "instancevariablehistory";

    public final static String SCOPE_HISTORY_TOKEN = "tokenvariablehistory";

    private String varID;

    private String instanceID;

    private String tokenID;

    private String taskID;

    private String pdID;

    private boolean isBask;

    private boolean isEdit;

    private boolean isDel;
    
    private int m_bind;
    
    private String m_formName;
    
    private String m_formVersion;
    
    private String m_processVarName;
    
    private String m_formVarName;
    
    private String m_path;
    
    private String m_model;
    
    private String m_author;
    
    private String m_extend;
    
    // 节点ID
    private String m_nodeID;

    private String m_nodeName;

    private boolean m_nodeFlag = false;

    public final static String TYPE_INT = "int";

    public final static String TYPE_STRING = "string";

    public final static String TYPE_DOUBLE = "double";

    public final static String TYPE_FLOAT = "float";

    public final static String TYPE_BOOLEAN = "boolean";

    public final static String TYPE_LONG = "long";

    /**
     * Both constructors only forward their arguments to VariableInfo; each field declared here
     * starts as null, false or 0.
     */
    public FormVariable(String name, String type, Object value)
            throws Exception {
        super(name, type, value);
    }

    public FormVariable(String name, String type, Object value, String desc)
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
		// A null value is reported as an empty String, so callers cannot tell a null value from
		// one set to the empty string. The returned object can therefore be a String even when the
		// type names another kind.
		if(super.getValue()==null){
			return "";
		}
		return super.getValue();
	}



	public String getDescription() {
		// Same null-to-empty rule as getValue.
		if(super.getDescription()==null){
			return "";
		}
		return super.getDescription();
	}





	public String getVarID()
    {
        return this.varID;
    }

    public String getInstanceID()
    {
        return this.instanceID;
    }

    public String getTokenID()
    {
        return this.tokenID;
    }

    public String getTaskID()
    {
        return this.taskID;
    }

    public String getPDID()
    {
        return this.pdID;
    }

    /**
     * getIsBack and setIsBack are the only accessors of isBask.
     */
    public boolean getIsBack()
    {
        return this.isBask;
    }

    public boolean getIsEdit()
    {
        return this.isEdit;
    }

    public boolean getIsdel()
    {
        return this.isDel;
    }

    public void setVarID(String _varID)
    {
        this.varID = _varID;
    }

    public void setInstanceID(String _instanceID)
    {
        this.instanceID = _instanceID;
    }

    public void setTokenID(String _tokenID)
    {
        this.tokenID = _tokenID;
    }

    public void setTaskID(String _taskID)
    {
        this.taskID = _taskID;
    }

    public void setPDID(String _pdID)
    {
        this.pdID = _pdID;
    }

    public void setIsBack(boolean _isBack)
    {
        this.isBask = _isBack;
    }

    public void setIsEdit(boolean _isEdit)
    {
        this.isEdit = _isEdit;
    }

    public void setIsDel(boolean _isDel)
    {
        this.isDel = _isDel;
    }
    
    /**
     * Path and model are the values FormTemplateInfo.setFormVar matches on to choose where to
     * insert a new variable.
     */
    public String getValuePath()
    {
    	return m_path;
    }

    public String getValueModel()
    {
    	return m_model;
    }

    public void setValuePath(String _path)
    {
    	m_path = _path;
    }

    public void setValueModel(String _model)
    {
    	m_model = _model;
    }

    public int getBind()
    {
    	return m_bind;
    }

    public void setBind(int _bind)
    {
       m_bind = _bind;	
    }
    
    public String getFormName() 
    {
      return m_formName;	
    }
        	
    /**
     * FormTemplateInfo.setForm overwrites form name and version on each mapping variable, so
     * values set here on a mapping variable may be replaced later.
     */
    public void setFormName(String _formName) 
    {
      m_formName = _formName;	
    }
    
    public String getFormVersion()
    {
      return m_formVersion;
    }

    public void setFormVersion(String _formVersion)
    {
      m_formVersion = _formVersion;
    }
    
    public String getProcessVarName()
    {
      return m_processVarName;	
    }
    
    public void setProcessVarName(String _processVarName)
    {
      m_processVarName = _processVarName;	
    }
    
    public String getFormVarName()
    {
      return m_formVarName;	
    }
    
    public void setFormVarName(String _formVarName)
    {
      m_formVarName = _formVarName;	
    }
    
    public String getAuthor()
    {
      return m_author;	
    }
    
    public void setAuthor(String _author)
    {
      m_author = _author;
    }
    
    public String getExtend()
    {
      return m_extend;	
    }
    
    public void setExtend(String _extend)
    {
      m_extend = _extend;	
    }
    
    public String getNodeID()
    {
      return m_nodeID;
    }

    public void setNodeID(String _nodeID)
    {
      m_nodeID =_nodeID;	
    }
    
    public String getNodeName()
    {
       return m_nodeName;	
    }
    
    public void setNodeName(String _nodeName){
    	m_nodeName = _nodeName;	   	
    }

    public boolean getNodeFlag()
    {
       return m_nodeFlag;	
    }
    
    public void setNodeFlag(boolean _flag)
    {
      m_nodeFlag = _flag;	
    }

    /**
     * Maps a type name, ignoring case, to a TYPE_ code: "string", "integer", "double" and
     * "boolean" map to TYPE_STRING, TYPE_INT, TYPE_DOUBLE and TYPE_BOOLEAN. Null, empty and any
     * other text, including "int", "float" and "long", give an empty string. Example: "Integer"
     * lowercases to "integer" and returns "int".
     */
    private String changeType(String _type)
    {
    	String ret_str = "";
    	
    	if ((_type == null) || (_type.equals("")))
    		return ret_str;

    	String str = _type.toLowerCase();

    	// The checks are separate ifs rather than else-if, but the four inputs are distinct, so at
    	// most one of them matches.
    	if (str.equals("string"))
    	  ret_str = TYPE_STRING;

        if (str.equals("integer"))
        	ret_str = TYPE_INT;
        
      	if (str.equals("double"))
        	ret_str = TYPE_DOUBLE;
        	
        if (str.equals("boolean"))
           ret_str = TYPE_BOOLEAN;

    	return ret_str;
    }
    
    
    
    /**
     * Uses getName, so the text shown is the name held by VariableInfo.
     */
    public String toString(){
    	return this.getName();
    }
    
}
