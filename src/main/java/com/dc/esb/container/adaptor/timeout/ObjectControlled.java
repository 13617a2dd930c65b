/*
 * Pairs a tracked object with its start time and timeout in milliseconds. Equality and hash use
 * only the wrapped object, which lets Controller.remove find an entry through a fresh wrapper.
 */
package com.dc.esb.container.adaptor.timeout;

public class ObjectControlled<T> {

	private T obj;

	private long beginT;

	private long timeout;

	public ObjectControlled(T obj) {
		this.obj = obj;
	}

	public long getBeginTime() {
		return beginT;
	}

	public void setBeginTime(long beginT) {
		// Zero means start now.
		if (beginT == 0) {
			this.beginT = System.currentTimeMillis();
		} else {
			this.beginT = beginT;
		}
	}

	public void setTimeout(long timeout) {
		this.timeout = timeout;
	}

	public T getObject() {
		return obj;
	}

	/**
	 * The check is inclusive: with beginT 1000 and timeout 500, the entry is expired at 1500.
	 */
	public boolean isTimeOut() {
		return System.currentTimeMillis() - beginT >= timeout;
	}

	public long getTimeout() {
		return timeout;
	}

	public boolean equals(Object otherObj) {
		if (otherObj != null && otherObj instanceof ObjectControlled) {
			@SuppressWarnings("unchecked")
			ObjectControlled<T> otherObjC = (ObjectControlled<T>) otherObj;
			return otherObjC.getObject().equals(obj);
		} else {
			return false;
		}
	}

	public int hashCode() {
		return obj.hashCode();
	}
}
