/*
 * Holds one call from a mapping function expression while MappingEngine.evaluate parses it. The
 * class part of the name is split off in the constructor, evaluate sets the collected arguments,
 * and callMethod runs the method by reflection through MethodFactory. String arguments that
 * contain "/" are replaced by values read from the data object.
 */
package com.dc.esb.mapping.newmapping;

import com.dc.esb.container.core.data.IServiceDataObject;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Function
{
    private String name;
    /**
     * Counts the arguments evaluate must pop from its parameter stack when this call closes.
     */
    private int popcount = 0;// 出栈次数
    private String className;
    private Object[] params;
    private IServiceDataObject sdo;

    public Function(String name, IServiceDataObject sdo)
    {
        this.name = name;
        // The name must contain a dot: for com.x.Foo.bar the class name is com.x.Foo.
        this.className = name.substring(0, name.lastIndexOf("."));
        this.sdo = sdo;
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

    public void init()
    {

    }

    /**
     * Each of the three reflection exceptions is printed and swallowed, so a failed call gives
     * null, which evaluate passes on as an argument value.
     */
    public Object callMethod()
    {
        Method method = MethodFactory.getMethod(this.name);
        try
        {
            return method.invoke(MethodFactory.getObjectInstance(className), getParams());
        }
        catch(IllegalArgumentException e)
        {
            e.printStackTrace();
        }
        catch(IllegalAccessException e)
        {
            e.printStackTrace();
        }
        catch(InvocationTargetException e)
        {
            e.printStackTrace();
        }
        return null;
    }

    public void setParams(Object[] params)
    {
        this.params = params;
    }

    public Object[] getParams()
    {
        // Requires setParams first; evaluate always sets an array, possibly of length 0.
        Object[] args = new Object[params.length];
        for(int i = 0; i < args.length; i++)
        {
            // Results of nested calls are not strings, so they pass through unchanged.
            if(!(params[i] instanceof String))
            {
                args[i] = params[i];
            }
            else
            {
                String str = (String)params[i];
                // A string without "/" is a literal, so b stays b, while /a/b is looked up in sdo.
                if(str.indexOf("/") == -1)
                    args[i] = str;
                else
                    args[i] = sdo.get(str);
            }
        }
        // An empty argument array becomes null; Method.invoke accepts null for a method that takes
        // no parameters.
        if(args.length > 0)
        {
            return args;
        }
        return null;
    }

    @Override
    public String toString()
    {
        return "[name:" + this.name + ",popcount:" + this.popcount + "]";
    }
}
