/*
 * Checked exception for invalid thread-pool settings, with a fixed message and an optional cause.
 */
package com.dc.esb.container.adaptor.resource;

/**
 * 线程池配置异常.
 */
public class ThreadPoolConfigException extends Exception {


	public ThreadPoolConfigException() {
		super("ThreadPool configuration is invalid! ");

	}

	public  ThreadPoolConfigException(Throwable e) {
		super("ThreadPool configuration is invalid!", e);

	}
}
