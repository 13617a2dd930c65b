/*
 * Pairs a value with a type code so it can later be bound to a JDBC PreparedStatement; being
 * Serializable, it can be serialized as long as its value can.
 */
package com.dc.esb.journallog;

import java.io.Serializable;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;

public class PsParameter implements Serializable{

	private static final long serialVersionUID = -5073213027749051611L;
	
	/**
	 * Type codes that select the setter in setParameter; the value must be of the class that
	 * setter casts to.
	 */
	public static final int INT       = 0;
	public static final int FLOAL     = 1;
	public static final int DOUBLE    = 2;
	public static final int STRING    = 3;
	public static final int BLOB      = 4;
	public static final int CLOB      = 5;
	public static final int TIMESTAMP = 6;

	private Object value;
	private int type = -1;
	
	public PsParameter(Object value, int type) {
		this.value = value;
		this.type = type;
	}

	public Object getValue() {
		return value;
	}

	public int getType() {
		return type;
	}
	
	/**
	 * A value of the wrong class throws ClassCastException, and a null INT, FLOAL or DOUBLE value
	 * throws NullPointerException on unboxing. CLOB is bound with setBytes exactly like BLOB, and
	 * an unknown code binds nothing at this index.
	 */
	public void setParameter(PreparedStatement pstmt, int index) throws SQLException {
		
		switch (type) {
		case INT:
			pstmt.setInt(index, (Integer)value);
			break;
		case FLOAL:
			pstmt.setFloat(index, (Float)value);
			break;
		case DOUBLE:
			pstmt.setDouble(index, (Double)value);
			break;	
		case STRING:
			pstmt.setString(index, (String)value);
			break;
		case BLOB:
			pstmt.setBytes(index, (byte[])value);
			break;
		case CLOB:
			pstmt.setBytes(index, (byte[])value);
			break;
		case TIMESTAMP:
			pstmt.setTimestamp(index, (Timestamp)value);
			break;
		default:
			break;
		}
	}
	
}
