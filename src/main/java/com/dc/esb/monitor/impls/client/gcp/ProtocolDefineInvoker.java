/*
 * Applies a batch of protocol definitions sent as a serialized List of BindingDefine. invoke
 * deserializes the params bytes through an ObjectInputStream that resolves only classes passing
 * isAllowedClass. Depending on the MXSD_ACTION property, it then deletes each definition through
 * _deleteDefine or registers it through ProtocolDefineSarParser._addDefine. Both paths pick a
 * ProtocolDefinitionManager from MXSD_PROJECT: the per-project manager from
 * ProtocolManagerContainer when a project is named, otherwise the shared instance. Names of
 * definitions that fail are added to a ResultData, and any exception during decoding or processing
 * makes invoke return FAILED instead of SUCCESS.
 */
package com.dc.esb.monitor.impls.client.gcp;

import com.dc.esb.container.ConfigException;
import com.dc.esb.container.launcher.sarload.impl.ProtocolDefineSarParser;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.protocol.ProtocolDefinitionManager;
import com.dc.esb.container.sclite.ProtocolManagerContainer;
import com.dc.esb.monitor.impls.beans.BindingDefine;
import com.dc.esb.monitor.impls.beans.ResultData;
import com.dc.messageclient.impl.jms.util.ByteArrayInputStream;
import com.renribex.interfaces.esb.AdminServiceException;
import com.renribex.interfaces.esb.admin.ICompInvoker;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.List;
import java.util.Properties;

public class ProtocolDefineInvoker implements ICompInvoker {

	private static final MyLog log = MyLogHelper.getFactory().getLog(
            ProtocolDefineInvoker.class);

	/* 参照ICompInvoker */
	@Override
	public byte[] invoke(byte[] params, Properties props)
			throws AdminServiceException {

		String projectName = props.getProperty("MXSD_PROJECT");
		String action = props.getProperty("MXSD_ACTION");
		boolean flag = true;
		ResultData rd = new ResultData();
		try {
			ByteArrayInputStream bis = new ByteArrayInputStream(params);
			// Overriding resolveClass makes every class descriptor in the stream, including
			// element and field types, pass isAllowedClass before it is loaded; a rejected name
			// raises InvalidClassException, which the catch below turns into FAILED.
			ObjectInputStream ois = new ObjectInputStream(bis) {
				@Override
				protected Class<?> resolveClass(ObjectStreamClass desc)
						throws IOException, ClassNotFoundException {
					if (!isAllowedClass(desc.getName())) {
						throw new InvalidClassException(desc.getName(),
								"class not allowed for protocol definitions");
					}
					return super.resolveClass(desc);
				}
			};
			/* 执行失败的 BindingDefine 名称记录在 ResultData 中 */
			List<BindingDefine> list = ((List<BindingDefine>) ois.readObject());
			// Action matching ignores case; any other action value, or none, still deserializes
			// the list but changes nothing and returns SUCCESS.
			if ("delete_define".equalsIgnoreCase(action)) {
				for (BindingDefine bf : list) {
					flag = this._deleteDefine(bf,projectName);
					// A failed item does not stop the loop; flag reflects only the latest item,
					// and its name is recorded in rd.
					if (flag == false) {
						rd.addResultData(bf.getName());
					}
				} 
			} else if ("update_define".equalsIgnoreCase(action)) {
				for (BindingDefine bf : list) {
				    // A new ProtocolDefineSarParser is created for each item, and its _addDefine
				    // is called rather than the one declared in this class.
				    flag = new ProtocolDefineSarParser()._addDefine(bf,projectName);
					if (flag == false) {
						rd.addResultData(bf.getName());
					}
				} 
			}
		} catch (Exception e) {
			if(log.isErrorEnabled()) {
				log.error("协议类型处理失败", e);
			}
			return ICompInvoker.FAILED;
		}
		return ICompInvoker.SUCCESS;
	}

	/**
	 * Accepts a binary class name if, after array prefixes are stripped, it lies directly in
	 * java.lang, java.util, java.math or the BindingDefine package. For example "[[I" strips to
	 * "I", a one-character primitive code, and is accepted; "[Ljava.util.ArrayList;" reduces to
	 * java.util.ArrayList and passes; java.util.concurrent.ConcurrentHashMap fails.
	 */
	private static boolean isAllowedClass(String name) {
		String n = name;
		boolean array = false;
		while (n.startsWith("[")) {
			n = n.substring(1);
			array = true;
		}
		if (array) {
			if (n.length() == 1) {
				return true;
			}
			// Object array descriptors wrap the element name as L...; and that wrapper is removed
			// before the package check.
			if (n.startsWith("L") && n.endsWith(";")) {
				n = n.substring(1, n.length() - 1);
			}
		}
		String beanPkg = BindingDefine.class.getPackage().getName() + ".";
		return isInPackage(n, "java.lang.") || isInPackage(n, "java.util.")
				|| isInPackage(n, "java.math.") || isInPackage(n, beanPkg);
	}

	private static boolean isInPackage(String name, String pkg) {
		// Requiring no further dot after the prefix lets only classes directly in pkg match, not
		// classes in subpackages; nested names joined with $ still match.
		return name.startsWith(pkg) && name.indexOf('.', pkg.length()) < 0;
	}

	/**
	 * 功能：删除协议的定义
	 * 调用协议中心中的删除方法
	 */
	public boolean _deleteDefine(BindingDefine bf,String projectName) {
		// Returns false when the type name is not registered or deleteDefinition throws
		// ConfigException, and true otherwise.
		boolean flag = true;
		String sid = bf.getTypeName();
		ProtocolDefinitionManager manager = null;
		// A null or empty project selects the shared manager; otherwise the project's manager is
		// fetched and given its project name before use.
		if (projectName == null || "".equals(projectName)) {
			manager = ProtocolDefinitionManager.getInstance();
		} else {
			manager = ProtocolManagerContainer.getInstance().getProtocolDefManager(projectName);
			manager.setProject(projectName);
		}
		if(manager.isRegisteredProtocol(bf.getTypeName())) {
			try {
				manager.deleteDefinition(bf.getTypeName());
				if(log.isInfoEnabled()) {
					log.debug("删除协议类型定义完成:[" + sid + "]");
					flag = true;
				}
			} catch (ConfigException e) {
				log.error("删除协议类型定义失败:[" + sid + "]");
				flag = false;
			}
		}else {
			flag = false;
			if(log.isInfoEnabled()) {
				log.debug("删除协议类型定义失败:[" + sid + "]");
			}
		}
		return flag;
	} 
	
	/**
	 * 功能：添加或者更新协议的配置类
	 * 调用协议中心中的更新方法
	 */
	public boolean _addDefine(BindingDefine bf,String projectName) {
		// Any exception, including one raised while looking up the project manager, yields false
		// instead of propagating.
		boolean flag = false;
		String sid = bf.getTypeName();
		ProtocolDefinitionManager manager = null;
		try {
			// Unlike in _deleteDefine, a project name of only whitespace also falls back to the
			// shared manager.
			if ((projectName != null && projectName.trim().length() > 0)) {
				manager = ProtocolManagerContainer.getInstance().getProtocolDefManager(projectName);
				manager.setProject(projectName);
			} else {
				manager = ProtocolDefinitionManager.getInstance();
			}
			// Registration is keyed by the type name, together with the config, parser and invoker
			// implementations taken from the bean.
			manager.registerDefinition(bf.getTypeName(),
					bf.getConfigImpl(),
					bf.getParserImpl(),
					bf.getInvokerImpl());
			if(log.isInfoEnabled()) {
				log.debug("更新服务协议定义完成:["+ sid + "]");
			}
			flag = true;
		} catch (Exception e) {
			flag = false;
			if(log.isInfoEnabled()) {
				log.debug("添加服务协议定义失败:["+ sid + "]");
			}
		}
		return flag;
	}
}
