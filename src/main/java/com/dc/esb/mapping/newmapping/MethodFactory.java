/*
 * Keeps one shared instance per registered class and its public methods. Callers can look up a
 * Method by the key className.methodName, and the object to call it on by className. init fills
 * the registry from a resource listing classes. The addObject variants register an instance that
 * is passed in, built from a Class, or loaded by name, and removeObject drops both kinds of entry.
 */
package com.dc.esb.mapping.newmapping;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class MethodFactory {
    static Map<String, Object> objs = new HashMap<String, Object>();
    static Map<String, Method> methods = new HashMap<String, Method>();

    public static Method getMethod(String name) {
        return methods.get(name);
    }

    public static Object getObjectInstance(String className) {
        return objs.get(className);
    }

    public static synchronized void addObject(Object obj) {
        Class cls = obj.getClass();
        String className = cls.getName();
        objs.put(className, obj);
        Method[] ms = obj.getClass().getMethods();
        for (int i = 0; i < ms.length; i++) {
            // Keys carry only the method name, so overloads share a key and the last one returned
            // by getMethods wins. Inherited public methods such as toString are registered too.
            // For class p.Fn with method upper, the key is p.Fn.upper.
            String methodName = className + "." + ms[i].getName();
            methods.put(methodName, ms[i]);
        }
    }

    public static synchronized void addObject(Class cls) throws InstantiationException, IllegalAccessException {
        String className = cls.getName();
        Object obj = cls.newInstance();
        objs.put(className, obj);
        Method[] ms = obj.getClass().getMethods();
        for (int i = 0; i < ms.length; i++) {
            String methodName = className + "." + ms[i].getName();
            methods.put(methodName, ms[i]);
        }
    }

    public static synchronized void addObject(String className) throws InstantiationException, IllegalAccessException, ClassNotFoundException {
        Class c = MethodFactory.class;
        Class cls = Class.forName(className);
        Object obj = cls.newInstance();
        // The instance is constructed before this check and is discarded when the class name is
        // already registered.
        if (!objs.containsKey(className)) {
            objs.put(className, obj);
            Method[] ms = obj.getClass().getMethods();
            for (int i = 0; i < ms.length; i++) {
                String methodName = className + "." + ms[i].getName();
                methods.put(methodName, ms[i]);
            }
        }
    }

    public static synchronized void removeObject(String name) {
        Object obj = objs.remove(name);
        Class cls = obj.getClass();
        String className = cls.getName();
        Method[] ms = obj.getClass().getMethods();
        for (int i = 0; i < ms.length; i++) {
            String methodName = className + "." + ms[i].getName();
            methods.remove(methodName);
        }
    }

    public static void init() {
        // FunctionObjects is resolved relative to this class and must hold one fully qualified
        // class name per line, each with a public no-argument constructor. The first failure ends
        // the loop, and classes registered before it stay registered.
        BufferedReader reader = new BufferedReader(new InputStreamReader(MethodFactory.class.getResourceAsStream("FunctionObjects")));

        String line = null;
        try {
            while ((line = reader.readLine()) != null) {
                Class cls = Class.forName(line);
                addObject(cls);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }
}
