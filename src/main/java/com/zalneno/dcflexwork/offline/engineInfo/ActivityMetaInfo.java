/*
 * Holds the name, integer type, icon and description of a process node as a plain serializable
 * bean; each field is set through a constructor or setter and read back unchanged, with no
 * validation.
 */
package com.zalneno.dcflexwork.offline.engineInfo;

import java.io.Serializable;

public class ActivityMetaInfo implements Serializable
{

    private String m_strName = null;    //节点名称

    /**
     * Starts at 1, so an instance built by the no-argument constructor reports type 1 until
     * setType is called.
     */
    private int m_nType = 1;  //节点类型
    private String m_strIcon = null;    //节点图标
    private String m_strDesc = null;    //节点描述


    public ActivityMetaInfo()
    {
        ;
    }

    /**
     * 构造函数，初始化节点名称和节点类型
     */
    public ActivityMetaInfo(String name, int type)
    {
        m_strName = name;
        m_nType = type;
    }

    /**
     * Same as the two-argument form but also fills icon and description, which otherwise stay
     * null.
     */
    public ActivityMetaInfo(String name, int type, String icon, String desc)
    {
        m_strName = name;
        m_nType = type;
        m_strIcon = icon;
        m_strDesc = desc;
    }

    //get方法
    public String getName()
    {
        return m_strName;
    }

    public int getType()
    {
        return m_nType;
    }

    public String getIcon()
    {
        return m_strIcon;
    }

    public String getDescription(){
    	return m_strDesc;    	
    }
    
    //set方法
    public void setName(String name)
    {
        m_strName = name;
    }

    public void setType(int type)
    {
        m_nType = type;
    }

    public void setIcon(String icon)
    {
        m_strIcon = icon;
    }
    
    public void setDescription(String desc){
    	m_strDesc = desc;
    }
}
