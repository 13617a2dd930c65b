/*
 * Record linking a process definition to a group and a department, with the permission text
 * granted, who granted it and when, and a default flag. Every field is set once by the constructor
 * and exposed only through getters, so a changed relation needs a new instance.
 */
package com.zalneno.dcflexwork.offline.engineInfo;

import java.io.Serializable;

/**
 * 权限与组关系类
 */
public class RelationDataInfo implements Serializable {
    
    private String definitionID  = null;
    private String definitionName   = null;
    /**
     * Serializing this record also serializes groupInfo and orgInfo, so it fails with
     * NotSerializableException if their runtime classes are not serializable.
     */
    private DataInfo groupInfo  = null;
    private DataInfo orgInfo    = null;
    private String operateUserID    = null;
    private String operateDate  = null;
    private String potenceContent   = null;
    /**
     * Only 0 and 1 are described, but the constructor stores any int without checking it.
     */
    private int isDefault = 0;
    
    /**
     * @param definitionID          DefinitionID
     * @param definitionName        流程名称
     * @param groupInfo         组信息
     * @param orgInfo           部门信息
     * @param operateUserID     操作人
     * @param operateDate       操作日期
     * @param potenceContent    权限内容
     * @param isDefault         0：非默认 1：默认
     */
    public RelationDataInfo(String definitionID, String definitionName, DataInfo groupInfo, DataInfo orgInfo, String operateUserID, String operateDate, String potenceContent, int isDefault) {
        this.definitionID   = definitionID;
        this.definitionName = definitionName;
        this.groupInfo  = groupInfo;
        this.orgInfo    = orgInfo;
        this.operateUserID  = operateUserID;
        // The date is kept as the given text, with no parsing or format check.
        this.operateDate    = operateDate;
        this.potenceContent = potenceContent;
        this.isDefault = isDefault;
    }
    
    
    public String getDefinitionID() {
        return definitionID;
    }
    
    
    public String getDefinitionName() {
        return definitionName;
    }
    
    
    public DataInfo getGroupInfo() {
        return groupInfo;
    }
    
    
    public DataInfo getOrgInfo() {
        return orgInfo;
    }
    
    
    public String getOperateUserID() {
        return operateUserID;
    }
    
    
    public String getOperateDate() {
        return operateDate;
    }
    
    
    public String getPotenceContent() {
        return potenceContent;
    }
    
    public int getIsDefault(){
        return isDefault;
    }
}
