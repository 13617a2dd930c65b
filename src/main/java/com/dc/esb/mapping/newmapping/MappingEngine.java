/*
 * Copies values from a source data object to a target data object by following a list of mapping
 * items. Plain items copy one path; foreach items recurse once per source list element. During the
 * recursion, shared parent-path lists are pushed and popped so that nested paths are joined. A
 * source path with parentheses is a nested function expression; doInit scans it to register its
 * classes, and evaluate later runs it with a pair of stacks.
 */
package com.dc.esb.mapping.newmapping;

import com.dc.esb.container.core.data.IServiceDataObject;
import com.dc.esb.container.data.DataFactory;

import java.util.List;
import java.util.Stack;

public class MappingEngine
{
    /**
     * Calls doInit 10000 times on a fixed nested expression and prints each pass count.
     */
    public static void main(String... strings)
    {
        try
        {
            String ss = "com.dc.esb.mapping.temporary.TestObject1.aaa(com.dc.esb.mapping.temporary.TestObject2.bb(csdd,b,c),"
                    + "com.dc.esb.mapping.temporary.TestObject3.efg(aaa)," + "com.dc.esb.mapping.temporary.TestObject4."
                    + "ddd(com.dc.esb.mapping.temporary.TestObject5.eee(j,com.dc.esb.mapping.temporary.TestObject6.b(b))))";
            for(int i = 0; i < 10000; i++)
            {
                doInit(ss);
                System.out.println("+++++++++++++++++++:[" + i + "]");
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * The two parent-path lists work as shared stacks: each recursion level adds one entry and
     * removes it before returning, so the caller sees its lists as they were.
     */
    public static IServiceDataObject doMapping(List<String> sourceParentPath, List<String> targetParentPath,
            IServiceDataObject targetsdo, IServiceDataObject sourcesdo, List<MappingItem> items)
    {
        // A null target gets a new data object, so top-level callers can pass null and use the
        // return value.
        if(targetsdo == null)
            targetsdo = DataFactory.newServiceDataObject();
        int size = items.size();
        for(int i = 0; i < size; i++)
        {
            MappingItem item = items.get(i);
            if(item instanceof ForeachMappintItem)
            {
                ForeachMappintItem eachitem = (ForeachMappintItem)item;
                String realsourcepath = eachitem.getSourcePath();
                if(sourceParentPath.size() > 0)
                    realsourcepath = linkPath(sourceParentPath, realsourcepath);
                // The count of source elements is read from the full path, including the parents,
                // and drives one pass per element.
                int lssize = sourcesdo.getList(realsourcepath).size();
                for(int s = 0; s < lssize; s++)
                {
                    int eachsize = eachitem.size();
                    // The item's own path is pushed, not the joined one, because linkPath joins
                    // all entries again. For /list and index 0 the child /name becomes
                    // /list[0]/name.
                    sourceParentPath.add(eachitem.getSourcePath() + "[" + s + "]");
                    targetParentPath.add(eachitem.getTargetPath() + "[" + s + "]");

                    targetsdo = doMapping(sourceParentPath, targetParentPath, targetsdo, sourcesdo, eachitem.getMappings());

                    sourceParentPath.remove(sourceParentPath.size() - 1);
                    targetParentPath.remove(targetParentPath.size() - 1);
                    // With no sub-mappings, the foreach item is mapped through atomMapping, once
                    // per element, using the outer parent paths.
                    if(eachsize == 0)// 当foreach下没有映射关系时，则按foreach处理
                        atomMapping(sourceParentPath, targetParentPath, targetsdo, sourcesdo, item);
                }
            }
            else
            {
                atomMapping(sourceParentPath, targetParentPath, targetsdo, sourcesdo, item);
            }
        }
        return targetsdo;
    }

    public static void atomMapping(List<String> sourceParentPath, List<String> targetParentPath,
            IServiceDataObject targetsdo, IServiceDataObject sourcesdo, MappingItem item)
    {
        String sRealPath = item.getSourcePath();
        String tRealPath = item.getTargetPath();
        if(sourceParentPath.size() > 0)
            sRealPath = linkPath(sourceParentPath, sRealPath);
        if(targetParentPath.size() > 0)
            tRealPath = linkPath(targetParentPath, tRealPath);
        // A function expression is evaluated from the item's own source path with parent prefixes
        // added to its arguments only; the joined sRealPath would put the prefix in front of the
        // function name too.
        if(item.getSourcePath().indexOf("(") == -1)
            targetsdo.set(tRealPath, sourcesdo.get(sRealPath)); 
        else
            targetsdo.set(tRealPath, evaluate(prefixArgs(item.getSourcePath(), linkPath(sourceParentPath, "")), sourcesdo));// Function
    }

    /**
     * Puts the prefix before each path argument (one holding "/", as Function reads paths) of a
     * function expression; function names and literal arguments are kept.
     */
    static String prefixArgs(String ss, String prefix)
    {
        // For A.f(/x,lit) with the prefix /l[0], the result is A.f(/l[0]/x,lit). A token before
        // '(' is a function name and is never prefixed.
        StringBuffer sb = new StringBuffer();
        int start = 0;
        for(int i = 0; i < ss.length(); i++)
        {
            char c = ss.charAt(i);
            if(c == '(' || c == ',' || c == ')')
            {
                String token = ss.substring(start, i);
                if(c != '(' && token.indexOf("/") != -1)
                    sb.append(prefix);
                sb.append(token).append(c);
                start = i + 1;
            }
        }
        // Appends any text after the last delimiter unchanged.
        sb.append(ss.substring(start));
        return sb.toString();
    }

    /**
     * Joins the entries with no separator, so each entry must carry its own: [/a[0], /b[1]] plus
     * /c gives /a[0]/b[1]/c.
     */
    public static String linkPath(List<String> paths, String curPath)
    {
        int size = paths.size();
        if(size > 0)
        {
            StringBuffer sb = new StringBuffer();
            for(int i = 0; i < size; i++)
            {
                sb.append(paths.get(i));
            }
            sb.append(curPath);
            return sb.toString();
        }
        return curPath;
    }

    /**
     * Trace of A.f(x/a,B.g(y/b)): the comma pushes x/a, and B.g closes with [y/b]. Its result is
     * pushed and raises A.f's count to 2. The final ')' then pops [x/a, result] for A.f, and that
     * result is returned.
     */
    public static Object evaluate(String ss, IServiceDataObject sdo)
    {
        Stack<Function> function = new Stack<Function>();
        Stack<Object> param = new Stack<Object>();
        int startIndex = 0;
        for(int i = 0; i < ss.length(); i++)
        {

            if(ss.charAt(i) == '(')
            {
                // The text from the last start to '(' is the function name.
                function.push(new Function(ss.substring(startIndex, i), sdo));
                startIndex = i + 1;
            }
            else if(ss.charAt(i) == ',')
            {
                param.push(ss.substring(startIndex, i));
                // The character after a comma is skipped, so it is never checked as a delimiter;
                // arguments must not begin with '(' ',' or ')'.
                i++;
                startIndex = i;
                function.peek().addPopcount();
            }
            else if(ss.charAt(i) == ')')
            {
                String p = ss.substring(startIndex, i);
                // After a nested call closes, the slice is ")" or empty, which means no literal
                // argument is left to push.
                if(!(p.equals(")") || p.equals("")))
                {
                    param.push(p);
                    function.peek().addPopcount();
                }
                Function f = function.pop();

                int popcount = f.getPopcount();
                Object params[] = new Object[popcount];
                // Pops in reverse, so params keeps the order in which the arguments were written.
                for(int j = popcount - 1; j >= 0; j--)
                {
                    Object pname = param.pop();
                    params[j] = pname;
                }
                f.setParams(params);
                param.push(f.callMethod());
                // A closed nested call is itself one argument of the enclosing call.
                if(!function.isEmpty())
                {
                    function.peek().addPopcount();
                    // Jumps over the comma and the character after it, as the comma branch does.
                    if(ss.charAt(i + 1) == ',')
                    {
                        i = i + 2;
                        startIndex = i;
                    }
                    // Sets startIndex to this ')' so that the next slice is ")" and is not pushed
                    // as an argument.
                    if(ss.charAt(i + 1) == ')')
                    {
                        startIndex = i;
                    }
                }
            }
        }
        // The outermost call's result is the only value left on the stack.
        return param.pop();
    }

    /**
     * Same scan as evaluate but without values: each closed call only registers its class instance.
     */
    public static void doInit(String ss)
    {
        Stack<InitFunction> function = new Stack<InitFunction>();
        int startIndex = 0;
        for(int i = 0; i < ss.length(); i++)
        {
            if(ss.charAt(i) == '(')
            {
                function.push(new InitFunction(ss.substring(startIndex, i)));
                startIndex = i + 1;
            }
            else if(ss.charAt(i) == ',')
            {
                i++;
                startIndex = i;
                function.peek().addPopcount();
            }
            else if(ss.charAt(i) == ')')
            {
                String p = ss.substring(startIndex, i);
                if(!(p.equals(")") || p.equals("")))
                {
                    function.peek().addPopcount();
                }
                InitFunction f = function.pop();
                System.out.println(f.getName() + "[]");
                // Calls close innermost first, so classes are registered in that order, as in
                // TestObject2.bb before TestObject1.aaa.
                f.callMethod();
                if(!function.isEmpty())
                {
                    function.peek().addPopcount();
                    if(ss.charAt(i + 1) == ',')
                    {
                        i = i + 2;
                        startIndex = i;
                    }
                    if(ss.charAt(i + 1) == ')')
                    {
                        startIndex = i;
                    }
                }
            }
        }
    }
}
