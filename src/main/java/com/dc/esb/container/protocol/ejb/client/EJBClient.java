package com.dc.esb.container.protocol.ejb.client;

import com.dc.esb.container.exception.management.ExceptionHelper;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.protocol.ejb.EJBProtocolConfig;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.rmi.NoSuchObjectException;
import java.rmi.RemoteException;
import java.util.Properties;

import javax.ejb.EJBHome;
import javax.ejb.EJBObject;
import javax.naming.InitialContext;
import javax.rmi.CORBA.Util;
import javax.rmi.PortableRemoteObject;

import org.apache.tuscany.sca.binding.ejb.corba.Java2IDLUtil;
import org.omg.CORBA.ORB;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.portable.ApplicationException;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.RemarshalException;
import org.omg.CORBA.portable.ServantObject;
import org.omg.CORBA_2_3.portable.InputStream;
import org.omg.CORBA_2_3.portable.OutputStream;

public class EJBClient {
    private static final MyLog log = MyLogHelper.getFactory().getLog(EJBClient.class);
    private EJBProtocolConfig config;
    /**
     * Object that receives the business call: the bean from the home's create on T3, or the stub
     * from EJBObjectFactory on IIOP.
     */
    private Object ejbStub;
    /**
     * Remote interface loaded by startIIOP and left untouched on the T3 path; it supplies the
     * method signature for remote CORBA calls and the fallback type for local ones.
     */
    private Class ejbInterface;

    //T3协议调用EJB，实际代码由MethodName决定
    private Method mtd;
    private String uri;

    public EJBClient(EJBProtocolConfig config) {
        this.config = config;
    }

    /**
     * Returns true when the chosen transport's setup finished without an exception; a null URI
     * falls through to IIOP.
     */
    public boolean start() {
        uri = config.getCommonConfig().getUri();
        if (log.isDebugEnabled()) {
            log.debug("ejbBindingConfig.getUri()==" + uri);
        }
        if (uri != null && uri.startsWith("t3://")) {
            return startT3();
        }
        return startIIOP();
    }

    /**
     * Principal and credentials are added only when non-empty. The looked-up home is narrowed to
     * the configured remote interface class, its no-argument create is called reflectively, and
     * the first stub method whose name equals the configured name is kept in mtd. Returns true
     * even when no name matched, leaving mtd unchanged.
     */
    private boolean startT3() {
        try {
            final Properties props = new Properties();
            props.setProperty("java.naming.factory.initial", "weblogic.jndi.WLInitialContextFactory");
            props.setProperty("java.naming.provider.url", uri);
            String principal = config.getCommonConfig().getUsername();
            if (principal != null && !"".equals(principal)) {
                props.setProperty("java.naming.security.principal", principal);
            }
            String credentials = config.getCommonConfig().getPassword();
            if (credentials != null && !"".equals(credentials)) {
                props.setProperty("java.naming.security.credentials", credentials);
            }
            String JNDI = config.getCommonConfig().getJNDI();
            String rhome = config.getCommonConfig().getRemoteInterface();
            String method = config.getCommonConfig().getMethodName();

            final InitialContext ctx = new InitialContext(props);
            final Object obj = ctx.lookup(JNDI);
            EJBHome home = (EJBHome) PortableRemoteObject.narrow(obj, Class.forName(rhome));
            Method createMethod = home.getClass().getMethod("create", null);
            ejbStub = createMethod.invoke(home, null);
            //获取Remote接口上的目标方法，主要用来获知参数类型，传参时使用
            Method[] methods = ejbStub.getClass().getMethods();
            if (methods == null || methods.length <= 0) {
                return true;
            }
            // Only names are compared, so among overloads the first one returned by getMethods
            // wins, and its parameters decide what arguments invokeT3 may pass.
            for (Method m : methods) {
                if (m.getName().equals(method)) {
                    mtd = m;
                    return true;
                }
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    private boolean startIIOP() {
        // The endpoint string joins URI and JNDI name with '#': a URI "U" and JNDI name "J" give
        // "U#J". The interface comes from the thread context class loader; a missing class or a
        // failed stub creation returns false.
        NamingEndpoint namingEndpoint = new NamingEndpoint(uri + "#" + config.getCommonConfig().getJNDI());
        String calssname = config.getCommonConfig().getRemoteInterface();
        try {
            ejbInterface = Thread.currentThread().getContextClassLoader().loadClass(calssname);
            ejbStub = EJBObjectFactory.createStub(namingEndpoint, ejbInterface);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Arguments are passed positionally to the target method.
     */
    public Object invoke(Object[] args) throws IOException {
        if (uri != null && uri.startsWith("t3://")) {
            return invokeT3(args);
        }
        return invokeIIOP(args);
    }

    private Object invokeIIOP(Object[] args) throws IOException {
        return invokeIIOP(args, false);
    }

    // retried: whether the stub has already been rebuilt once for this call
    private Object invokeIIOP(Object[] args, boolean retried) throws IOException {
        Object response = null;
        try {
            String methodName = config.getCommonConfig().getMethodName();
            if (ejbStub instanceof ObjectImpl) {
                ObjectImpl objectImpl = (ObjectImpl) ejbStub;
                // The local route is taken only when no security manager is installed and the ORB
                // reports the object as co-located.
                if (System.getSecurityManager() == null && objectImpl._is_local()) {
                    //if the interface is in the same process as the caller and no security manager is present, use the local optimization
                    response = invokeLocalCORBACall(objectImpl, methodName, args);
                } else {
                    response = invokeRemoteCORBACall(objectImpl, methodName, args);
                }
            } else {
                JavaReflectionAdapter reflectionAdapter =
                        JavaReflectionAdapter.createJavaReflectionAdapter(ejbStub.getClass());
                try {
                    Method method = reflectionAdapter.getMethod(methodName);
                    response = method.invoke(ejbStub, args);
                } catch (InvocationTargetException e) {
                    // The bean's own exception is rethrown inside a RuntimeException, so it
                    // reaches the caller as an IOException and never triggers the rebuild.
                    Throwable t = e.getTargetException();
                    throw new RuntimeException(t);
                }
            }
            return response;
        } catch (NoSuchObjectException e) {
            if (!retried) {
                return rebuildIIOP(args);
            }
            throw new IOException(ExceptionHelper.fullPrintException(e));
        } catch (Exception e) {
            throw new IOException(ExceptionHelper.fullPrintException(e));
        } catch (Throwable e) {
            throw new IOException(ExceptionHelper.fullPrintException(e));
        }
    }

    /**
     * The result of startIIOP is ignored; the retry uses whatever stub ejbStub holds afterwards.
     */
    private Object rebuildIIOP(Object[] args) throws IOException {
        startIIOP();
        return invokeIIOP(args, true);
    }

    /**
     * Uses the stub and method found by startT3; any failure, including the bean's exception
     * wrapped in InvocationTargetException, becomes an IOException.
     */
    private Object invokeT3(Object[] args) throws IOException {
        Object result = null;
        try {
            result = mtd.invoke(ejbStub, args);
            return result;
        } catch (Exception e) {
            throw new IOException(ExceptionHelper.fullPrintException(e));
        }
    }

    /**
     * Derives an interface name from an RMI-IIOP stub class name by removing an "org.omg.stub."
     * package prefix and the "_"…"_Stub" wrapping. Example: "org.omg.stub.com.x._Foo_Stub" becomes
     * "com.x.Foo"; a name without a dot leaves packageName null and returns only the stripped type
     * name.
     */
    private static String getInterface(String stubName) {
        int index = stubName.lastIndexOf('.');
        String packageName = null;
        String typeName = stubName;

        if (index != -1) {
            packageName = stubName.substring(0, index);
            if (packageName.startsWith("org.omg.stub.")) {
                packageName = packageName.substring("org.omg.stub.".length());
            }
            typeName = stubName.substring(index + 1);
        }

        // Strip off the leading "_" and "_Stub" 
        if (typeName.startsWith("_") && typeName.endsWith("_Stub")) {
            typeName = typeName.substring(1, typeName.length() - "_Stub".length());
        }

        if (packageName != null) {
            return packageName + "." + typeName;
        }
        return typeName;
    }

    /**
     * Asks the stub for a co-located servant and falls back to a remote call when none is given.
     * Arguments and result are copied through the ORB, so caller and servant never share the same
     * objects, as with a remote call. _servant_postinvoke in finally releases the servant on every
     * exit after a successful preinvoke.
     */
    private Object invokeLocalCORBACall(ObjectImpl stub, String methodName, Object[] args)
            throws RemoteException {

        String operation = methodName;
        Class type = loadClass(getInterface(stub.getClass().getName()));
        // loadClass returns null for an unknown derived name; ejbInterface is then used, or
        // EJBObject when that is null too.
        if (type == null) {
            type = (ejbInterface != null) ? ejbInterface : EJBObject.class;
        }
        ServantObject so = stub._servant_preinvoke(operation, type);
        if (so == null) {
            // Can't get the local stub, so use the remote object
            return invokeRemoteCORBACall(stub, methodName, args);
        }

        Object[] newArgs = null;
        ORB orb = stub._orb();

        try {
            if (args != null) {
                newArgs = Util.copyObjects(args, orb);
            }
            JavaReflectionAdapter reflectionAdapter =
                    JavaReflectionAdapter.createJavaReflectionAdapter(so.servant.getClass());
            Method method = reflectionAdapter.getMethod(methodName);
            Object obj = reflectionAdapter.invoke(method, so.servant, newArgs);
            return Util.copyObject(obj, orb);
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e);
        } catch (Throwable e) {
            throw new RuntimeException(e);
        } finally {
            stub._servant_postinvoke(so);
        }
    }

    /**
     * Prints the stack trace and returns null instead of throwing when the class is not found.
     */
    private Class loadClass(String classname) {
        try {
            return Thread.currentThread().getContextClassLoader().loadClass(classname);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Marshals a CORBA request by hand: the first method of ejbInterface named methodName gives
     * the types, each argument is written with its declared parameter type, and the reply is read
     * with the declared return type. Example: for one String parameter, args[0] is written as a
     * String; args needs at least as many elements as there are parameters. ApplicationException
     * becomes RemoteException, RemarshalException restarts the whole call, and a CORBA
     * SystemException is mapped to the matching RMI exception.
     */
    private Object invokeRemoteCORBACall(ObjectImpl stub,
                                         String methodName,
                                         Object[] args) throws RemoteException {
        try {
            String operation = methodName;
            Method[] methods = ejbInterface.getMethods();
            Method methodInfo = businessMethod(methods, methodName);
            if (methodInfo == null) {
                throw new RuntimeException("Invalid Method " + methodName);
            }
            Class[] parameterTypes = null;
            Class returnType = null;

            if (methodInfo != null) {
                parameterTypes = methodInfo.getParameterTypes();
                returnType = methodInfo.getReturnType();
            } else {
                Class<?>[] types = methodInfo.getParameterTypes();
                if (args != null && types.length != args.length) {
                    throw new RuntimeException("The argument list doesn't match the method signature of " + methodName);
                }
                parameterTypes = new Class[types.length];
                for (int i = 0; i < types.length; i++) {
                    parameterTypes[i] = types[i];
                }
                returnType = methodInfo.getReturnType();
            }

            InputStream in = null;
            try {
                OutputStream out = (OutputStream) stub._request(operation, true);
                for (int i = 0; i < parameterTypes.length; i++) {
                    writeValue(out, args[i], parameterTypes[i]);
                }
                // Void methods send the request and return null without reading a reply.
                if (returnType != void.class) {
                    in = (InputStream) stub._invoke(out);
                    return readValue(in, returnType);
                } else {
                    stub._invoke(out);
                    return null;
                }
            } catch (ApplicationException ex) {
                throw new RemoteException(ex.getMessage(), ex);
            } catch (RemarshalException ex) {
                return invokeRemoteCORBACall(stub, methodName, args);
            } finally {
                // Also runs with in still null, for void methods or when the call failed before a
                // reply arrived.
                stub._releaseReply(in);
            }
        } catch (SystemException ex) {
            throw Util.mapSystemException(ex);
        }
    }

    /**
     * Linear scan returning the first name match, or null when none matches.
     */
    private Method businessMethod(Method[] methods, String bmethodName) {
        Method method = null;
        for (Method methodArray : methods) {
            if (methodArray.getName().equals(bmethodName)) {
                method = methodArray;
                break;
            }
        }
        return method;
    }

    /**
     * Encoding is driven by the declared type, not by the value's runtime class.
     */
    private void writeValue(OutputStream out, Object value, Class type) {
        Java2IDLUtil.writeObject(type, value, out);
    }

    private Object readValue(InputStream in, Class type) {
        return Java2IDLUtil.readObject(type, in);
    }
}
