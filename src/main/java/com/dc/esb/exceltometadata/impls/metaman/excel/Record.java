/*
 * Holds one spreadsheet row as a list of Column objects tied to a shared list of column names,
 * plus optional child records. Columns are built one per model name, so column index i matches
 * model entry i.
 */
package com.dc.esb.exceltometadata.impls.metaman.excel;

import com.dc.esb.exceltometadata.interfaces.metaman.excel.IColumn;
import com.dc.esb.exceltometadata.interfaces.metaman.excel.IRecord;

import java.util.ArrayList;
import java.util.List;

class Record implements IRecord
{
	private List<IColumn> columns = new ArrayList<IColumn>();
	private List<String> recordModel;
	private List<IRecord> children = new ArrayList<IRecord>();

	Record(List<String> recordModel, List<String> cols)
	{
		this.recordModel = recordModel;
		for (int i=0; i<recordModel.size(); ++i)
		{
			// Rows shorter than the model are padded with empty values; extra values past the
			// model are dropped.
			columns.add(new Column( cols.size() > i ? cols.get(i) : ""));
		}
	}

	Record(List<String> recordModel, List<String> cols, List<Integer> type)
	{
		this.recordModel = recordModel;
		for (int i=0; i<recordModel.size(); ++i)
		{
			Column col = new Column( cols.size() > i ? cols.get(i) : "");
			// The type list must have an entry for every model position, or get throws.
			col.setColumnType(type.get(i).intValue());
			columns.add(col);
		}
	}
	
	public IColumn getColumn(int index)
	{
		return columns.get(index);
	}

	public List<String> getRecordModel()
	{
		// Returns the list given to the constructor, which may be shared with other records.
		return recordModel;
	}

	public void addChild(IRecord child)
	{
		this.children.add(child);
	}

	public List<IRecord> getChildren()
	{
		return this.children;
	}
}
