package com.dc.esb.exceltometadata.interfaces.metaman.excel;

public interface IColumnMap {
	/*最后修饰性字段*/
    String NODE_NAME = "SYS_NODE_NAME";

	/*长度字段*/
    String LENGTH_NAME = "length";

	/*小数位字段*/
    String SCALE_NAME = "scale";

	/*数据类型字段*/
    String DATATYPE_NAME = "datatype";

	/*是否空值字段*/
    String REQUIRED_NAME = "required";
	/**
	 * 使用列名，得到项的名称
	 * @param colName String 列头名
	 * @return String 属性名
	 */
	String mapColNameToPropName(String colName);

	/**
	 * 使用属性名称，得到excel列头名，若不存在，则返回null
	 * @param propName String 属性名
	 * @return String excel列头名
	 */
	String mapPropNameToColName(String propName);
	/*不为空的标志*/
    String REQUIRED_STRING = "★";

}
