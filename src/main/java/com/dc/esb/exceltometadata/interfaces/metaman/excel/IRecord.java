/*
 * A row of a struct, made of indexed cells, the column model it was read with, and child rows that
 * form a tree. Indexes 2 and 3 each carry two names.
 */
package com.dc.esb.exceltometadata.interfaces.metaman.excel;

import java.util.List;

public interface IRecord {
	/* Excel列的位置 */
	final static int ENGLISH_NAME = 0;
	final static int CHINESE_NAME = 1;
	final static int DATA_TYPE_LENGTH = 2;
	final static int DATA_TYPE = 2;
	final static int DATA_LENGTH = 3;
	final static int NOTES = 3;
	final static int NULLABLE = 4;

	IColumn getColumn(int index);

	List<String> getRecordModel();

	void addChild(IRecord child);

	List<IRecord> getChildren();

}
