/*
 * Serializable record for an ID, name and integer type, with an optional parent (ID, name, type)
 * and a description. Instances are built by one of three constructors and then filled by setters.
 * equals and hashCode both use all seven fields, so changing any field while an instance is a hash
 * set member or map key changes its hash. toString returns only the name, which is null for a
 * default-constructed instance.
 */
package com.zalneno.dcflexwork.offline.engineInfo;

import java.io.Serializable;

public class DataInfo implements Serializable
{
    private String m_strID = null;

    private String m_strName = null;

    private int m_nType = 0;

    private String m_strParentID = null;

    private String m_strParentName = null;

    private int m_nParentType = 0;
    
    private String m_strDescription = null;

    /**
     * Type codes kept as public constants. They run 1 through 12 and then jump to 50, and nothing
     * in this class checks that m_nType or m_nParentType holds one of them.
     */
    public static final int RIGHT_TYPE_ORG = 1;

    public static final int RIGHT_TYPE_USER = 2;

    public static final int RIGHT_TYPE_ROLE = 3;

    public static final int RIGHT_TYPE_POST = 4;

    public static final int RIGHT_TYPE_WSZL = 5;

    public static final int RIGHT_TYPE_SWWS = 6;

    public static final int RIGHT_TYPE_YWHJ = 7;

    public static final int RIGHT_TYPE_GNMK = 8;

    public static final int RIGHT_TYPE_GNMB = 9;

    public static final int RIGHT_TYPE_JGJC = 10;

    public static final int RIGHT_TYPE_EVENT = 11;

    public static final int RIGHT_TYPE_SJZL = 12;

    public static final int RIGHT_TYPE_GROUP = 50;

    /**
     * Leaves type at 0, which matches none of the RIGHT_TYPE constants.
     */
    public DataInfo(String ID, String Name) {
        m_strID = ID;
        m_strName = Name;
    }

    public DataInfo() {
        ;
    }

    public DataInfo(String ID, String Name, int type) {
        m_strID = ID;
        m_strName = Name;
        m_nType = type;
    }

    public String getID()
    {
        return m_strID;
    }

    public void setID(String strID)
    {
        m_strID = strID;
    }

    public String getName()
    {
        return m_strName;
    }

    public void setName(String strName)
    {
        m_strName = strName;
    }

    public String getParentID()
    {
        return m_strParentID;
    }

    public void setParentID(String strParentID)
    {
        m_strParentID = strParentID;
    }

    public String getParentName()
    {
        return m_strParentName;
    }

    public void setParentName(String strParentName)
    {
        m_strParentName = strParentName;
    }

    public int getType()
    {
        return m_nType;
    }

    public void setType(int nType)
    {
        m_nType = nType;
    }

    public int getParentType()
    {
        return m_nParentType;
    }

    public void setParentType(int nType)
    {
        m_nParentType = nType;
    }
    
    public String getDescription(){
    	return m_strDescription;
    }
    
    public void setDescription(String desc){
    	m_strDescription = desc;
    }
    
    public String toString(){
    	return m_strName;
    }
    
    /**
     * Equality compares every field, including parent and description, so two records with the
     * same ID but a different name are not equal. hashCode is computed from the same fields, so
     * these can be used as hash keys.
     */
    public boolean equals(Object obj){
    	
    	if(obj==null)return false;
    	DataInfo ot = null;
    	// A DataInfoPotence also passes this instanceof test, and its extra potence and orgID
    	// fields are not compared.
    	if(obj instanceof DataInfo){
    		ot = (DataInfo)obj;
    		if(!this.m_strID.equals(ot.getID()))
    			return false;
    		if(!this.m_strName.equals(ot.getName()))
    			return false;
    		if(this.m_nType!=ot.getType())
    			return false;
    		
    		// Description, parent ID and parent name use the same null-aware test: both null
    		// counts as a match, one null and one set counts as a mismatch, and otherwise
    		// String.equals decides.
    		if(this.m_strDescription!=null){
    			if(!this.m_strDescription.equals(ot.getDescription()))
        			return false;
    		}else if(ot.getDescription()!=null){
    			return false;
    		}
    		
    		if(this.m_strParentID!=null){
    			if(!this.m_strParentID.equals(ot.getParentID()))
        			return false;
    		}else if(ot.getParentID()!=null){
    			return false;
    		}
    		
    		if(this.m_strParentName!=null){
    			if(!this.m_strParentName.equals(ot.getParentName()))
        			return false;
    		}else if(ot.getParentName()!=null){
    			return false;
    		}
    		
    		if(this.m_nParentType!=ot.getParentType())
    			return false;
    		
    		return true;
    	}
    	return false;
    }
    
    public int hashCode(){
    	// Folds the same fields equals checks with a multiplier of 31, in the order ID, name,
    	// type, description, parent ID, parent name, parent type, with null strings counting as 0.
    	// Example: an object whose only non-default field is type 1 gives 1, then 31, 961, 29791
    	// and finally 923521.
    	int h = m_strID == null ? 0 : m_strID.hashCode();
    	h = 31 * h + (m_strName == null ? 0 : m_strName.hashCode());
    	h = 31 * h + m_nType;
    	h = 31 * h + (m_strDescription == null ? 0 : m_strDescription.hashCode());
    	h = 31 * h + (m_strParentID == null ? 0 : m_strParentID.hashCode());
    	h = 31 * h + (m_strParentName == null ? 0 : m_strParentName.hashCode());
    	h = 31 * h + m_nParentType;
    	return h;
    }

}
