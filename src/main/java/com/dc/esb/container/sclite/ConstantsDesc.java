package com.dc.esb.container.sclite;

import com.dc.esb.container.core.sclite.trans.PropertyType;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * 此接口用来给标记运行时可见常量的描述信息
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface ConstantsDesc
{
	/**
	 * 常量类型
	 */
	PropertyType type();
	
	/**
	 * 是否保存到本地化Map中
	 */
	boolean isDelocalized();
	
	/**
	 * 常量 描述
	 */
	String description();
}
