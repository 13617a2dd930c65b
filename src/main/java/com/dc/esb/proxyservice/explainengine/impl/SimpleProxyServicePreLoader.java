/*
 * Provides a preloader for the simple proxy-service engine whose preload step does nothing and
 * throws nothing.
 */
package com.dc.esb.proxyservice.explainengine.impl;

import com.dc.esb.container.ConfigException;
import com.dc.esb.container.launcher.preload.impl.AbstractPreLoader;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;

public class SimpleProxyServicePreLoader extends AbstractPreLoader {

    private static final MyLog log = MyLogHelper.getFactory().getLog(SimpleProxyServicePreLoader.class);

    public void preload() throws ConfigException {

    }

}
