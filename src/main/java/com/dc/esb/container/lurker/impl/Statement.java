/*
 * Statement carries one command as three integer codes (status, action, object), an expression
 * string and an optional message. It is Serializable, so it can travel as one object.
 * StatementFactory fills it in through the package-private constructors. toString lays the fields
 * out as a labelled text block for logs or the console.
 */
package com.dc.esb.container.lurker.impl;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.io.Serializable;

public class Statement implements Serializable {
	
	/**
	 * Status codes use 1–3, action codes 11–15 and object codes 111–115, so a code of one kind
	 * never equals a code of another kind.
	 */
	public static final int REQ_STATUS = 1;
	
	public static final int RESP_STATUS = 2;
	
	public static final int ERR_STATUS = 3;
	
	public static final int ADD_ACTION = 11;
	
	public static final int DEL_ACTION = 12;
	
	public static final int MOD_ACTION = 13;
	
	public static final int START_ACTION = 14;
	
	public static final int STOP_ACTION = 15;
	
	public static final int SERVICE_OBJECT = 111;
	
	public static final int CONTRIBUTION_OBJECT = 112;
	
	public static final int CHANNEL_OBJECT = 113;
	
	public static final int FLOW_OBJECT = 114;
	
	public static final int DYN_SERVICE_OBJECT = 115;
	
	private String message = null;
	
	private int status;
	
	private int object;

	private int action;

	private String expression;

	/**
	 * Both constructors are package-private, so code outside this package cannot call them. This
	 * one leaves status, action and object at 0, which matches no constant, and leaves expression
	 * null.
	 */
	Statement() {
	}
	
	Statement(int status, int action, int object, String expression) {
		this.setStatus(status);
		this.setAction(action);
		this.setObject(object);
		this.setExpression(expression);
	}

	public void setStatus(int status) {
		this.status = status;
	}
	
	public int getStatus() {
		return this.status;
	}

	public int getAction() {
		return this.action;
	}
	
	public void setAction(int action) {
		this.action = action;
	}
	
	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public int getObject() {
		return object;
	}

	public void setObject(int object) {
		this.object = object;
	}

	public String getExpression() {
		return expression;
	}

	public void setExpression(String expression) {
		this.expression = expression;
	}

	public String toString() {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		PrintWriter pw = new PrintWriter(baos);
		// The block starts with an empty line so it stands apart from whatever was printed before
		// it.
		pw.println();
		String label = "";
		// %21s right-aligns the nine-letter title in 21 columns, which puts it near the middle of
		// the 34-dash rule below.
		pw.printf("%21s\n", "STATEMENT");
		pw.println("----------------------------------");		
		
		switch(this.getStatus()) {
		case REQ_STATUS:
			label = "REQUEST";
			break;
		case RESP_STATUS:
			label = "RESPONSE";
			break;
		case ERR_STATUS:
			label = "ERROR";
			break;
		}
		// Each row right-aligns the key in 15 columns and pads the value to 15, so the STATUS key
		// gets nine leading spaces and every '=' lines up.
		pw.printf("%15s = %-15s\n", "STATUS", label);
		
		switch(this.getAction()) {
		case START_ACTION:
			label = "START";
			break;
		case ADD_ACTION:
			label = "ADD";
			break;
		case MOD_ACTION:
			break;
		case DEL_ACTION:
			label = "DELETE";
			break;
		case STOP_ACTION:
			label = "STOP";
		}
		pw.printf("%15s = %-15s\n", "ACTION", label);
		
		switch(this.getObject()) {
		case SERVICE_OBJECT:
			label = "SERVICE";
			break;
		case CONTRIBUTION_OBJECT:
			label = "CONTRIBUTION";
			break;
		case FLOW_OBJECT:
			label = "FLOW";
			break;
		}
		pw.printf("%15s = %-15s\n", "OBJECT", label);
		pw.printf("%15s = %-15s\n", "EXPRESSION", this.getExpression());		
		// String fields that were never set are printed by printf as the text null.
		pw.printf("%15s = %-15s\n", "MESSAGE", this.getMessage());
		
		// PrintWriter buffers its output, so without this flush the byte stream could still be
		// empty or partly filled when it is read on the next line.
		pw.flush();
		String str = new String(baos.toByteArray());
		pw.close();
		return str;
	}
	
	public static void main(String[] args) {
		// Builds a sample add-contribution request and prints its formatted form.
		Statement s = StatementFactory.newAddContributionStatement("E:\\user01\\aaa\\get#BASE");
		System.out.println(s.toString());
	}
}
