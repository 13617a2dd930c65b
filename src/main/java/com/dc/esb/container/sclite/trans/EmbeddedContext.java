/*
 * In-memory context that holds property beans keyed by name, plus an optional list of merge rules.
 * ContextCoderDecoder both fills it and reads it.
 */
package com.dc.esb.container.sclite.trans;

import com.dc.esb.container.core.sclite.trans.IEmbeddedContext;
import com.dc.esb.container.core.sclite.trans.IRule;
import com.dc.esb.container.core.sclite.trans.PropertyBean;
import com.dc.esb.container.core.sclite.trans.PropertyType;
import com.dc.esb.container.sclite.ScliteFactory;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EmbeddedContext implements IEmbeddedContext {

	/**
	 * Keyed by the name passed to setValue, which may differ from the bean's own name.
	 */
	private Map<String, PropertyBean> values = new HashMap<String, PropertyBean>();
	/**
	 * Stays null until setMergeRules is called.
	 */
	private List<IRule> mergeRules = null;
	
	@Override
	public PropertyBean getValue(String name) {
		return values.get(name);
	}

	@Override
	public Map<String, PropertyBean> getValues() {
		return values;
	}

	@Override
	public Map<String, PropertyBean> getValues(PropertyType type) {
		// Builds a new map holding only beans whose type is the one asked for; changing it leaves
		// this context unchanged.
		Map<String, PropertyBean> result = new HashMap<String, PropertyBean>();
		for(String key : values.keySet()) {
			if(values.get(key).getType() == type) {
				result.put(key, values.get(key));
			}
		}
		return result;
	}

	@Override
	public PropertyBean removeValue(String name) {
		return values.remove(name);
	}

	@Override
	public void setValue(String name, String value, PropertyType type) {
		// Beans added without a depth get depth -1.
		PropertyBean bean = new PropertyBean(name, value, type, -1);
		values.put(name, bean);
	}

	@Override
	public void setValue(String name, PropertyBean bean) {
		values.put(name, bean);
	}

	@Override
	public String toString() {
		// Output looks like "[name=bean (TYPE); ...]", with one entry per stored key.
		StringBuffer sb = new StringBuffer("[");
		for(String key : values.keySet()) {
			sb.append(key).append("=").append(values.get(key));
			sb.append(" (").append(values.get(key).getType()).append("); ");
		}
		sb.append("]");
		return sb.toString();
	}

	@Override
	public List<IRule> getMergeRules() {
		return mergeRules;
	}

	@Override
	public void setMergeRules(List<IRule> rules) {
		this.mergeRules = rules;
	}

	/**
	 * 浅拷贝，集合中的属性和规则对象仍然为同一引用
	 */
	@Override
	public IEmbeddedContext clone() {
		IEmbeddedContext context = ScliteFactory.newEmbeddedContext();
		context.getValues().putAll(this.getValues());
		context.getMergeRules().addAll(this.getMergeRules());
		return context;
	}

}
