package com.dc.esb.container.core.sclite.trans;

import java.util.List;
import java.util.Map;

/**
 * The properties of a nested service call and the rules that merge them back into the caller.
 */
public interface IEmbeddedContext {

	PropertyBean getValue(String name);

	Map<String, PropertyBean> getValues();

	Map<String, PropertyBean> getValues(PropertyType type);

	PropertyBean removeValue(String name);

	void setValue(String name, String value, PropertyType type);

	void setValue(String name, PropertyBean bean);

	List<IRule> getMergeRules();

	void setMergeRules(List<IRule> rules);

	IEmbeddedContext clone();
}
