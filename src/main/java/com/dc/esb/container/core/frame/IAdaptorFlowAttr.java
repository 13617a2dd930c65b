package com.dc.esb.container.core.frame;

/**
 * Attributes are looked up by string keys, and the step index is a string too.
 */
public interface IAdaptorFlowAttr {
	/**
	 * @param attrName 属性名
	 * @return 在整个流程中有效的属性
	 */
	String getCommonAttr(String attrName);

	/**
	 * @param index     步骤号
	 * @param attrname  属性名
	 * @return 在Step步骤有效的属性
	 */
	String getSpecificAttr(String index, String attrname);
}
