/*
 * Stand-in for the old name of the JDK's JSSE provider (com.sun.net.ssl.internal.ssl.Provider, gone
 * from JDK 17): a provider under the name "SunJSSE", which the JDK has installed already, so
 * Security.addProvider leaves the providers as they are, as it did with the old class.
 */
package com.sun.net.ssl.internal.ssl;

public final class Provider extends java.security.Provider {
    private static final long serialVersionUID = 1L;

    public Provider() {
        super("SunJSSE", 1.8, "SunJSSE provider under its old class name");
    }
}
