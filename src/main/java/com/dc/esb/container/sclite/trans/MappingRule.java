/*
 * Immutable rule that maps a source property name to a target name and target type. Its identity
 * rests on the two names alone.
 */
package com.dc.esb.container.sclite.trans;

import com.dc.esb.container.core.sclite.trans.IRule;
import com.dc.esb.container.core.sclite.trans.PropertyType;

public class MappingRule implements IRule {
	
	private static final char JOINER = '~';
	
	private String sourceName;
	private String targetName;
	private PropertyType targetType;
	
	/**
	 * 构造方法
	 * 
	 * @param sourceName 源属性名称
	 * @param targetName 目标属性名称
	 * @param type 目标属性类型
	 */
	public MappingRule(String sourceName, String targetName, PropertyType type) {
		// Null names become empty strings, so token lengths, hashCode and equals never see null.
		this.sourceName = sourceName==null?"":sourceName;
		this.targetName = targetName==null?"":targetName;
		this.targetType = type;
	}

	@Override
	public String getSourceName() {
		return sourceName;
	}

	@Override
	public String getTargetName() {
		return targetName;
	}

	@Override
	public PropertyType getTargetType() {
		return targetType;
	}

	@Override
	public int hashCode() {
		// Hashes "source~target", which matches equals in using only the two names.
		return (new StringBuffer(sourceName).append(JOINER)
				.append(targetName).toString()).hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		// Compares names only and ignores target type, so a hash set keeps just one of two rules
		// that differ only in target type.
		if(obj != null && obj instanceof IRule) {
			IRule rule = (IRule) obj;
			return rule.getSourceName().equals(sourceName) 
					&& rule.getTargetName().equals(targetName);
		}
		
		return false;
	}
}
