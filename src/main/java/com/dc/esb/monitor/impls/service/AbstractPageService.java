/*
 * Collects status text in a per-instance buffer: putMessage appends an entry followed by a line
 * break, getMessage returns the collected text and starts a new buffer, and clearMessage discards
 * it without returning anything.
 */
package com.dc.esb.monitor.impls.service;

import com.dc.esb.monitor.interfaces.IPageService;

public class AbstractPageService implements IPageService {

	/* 信息缓存 */
	protected StringBuffer msg = new StringBuffer();
	/**
	 * This is static, so setNewLine changes it for every instance and subclass at once.
	 */
	protected static String newLine = "<br>";
	/**
	 * 设定换行符
	 * 
	 * @param character
	 */
	public static void setNewLine(String character) {
		newLine = character;
	}

	@Override
	public String getMessage() {
		String str = msg.toString();
		msg = new StringBuffer();
		return str;
	}

	public void  putMessage(String message) {
		if(msg == null )
			msg = new StringBuffer();
		msg.append(message);
		msg.append("<br>");
	}

	public void clearMessage() {
		msg = new StringBuffer();
	}

	public void putMessage(String message, Throwable th) {
		if(msg == null )
			msg = new StringBuffer();
		msg.append(message);
		msg.append("<br><p>");
		// th must not be null; its message is placed after the text, wrapped in paragraph tags.
		msg.append(th.getMessage());
		msg.append("<p>");
		
	}
	
}
