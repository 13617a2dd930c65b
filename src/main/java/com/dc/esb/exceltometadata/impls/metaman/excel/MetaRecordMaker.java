/*
 * Rebuilds spreadsheet records into a fixed property layout for the structure writers. The
 * constructor maps the first input record's column names to property names and makes sure length
 * and scale slots exist. makeARecord splits combined cells such as "double(16,2)" or "16,2" into
 * separate type, length and scale values. It also copies each column's type as set earlier by
 * MetaDataGenerator.
 */
package com.dc.esb.exceltometadata.impls.metaman.excel;

import com.dc.esb.exceltometadata.interfaces.metaman.excel.IColumnMap;
import com.dc.esb.exceltometadata.interfaces.metaman.excel.IRecord;
import com.dc.esb.exceltometadata.interfaces.metaman.excel.IStruct;

import java.util.ArrayList;
import java.util.List;

public class MetaRecordMaker
{
	/**
	 * Shared by every record this maker builds, so they all report the same model list.
	 */
	private List<String> recordModel = new ArrayList<String>();
	private IColumnMap colMap;
	
	MetaRecordMaker(IStruct struct, IColumnMap colMap)
	{
		this.colMap = colMap;
		
		// Requires at least one input row; an empty input list throws.
		List<String> orgModel = struct.getInput().get(0).getRecordModel();
		for (int i=0; i<orgModel.size(); ++i)
		{
			String colName = orgModel.get(i);
			String mapName = colMap.mapColNameToPropName(colName);
			recordModel.add(mapName);
		}
		// Appended slots line up with the precision and scale values makeARecord appends, in that
		// order.
		if (!recordModel.contains("length"))
		{
			recordModel.add("length");
		}		
		if (!recordModel.contains("scale"))
		{
			recordModel.add("scale");
		}
	}
	
	IRecord makeARecord(IRecord r)
	{
		List<String> rModel = r.getRecordModel();
		ArrayList<String> cols = new ArrayList<String>();
		ArrayList<Integer> types = new ArrayList<Integer>();
		String precision = "";
		String scale = "";
		boolean hasLength = false;
		boolean hasScale = false;
		
		for (int i=0; i<rModel.size(); ++i)
		{
			String colName =  rModel.get(i);
			String propName = colMap.mapColNameToPropName(colName);
			String value = r.getColumn(i).getValue();
			// Tracks whether the source row has its own length or scale column, so appended values
			// are only added when a slot is missing.
			hasLength = hasLength || "length".equals(propName);
			hasScale = hasScale || "scale".equals(propName);
			if ("length".equals(propName))
			{
				// "16,2" yields length 16 and scale 2; precision becomes null so it is not
				// appended a second time.
				int idx = value.indexOf(',');
				if (idx != -1)
				{// double型的数据格式
					precision = value.substring(0,idx);
					scale = value.substring(idx+1);
					value = precision;
					precision = null;
				}
				
			}else if ("datatype".equals(propName))
			{
				// "double(16,2)" yields datatype double, precision 16, scale 2; "string(20)"
				// yields string and precision 20.
				int idx = value.indexOf('(');

				if (idx !=-1)
				{// double型的数据格式
					String value1 = value.substring(0,idx);
					String value2 = value.substring(idx+1, value.indexOf(')'));
					value = value1;
					idx = value2.indexOf(',');
					if (idx != -1)
					{
						precision = value2.substring(0,idx);
						scale = value2.substring(idx+1);
					}else
					{
						precision = value2;
					}
				}
			}else if ("required".equals(propName))
			{
			   // A star marks a required field; anything else, including empty, is false.
			   if ("★".equals(value))
			   {
			     value = "true";
			   }else
			   {
			     value = "false";
			   }
			}
			cols.add(value);
			types.add(new Integer(r.getColumn(i).getColumnType()));
		}
		// Fills the added length slot; with no parenthesised size this is the empty string.
		if (precision != null && !hasLength)
		{
			cols.add(precision);
			// Appended values carry type 0.
			types.add(new Integer(0));
		}
		if (!hasScale)
		{
			cols.add(scale);
			types.add(new Integer(0));
		}
		IRecord ret = null;
		ret = new Record(recordModel, cols, types);
		return ret;
	}
}
