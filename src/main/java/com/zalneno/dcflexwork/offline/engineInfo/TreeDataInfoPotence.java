/*
 * Tree node that adds a list of child nodes and several integer flags to a permission data record.
 * Children are kept in an untyped list that may be null. The no-arg constructor and constructors
 * given next=false leave it null, getNext() then returns null, and addNext or addNextAll create
 * the list on first use. sortNext reorders children by numeric ID. clone copies this node's own
 * attributes but not its children.
 */
package com.zalneno.dcflexwork.offline.engineInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;

/**
 * 带权限的树数据类
 */
public class TreeDataInfoPotence extends DataInfoPotence implements Serializable {
    
    /**
     * Null means no child list has been created yet; getNext() reports that as null rather than as
     * an empty collection.
     */
    private ArrayList alnext = null;
    private int depth = 0;
    /**
     * 是否用于流程定义权限
     */
    private int forDefinition = 0; 
    private int forSubGroup = 0;    
    private int isValid = 0;    
    
    public TreeDataInfoPotence() {
        super();
    }
    
    /**
     * 构造函数并设置属性
     * 
     * @param id    组ID
     * @param name  组名称
     * @param type      类型 
     */
    public TreeDataInfoPotence(String id, String name, int type) {
        super(id, name, type);
        alnext = new ArrayList();        
    }
    
    /**
     * 根据DataInfo来构造
     * 
     * @param info      组信息类
     */
    public TreeDataInfoPotence(DataInfo info) {
        super(info);       
        alnext = new ArrayList();           
    }
    /**
     * 构造函数并设置属性
     * 
     * @param id        组ID
     * @param name      组名称
     * @param type      类型 
     * 
     * @param next      是否还有子权限结点
     */
    public TreeDataInfoPotence(String id, String name, int type, boolean next) {
        super(id, name, type);
        if(next)
            alnext = new ArrayList();        
    }
    
    /**
     * 根据DataInfo来构造
     * 
     * @param info      组信息类
     * @param next      是否还有子权限结点
     */
    public TreeDataInfoPotence(DataInfo info, boolean next) {
        super(info);        
        // Copies the permission value only when the source carries one. A plain DataInfo leaves it
        // as the superclass constructor set it.
        if(info instanceof DataInfoPotence)
            this.setPotence(((DataInfoPotence)info).getPotence());
        if(next)
            alnext = new ArrayList();           
    }

    /**
     * 添加一个子权限结点
     * 
     * @param next      组信息类
     */
    public void addNext(Object next) {
        if(alnext != null) {
            alnext.add(next);
        } else {
            alnext = new ArrayList();
            alnext.add(next);
        }
    }  

    /**
     * 添加一批子权限结点
     * 
     * @param collnext  选择的数据类集合 
     */
    public void addNextAll(Collection collnext) {
        // Null or empty input returns before the list is created, so such a call leaves a null
        // list null.
        if(collnext == null || collnext.size() == 0){
            return;
        }
        if(alnext != null) {
            alnext.addAll(collnext);
        } else {
            alnext = new ArrayList();
            alnext.addAll(collnext);
        }
    }

    /**
     * 删除第i个子权限结点
     * 
     * @param i     要删除的子权限结点索引
     * 
     */
    public void deleteNext(int i) {
        if(alnext != null) {
            // Only the upper bound is checked. A negative index reaches ArrayList.remove and
            // throws IndexOutOfBoundsException.
            if(i < alnext.size()) {
                alnext.remove(i);
            }
        }
    }

    /**
     * 删除子权限结点
     * 
     * @param info  要删除的权限组
     * 
     */
    public void deleteNext(Object info) {
        if(alnext != null) {
            // Removes only the first element equal to info by equals; any later duplicates stay.
            if(alnext.contains(info))
                alnext.remove(info);
        }
    }

    /**
     * 删除全部子权限结点
     * 
     */
    public void deleteNextAll() {
        if(alnext != null) {
            // Empties the existing list before replacing it, so a collection previously returned
            // by getNext() also becomes empty. After this call the list is non-null.
            alnext.removeAll(alnext);
        }
        alnext = new ArrayList();
    }

    /**
     * 获取所有子权限结点
     * 
     * @return  所有子权限结点数据，如果为空则返回null
     * 
     */
    public Collection getNext() {
        if(alnext != null) {
            // Returns the live list, not a copy, so changes made by the caller alter this node's
            // children.
            return alnext;
        } else {
            return null;
        }
    }

    /**
     * 获取第i个子权限结点
     * 
     * @return  第i个子权限结点，如果为空则返回null
     * 
     */
    public DataInfo getNext(int i) {
        if(alnext != null) {
            if(i < alnext.size()) {
                // The cast requires the child to be a TreeDataInfoPotence. Any other object added
                // through addNext makes this throw ClassCastException.
                return (TreeDataInfoPotence)alnext.get(i);
            }
        }
        return null;
    }  
  
    /**
     * 对子权限结点进行排序
     * 
     */
    public void sortNext(){
        // sort always returns a new list, so after this call the child list is non-null even if it
        // was null before.
        alnext = sort(alnext);
    }
        

    /**
     * 按ID从小到大排序
     * @param map
     * @return
     */
    private static ArrayList sort(ArrayList map)
    {
      // Insertion sort into a new list, comparing IDs as long values. For IDs "30","10","20": 30
      // goes in first, 10 is smaller and is inserted at 0, and 20 lands before 30, giving
      // 10,20,30. Equal IDs keep their input order because insertion needs a strictly smaller ID.
      // A null or non-decimal ID makes Long.parseLong throw NumberFormatException.
      if((map==null)||(map.size()<1))
      {
        return new ArrayList();
      }

      ArrayList listRet=new ArrayList();
      int size=map.size();
      DataInfo inf=null;
      DataInfo infin=null;
      boolean blnInsert=false;

      for(int out=0;out<size;out++)
      {
        blnInsert=false;
        inf=(DataInfo)map.get(out);
        //insert
        for(int in=0;in<listRet.size();in++)
        {
          infin =(DataInfo)listRet.get(in);
          if(Long.parseLong(inf.getID())<Long.parseLong(infin.getID()))
          {
            listRet.add(in,inf);
            blnInsert=true;

            break;
          }

        }

        if(!blnInsert)
        {
          listRet.add(inf);
        }
      }
      return listRet;

    }
    
    /**
     * 获得数据类的名称
     */
    public String toString() {
        // A null name gives an empty string; otherwise surrounding blanks are trimmed.
        if(this.getName() == null)
            return "";
        else
            return this.getName().trim();
    }
    
    /**
     * 获取树结点的深度
     */
    public int getDepth(){
        return depth;
    }
    
    /**
     * 是否用于权限设置
     */
    public int getForDefinition(){
        return forDefinition;
    }
    
    /**
     * 是否用于根据当前权限查询子结点
     */
    public int getForSubGroup(){
        return forSubGroup;
    }
    
    /**
     * 是否是有效的结点
     */
    public int getIsValid(){
        return isValid;
    }
    
    /**
     * 设置深度
     */
    public void setDepth(int deth){
        this.depth = deth;
    }
    
    /**
     * 设置是否用于流程定义权限
     */
    public void setForDefinition(int fordefinition){
        this.forDefinition = fordefinition;
    }
    
    /**
     * 是否用于根据当前权限查询子结点
     */
    public void setForSubGroup(int forsubgroup){
        this.forSubGroup = forsubgroup;
    }
    
    /**
     * 是否有效
     */
    public void setIsValid(int isvalid){
        this.isValid = isvalid;
    }
    
    /**
     * 设置权限
     * 
     * @param clientPotence 
     */
    public void setClientPotence(String clientPotence) {
        // Writes the inherited field directly rather than through a superclass setter.
        this.clientPotence = clientPotence;
    }
    
    /**
     * 设置组织ID
     * 
     * @param orgid    组织ID
     */
    public void setOrgID(String orgid) {
        this.orgID = orgid;
    }
    
    /**
     * 设置数据类id，与setID配合使用
     * 
     * @param m_strID   数据类id号
     */
    public void setM_strID(String m_strID) {
        // Forwards to setID. setM_strName, setM_nType and setM_strDescription forward to their
        // setters in the same way.
        super.setID(m_strID);
    }
    
    /**
     * 设置数据类名称
     * 
     * @param name   数据类名称
     */
    public void setM_strName(String name) {
        super.setName(name);
    }
    
    /**
     * 设置数据类型
     * 
     * @param type  数据类型
     */
    public void setM_nType(int type) {
        super.setType(type);
    }
    
    /**
     * 设置数据类描述
     * 
     * @param description  数据类描述
     */
    public void setM_strDescription(String description) {
        super.setDescription(description);
    }
    
    /**
     * 复制
     */
    public Object clone(){
        // Built through the three-argument constructor, so the copy starts with a fresh empty
        // child list and children are not copied. clientPotence is not among the copied fields.
        TreeDataInfoPotence clonepo = new TreeDataInfoPotence(this.getID(),this.getName(),this.getType());
        clonepo.setIsValid(this.isValid);
        clonepo.setForDefinition(this.forDefinition);
        clonepo.setForSubGroup(this.forSubGroup);
        clonepo.setDepth(this.depth);
        clonepo.setPotence(this.getPotence());
        clonepo.setParentID(this.getParentID());
        clonepo.setParentName(this.getParentName());
        clonepo.setParentType(this.getParentType());
        clonepo.setDescription(this.getDescription());
        clonepo.setOrgID(this.getOrgID());
        return clonepo;
    }
    
    
}
