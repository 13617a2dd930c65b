/*
 * Static entry point that builds a Routing wired to the RouterManager singleton and starts it with
 * the given executor; stopRouter stops the Routing built last and does nothing before any start.
 */
package com.renribex.impls.esb.router;

import com.renribex.interfaces.esb.router.IRouterManager;
import com.renribex.interfaces.esb.router.IRouting;

import java.io.IOException;
import java.util.concurrent.Executor;

import javax.jms.JMSException;
import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class RoutingFactory {
    private static IRouting routing;

    public static void startRouter(Executor executor)
            throws IOException, SAXException, ParserConfigurationException, JMSException {
        // Each call replaces the held Routing, so only the latest one can be stopped here.
        routing = new Routing();
        routing.setManager(RouterManager.getInstance());
        routing.startRouter(executor);
    }

    public static void stopRouter() {
        if (routing == null) {
            return;
        }
        routing.stopRouter();
    }

    public static IRouterManager getRouterManager() {
        // Any exception from RouterManager.getInstance is printed and rethrown as a
        // RuntimeException.
        try {
            return RouterManager.getInstance();
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException("getRouterManager error!", e);
        }
    }

}
