/*
 * Picks the proxy engine implementation from the "proxyEngineType" setting, with "synEngine" as
 * the default. One engine is cached per proxy name, and the cached engine keeps the type that was
 * configured when it was created until it is removed.
 */
package com.dc.esb.proxyservice.explainengine.impl;

import com.dc.esb.proxyservice.explainengine.interfaces.ISimpleProxyEngine;
import com.renribex.impls.esb.ESBConfig;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ProxyEngineFactory {

    /**
     * A ConcurrentHashMap lets lookups run without taking the class lock.
     */
    private static Map<String, ISimpleProxyEngine> proxyEngineCach = new ConcurrentHashMap<String, ISimpleProxyEngine>();

    public static ProxyEngineTypeEnum getProxyEngineMode() {
        String engineType = ESBConfig.getConfig().getProperty("proxyEngineType", "synEngine");
        // The value is lowercased to match the enum names, so "asynEngine" becomes asynengine. A
        // name matching no constant makes valueOf throw IllegalArgumentException.
        return ProxyEngineTypeEnum.valueOf(engineType.toLowerCase());
    }

    /**
     * Builds a new engine on every call, with no caching.
     */
    public static ISimpleProxyEngine getProxyEngineFactory(String proxyName)
            throws ProxyException {
        switch (getProxyEngineMode()) {
            case synengine:
                return new SimpleProxyEngine(proxyName);
            case asynengine:
                return new SimpleAsynProxyEngine(proxyName);
            case precompile:
                return newPreCompileProxyEngine(proxyName);
            default:
                throw new ProxyException(
                        "未知的引擎类型! 请检查mxsd_process.properties文件中 ‘proxyEngineType’ 属性配置。目前只支持{synEngine, asynEngine, preCompile} 三种类型。");
        }
    }

    /**
     * The second lookup inside the lock stops two threads that both missed from creating and
     * storing separate engines for the same name.
     */
    public static ISimpleProxyEngine getProxyEngine(String proxyName)
            throws ProxyException {
        ISimpleProxyEngine proxyEngine = proxyEngineCach.get(proxyName);
        if (proxyEngine == null) {
            synchronized (ProxyEngineFactory.class) {
                proxyEngine = proxyEngineCach.get(proxyName);
                if (proxyEngine == null) {
                    proxyEngine = getProxyEngineFactory(proxyName);
                    proxyEngineCach.put(proxyName, proxyEngine);
                }
            }
        }
        return proxyEngine;
    }

    /**
     * The next getProxyEngine for this name builds a fresh engine using the current setting.
     */
    public static void removeProxyEngine(String proxyName) {
        proxyEngineCach.remove(proxyName);
    }

    public static ISimpleProxyEngine newPreCompileProxyEngine(String proxyName)
            throws ProxyException {
        return new PreCompileProxyEngine(proxyName);
    }
}
