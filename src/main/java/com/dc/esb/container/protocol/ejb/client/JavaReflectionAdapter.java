package com.dc.esb.container.protocol.ejb.client;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/** The public methods of a class by name, kept once per class. */
public class JavaReflectionAdapter {
    /**
     * There is one adapter for each class, kept for as long as this map lives; it is a plain
     * HashMap, so every access goes through the synchronized factory.
     */
    private static final Map<Class, JavaReflectionAdapter> adapters = new HashMap<Class, JavaReflectionAdapter>();

    private final Class clazz;
    private final Map<String, Method> methods = new HashMap<String, Method>();

    private JavaReflectionAdapter(Class clazz) {
        this.clazz = clazz;
        for (Method method : clazz.getMethods()) {
            // Only the first method of each name that getMethods() returns is kept. Overloads
            // share a name, and the order of getMethods() is not specified, so which overload is
            // kept is not fixed.
            if (!methods.containsKey(method.getName())) {
                methods.put(method.getName(), method);
            }
        }
    }

    public static synchronized JavaReflectionAdapter createJavaReflectionAdapter(Class clazz) {
        JavaReflectionAdapter adapter = adapters.get(clazz);
        if (adapter == null) {
            adapter = new JavaReflectionAdapter(clazz);
            adapters.put(clazz, adapter);
        }
        return adapter;
    }

    public Method getMethod(String name) throws NoSuchMethodException {
        Method method = methods.get(name);
        if (method == null) {
            // The message names the class and the method, e.g. "java.lang.String.foo".
            throw new NoSuchMethodException(clazz.getName() + "." + name);
        }
        return method;
    }

    public Object invoke(Method method, Object target, Object[] args)
            throws InvocationTargetException, IllegalAccessException {
        return method.invoke(target, args);
    }
}
