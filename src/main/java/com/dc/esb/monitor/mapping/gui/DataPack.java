/*
 * A serializable holder for one node: a display name, a wrapped object, a type code, an expression
 * string, and flags for expansion, parent status and for-each handling. toString builds the label
 * from the name and, when the object is metadata, appends its properties. The other members are
 * plain get/set pairs with no checks between them.
 */
package com.dc.esb.monitor.mapping.gui;

import com.dc.esb.monitor.interfaces.metadata.IMetadata;
import com.dc.esb.monitor.interfaces.metadata.IMetadataContainer;

import java.io.Serializable;

@SuppressWarnings("serial")
public class DataPack implements Serializable{
    /**
     * A DataPack serializes only if this object is itself serializable.
     */
    private Object  object;
    private String  name;
    private String  absolutename;
    /**
     * Defaults to 0; this class attaches no meaning to the values.
     */
    private int     type    = 0;
    private boolean expand  = false;
    private String   express;
    /**
     * These boxed flags default to false but can be set to null, so callers that unbox them must
     * handle null.
     */
    private Boolean  IsParent  = false;
    private Boolean  IsForEachParent  = false;
    private String  forEacheParent  ="";
    public String getForEacheParent() {
		return forEacheParent;
	}
	public void setForEacheParent(String forEacheParent) {
		this.forEacheParent = forEacheParent;
	}
	public Boolean getIsForEachParent() {
		return IsForEachParent;
	}
	public void setIsForEachParent(Boolean isForEachParent) {
		IsForEachParent = isForEachParent;
	}
	private Boolean IsFor  = false;
	public Boolean getIsParent() {
		return IsParent;
	}
	public void setIsParent(Boolean isParent) {
		IsParent = isParent;
	}
	public Boolean getIsFor() {
		return IsFor;
	}
	public void setIsFor(Boolean isFor) {
		IsFor = isFor;
	}

	/**
	 * Leaves name and object null, in which case toString returns null.
	 */
	public DataPack(){
    	
    }
    public String getAbsolutename() {
		return absolutename;
	}
	public void setAbsolutename(String absolutename) {
		this.absolutename = absolutename;
	}
	public DataPack(String name,Object obj){
        this.name = name;
        object= obj;
    }
    /**
     * The container and metadata checks are independent, so an object of both kinds gets every
     * suffix. For example, name "item" with metadata name "id" and type "int" gives
     * "item_name:id_type:int"; empty or null properties add nothing.
     */
    public String toString(){
        String nodeName = name;
        if(object instanceof IMetadataContainer){
          IMetadataContainer metada= (IMetadataContainer)object;
          if(metada.getProperty("metadatatype")!=null&&!metada.getProperty("metadatatype").equals(""))
            nodeName=nodeName+"_"+metada.getProperty("metadatatype");
        }
        if(object instanceof IMetadata){
          IMetadata metada= (IMetadata)object;
          if(metada.getProperty("name")!=null&&!metada.getProperty("name").equals(""))
            nodeName=nodeName+"_name:"+metada.getProperty("name");
          if(metada.getProperty("type")!=null&&!metada.getProperty("type").equals(""))
            nodeName=nodeName+"_type:"+metada.getProperty("type");
        }
        return nodeName;
    }
    
    public Object getObject(){return object;}
    
    public void setObject(Object obj){object=obj;}
    
    public String getName(){return name;}
    
    public void setName(String string){name=string;}
    
    public int	 getType(){return type;}
    
	public void  setType(int typ){this.type=typ;}
	
    
    public String getExpress() {
		return express;
	}
    
	public void setExpress(String express) {
		this.express = express;
	}
	
    public boolean isExpand(){return expand;}
    
    public void setExpand(boolean flag){this.expand=flag;}
}
