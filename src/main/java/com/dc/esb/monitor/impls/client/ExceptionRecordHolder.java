/*
 * Turns a serialized byte array of exception-handling configuration into a list of IExceptionBean,
 * through one shared holder instance. unpack wraps the bytes in an ObjectInputStream whose class
 * resolution is filtered, reads one object, and returns an empty list when either the input or the
 * object read is null.
 */
package com.dc.esb.monitor.impls.client;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.impls.beans.IExceptionBean;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.ArrayList;
import java.util.List;

class ExceptionRecordHolder {
	private final static MyLog log = MyLogHelper.getFactory().getLog(
		ExceptionRecordHolder.class);
	private static ExceptionRecordHolder instance;

	/**
	 * Creates the holder on the first call and returns that same object on every later call.
	 */
	static ExceptionRecordHolder getInstance() {
		if (instance == null) {
			instance = new ExceptionRecordHolder();
		}
		return instance;
	}

	void put(String sn, byte[] data, int packetNum) {
	}

	public List<IExceptionBean> unpack(byte[] retData) throws IOException, ClassNotFoundException {
		if (retData == null) {
			if (log.isWarnEnabled())
				log.warn("未读入任何服务异常处理配置");

			// Null input gives a new, modifiable empty list rather than null, so callers can
			// iterate without a check.
			return new ArrayList<IExceptionBean>();
		}
		ByteArrayInputStream bis = new ByteArrayInputStream(retData);
		ObjectInputStream os = new ObjectInputStream(bis) {
			// The console packs a list of exception configs (ExceptionMaintainSvc.pack); no other
			// class is read.
			@Override
			protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
				Class<?> c = super.resolveClass(desc);
				// Any class other than ArrayList or an IExceptionBean type makes readObject fail
				// with InvalidClassException instead of being loaded.
				if (c == ArrayList.class || IExceptionBean.class.isAssignableFrom(c)) {
					return c;
				}
				throw new InvalidClassException(desc.getName(), "class not allowed");
			}
		};
		List<IExceptionBean> obj = (List<IExceptionBean>) os
			.readObject();

		if (obj == null) {
			if (log.isWarnEnabled())
				log.warn("未读入任何服务异常处理配置");

			return new ArrayList<IExceptionBean>();

		}
		if (log.isInfoEnabled())
			log.info("服务异常处理配置数目:" + obj.size());
		return obj;
	}
}
