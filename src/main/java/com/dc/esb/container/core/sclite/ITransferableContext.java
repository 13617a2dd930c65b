/*
 * Context for one transaction. To ISystemicContext it adds remote values tagged with a
 * PropertyType and optional length, which can be read back filtered by type or as PropertyBean
 * maps. It also holds an attached embedded context, a string stack with a pushed flag and depth,
 * and a list of batch merge rules.
 */
package com.dc.esb.container.core.sclite;

import com.dc.esb.container.core.sclite.trans.IEmbeddedContext;
import com.dc.esb.container.core.sclite.trans.IRule;
import com.dc.esb.container.core.sclite.trans.PropertyBean;
import com.dc.esb.container.core.sclite.trans.PropertyType;

import java.util.List;
import java.util.Map;

/**
 * 用于记录单个交易的数据上下文
 */
public interface ITransferableContext extends ISystemicContext {

	/**
	 * 设置不可本地化的属性名与属性值,即完全依赖远程
	 */
	void setDelocalizedValue(String key, String value, PropertyType what);

	/**
	 * 设置不可本地化的属性名与属性值
	 */
	void setDelocalizedValue(String key, String value, PropertyType type, int len);

	PropertyType getPropertyType(String key);

	/**
	 * 按属性类型获取不可本地化属性名与属性值
	 */
	Map<String, String> getDelocalizedValues(PropertyType type);

	/**
	 * 设置进入当前平台后或设置发送前的Filter,TCP/SOAP等的嵌入参数,即把 嵌入参数和Context关联在一起
	 */
	void setEmbeddedContext(IEmbeddedContext conf);

	/**
	 * 获取嵌入参数
	 */
	IEmbeddedContext getEmbeddedContext();

	/** 删除保存的嵌入参数 */
	IEmbeddedContext removeEmbeddedContext();

	/**
	 * 保存进入栈中
	 */
	IBaseContext pushStack();

	/**
	 * 从栈中弹出
	 */
	IBaseContext popStack();

	/**
	 * 是否已压栈
	 */
	boolean isPushed();

	/**
	 * 设置压栈标志
	 */
	void setPushed(boolean arg);

	/**
	 * 获取当前上下文的栈
	 */
	List<String> getStack();

	/**
	 * 设置当前上下文的栈
	 */
	void setStack(List<String> svs);

	/**
	 * 栈深度
	 * 
	 */
	int getStackSize();

	/**
	 * 批次合并规则集合.
	 */
	void setMergeRules(List<IRule> rules);

	/**
	 * 获得批次合并规则集
	 */
	List<IRule> getMergeRules();

	/**
	 * 获得字段类型及值
	 */
	public Map<String, PropertyBean> getDelocalizedBeans();

	/**
	 * 设置字段类型及值
	 */
	public void setDelocalizedBeans(Map<String, PropertyBean> usageHelpers);
}
