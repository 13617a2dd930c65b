/*
 * Stands for one call in a function expression while MappingEngine.doInit scans it; callMethod
 * hands the class part of the name to MethodFactory.addObject.
 */
package com.dc.esb.mapping.newmapping;

public class InitFunction
{
    private String name = "";
    private int popcount = 0;// 出栈次数
    private String className;

    public InitFunction(String name)
    {
        this.name = name;
        // The name must contain a dot, or substring throws; com.x.Foo.bar gives com.x.Foo.
        this.className = name.substring(0, name.lastIndexOf("."));
    }

    public int getPopcount()
    {
        return popcount;
    }

    public void addPopcount()
    {
        this.popcount++;
    }

    public String getName()
    {
        return name;
    }

    /**
     * Every checked exception from addObject is printed and swallowed, so a class that cannot be
     * loaded does not stop the scan.
     */
    public void callMethod()
    {
        try
        {
            MethodFactory.addObject(className);
        }
        catch(InstantiationException e)
        {
            e.printStackTrace();
        }
        catch(IllegalAccessException e)
        {
            e.printStackTrace();
        }
        catch(ClassNotFoundException e)
        {
            e.printStackTrace();
        }
    }
}
