/*
 * Applies a loaded item list to a source data object and writes into a target. doMapping walks the
 * items. For a for-each, it iterates over the source list and, for each index, pushes indexed loop
 * segments onto two parent-path lists, recurses into the child items and pops the segments again.
 * atomMapping joins the parent segments with an item's relative path through linkPath and copies
 * one value; a source path containing '(' is evaluated as a nested call instead. main is a timing
 * run over a sample object.
 */
package com.dc.esb.mapping.newmapping;

import com.dc.esb.container.core.data.IServiceDataObject;
import com.dc.governance.metadata.impls.SDO;

import java.util.List;
import java.util.Stack;

public class NewMappingEngine {

    /**
     * Builds a sample source with lists under /sdoroot/a and /C. It maps that source 100000 times
     * with the list registered as aaa, which must be the serviceId in mapping1.xml, then prints
     * the elapsed milliseconds.
     */
    public static void main(String... strings) {
        try {
            System.out.println('[');
            System.out.println(']');
            MappingLoader lfs = new MappingLoader();
            lfs.LoadFromStream(NewTestMapping.class.getResourceAsStream("mapping1.xml"));


            SDO ssdo = new SDO();
            SDO a0 = new SDO();
            a0.set("/A", "A0");
            a0.set("/B", "B0");
            SDO c0 = new SDO();
            c0.set("/E", "E00");
            c0.set("/F", "F00");
            SDO c1 = new SDO();
            c1.set("/E", "E01");
            c1.set("/F", "F01");
            a0.set("/C[0]", c0);
            a0.set("/C[1]", c1);
            ssdo.set("/sdoroot/a[0]", a0);
            SDO a1 = new SDO();
            a1.set("/A", "A1");
            a1.set("/B", "B1");
            SDO c10 = new SDO();
            c10.set("/E", "E10");
            c10.set("/F", "F10");
            SDO c11 = new SDO();
            c11.set("/E", "E11");
            c11.set("/F", "F11");
            a1.set("/C[0]", c10);
            a1.set("/C[1]", c11);
            ssdo.set("/sdoroot/a[0]", a1);
            ssdo.set("/sdoroot/aa/H", "H");
            System.out.println(ssdo.get("/sdoroot/a[0]/A"));
            System.out.println(ssdo);
            SDO rs = null;
            long a = System.currentTimeMillis();
            for (int i = 0; i < 100000; i++) {
                rs = (SDO) doMapping(new Stack<String>(), new Stack<String>(), null, ssdo, MappingManager.getMappingService("aaa"));
            }
            System.out.println("=========================(" + (System.currentTimeMillis() - a) + ")============================");
            System.out.println(rs);
        } catch (Exception e) {
            e.printStackTrace();
        }


    }


    /**
     * The parent-path lists are changed during the call and restored before it returns, so they
     * must be mutable and hold only segments of enclosing loops. targetsdo is filled in place and
     * returned; a null value creates a new one.
     */
    public static IServiceDataObject doMapping(List<String> sourceParentPath, List<String> targetParentPath, IServiceDataObject targetsdo, IServiceDataObject sourcesdo, List<MappingItem> items) {
        if (targetsdo == null) {
            targetsdo = new SDO();
        }
        int size = items.size();
        for (int i = 0; i < size; i++) {
            MappingItem item = items.get(i);

            if (item instanceof ForeachMappintItem) {
                ForeachMappintItem eachitem = (ForeachMappintItem) item;
                String realsourcepath = eachitem.getSourcePath();
                if (sourceParentPath.size() > 0) {
                    realsourcepath = linkPath(sourceParentPath, realsourcepath);
                }
                int lssize = sourcesdo.getList(realsourcepath).size();
                for (int s = 0; s < lssize; s++) {
                    int eachsize = eachitem.size();
                    // The pushed segment uses the relative loop point, not the joined path. Trace:
                    // outer loop /sdoroot/a at index 1 pushes /sdoroot/a[1]. Inner loop /C then
                    // reads the list /sdoroot/a[1]/C and pushes /C[0], and an atom /E maps
                    // /sdoroot/a[1]/C[0]/E.
                    sourceParentPath.add(eachitem.getSourcePath() + "[" + s + "]");
                    targetParentPath.add(eachitem.getTargetPath() + "[" + s + "]");
                    targetsdo = doMapping(sourceParentPath, targetParentPath, targetsdo, sourcesdo, eachitem.getMappings());

                    sourceParentPath.remove(sourceParentPath.size() - 1);
                    targetParentPath.remove(targetParentPath.size() - 1);
                    // The child count is read before recursing. When eachitem.size() is zero, the
                    // for-each item is mapped as a plain value once per index, at the outer parent
                    // path, because its own segments were already popped.
                    if (eachsize == 0) {
                        atomMapping(sourceParentPath, targetParentPath, targetsdo, sourcesdo, item);
                    }
                }
            } else {
                atomMapping(sourceParentPath, targetParentPath, targetsdo, sourcesdo, item);
            }
        }
        return targetsdo;
    }

    public static void atomMapping(List<String> sourceParentPath, List<String> targetParentPath, IServiceDataObject targetsdo, IServiceDataObject sourcesdo, MappingItem item) {
        String sRealPath = item.getSourcePath();
        String tRealPath = item.getTargetPath();
        // Source paths with '(' skip prefixing here; the joined parent prefix is handed to
        // MappingEngine.prefixArgs with the expression instead. Target paths are always prefixed.
        if (sourceParentPath.size() > 0 && item.getSourcePath().indexOf("(") == -1) {
            sRealPath = linkPath(sourceParentPath, sRealPath);
        }
        if (targetParentPath.size() > 0) {
            tRealPath = linkPath(targetParentPath, tRealPath);
        }
        // A source path containing "(" is treated as a function expression and evaluated by evaluate
        // instead of read directly.
        if (item.getSourcePath().indexOf("(") == -1) {
            targetsdo.set(tRealPath, sourcesdo.get(sRealPath));
        } else {
            targetsdo.set(tRealPath, evaluate(MappingEngine.prefixArgs(sRealPath, linkPath(sourceParentPath, "")), sourcesdo));

        }
    }

    /**
     * Joins segments with no separator, so each segment and curPath must carry its own leading
     * '/'. For example, /sdoroot/a[0] and /C[1] with /E give /sdoroot/a[0]/C[1]/E. An empty list
     * returns curPath unchanged.
     */
    public static String linkPath(List<String> paths, String curPath) {
        int size = paths.size();
        if (size > 0) {
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < size; i++) {
                sb.append(paths.get(i));
            }
            sb.append(curPath);
            return sb.toString();

        } else {
            return curPath;
        }
    }

    // Evaluates a nested function expression such as f(a,g(b)) and returns the outermost result.
    public static Object evaluate(String ss, IServiceDataObject sdo) {
        // Each function counts its arguments in popcount. At its ')', exactly that many are
        // popped, in reverse order into params, and the call result is pushed as an argument of
        // the enclosing function.
        Stack<Function> function = new Stack<Function>();
        Stack<Object> param = new Stack<Object>();
        int startIndex = 0;
        for (int i = 0; i < ss.length(); i++) {
            if (ss.charAt(i) == '(') {
                function.push(new Function(ss.substring(startIndex, i), sdo));

                startIndex = i + 1;
            } else if (ss.charAt(i) == ',') {
                param.push(ss.substring(startIndex, i));
                // The character after a comma is skipped without being examined, so an argument
                // cannot begin with '(', ',' or ')'.
                i++;
                startIndex = i;
                function.peek().addPopcount();
            } else if (ss.charAt(i) == ')') {
                String p = ss.substring(startIndex, i);
                // After a nested call, the text before ')' is ')' or empty, so no extra argument
                // is pushed. Trace f(a,g(b)): a is pushed at the comma, g(b) is called and counted
                // for f, then f gets a and g's result.
                if (!p.equals(")") && !p.equals("")) {
                    param.push(p);
                    function.peek().addPopcount();
                }
                Function f = function.pop();
                int popcount = f.getPopcount();
                Object[] params = new Object[popcount];
                for (int j = popcount - 1; j >= 0; j--) {
                    Object pname = param.pop();
                    params[j] = pname;
                }
                f.setParams(params);
                param.push(f.callMethod());

                if (!function.isEmpty()) {
                    function.peek().addPopcount();

                    // Reached only while an outer function is open, so a further ')' still follows
                    // and i + 1 stays in range. startIndex then skips the comma, or points at the
                    // ')' that the check above ignores.
                    if (ss.charAt(i + 1) == ',') {
                        i += 2;
                        startIndex = i;

                    }
                    if (ss.charAt(i + 1) == ')') {
                        startIndex = i;
                    }
                }
            }
        }

        // The one value left on the stack is the outermost call's result.
        Object obj = param.pop();

        return obj;

    }

    /**
     * Same parsing as evaluate but without collecting arguments: each InitFunction is called once as
     * its ")" is reached, innermost first.
     */
    public static void doInit(String ss) {
        Stack<InitFunction> function = new Stack<InitFunction>();
        int startIndex = 0;
        for (int i = 0; i < ss.length(); i++) {
            if (ss.charAt(i) == '(') {
                function.push(new InitFunction(ss.substring(startIndex, i)));
                startIndex = i + 1;
            } else if (ss.charAt(i) == ',') {
                i++;
                startIndex = i;
                function.peek().addPopcount();
            } else if (ss.charAt(i) == ')') {
                String p = ss.substring(startIndex, i);
                if (!p.equals(")") && !p.equals("")) {
                    function.peek().addPopcount();
                }
                InitFunction f = function.pop();
                System.out.println(f.getName() + "[]");
                f.callMethod();

                if (!function.isEmpty()) {
                    function.peek().addPopcount();

                    if (ss.charAt(i + 1) == ',') {
                        i += 2;
                        startIndex = i;

                    }
                    if (ss.charAt(i + 1) == ')') {
                        startIndex = i;
                    }
                }
            }
        }

    }
}
