package com.dc.esb.exceltometadata.impls.metaman.excel;

import com.dc.esb.exceltometadata.interfaces.metaman.excel.IColumn;

/**
 * One cell of a record: its text and the column type that the generator sets on it.
 */
class Column implements IColumn
{
	private String value;
	/**
	 * Zero until setColumnType is called, as the constructor takes only the value.
	 */
	private int columnType;

	Column(String value)
	{
		this.value = value;
	}

	public String getValue()
	{
		return value;
	}

	public void setColumnType(int columnType)
	{
		this.columnType = columnType;
	}

	public int getColumnType()
	{
		return columnType;
	}
}
