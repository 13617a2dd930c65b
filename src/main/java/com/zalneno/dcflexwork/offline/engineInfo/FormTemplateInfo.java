/*
 * Describes a form template: identity and descriptive fields, a list of form variables, and lists
 * of input and output mapping variables, plus the process node and source form it is attached to.
 * getFormVar and setFormVar search and grow the variable list, while setForm stamps a form name
 * and version onto each mapping variable. The three lists start as empty ArrayLists and are
 * returned and accepted by reference, so a caller holding a returned list sees later changes, and
 * its own changes reach the template.
 */
package com.zalneno.dcflexwork.offline.engineInfo;

import java.io.Serializable;
import java.sql.Date;
import java.util.ArrayList;

public class FormTemplateInfo implements Serializable
{
    private String id = null;// 表单id

    private String name = null;// 表单名称

    private String title = null;// 表单标题

    private String description = null;// 表单描述

    private String maxCount = null;// 最大数目

    private String author = null;// 作者

    /**
     * This is java.sql.Date, unlike the java.util.Date used by ProcessDefinitionInfo, so a
     * java.util.Date has to be converted before it can be passed to setCreateTime.
     */
    private Date createTime = null;// 创建时间

    private String version = null;// 版本

    /**
     * Raw ArrayList. getFormVar and setFormVar cast each element to FormVariable, so any other
     * kind of object stored here raises ClassCastException when those methods reach it.
     */
    private ArrayList lis_Formvars = new ArrayList();// 表单变量集合

    private ArrayList lis_mappingInputVars = new ArrayList();// 输入映射集合

    private ArrayList lis_mappingOutputVars = new ArrayList();// 输出映射集合

    // 让流程知道这个表单是由哪个表单模版发出的
    private String m_fromFormName;

    private String m_fromFormVersion;

    private String m_formName;

    private String m_nodeID;

    private String m_nodeName;

    /**
     * Defaults to false; only setNodeFlag changes it.
     */
    private boolean m_nodeFlag = false;

    public FormTemplateInfo() {
        ;
    }

    public FormTemplateInfo(String _id, String _name, String _version,
            String _title, String _desc, String _maxCount, String _author,
            Date _createTime) {
        this.id = _id;
        this.name = _name;
        this.version = _version;
        this.title = _title;
        this.description = _desc;
        this.maxCount = _maxCount;
        this.author = _author;
        this.createTime = _createTime;
    }

    /**
     * Same as the eight-argument constructor but without version, which then stays null until
     * setVersion is called.
     */
    public FormTemplateInfo(String _id, String _name, String _title,
            String _desc, String _maxCount, String _author,
            Date _createTime) {
        this.id = _id;
        this.name = _name;
        this.title = _title;
        this.description = _desc;
        this.maxCount = _maxCount;
        this.author = _author;
        this.createTime = _createTime;
    }

    public String getID()
    {
        return this.id;
    }

    public String getName()
    {
        return this.name;
    }

    public String getTitle()
    {
        return this.title;
    }

    public String getDescription()
    {
        return this.description;
    }

    public String getMaxCount()
    {
        return this.maxCount;
    }

    public String getAuthor()
    {
        return this.author;
    }

    public Date getCreateTime()
    {
        return this.createTime;
    }

    public void setID(String _id)
    {
        this.id = _id;
    }

    public void setName(String _name)
    {
        this.name = _name;
    }

    public void setTitle(String _title)
    {
        this.title = _title;
    }

    public void setDescription(String _desc)
    {
        this.description = _desc;
    }

    public void setMaxCount(String _maxcnt)
    {
        this.maxCount = _maxcnt;
    }

    public void setAuthor(String _author)
    {
        this.author = _author;
    }

    public void setCreateTime(Date _createtime)
    {
        this.createTime = _createtime;
    }

    public String getVersion()
    {
        return this.version;
    }

    public void setVersion(String _version)
    {
        this.version = _version;
    }

    public ArrayList getFormVars()
    {
        return lis_Formvars;
    }

    public void setFormVars(ArrayList _vars)
    {
        lis_Formvars = _vars;
    }

    /**
     * Returns the first variable whose name equals _varName, or null when no variable matches or
     * the list is null.
     */
    public FormVariable getFormVar(String _varName)
    {
        FormVariable var = null;
        int index = 0;
        if (lis_Formvars == null)
            return var;

        index = lis_Formvars.size();
        // Linear scan in list order, so with duplicate names the earliest entry wins. Each
        // element's getName() must be non-null because equals is called on it.
        for (int i = 0; i < index; ++i)
        {
            var = (FormVariable) lis_Formvars.get(i);
            if (var.getName().equals(_varName))
            {
                return var;
            }
        }
        return null;
    }

    /**
     * 在路径和模型相同的变量位置插入,否则追加到末尾
     */
    public void setFormVar(FormVariable _varInfo, String _varPathName,
            String _varModel)
    {
        FormVariable var = null;
        int index = lis_Formvars.size();
        boolean flag = false;
        for (int i = 0; i < index; ++i)
        {
            var = (FormVariable) lis_Formvars.get(i);
            // Each existing variable's path and model must be non-null, since equals is called on
            // them; null arguments never match and so lead to an append.
            if (var.getValuePath().equals(_varPathName)
                    && var.getValueModel().equals(_varModel))
            {
                // add(i, ...) puts the new variable before the first match and shifts that match
                // to i+1. Nothing is replaced, so the list grows by one on either path. Example:
                // with [A(p,m), B(q,n)], a call with path q and model n gives [A, new, B].
                lis_Formvars.add(i, _varInfo);
                flag = true;
                break;
            }
        }
        if (!flag)
        {
            lis_Formvars.add(_varInfo);
        }
    }

    public ArrayList getInputMappingVars()
    {
        return lis_mappingInputVars;
    }

    public void setInputMappingVars(ArrayList _mappingVars)
    {
        lis_mappingInputVars = _mappingVars;
    }

    public ArrayList getOutputMappingVars()
    {
        return lis_mappingOutputVars;
    }

    public void setOutputMappingVars(ArrayList _mappingVars)
    {
        lis_mappingOutputVars = _mappingVars;
    }

    public String getFromFormName()
    {
        return m_fromFormName;
    }

    public void setFromFormName(String _fromFormName)
    {
        m_fromFormName = _fromFormName;
    }

    public String getFromFormVersion()
    {
        return m_fromFormVersion;
    }

    public void setFromFormVersion(String _fromFormVersion)
    {
        m_fromFormVersion = _fromFormVersion;
    }

    public String getNodeID()
    {
        return m_nodeID;
    }

    public void setNodeID(String _nodeID)
    {
        m_nodeID = _nodeID;
    }

    public String getNodeName()
    {
        return m_nodeName;
    }

    public void setNodeName(String _nodeName)
    {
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

    public void setFormName(String _formName)
    {
        this.m_formName = _formName;
    }

    public String getFormName()
    {
        return this.m_formName;
    }

    /**
     * 将表单名称和版本写入输入、输出映射变量
     */
    public void setForm(String _formName, String _formVersion)
    {
        // If either mapping list is null or empty, neither list is touched, even when the other
        // has entries. Example: two input variables and no output variables leaves both input
        // variables with their old form name.
        if (lis_mappingInputVars == null || lis_mappingInputVars.size() == 0
                || lis_mappingOutputVars == null
                || lis_mappingOutputVars.size() == 0)
        {
            // 目前不修改任何东西
        }
        else
        {
            // 1. 修改输入映射信息
            int index = lis_mappingInputVars.size();
            ArrayList new_lis = new ArrayList();
            FormVariable sub_var = null;
            for (int i = 0; i < index; ++i)
            {
                // The variables are modified in place and the same objects are added to a fresh
                // list, so any other holder of the old list or of these variables also sees the
                // new form name and version.
                sub_var = (FormVariable) lis_mappingInputVars.get(i);
                sub_var.setFormName(_formName);
                sub_var.setFormVersion(_formVersion);
                new_lis.add(sub_var);
            }
            // Replaces the field with the rebuilt list, which holds the same elements in the same
            // order.
            this.setInputMappingVars(new_lis);
            // 2. 修改输出映射信息
            index = lis_mappingOutputVars.size();
            new_lis = new ArrayList();
            sub_var = null;
            for (int i = 0; i < index; ++i)
            {
                sub_var = (FormVariable) lis_mappingOutputVars.get(i);
                sub_var.setFormName(_formName);
                sub_var.setFormVersion(_formVersion);
                new_lis.add(sub_var);
            }
            this.setOutputMappingVars(new_lis);
        }
    }

    /**
     * Returns the template name, which is null for a default-constructed instance.
     */
    public String toString(){
    	return name;
    }
}
