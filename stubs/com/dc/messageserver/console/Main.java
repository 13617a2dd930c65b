/*
 * Plain stand-in for the message server's console entry (the maker's product, served by no
 * registry): ESBStartup MOM calls it through StartMOMThread; it records its home and says so.
 */
package com.dc.messageserver.console;

public class Main {

    private static ClassLoader classLoader;

    public static void setClassLoader(ClassLoader cl) {
        classLoader = cl;
    }

    public static void main(String[] args) {
        String home = args != null && args.length > 0 ? args[0] : "";
        System.out.println("Message server stand-in started, home <" + home + ">"
                + (classLoader == null ? "" : " with the application class loader"));
    }
}
