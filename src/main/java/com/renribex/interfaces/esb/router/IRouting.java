/*
 * Lifecycle contract for the router: a manager is supplied through setManager, startRouter
 * receives the Executor used for listener threads, and stopRouter shuts the router down.
 */
package com.renribex.interfaces.esb.router;

import java.io.IOException;
import java.util.concurrent.Executor;

import javax.jms.JMSException;

/**
 * 功能描述：接入方服务路由接口
 * 
 */
public interface IRouting {

	public abstract void startRouter(Executor listenerThreadPool) throws IOException, JMSException;

	public abstract void setManager(IRouterManager manager);

    public abstract void stopRouter();
}
