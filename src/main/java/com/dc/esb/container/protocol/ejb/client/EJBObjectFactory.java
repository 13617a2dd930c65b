package com.dc.esb.container.protocol.ejb.client;

import java.lang.reflect.Method;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.rmi.PortableRemoteObject;

/**
 * Looks the EJB home up at a naming endpoint and creates the remote object through the home's
 * no-argument create().
 */
public class EJBObjectFactory {

    public static Object createStub(NamingEndpoint endpoint, Class ejbInterface) throws Exception {
        Hashtable<String, String> env = new Hashtable<String, String>();
        // Without "#" in the endpoint text the provider URL is null, so the context uses the
        // default naming provider of the JNDI environment.
        if (endpoint.getProviderUrl() != null) {
            env.put(Context.PROVIDER_URL, endpoint.getProviderUrl());
        }
        InitialContext ctx = new InitialContext(env);
        try {
            Object home = ctx.lookup(endpoint.getJndiName());
            // The home's interface is not known here, so create() is found by reflection; a home
            // with no public no-argument create() throws NoSuchMethodException.
            Method create = home.getClass().getMethod("create");
            Object stub = create.invoke(home);
            return PortableRemoteObject.narrow(stub, ejbInterface);
        } finally {
            // Closing in finally releases the naming context even when the lookup, create() or
            // narrow fails.
            ctx.close();
        }
    }
}
