/*
 * Builds, for one node location, the package a client needs to start its protocols: all binding
 * definitions, the protocol bindings attached to that location, and the service and channel
 * mappings for it. packData assembles these into one CompositeData under the keys bindindDefines,
 * protocolBinds and bindMaps, and invoke packs it into bytes for the remote caller. The three
 * static reload checks read the protocolReloadMode setting as a bit mask built from the RELOAD_
 * constants. All data comes from the dual-asynchronous ProtocolManager singleton.
 */
package com.dc.esb.monitor.view.dualAsyn.invoker;

import com.dc.eai.data.Array;
import com.dc.eai.data.CompositeData;
import com.dc.eai.data.Field;
import com.dc.eai.data.FieldAttr;
import com.dc.eai.data.FieldType;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.impls.beans.BindingDefine;
import com.dc.esb.monitor.impls.util.NewConvertUtil;
import com.dc.esb.monitor.interfaces.IProtocolBind;
import com.dc.esb.monitor.interfaces.IProtocolMapping;
import com.dc.esb.monitor.view.dualAsyn.protocol.ProtocolManager;
import com.renribex.impls.esb.ESBConfig;
import com.renribex.impls.esb.admin.dbprocess.DBConnection;
import com.renribex.interfaces.esb.AdminServiceException;
import com.renribex.interfaces.esb.admin.ICompInvoker;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * 加载一个节点的协议信息
 */
public class LoadDualAsynProtocolInvoker implements ICompInvoker {
	private static final MyLog log = MyLogHelper.getFactory().getLog(
			LoadDualAsynProtocolInvoker.class);

	/**
	 * These are bit values 1, 2 and 4 in protocolReloadMode, so mode 3, for example, selects
	 * binding definitions and protocol bindings but not mappings.
	 */
	public static final int RELOAD_BINDDEFINE = 0x01;

	public static final int RELOAD_PROTOCOLBIND = 0x01 << 1;

	public static final int RELOAD_BINDMAP = 0x01 << 2;

	public static CompositeData packData(String location) {
		CompositeData root = new CompositeData();

		Array bindDefinitions = new Array();

		Array protocols = new Array();

		Array bindMaps = new Array();
		// 插入BindingDefine
		Map<String, BindingDefine> map = ProtocolManager.getInstance()
				.getBindTypeDefine();
		// All three sections are filled only inside this branch; with no binding definitions the
		// caller gets an empty root with no protocols or mappings.
		if (map != null && !map.isEmpty()) {
			Iterator<String> bdNames = map.keySet().iterator();
			// Each definition becomes one struct, with the map key written as its name.
			while (bdNames.hasNext()) {
				String name = bdNames.next();
				BindingDefine bd = map.get(name);
				if (log.isDebugEnabled()) {
					log.debug("Load BindingDefine:" + name);
				}
				String invokerImpl = bd.getInvokerImpl();

				String configImpl = bd.getConfigImpl();

				String parserImpl = bd.getParserImpl();

				CompositeData item = new CompositeData();
				Field nameField = new Field(new FieldAttr(
						FieldType.FIELD_STRING, 10));
				Field invokerImplField = new Field(new FieldAttr(
						FieldType.FIELD_STRING, 10));
				Field configImplField = new Field(new FieldAttr(
						FieldType.FIELD_STRING, 10));
				Field parserImplField = new Field(new FieldAttr(
						FieldType.FIELD_STRING, 10));
				nameField.setValue(name);
				invokerImplField.setValue(invokerImpl);
				configImplField.setValue(configImpl);
				parserImplField.setValue(parserImpl);
				item.addField("name", nameField);
				item.addField("invokerImpl", invokerImplField);
				item.addField("configImpl", configImplField);
				item.addField("parserImpl", parserImplField);
				bindDefinitions.addStruct(item);
			}

			// 加载该节点依赖的协议
			List<IProtocolBind> targetProtocols = new ArrayList<IProtocolBind>();
			List<IProtocolBind> allProtocols = ProtocolManager.getInstance()
					.getAllProtocols();
			// A protocol is included when its location list contains this exact location; a null
			// list excludes it.
			for (IProtocolBind p : allProtocols) {
				if (p.getLocations() != null
						&& p.getLocations().contains(location)) {
					targetProtocols.add(p);
				}
			}
			// With no matching protocol the mappings are still loaded below, and the protocolBinds
			// array stays empty.
			if (targetProtocols.size() == 0) {

				log.debug("节点[" + location + "]没有关联的协议！");

			} else {
				/**
				 * 将异步接收的协议前移，以确保，先启动异步接收的协议，再启动异步发送的协议
				 */
				List<IProtocolBind> asynDataOut = new ArrayList<IProtocolBind>();
				// Only mode 1 bindings are moved, and only if they are server-side with IO
				// direction 1 or client-side with IO direction 2; all other protocols keep their
				// place.
				for (IProtocolBind p : targetProtocols) {
					if (p.getInnerBind().getMode() == 1) {
						if (p.getInnerBind().getServerSide()
								&& p.getInnerBind().getIODirection() == 1) {
							asynDataOut.add(p);
						}else if(!p.getInnerBind().getServerSide()
								&& p.getInnerBind().getIODirection() == 2){
							asynDataOut.add(p);
						}
					}
				}
				// Removing and then appending moves the selected protocols to the end while both
				// groups keep their relative order, e.g. [A*, B, C*] with A and C selected becomes
				// [B, A, C].
				targetProtocols.removeAll(asynDataOut);
				targetProtocols.addAll(asynDataOut);

				for (IProtocolBind p : targetProtocols) {

					// Each protocol struct carries its bind type as type, its id as name and its
					// config string as uri.
					String uri = p.getConfig();

					String proId = p.getProtocolId();

					CompositeData item = new CompositeData();
					Field nameField = new Field(new FieldAttr(
							FieldType.FIELD_STRING, 10));
					Field uriField = new Field(new FieldAttr(
							FieldType.FIELD_STRING, 10));
					Field typeField = new Field(new FieldAttr(
							FieldType.FIELD_STRING, 10));
					nameField.setValue(proId);
					uriField.setValue(uri);
					typeField.setValue(p.getBindType());
					item.addField("type", typeField);
					item.addField("name", nameField);
					item.addField("uri", uriField);
					protocols.addStruct(item);
				}
			}
			/**
			 * 加载映射关系
			 */
			Map<String, List<IProtocolMapping>> mapp = ProtocolManager
					.getInstance().getBindMapping(location,
							"SERVICE");
			// CHANNEL entries are merged into the SERVICE map, so a key present in both keeps only
			// its CHANNEL list.
			mapp.putAll(ProtocolManager.getInstance().getBindMapping(location,
					"CHANNEL"));
			if (mapp.size() == 0) {
				log.debug("节点[" + location + "]上的服务/渠道，" + "没有关联的任何协议！");
			} else {
				// Each key's mappings become one inner array, which makes bindMaps an array of
				// arrays; the key itself is not written, only each mapping's service id.
				Iterator<String> services = mapp.keySet().iterator();
				while (services.hasNext()) {
					Array serviceMap = new Array();
					for (IProtocolMapping mapping : mapp.get(services.next())) {
						String name = mapping.getServiceId();
						String protocolId = mapping.getProtocolId();

						String sType = mapping.getSType();

						String mapType = mapping.getMapType();
						CompositeData item = new CompositeData();
						Field nameField = new Field(new FieldAttr(
								FieldType.FIELD_STRING, 10));
						Field protocolIdField = new Field(new FieldAttr(
								FieldType.FIELD_STRING, 10));
						Field typeField = new Field(new FieldAttr(
								FieldType.FIELD_STRING, 10));
						Field mapField = new Field(new FieldAttr(
								FieldType.FIELD_STRING, 10));
						nameField.setValue(name);
						protocolIdField.setValue(protocolId);
						typeField.setValue(sType);
						mapField.setValue(mapType);
						item.addField("serviceName", nameField);
						item.addField("protocolId", protocolIdField);
						item.addField("type", typeField);
						item.addField("map", mapField);
						serviceMap.addStruct(item);
					}
					bindMaps.addArray(serviceMap);
				}
			}

			root.addArray("bindindDefines", bindDefinitions);
			root.addArray("protocolBinds", protocols);
			root.addArray("bindMaps", bindMaps);
			if (log.isDebugEnabled()) {
				log.debug(root);
			}
			return root;
		}
		return root;
	}

	public static boolean reloadBindMap() {
		// A missing setting means mappings are reloaded, and an unparsable value is logged and
		// also leads to reload. Mode "5" gives 5 & 4 = 4, so the result is true.
		if (ESBConfig.getConfig().getProperty("protocolReloadMode") != null) {
			try {
				return (Integer.parseInt(ESBConfig.getConfig().getProperty(
						"protocolReloadMode")) & RELOAD_BINDMAP)
						== RELOAD_BINDMAP;
			} catch (Throwable th) {
				if (log.isWarnEnabled()) {
					log.warn(th, th);
				}
			}
		}
		return true;
	}

	public static boolean reloadProtocolBind() {
		// The rules are the same with bit 2: mode "5" gives 5 & 2 = 0, so protocol bindings are
		// not reloaded.
		if (ESBConfig.getConfig().getProperty("protocolReloadMode") != null) {
			try {
				return (Integer.parseInt(ESBConfig.getConfig().getProperty(
						"protocolReloadMode")) & RELOAD_PROTOCOLBIND)
						== RELOAD_PROTOCOLBIND;
			} catch (Throwable th) {
				if (log.isWarnEnabled()) {
					log.warn(th, th);
				}
			}
		}
		return true;
	}

	public static boolean reloadBindDefine() {
		// Unlike the other two checks, a missing setting returns false here, while an unparsable
		// value returns true. Mode "5" gives 5 & 1 = 1, true. The value is parsed as decimal, so
		// "0x07" counts as unparsable.
		if (ESBConfig.getConfig().getProperty("protocolReloadMode") != null) {
			try {
				return (Integer.parseInt(ESBConfig.getConfig().getProperty(
						"protocolReloadMode")) & RELOAD_BINDDEFINE)
						== RELOAD_BINDDEFINE;
			} catch (Throwable th) {
				if (log.isWarnEnabled()) {
					log.warn(th, th);
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * 
	 * @param body
	 *            Bytes of the Reload Client location
	 * @param headers
	 * @return 返回已加载的协议信息包
	 * @throws com.renribex.interfaces.esb.AdminServiceException
	 */
	@Override
	public byte[] invoke(byte[] body, Properties headers)
			throws AdminServiceException {
		try {
			// The body carries the node location as UTF-8 and headers are not read; null is
			// returned only if decoding fails.
			String location = new String(body, "utf8");
			NewConvertUtil util = new NewConvertUtil();
			return util.pack(packData(location));
		} catch (UnsupportedEncodingException e) {
			if (log.isErrorEnabled()) {
				log.error(e, e);
			}
		}
		return null;
	}

	public static void main(String... args) {
		try {
			// Standalone run that sets the install path, initialises DBConnection and builds the
			// package for location "consumer" without packing or sending it.
			System.setProperty("com.dc.install_path",
					"C:\\SmartESB\\StandAlone\\configs\\console_conf");
			DBConnection.init();
			new LoadDualAsynProtocolInvoker();
			LoadDualAsynProtocolInvoker.packData("consumer");

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
