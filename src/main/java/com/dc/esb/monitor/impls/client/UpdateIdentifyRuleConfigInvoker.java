/*
 * Applies identification settings pushed to this node as JSON: parser implementation mappings,
 * per-flow identification rules, and removal of rules by flow ID. Each update goes to the
 * in-memory parser manager or identify service first and is then written under an autobak folder.
 * The node type is read once at construction. Type 1 handles both service and system
 * identification, while other types handle only system identification. Rule files are one XML
 * document per flow, parser mappings are one properties file, and path checks keep both inside
 * their base folders.
 */
package com.dc.esb.monitor.impls.client;

import com.dc.esb.container.launcher.sarload.ResourceFilterFactory;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.project.InnerProjectInfo;
import com.dc.esb.container.sclite.ServiceContainer;
import com.dc.esb.container.service.serviceIdentify.MessageParserManager;
import com.dc.esb.container.service.serviceIdentify.ServiceIdentifyService;
import com.dc.esb.container.service.systemidentify.SystemIdentifyService;
import com.dc.esb.project.bean.IdentifyResource;
import com.dc.esb.project.bean.IdentifyRule;
import com.dc.esb.project.bean.IdentifyRuleParserResource;
import com.renribex.impls.esb.ESBConfig;
import com.renribex.interfaces.esb.AdminServiceException;
import com.renribex.interfaces.esb.admin.ICompInvoker;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

public class UpdateIdentifyRuleConfigInvoker implements ICompInvoker {

	private final MyLog log = MyLogHelper.getFactory().getLog(UpdateIdentifyRuleConfigInvoker.class);
	/**
	 * Read once when the invoker is created, so this instance keeps the node type it saw then.
	 */
	private int nodeType = ESBConfig.getConfig().getNodeType();
	
	private MessageParserManager parserManager = MessageParserManager.getInstance();

	@Override
	public byte[] invoke(byte[] body, Properties headers) throws AdminServiceException {

		// Headers must carry MXSD_ACTION; any action other than the three below returns SUCCESS
		// and changes nothing.
		String type = headers.getProperty("MXSD_ACTION");
		String projectName = headers.getProperty("MXSD_PROJECT");
		
		if (type.equals("IDENTIFYPARSER_UPDATE")) {
			List<IdentifyRuleParserResource> list = null;
			try {
				String jsonBody = new String(body, "utf-8");
				if (log.isDebugEnabled()) {
					log.debug("识别规则实现类报文为:" + jsonBody);
				}

				// A decoding error is only printed and leaves the list null, which the update
				// methods turn into FAILED.
				list = (List<IdentifyRuleParserResource>) new Gson()
						.fromJson(
								jsonBody,
								new TypeToken<List<IdentifyRuleParserResource>>() {
									// No Code
								}.getType());
			} catch (Exception e) {
				e.printStackTrace();
			}

			return updateIdentifyParser(list, projectName);
		} else if (type.equals("IDENTIFY_UPDATE")) {
			List<IdentifyResource> list = null;
			try {
				String jsonBody = new String(body, "utf-8");
				if (log.isDebugEnabled()) {
					log.debug("识别规则实现类报文为:" + jsonBody);
				}

				list = (List<IdentifyResource>) new Gson().fromJson(jsonBody, new TypeToken<List<IdentifyResource>>() {
					// no code
				}.getType());
			} catch (Exception e) {
				e.printStackTrace();
			}

			return identifyUpdate(list,projectName);
		} else if (type.equals("IDENTIFY_DELETE")) {
			List<String> flows = null;
			try {
				String jsonBody = new String(body, "utf-8");
				if (log.isDebugEnabled()) {
					log.debug("识别规则实现类报文为:" + jsonBody);
				}
				flows = (List<String>) new Gson().fromJson(jsonBody, new TypeToken<List<String>>() {
					// no code
				}.getType());
			} catch (Exception e) {
				e.printStackTrace();
			}
			// If the identify.service filter comparison returns true, the request is refused with
			// FAILED before any rule is removed.
			boolean compareResult = ResourceFilterFactory.compare("identify.service", flows, InnerProjectInfo.INFO);
			if(compareResult){
				return ICompInvoker.FAILED;
			}
			return  identifyDelete(flows, projectName);
		}

		return ICompInvoker.SUCCESS;
	}

	/**
	 * Node type 1 falls through from the service case into the system case, so both services drop
	 * the flow; type 2 uses only the system service, and other types do nothing. The first failing
	 * removal returns FAILED and leaves earlier removals in place. A null or empty list is
	 * SUCCESS.
	 */
	private byte[] identifyDelete(List<String> flows, String projectName) {
		if (flows != null && flows.size() > 0) {
			for (String flowID : flows) {
				try {
					switch (nodeType) {
					case 1:
						ServiceIdentifyService service = (ServiceIdentifyService) ServiceContainer.getInstance()
								.getService("ServiceIdentify");
						service.remove(flowID, projectName);
						// 不需要break
					case 2:
						SystemIdentifyService systemService = (SystemIdentifyService) ServiceContainer.getInstance()
								.getService("SystemIdentify");
						systemService.remove(flowID, projectName);
						break;
					default:

						break;
					}

				} catch (Exception e) {
					if (log.isErrorEnabled()) {
						log.error("删除识别规则失败", e);
					}
					return ICompInvoker.FAILED;
				}
			}
			return ICompInvoker.SUCCESS;
		} else {
			return ICompInvoker.SUCCESS;
		}
	}

	/**
	 * 给相同的流程的识别规则总线一次刷新
	 */

	private Map<String, List<IdentifyRule>> collectIdentify(List<IdentifyResource> list) {
		// Merges the rules of entries that share a resource name, in list order: two F1 entries
		// with 2 and 3 rules give one F1 list of 5.
		Map<String, List<IdentifyRule>> map = new HashMap<String, List<IdentifyRule>>();
		String flowID = null;
		for (IdentifyResource identifyResource : list) {
			flowID = identifyResource.getResourceName();
			if (!map.containsKey(flowID)) {
				ArrayList<IdentifyRule> arrayList = new ArrayList<IdentifyRule>();
				arrayList.addAll(identifyResource.getIdentifys());
				map.put(flowID, arrayList);
			} else {
				map.get(flowID).addAll(identifyResource.getIdentifys());
			}
		}

		return map;
	}

	/**
	 * Each entry refreshes its flow with the merged list from collectIdentify and then saves it,
	 * so a flow listed twice is refreshed and written twice with the same rules. Service
	 * identification is applied only on node type 1. Any other identify type goes to system
	 * identification. The first exception, such as a path rejected by checkInside, returns FAILED,
	 * and flows handled before it stay applied.
	 */
	public byte[] identifyUpdate(List<IdentifyResource> list,String projectName) {
		if (list != null) {
			try {
				Map<String, List<IdentifyRule>> map = collectIdentify(list);
				Iterator<IdentifyResource> it = list.iterator();
				while(it.hasNext()){
					IdentifyResource identifyResource = it.next();
					String flowID = identifyResource.getResourceName();
					String identifyType = identifyResource.getIdentifyType();
					List<IdentifyRule> identifyRules = map.get(flowID);
					if("ServiceIdentify".equalsIgnoreCase(identifyType)){
						if(nodeType==1){
							ServiceIdentifyService service = (ServiceIdentifyService)ServiceContainer.getInstance().getService("ServiceIdentify");
							ServiceContainer.getInstance().getAllServices(); 
							
							// Refresh comes before the save, so a rejected file path leaves the
							// service updated without a saved file.
							service.refresh(flowID, identifyRules);
							saveIdentifyToFile(identifyRules, flowID, projectName, identifyType);
						}
					}else{
						SystemIdentifyService service = (SystemIdentifyService)ServiceContainer.getInstance().getService("SystemIdentify");
						service.refresh(flowID, identifyRules);
						saveIdentifyToFile(identifyRules, flowID, projectName, identifyType);
					}
				}

			} catch (Exception e) {
				if (log.isErrorEnabled()) {
					log.error("识别规则更新失败", e);
				}
				return ICompInvoker.FAILED;
			}
			return ICompInvoker.SUCCESS;
		} else {
			return ICompInvoker.FAILED;
		}

	}

	private void saveIdentifyToFile(List<IdentifyRule> rules, String flowName,String projectName,String identifyType) {

		Element root = DocumentHelper.createElement("channels");
		Document document = DocumentHelper.createDocument(root);
		for (IdentifyRule rule : rules) {
			Element el = root.addElement("channel");
			String sourceName = rule.getSourceName();
			el.addAttribute("name", sourceName);
			String mode = rule.getMsgType();
			String nameSpace = rule.getNamespace() == null ? "" : rule.getNamespace();
			String connchar = rule.getConnChar() == null ? "" : rule.getConnChar();
			List<IdentifyRule.Target> targets = rule.getTargets();

			// Every rule needs at least one target, because the first target is read before the
			// size is checked.
			String flag = targets.get(0).getExpression();// 如果目标服务个数为1，且目标服务表达式为空时，表达式是静态的
			if (targets.size() == 1 && (flag == null || flag.trim().length() == 0)) {
				el.addAttribute("type", "static");
				el.addAttribute("serviceid", targets.get(0).getTargetName());
				continue;
			}

			// Example: targets with expressions a and b give a switch holding two case elements,
			// expression=a and expression=b, each with its target name as text. A null namespace
			// or connchar is written as an empty attribute.
			el.addAttribute("type", "dynamic");

			Element _switch = el.addElement("switch");
			_switch.addAttribute("mode", mode);
			_switch.addAttribute("namespace", nameSpace);
			_switch.addAttribute("connchar", connchar);

			for (IdentifyRule.Target target : targets) {
				String expression = target.getExpression();
				Element _case = _switch.addElement("case");
				_case.addAttribute("expression", expression);
				_case.addText(target.getTargetName());
			}
		}
		
		String path = null;
		if("ServiceIdentify".equalsIgnoreCase(identifyType)){
			path = getFilePath(projectName, "service", false);
		}else{
			path = getFilePath(projectName, "sys", false);
		}
		
		save2File(flowName, document, path);
	}
	
	private void save2File(String flowName,Document document, String path){
		File pathFile = new File(path);
		File file = new File(path, flowName + ".xml");
		// Rejects a flow name that resolves outside the folder, such as one containing ../, before
		// any directory is created.
		checkInside(pathFile, file);
		if (!pathFile.exists()) {
			pathFile.mkdirs();
		}

		OutputFormat format = new OutputFormat("    ", true);
		// 指定XML编码
		format.setEncoding("utf-8");
		XMLWriter xmlWriter = null;
		try {
			// Overwrites any existing file; write and close errors are only printed, so they do
			// not change the caller's result.
			xmlWriter = new XMLWriter(new FileOutputStream(file), format);
			xmlWriter.write(document);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (xmlWriter != null) {
				try {
					xmlWriter.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Registers every mapping with the parser manager, then writes them all to one properties
	 * file. A repeated resource name keeps its last implementation in the file. Node type 1 writes
	 * the file to both the service and system folders, and other types write it to the system
	 * folder only. A null list is FAILED.
	 */
	public byte[] updateIdentifyParser(List<IdentifyRuleParserResource> list, String projectName) {
		if (list != null) {
			Properties parseImpl = new Properties();
			for (IdentifyRuleParserResource parse : list) {

				parserManager.addParserImpl(parse.getResourceName(), parse.getParserImpl(), projectName);
				parseImpl.put(parse.getResourceName(), parse.getParserImpl());
			}
			if(nodeType==1){
				saveParser2File(parseImpl, getFilePath(projectName, "service", true));
				saveParser2File(parseImpl, getFilePath(projectName, "sys", true));
			}else{
				saveParser2File(parseImpl, getFilePath(projectName, "sys", true));
			}
		} else {
			return ICompInvoker.FAILED;
		}
		return ICompInvoker.SUCCESS;
	}

	private void saveParser2File(Properties parseImpl, String autobakconfigPath) {

		FileOutputStream fout = null;
		try {
			File file = new File(autobakconfigPath);
			if (!file.exists()) {
				file.mkdirs();
			}

			// Replaced on each call, so the file holds only the latest request's mappings.
			fout = new FileOutputStream(new File(file, "identifyParse.properties"));

			parseImpl.save(fout, "");

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (fout != null) {
				try {
					fout.close();
				} catch (IOException e) {
					e.printStackTrace();
				}

			}
		}
	}

	/**
	 * Example: with install root /esb, project P1, type sys and isParser false, the result is
	 * /esb/projects/P1/systemIdentify/autobak/identify_rule. A blank project drops the projects/P1
	 * part, and parser files drop identify_rule.
	 */
	private String getFilePath(String projectName, String type, boolean isParser) {
		String autobakconfigPath = null;
		// Any type other than sys, ignoring case, maps to serviceIdentify.
		String identifyType=type.equalsIgnoreCase("sys")?"systemIdentify":"serviceIdentify";
		if (isProject(projectName)) {
			String projectsRoot = ESBConfig.getConfig().getInstallRoot() + File.separatorChar + "projects";
			// Throws IllegalArgumentException for a project name that resolves outside the
			// projects folder.
			checkInside(new File(projectsRoot), new File(projectsRoot, projectName));
			autobakconfigPath = projectsRoot
					+ File.separatorChar + projectName + File.separatorChar + identifyType
					+ File.separatorChar + "autobak";
		} else {
			autobakconfigPath = ESBConfig.getConfig().getInstallRoot() + File.separatorChar +identifyType
					+ File.separatorChar + "autobak";
		}

		if (!isParser) {
			autobakconfigPath = autobakconfigPath + File.separatorChar + "identify_rule";
		}
		

		return autobakconfigPath;
	}

	private boolean isProject(String projectName) {
		return projectName != null && projectName.trim().length() > 0;
	}

	/**
	 * Compares canonical paths, so .. segments are resolved before the check.
	 */
	private static void checkInside(File base, File target) {
		try {
			String basePath = base.getCanonicalPath();
			// The trailing separator keeps a sibling such as /esb/projectsX from counting as
			// inside /esb/projects. It also rejects a target equal to the base.
			if (!basePath.endsWith(File.separator)) {
				basePath = basePath + File.separator;
			}
			if (!target.getCanonicalPath().startsWith(basePath)) {
				throw new IllegalArgumentException("Invalid name: " + target.getName());
			}
		} catch (IOException e) {
			throw new IllegalArgumentException(e);
		}
	}
}
