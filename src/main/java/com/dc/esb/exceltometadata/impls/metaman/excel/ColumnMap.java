package com.dc.esb.exceltometadata.impls.metaman.excel;

import com.dc.esb.exceltometadata.interfaces.metaman.excel.IColumnMap;

/**
 * The column heads of the pasted sheet are the property names themselves (SYS_NODE_NAME,
 * datatype, length, scale, required, ...), so each name maps to itself.
 */
class ColumnMap implements IColumnMap
{
	/**
	 * An identity map both ways, so a renamed sheet head becomes a renamed property.
	 */
	public String mapColNameToPropName(String colName)
	{
		return colName;
	}

	public String mapPropNameToColName(String propName)
	{
		return propName;
	}
}
