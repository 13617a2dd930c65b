/*
 * Extends a process definition record with a permission string and the author's department ID and
 * name, kept alongside the inherited definition fields. The copy constructor lifts a plain
 * ProcessDefinitionInfo into this type so those extra fields can be attached afterwards. toString
 * prefixes the definition name with the department name. The setter overrides at the end of the
 * class only forward to the superclass, so inherited behaviour is unchanged.
 */
package com.zalneno.dcflexwork.offline.engineInfo;

import java.util.Date;

/**
 * 流程权限类
 */
public class ProcessDefinitionInfoPotence extends ProcessDefinitionInfo {
    
    /**
     * Free-form permission text; stays null until setPotence is called, including after the copy
     * constructor.
     */
    private String potence = null;
    
    /**
     * author部门id
     */
    private String authororgid = null;
    
    /**
     * author部门名称
     */
    private String authororgname = null;
        
    public ProcessDefinitionInfoPotence(String id) {        
        super(id);
    }
    
    public ProcessDefinitionInfoPotence() {
        
    }
    
    /**
     * Copies the base record field by field through the setters. The three fields declared in this
     * class are not taken from the source and remain null. The ID passed to super is set once more
     * by setID.
     */
    public ProcessDefinitionInfoPotence(ProcessDefinitionInfo pinfo) {
        super(pinfo.getID());
        
        this.setID(pinfo.getID());
        this.setProcessDefinitionName(pinfo.getProcessDefinitionName());
        this.setAuthor(pinfo.getAuthor());
        this.setVersion(pinfo.getVersion());
        this.setValidfromdate(pinfo.getValidfromdate());
        this.setValidtodate(pinfo.getValidtodate());
        this.setCreatedate(pinfo.getCreatedate());
        this.setLastmodifytime(pinfo.getLastmodifytime());
        this.setCarlanderID(pinfo.getCarlanderID());
        this.setCondition(pinfo.getCondition());
        this.setDescription(pinfo.getDescription());
        this.setOpened(pinfo.getOpened());
        this.setExpr(pinfo.getExpr());
        this.setPriority(pinfo.getPriority());
        this.setState(pinfo.getState());
        this.setFormName(pinfo.getFormName());
    }
    
    public void setPotence(String pot) {
        potence = pot;
    }
    
    public String getPotence() {
        return potence;
    }
    
    /**
     * 设置作者的所在的部门ID
     * @param orgid
     */
    public void setAuthorRightOrgID(String orgid){
        // Writes the same field as setAuthororgid, so either setter may be used and both getters
        // see the result.
        authororgid = orgid;
    }
    
    /**
     * 设置作者所在的部门名称
     * @param orgname
     */
    public void setAuthorRightOrgName(String orgname){
        // Shares its field with setAuthororgname in the same way.
        authororgname = orgname;
    }
    
    /**
     * 获得作者的所在的部门ID,与setAuthorRightOrgID配合使用
     * @return
     */
    public String getAuthorRightOrgID() {
        return authororgid;
    }
    
    /**
     * 获得作者所在的部门名称
     * @return
     */
    public String getAuthorRightOrgName(){
        return authororgname;
    }  
    
    public String toString() {
        // With department name "Finance" and definition name "Leave" this yields "(Finance)Leave".
        // Without a department name it yields "()Leave", so the parentheses are always present.
        if(authororgname!= null){
            return "("+authororgname+")"+getProcessDefinitionName();
        }
        return "()"+getProcessDefinitionName();
    }

	/**
	 * @return authororgid
	 */
	public String getAuthororgid() {
		return authororgid;
	}

	/**
	 * @param authororgid 要设置的 authororgid
	 */
	public void setAuthororgid(String authororgid) {
		this.authororgid = authororgid;
	}

	/**
	 * @return authororgname
	 */
	public String getAuthororgname() {
		return authororgname;
	}

	/**
	 * @param authororgname 要设置的 authororgname
	 */
	public void setAuthororgname(String authororgname) {
		this.authororgname = authororgname;
	}
	
	
	
	/**
	 * Like each setter below, this override only calls the superclass setter. setId is the one
	 * whose name differs: it forwards to setID.
	 */
	public void setDescription(String description) {
		super.setDescription(description);
	}
	public void setCreatedate(Date createdate) {
		super.setCreatedate(createdate);
	}
	public void setAuthor(String author) {
		super.setAuthor(author);
	}
	public void setValidfromdate(Date validfromdate) {
		super.setValidfromdate(validfromdate);
	}
	public void setValidtodate(Date validtodate) {
		super.setValidtodate(validtodate);
	}
	public void setPriority(int priority) {
		super.setPriority(priority);
	}
	public void setLastmodifytime(Date lastmodifytime) {
		super.setLastmodifytime(lastmodifytime);
	}
	public void setOpened(int opened) {
		super.setOpened(opened);
	}
	public void setState(long state) {
		super.setState(state);
	}
	public void setCondition(String condition) {
		super.setCondition(condition);
	}
	public void setExpr(String expr) {
		super.setExpr(expr);
	}
	public void setId(String id) {
		super.setID(id);
	}
	public void setVersion(String version) {
		super.setVersion(version);
	}
	public void setPdName(String pdName) {
		super.setPdName(pdName);
	}
	public void setCarlanderID(String carlanderID) {
		super.setCarlanderID(carlanderID);
	}
	public void setIcon(String icon) {
		super.setIcon(icon);
	}
	
	
	
	
	
}
