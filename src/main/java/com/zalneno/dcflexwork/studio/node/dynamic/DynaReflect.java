package com.zalneno.dcflexwork.studio.node.dynamic;

import com.zalneno.dcflexwork.teststudio.MainFrame;
import com.zalneno.dcflexwork.teststudio.esb.IDataSupplier;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * 动态属性的可选项来源: Dyna_node.xml 中属性的 source 是数据提供者(IDataSupplier)的
 * 无参方法名, 如 getTrueFalse、getRegService、getBeansFromTemplate、getProcessBeans,
 * 通过反射调用取得可选项列表
 */
public class DynaReflect {
	private static DynaReflect m_instance = new DynaReflect();

	private DynaReflect() {
	}

	public static DynaReflect getInstance() {
		return m_instance;
	}

	/**
	 * Never returns null: a blank name, no main frame, a missing method, a failing call or a
	 * non-List result all give an empty list.
	 */
	public static List refect(String service) {
		List list = new ArrayList();
		if (service == null || service.trim().length() == 0 || MainFrame.mf == null) {
			return list;
		}
		try {
			// Looked up on the interface, so only public no-argument methods declared by
			// IDataSupplier can be named.
			Method method = IDataSupplier.class.getMethod(service.trim(), new Class[0]);
			Object result = method.invoke(MainFrame.mf.getDataSupplier(), new Object[0]);
			if (result instanceof List) {
				list.addAll((List) result);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return list;
	}
}
