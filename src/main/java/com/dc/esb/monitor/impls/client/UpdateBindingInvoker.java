/*
 * Applies protocol bindings sent to this node as admin messages, and at start-up fetches them from
 * the admin service. When a message carries MXSD_ACTION, invoke deserializes a list of
 * ServiceProtocolMapping, accepting only classes under a few package prefixes, and updates or
 * deletes each binding through _updateBinding or _delProtocol. Without MXSD_ACTION, and for the
 * reply that autoInvoke fetches, autoRun unpacks a map of processing types through
 * BindParserFactory and sends each element to the right handler: service mappings to
 * _updateBinding, binding definitions to ProtocolDefineInvoker, protocols to
 * UpdateProtocolInvoker. A non-empty project name selects that project's managers from
 * ProtocolManagerContainer; otherwise the global singletons are used.
 */
package com.dc.esb.monitor.impls.client;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.protocol.ProtocolConfigManager;
import com.dc.esb.container.protocol.ProtocolMappingManager;
import com.dc.esb.container.sclite.ProtocolManagerContainer;
import com.dc.esb.monitor.impls.beans.AbstractService;
import com.dc.esb.monitor.impls.beans.BindingDefine;
import com.dc.esb.monitor.impls.beans.ResultData;
import com.dc.esb.monitor.impls.beans.ServiceProtocolMapping;
import com.dc.esb.monitor.impls.client.gcp.ProtocolDefineInvoker;
import com.dc.esb.monitor.impls.pm.BindParserFactory;
import com.dc.esb.monitor.impls.util.ProtocolIdentifyUtil;
import com.dc.esb.monitor.interfaces.IProtocolMapping;
import com.dc.esb.monitor.interfaces.IServiceProtocolMapping;
import com.dc.messageclient.impl.jms.util.ByteArrayInputStream;
import com.renribex.impls.esb.ESBConfig;
import com.renribex.impls.esb.admin.AbstractAutoRunInvoker;
import com.renribex.impls.esb.client.ClientConfig;
import com.renribex.impls.esb.client.ConsumerClient;
import com.renribex.interfaces.esb.AdminServiceException;
import com.renribex.interfaces.esb.admin.ICompInvoker;
import com.renribex.interfaces.esb.admin.InvokerDesc;
import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

@InvokerDesc(code = "UPADATE_BINDING", type = "Client", description = "Update ServiceBinding")
public class UpdateBindingInvoker extends AbstractAutoRunInvoker implements ICompInvoker {
	private static final MyLog log = MyLogHelper.getFactory().getLog(UpdateBindingInvoker.class);

	/**
	 * The auto-run request stops once answered or after its tries, so the auto-run loads after it
	 * run.
	 */
	public UpdateBindingInvoker() {
		super.setAlwaysWait(false);
	}

	/**
	 * Prefixes that isAcceptedClass checks against each class name that createBindingInputStream
	 * resolves; arrays are checked by their element type.
	 */
	private static final String[] ACCEPTED_PACKAGES = { "java.lang.", "java.util.", "com.dc.esb.", "com.renribex.", "com.dc.eai." };

	/**
	 * Builds the stream that invoke reads the binding list from. resolveClass runs for every class
	 * descriptor in the stream, so a class outside ACCEPTED_PACKAGES fails the read with
	 * InvalidClassException before super.resolveClass is reached, and invoke's catch turns that
	 * into a null reply.
	 */
	private static ObjectInputStream createBindingInputStream(byte[] body) throws IOException {
		return new ObjectInputStream(new ByteArrayInputStream(body)) {
			@Override
			protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
				if (!isAcceptedClass(desc.getName())) {
					throw new InvalidClassException(desc.getName(), "class not accepted for binding data");
				}
				return super.resolveClass(desc);
			}
		};
	}

	/**
	 * Takes a JVM class name as ObjectStreamClass reports it and strips the leading '[' characters
	 * to reach the element type. "[Ljava.lang.String;" becomes "java.lang.String" and passes by
	 * prefix. "[[I" becomes "I" and passes as a one-letter primitive. A plain "java.util.HashMap"
	 * goes straight to the prefix test.
	 */
	private static boolean isAcceptedClass(String name) {
		String elementName = name;
		while (elementName.startsWith("[")) {
			elementName = elementName.substring(1);
		}
		// Only array names change length here; a non-array name skips to the prefix check.
		if (elementName.length() != name.length()) {
			if (!(elementName.startsWith("L") && elementName.endsWith(";"))) {
				// After the brackets, a name not shaped L...; is a primitive code, and it is
				// accepted only when it is a single letter.
				return elementName.length() == 1;
			}
			elementName = elementName.substring(1, elementName.length() - 1);
		}
		for (String pkg : ACCEPTED_PACKAGES) {
			if (elementName.startsWith(pkg)) {
				return true;
			}
		}
		return false;
	}

	// 反序列化消息体中的协议绑定列表，按MXSD_ACTION更新或删除绑定
	@Override
	public byte[] invoke(byte[] body, Properties headers) throws AdminServiceException {
		String projectName = headers.getProperty("MXSD_PROJECT");
		String action = headers.getProperty("MXSD_ACTION");
		// A null body gets a null reply before any header is used.
		if (body == null) {
			return null;
		}
		// The console's ProtocolManager sends no MXSD_ACTION: its binds are packed by
		// BindParserFactory, one list per processing type, as the auto-run reply is.
		if (action == null) {
			return autoRun(body, headers);
		}
		try {
			ObjectInputStream ois = createBindingInputStream(body);
			// The cast is unchecked, so elements that are not ServiceProtocolMapping fail only
			// when the update or delete loop reads them.
			java.util.List<ServiceProtocolMapping> serviceProtocols = (java.util.List<ServiceProtocolMapping>) ois.readObject();
			ProtocolConfigManager sm = null;
			ProtocolMappingManager mm = null;
			// A project name of only spaces counts as absent and selects the global managers.
			if (projectName != null && projectName.trim().length() > 0) {
				sm = ProtocolManagerContainer.getInstance().getProtocolConfigManager(projectName);
				sm.setProjectName(projectName);
				mm = ProtocolManagerContainer.getInstance().getProtocolMappingManager(projectName);
			} else {
				sm = ProtocolConfigManager.getInstance();
				mm = ProtocolMappingManager.getInstance();
			}
			boolean flag = true;
			ResultData resultInfo = new ResultData();
			if (sm == null) {
				if (log.isWarnEnabled()) {
					log.warn("无法获取绑定协议管理器");
				}
				flag = false;
			}
			// An action other than "update" or "del_binding" leaves flag true, so the reply is
			// SUCCESS and nothing changes.
			if (flag) {
				if (action.equals("update")) {
					flag = updateServiceProtocolBind(serviceProtocols, projectName);
					// 更新服务接口绑定
				} else if (action.equals("del_binding")) {
					flag = deleteServiceProtocolBind(serviceProtocols, projectName);
					// 批量删除映射关系
				}
			}
			// A false result from the helpers answers FAILED. Any throwable, including a rejected
			// class, answers null instead.
			if (!flag) {
				return ICompInvoker.FAILED;
			}
		} catch (Throwable t) {
			if (log.isErrorEnabled()) {
				log.error(t, t);
			}
			return null;
		}
		return ICompInvoker.SUCCESS;
	}

	/**
	 * Only the first mapping's protocol id of each entry is deleted, and entries with no mappings
	 * or an empty id are skipped. Each deletion overwrites flag, so the last entry that reaches
	 * _delProtocol decides the result. An empty or fully skipped list gives true.
	 */
	private boolean deleteServiceProtocolBind(java.util.List<ServiceProtocolMapping> serviceProtocols, String projectName) {
		boolean flag = true;
		for (ServiceProtocolMapping serviceprotocol : serviceProtocols) {
			String sid = serviceprotocol.getServiceId();
			String sType = serviceprotocol.getBindType();
			String flowId = serviceprotocol.getFlowId();
			java.util.List<IProtocolMapping> mappings = serviceprotocol.getMappings();
			if (mappings != null && mappings.size() > 0) {
				String protocolId = mappings.get(0).getProtocolId();
				if (protocolId != null && !"".equals(protocolId)) {
					flag = _delProtocol(protocolId, sid, sType, projectName);
				}
			}
		}
		return flag;
	}

	/**
	 * A missing request or response mapping becomes "", and _updateBinding then copies the other
	 * side's id across. Because flag starts false, an empty list answers FAILED. Otherwise the
	 * last entry's result decides, since each call overwrites flag.
	 */
	private boolean updateServiceProtocolBind(java.util.List<ServiceProtocolMapping> serviceProtocols, String projectName) {
		boolean flag = false;
		for (ServiceProtocolMapping serviceprotocol : serviceProtocols) {
			String sid = serviceprotocol.getServiceId();
			String sType = serviceprotocol.getBindType();
			String flowId = serviceprotocol.getFlowId();
			String reqPid = serviceprotocol.getRequestMapping() == null ? "" : serviceprotocol.getRequestMapping().getProtocolId();
			String respPid = serviceprotocol.getResponseMapping() == null ? "" : serviceprotocol.getResponseMapping().getProtocolId();
			flag = _updateBinding(sid, reqPid, null, respPid, null, sType, flowId, projectName);
		}
		return flag;
	}

	private boolean _delProtocol(String pid, String sid, String sType, String projectName) {
		// Bindings of the local_in and local_out services are left in place but reported as
		// deleted.
		if (!this.CheckInvalidService(sid)) {
			return true;
		}
		boolean flag = true;
		ProtocolMappingManager mm = null;
		ProtocolConfigManager sm = null;
		if (projectName != null && !"".equals(projectName)) {
			mm = ProtocolManagerContainer.getInstance().getProtocolMappingManager(projectName);
			mm.setProject(projectName);
			sm = ProtocolManagerContainer.getInstance().getProtocolConfigManager(projectName);
			sm.setProjectName(projectName);
		} else {
			mm = ProtocolMappingManager.getInstance();
			sm = ProtocolConfigManager.getInstance();
		}
		ProtocolIdentifyUtil pi = ProtocolIdentifyUtil.getInstance();
		// 删除所有映射
		mm.deleteFlowMapping(pid);
		pi.deleteProtocol(pid);
		try {
			// Any bind type other than SERVICE, including null, is handled as a channel binding.
			if (sType != null && sType.equalsIgnoreCase("SERVICE")) {
				try {
					mm.deleteServiceMapping(sid);
					log.debug("删除服务协议绑定完成:[" + sid + "]->[" + pid + "]");
					// 如果该协议不再绑定到任何服务或接口定义，删除协议
					if (!mm.isMapped(pid)) {
						sm.deleteConfig(pid);
						log.debug("该协议没有绑定到任何服务，将删除协议:[" + pid + "]");
					}
				} catch (Throwable th) {
					if (log.isErrorEnabled()) {
						log.error("删除服务协议绑定失败:[" + sid + "]=[" + pid + "]");
					}
					flag = false;
				}
			} else {
				try {
					mm.deleteChannelMapping(sid, pid);
					log.debug("删除渠道协议绑定完成:[" + sid + "]->[" + pid + "]");
					// 如果该协议不再绑定到任何服务或接口定义，删除协议
					if (!mm.isMapped(pid)) {
						sm.deleteConfig(pid);
						log.debug("该协议没有绑定到任何渠道，将删除协议:[" + pid + "]");
					}
				} catch (Throwable th) {
					if (log.isErrorEnabled()) {
						log.error("删除渠道协议绑定失败:[" + sid + "]=[" + pid + "]", th);
					}
					flag = false;
				}
			}
		} catch (Throwable th) {
			if (log.isErrorEnabled()) {
				log.error("删除协议绑定失败:[" + sid + "]", th);
			}
			flag = false;
		}
		return flag;
	}

	/**
	 * reqUri and respUri are used only in debug logs. The existing mapping for sid is removed
	 * before registering, so the new ids replace the old ones rather than adding to them. A bind
	 * type other than SERVICE or CHANNEL changes nothing and still returns true.
	 */
	private boolean _updateBinding(String sid, String reqPid, String reqUri, String respPid, String respUri, String sType, String flowId, String projectName) {
		boolean flag = true;
		ProtocolMappingManager mm = null;
		ProtocolConfigManager sm = null;
		if (projectName != null && !"".equals(projectName)) {
			mm = ProtocolManagerContainer.getInstance().getProtocolMappingManager(projectName);
			mm.setProject(projectName);
			sm = ProtocolManagerContainer.getInstance().getProtocolConfigManager(projectName);
			sm.setProjectName(projectName);
		} else {
			mm = ProtocolMappingManager.getInstance();
			sm = ProtocolConfigManager.getInstance();
		}
		try {
			if (sType != null && sType.equalsIgnoreCase("SERVICE")) {
				try {
					mm.deleteServiceMapping(sid);
					// When only one side has an id, that id serves both: reqPid "" with respPid
					// "P1" registers P1 for request and response. When both are empty, the service
					// mapping is still registered with the empty values that were passed.
					if (isNull(reqPid) && !isNull(respPid)) {
						reqPid = respPid;
					} else if (isNull(respPid) && !isNull(reqPid)) {
						respPid = reqPid;
					}
					mm.registerServiceMapping(sid, reqPid, respPid, flowId);
					log.debug("更新服务协议绑定完成:[" + sid + "]->reqUri[" + reqUri + "]");
					log.debug("更新服务协议绑定完成:[" + sid + "]->respUri[" + respUri + "]");
				} catch (Throwable th) {
					log.error("更新服务协议绑定失败:[" + sid + "]=reqPid[" + reqPid + "]respPid[" + respPid + "]", th);
					flag = false;
				}
			} else if ("CHANNEL".equalsIgnoreCase(sType)) {
				try {
					mm.deleteChannelMapping(sid);
					// A channel with no protocol on either side registers only its sid and flowId
					// through registerChannelFlowMapping.
					if (!isNull(reqPid) || !isNull(respPid)) {
						if (isNull(reqPid) && !isNull(respPid)) {
							reqPid = respPid;
						} else if (isNull(respPid) && !isNull(reqPid)) {
							respPid = reqPid;
						}
						mm.registerChannelMapping(sid, reqPid, respPid, flowId);
						log.debug("更新渠道协议绑定完成:[" + sid + "]->reqUri[" + reqUri + "]");
						log.debug("更新渠道协议绑定完成:[" + sid + "]->respUri[" + respUri + "]");
					} else {
						mm.registerChannelFlowMapping(sid, flowId);
					}
				} catch (Throwable th) {
					log.error("更新渠道协议绑定失败:[" + sid + "]=reqPid[" + reqPid + "]respPid[" + respPid + "]", th);
					flag = false;
				}
			}
		} catch (Throwable th) {
			log.error("更新协议绑定失败:[" + sid + "]=reqPid[" + reqPid + "]respPid[" + respPid + "]", th);
			flag = false;
		}
		return flag;
	}

	@Override
	public void autoInvoke() {
		ConsumerClient client = ConsumerClient.getInstance();
		byte[] msg = null;
		try {
			// The body is this client's configured location, encoded as UTF-8 and sent to
			// SystemAdminService as an admin request; the reply carries the bindings to apply.
			msg = ClientConfig.getInstance().getLocation().getBytes("utf-8");
			Properties appHeaders = new Properties();
			appHeaders.setProperty("MXSD_MSG_TYPE", "ADMIN_MESSAGE");
			appHeaders.setProperty("MXSD_DISTINCT_TO", "adminSrv");
			appHeaders.setProperty("MXSD_ADMIN_SUB_TYPE", this.command);
			appHeaders.setProperty("MXSD_ADMIN_MESSAGE_REQUEST", "true");
			byte[] ret = null;
			super.setOrigProp(appHeaders);
			while (ret == null) {
				// Stops before sending unless always-wait is on or retry is enabled with attempts
				// left (always-wait is off, so after its tries).
				if (!this.isAlwaysWait() && (!this.isRetry() || this.maxRetryCount <= 0)) {
					break;
				}
				Properties prop = super.getOrigProp();
				ret = client.send("SystemAdminService", msg, ESBConfig.getConfig().getSleepTime(), prop);
				// Each send uses one attempt, so the stop condition above ends the loop once
				// maxRetryCount reaches zero.
				--this.maxRetryCount;
				if (ret != null) {
					break;
				}
			}
			// Restores the retry budget from cacheCount, so the next auto-run starts with the full
			// count.
			this.setMaxRetryCount(this.cacheCount);
			if (ret == null) {
				if (log.isWarnEnabled()) {
					log.warn("[" + this.getCommand() + "]返回结果为空");
				}
			} else {
				// appHeaders sets no MXSD_PROJECT, so autoRun sees no project name.
				this.autoRun(ret, appHeaders);
			}
		} catch (Exception e) {
			if (log.isErrorEnabled()) {
				log.error("自运行命令处理器执行出错:" + e, e);
			}
		}
	}

	@Override
	public byte[] autoRun(byte[] body, Properties headers) {
		String projectName = headers.getProperty("MXSD_PROJECT");
		if (body == null) {
			return null;
		} else {
			try {
				// The unpacked map is keyed by a processing type; each value may mix service
				// mappings, binding definitions and protocols.
				Map<String, List<Object>>  map = BindParserFactory.getInstance().unpack(body);
				// The global config manager is checked even when the headers name a project. If it
				// is null, the reply is FAILED and no bind is touched.
				ProtocolConfigManager sm = ProtocolConfigManager.getInstance();
				boolean flag = true;
				if (sm == null) {
					if (log.isWarnEnabled()) {
						log.warn("无法获取绑定协议管理器");
					}
					flag = false;
				}
				if (!flag) {
				} else {
					// Elements of any other type are skipped and leave flag unchanged, so an empty
					// map answers SUCCESS.
					Iterator<String> procTypes = map.keySet().iterator();
					while (procTypes.hasNext()) {
						String procType = procTypes.next();
						List<Object> binds = map.get(procType);
						for (Object obj : binds) {
							if (obj instanceof IServiceProtocolMapping) {
								IServiceProtocolMapping bf = (IServiceProtocolMapping) obj;
									String sid = bf.getServiceId();
									String sType = bf.getBindType();
									String flowId = bf.getFlowId();
									// A mapping whose getProtocol() is null throws here, and the
									// catch below answers FAILED for the whole message.
									String reqUri = bf.getRequestMapping() == null ? "" : bf.getRequestMapping().getProtocol().getConfig();
									String reqPid = bf.getRequestMapping() == null ? "" : bf.getRequestMapping().getProtocol().getProtocolId();
									String respPid = bf.getResponseMapping() == null ? "" : bf.getResponseMapping().getProtocol().getProtocolId();
									String respUri = bf.getResponseMapping() == null ? "" : bf.getResponseMapping().getProtocol().getConfig();
									// Each result overwrites flag, so the last bind decides the
									// answer.
									flag = this._updateBinding(sid, reqPid, reqUri, respPid, respUri, sType, flowId, projectName);
							} else if (obj instanceof BindingDefine) {
								BindingDefine bf = (BindingDefine) obj;
									flag = new ProtocolDefineInvoker()._addDefine(bf, projectName);
							} else if (obj instanceof AbstractService) {
								// A protocol pushed as update_protocol, start_protocol, stop_protocol or
								// del_protocol: UpdateProtocolInvoker applies it, as it takes them.
								Properties action = new Properties();
								// Copies the incoming headers, then sets MXSD_ACTION to the
								// processing type, so UpdateProtocolInvoker receives the action as
								// an explicit header.
								action.putAll(headers);
								action.setProperty("MXSD_ACTION", procType);
								ByteArrayOutputStream list = new ByteArrayOutputStream();
								ObjectOutputStream out = new ObjectOutputStream(list);
								// Wraps the protocol in a one-element ArrayList, the shape of a
								// serialized protocol list.
								out.writeObject(new ArrayList<Object>(Collections.singletonList(obj)));
								out.close();
								// For del_protocol the body is instead a UTF-8 JSON array holding
								// the protocol id, such as ["P1"]. The serialized list is built in
								// every case but is used only for the other actions.
								byte[] protocols = "del_protocol".equalsIgnoreCase(procType) ? new Gson().toJson(
										Collections.singletonList(((AbstractService) obj).getProtocolBind().getProtocolId())).getBytes("utf-8") : list.toByteArray();
								// Success means the reply equals ICompInvoker.SUCCESS byte for
								// byte; a null or FAILED reply sets flag false.
								flag = Arrays.equals(ICompInvoker.SUCCESS, new UpdateProtocolInvoker().invoke(protocols, action));
							}
						}
					}
				}
				return flag ? ICompInvoker.SUCCESS : ICompInvoker.FAILED;
			} catch (Exception e) {
				if (log.isErrorEnabled()) {
					log.error(e, e);
				}
			}
		}
		return ICompInvoker.FAILED;
	}

	/**
	 * True for null and for any value whose toString() is empty or only whitespace, so "  " counts
	 * as having no protocol id.
	 */
	public static boolean isNull(Object o) {
		return o == null || o.toString().trim().equals("");
	}

	/**
	 * Returns false only for local_out and local_in, ignoring case; a null id throws.
	 */
	private boolean CheckInvalidService(String serviceId) {
		return !serviceId.equalsIgnoreCase("local_out") && !serviceId.equalsIgnoreCase("local_in");
	}
}
