/*
 * Holds one node parameter: a name, a description, a value and a type flag where "N" means static
 * and "Y" means not static. It converts to and from `PropertyBean`. It also builds, per node type,
 * a list of required params cached in a static map, and it validates parameter lists. Equality is
 * by name only, which both the duplicate check in `validateParamList` and the required-param
 * lookup in `importPropertyBeanList` depend on.
 */
package com.dc.esb.monitor.view.configMng.nodeMng;

import com.dc.esb.monitor.impls.beans.NodeBean;
import com.dc.esb.monitor.impls.beans.PropertyBean;
import com.dc.esb.monitor.view.DataObject;
import com.dc.esb.monitor.view.Util;
import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class Param extends DataObject {

	public boolean isStatic() {
		// The comparison ignores case, so "n" also counts as static.
		return "N".equalsIgnoreCase(type);
	}

	public Param(PropertyBean pb, boolean requiredParam) {
		this(pb);
		this.requiredParam = requiredParam;
	}

	public Param(String name, boolean requiredParam) {
		this.name = name;
		this.requiredParam = requiredParam;
	}

	public Param(PropertyBean pb) {
		this.name = pb.getName();
		this.description = pb.getDesc();
		this.value = pb.getValue();
		// Stores the static flag from the bean as the same "N"/"Y" code that `isStatic` reads
		// back.
		this.type = pb.isStatic() ? "N" : "Y";
	}

	public PropertyBean toPropertyBean() {
		return new PropertyBean(name, value, isStatic(), description);
	}

	public Param() {

	}

	public Param(String name, String description, String value, String type) {
		super();
		this.name = name;
		this.description = description;
		this.value = value;
		this.type = type;
	}

	/**
	 * Wraps each bean from the map and marks it required when its name appears in the required
	 * list for `type`. Output order follows the map's key iteration.
	 */
	public static List<Param> importPropertyBeanList(
			Map<String, PropertyBean> pbList, String type) {
		Iterator<String> keys = pbList.keySet().iterator();
		List<Param> params = new ArrayList<Param>();
		while (keys.hasNext()) {
			Param param = new Param(pbList.get(keys.next()));
			if (getRequireParams(type).contains(param))
				param.setRequiredParam(true);
			params.add(param);
		}
		return params;

	}

	public void trim() {
		this.name = Util.trim(name);
		this.value = Util.trim(value);
		this.description = Util.trim(description);
	}

	/**
	 * 校验参数
	 * 
	 * @param params
	 * @return 返回错误信息，若无错则返回null
	 */
	public static String validateParamList(List params) {
		// Trims each param in place, then returns the first error with a 1-based row number.
		// Checks run in this order: name missing, name equal to an earlier row, value missing.
		// Example: names a, b, a give "第3行，同名参数已存在". Returns null when every row passes.
		Param param;
		List<Param> list = new ArrayList<Param>(params.size());
		for (int i = 0; i < params.size(); i++) {
			param = (Param) params.get(i);
			param.trim();
			if (Util.isNull(param.getName()))
				return "第" + (i + 1) + "行，参数名称必填";
			else if (list.contains(param))
				return "第" + (i + 1) + "行，同名参数已存在";
			if (Util.isNull(param.getValue()))
				return "第" + (i + 1) + "行，参数值必填";
			list.add(param);

		}
		return null;
	}

	@Expose
	private String value;
	@Expose
	private String type;

	/**
	 * Required params cannot be removed through `NodeMngBean.deleteParam`.
	 */
	private boolean requiredParam = false;
	@Expose
	private String rownum;

	private byte[] advance;

	/**
	 * Cache of required-param lists keyed by node type string, shared by all instances and filled
	 * on the first request for each type.
	 */
	private static Map<String, List<Param>> requireParamsmap = new HashMap<String, List<Param>>();

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public boolean isRequiredParam() {
		return requiredParam;
	}

	public void setRequiredParam(boolean requiredParam) {
		this.requiredParam = requiredParam;
	}

	/**
	 * The type must parse as an integer, or `parseInt` throws. The list holds the `NodeBean`
	 * property names for that type plus three `inner.*` names, all marked required.
	 */
	public static List<Param> getRequireParams(String type) {
		List<Param> requireParams = requireParamsmap.get(type);

		if (requireParams == null) { // 初始化
			List<PropertyBean> props = NodeBean.getPropNames(Integer
					.parseInt(type));
			requireParams = new ArrayList<Param>(props.size());
			for (PropertyBean prop : props) {
				requireParams.add(new Param(prop, true));
			}
			requireParams.add(new Param("inner.node.nodeid", true));
			requireParams.add(new Param("inner.deliverymode", true));
			requireParams.add(new Param("inner.sessioncount", true));

			requireParamsmap.put(type, requireParams);
		}
		return requireParams;

	}

	public String getRownum() {
		return rownum;
	}

	public void setRownum(String rownum) {
		this.rownum = rownum;
	}

	@Override
	public boolean equals(Object obj) {
		// Only names are compared, so two params with the same name but different values are
		// equal; two null names are also equal.
		if (this == obj)
			return true;
		if (!(obj instanceof Param))
			return false;
		if (name == null)
			return (name == ((Param) obj).getName());
		else
			return name.equals(((Param) obj).getName());
	}

	public void setAdvance(byte[] advance) {
		this.advance = advance;
	}

	public byte[] getAdvance() {
		return advance;
	}

}
