/*
 * Plain stand-in for the message server's console entry (the maker's product, served by no
 * registry): ESBStartup MOM calls it through StartMOMThread with the MOM home. It starts the
 * message server (ServerManager) from the home's conf/messageserver.xml, the file name the
 * dual-async node gives the message server's configuration. Run as its own program (no host has
 * handed it a class loader) it serves until the JVM is stopped, and a failed start ends the JVM
 * with status 1; under StartMOMThread it returns once the server is started.
 */
package com.dc.messageserver.console;

import com.dc.messageserver.core.impl.ServerManager;
import com.dc.messageserver.core.impl.config.ConnectorBean;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

public class Main {

    private static ClassLoader classLoader;

    private static boolean hosted;

    public static void setClassLoader(ClassLoader cl) {
        classLoader = cl;
        hosted = true;
    }

    public static void main(String[] args) {
        String home = args != null && args.length > 0 ? args[0] : "";
        File file = new File(home, "conf" + File.separator + "messageserver.xml");
        try {
            InputStream in = new FileInputStream(file);
            try {
                ServerManager.instance(in, null, null, null).start();
            } finally {
                in.close();
            }
            ConnectorBean connector = ServerManager.getBrokerBean().getAdminConnector();
            System.out.println("Message server started on " + connector.getProtocol() + "://"
                    + connector.getHost() + ":" + connector.getPort() + ", home <" + home + ">");
        } catch (Exception e) {
            System.out.println("Message server not started from <" + file + ">");
            e.printStackTrace();
            if (!hosted) {
                System.exit(1);
            }
            return;
        }
        while (!hosted) {
            try {
                Thread.sleep(Long.MAX_VALUE);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
