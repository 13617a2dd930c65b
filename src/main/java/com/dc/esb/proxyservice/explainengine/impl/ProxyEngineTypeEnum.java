/*
 * Engine modes written in lower case so they match the lowercased "proxyEngineType" setting.
 */
package com.dc.esb.proxyservice.explainengine.impl;

public enum ProxyEngineTypeEnum {
    synengine, asynengine, precompile
}
