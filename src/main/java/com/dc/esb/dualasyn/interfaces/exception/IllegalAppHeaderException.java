/*
 * Rejects application headers that reuse the framework's reserved reply tag, sequence or target
 * location keys. All offending keys are reported in a single exception.
 */
package com.dc.esb.dualasyn.interfaces.exception;

import com.dc.esb.dualasyn.interfaces.IMessage;

import java.util.Map;

/**
 * appHeader可能被业务调用者添加相应的头信息.本框架定义以dual_为前缀的头信息.
 * 如果用户采用定义含有该前面的appHeader,则框架会抛出此异常.
 *
 */
public class IllegalAppHeaderException extends Exception {

	private IllegalAppHeaderException(String msg) {
		super("Illegal AppHeader:" + msg);
	}

	@SuppressWarnings("unchecked")
	public final static void checkAppHeaders(Map map)
			throws IllegalAppHeaderException {
		// A null map passes without any check.
		if (map == null)
			return;
		// ret collects every reserved key found. For example, a map with SEQ and TO_LOCATION set
		// gives "dual_seq,dual_to_location," with a trailing comma. A key mapped to null is not
		// counted.
		String ret = "";
		if (map.get(IMessage.REPLY_TAG) != null)
			ret += IMessage.REPLY_TAG + ",";
		if (map.get(IMessage.SEQ) != null)
			ret += IMessage.SEQ + ",";
		if (map.get(IMessage.TO_LOCATION) != null)
			ret += IMessage.TO_LOCATION + ",";

		if (ret.length() != 0)
			throw new IllegalAppHeaderException(ret);
	}
}
