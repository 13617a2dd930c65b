/*
 * A cell of a struct record, with a read-only text value and a type code, from the TYPE_COLUMN
 * constants 0 to 3, that callers can set and read.
 */
package com.dc.esb.exceltometadata.interfaces.metaman.excel;

public interface IColumn {
	
	final static String STR_COLUMN_NULL = "空值";
	final static String STR_COLUMN_NULL_1 = "不用";
	final static String STR_COLUMN_STATIC = "固定值";
	final static int TYPE_COLUMN_NULL = 0;
	final static int TYPE_COLUMN_STATIC = 1;
	final static int TYPE_COLUMN_EXPR = 2;
	final static int TYPE_COLUMN_ID = 3;
	
	String getValue();

	void setColumnType(int columnType);

	int getColumnType();

}
