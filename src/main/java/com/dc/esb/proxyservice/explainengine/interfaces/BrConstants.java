/*
 * Holds configuration key names, implicitly public static final, for the precompile flag, the
 * engine type and JMX environment settings.
 */
package com.dc.esb.proxyservice.explainengine.interfaces;

public interface BrConstants {
    String PRE_COMPILE_ENABLED = "SimpleProxyEngine.preCompileEnabled";

    String PROXY_ENGINE_TYPE = "proxyEngineType";

    String ENV_JMX_AUTHENTICATOR = "jmx.authenticator";

    String ENV_JMX_SERVER_HOST = "java.rmi.server.hostname";
}
