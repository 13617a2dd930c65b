/*
 * Plain stand-in for WebLogic's naming client (the application server is not rebuilt and no
 * registry serves its client): the EJB adapter's t3://host:port naming is handed to the Java RMI
 * registry listening at the same host and port, through the JDK's RMI registry context.
 */
package weblogic.jndi;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.naming.spi.InitialContextFactory;

public class WLInitialContextFactory implements InitialContextFactory {

    public Context getInitialContext(Hashtable<?, ?> environment) throws NamingException {
        Hashtable<Object, Object> rmi = new Hashtable<Object, Object>(environment);
        String url = String.valueOf(environment.get(Context.PROVIDER_URL));
        rmi.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.rmi.registry.RegistryContextFactory");
        rmi.put(Context.PROVIDER_URL, "rmi://" + url.substring(url.indexOf("://") + 3));
        return new InitialContext(rmi);
    }
}
