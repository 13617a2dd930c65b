/*
 * Holds one metadata entry for the management screens. Besides the name kept by DataObject, it
 * stores a type, a description, the uploaded XML file and an order value used when lists are
 * displayed. importNameList turns a list of names into entries built with the name constructor.
 */
package com.dc.esb.monitor.view.dataMng;

import com.dc.esb.monitor.view.DataObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 数据转换管理的数据对象
 */

public class Metadata extends DataObject
{
    protected String description;

    private File xmlfile;

    private String type;
    
    private int innerOrder;//list 排序显示

    public File getXmlfile()
    {
        return xmlfile;
    }

    public void setXmlfile(File xmlfile)
    {
        this.xmlfile = xmlfile;
    }

    /**
     * 需要默认的构造方法
     *
     */
    public Metadata()
    {
    }

    /**
     * 按名称创建元数据
     * @param name 元数据名称
     */
    public Metadata(String name)
    {
        // name is the inherited DataObject field; building from a name sets innerOrder to 1, while
        // the no-argument constructor leaves it at 0.
        this.name = name;
        this.innerOrder = 1;
    }

    public static List<Metadata> importNameList(List<String> nameList)
    {
        // The result is sized to the input and holds one entry per name, in the same order; an
        // empty list gives an empty list.
        List<Metadata> l = new ArrayList<Metadata>(nameList.size());
        for (int i = 0; i < nameList.size(); i++)
        {
            l.add(new Metadata(nameList.get(i)));
        }
        return l;
    }
    public String getDescription()
    {
        return description;
    }
    public void setDescription(String description)
    {
        this.description = description;
    }

    public void setType(String type)
    {
        this.type = type;
    }

    public String getType()
    {
        return type;
    }

    /**
     * @return the innerOrder
     */
    public int getInnerOrder()
    {
        return innerOrder;
    }

    /**
     * @param innerOrder the innerOrder to set
     */
    public void setInnerOrder(int innerOrder)
    {
        this.innerOrder = innerOrder;
    }

    @Override
    public String toString()
    {
        StringBuffer msg = new StringBuffer();
        // For name "A" and type "xml" this yields "Metadata:ServiceID = A type = xml"; a null
        // field prints as "null".
        msg.append("Metadata:ServiceID = " + name);
        msg.append(" type = " + type);
        return msg.toString();
    }
}
