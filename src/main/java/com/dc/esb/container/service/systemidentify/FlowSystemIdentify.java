/*
 * Holds the identification rules for one rule id, mapping a service or source name to a fixed
 * target string or to a SwitchCase whose parser picks the target from the message. Entries come
 * from a list of IdentifyRule beans through the constructor and refresh, from addIdentifyRule one
 * at a time, or from a dom4j services tree, which replaces the whole map. getIdentifyRule reads
 * the map and falls back to the entry named default. remove deletes the rule's backing XML file.
 */
package com.dc.esb.container.service.systemidentify;

import com.dc.esb.container.core.sclite.ServiceMaintainException;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.service.serviceIdentify.FlowServiceIdentify;
import com.dc.esb.container.service.serviceIdentify.MessageParserManager;
import com.dc.esb.container.service.serviceIdentify.interfaces.MessageParser;
import com.dc.esb.container.util.common.SwitchCase;
import com.dc.esb.project.bean.IdentifyRule;
import com.renribex.impls.esb.ESBConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Node;

public class FlowSystemIdentify {
	private final MyLog log = MyLogHelper.getFactory().getLog(FlowServiceIdentify.class);

	private static final String suffix = ".xml";

	/**
	 * Values are a String target, a SwitchCase, or, when filled by _parse, a list of SwitchCase.
	 * initConfig and addIdentifyRule add to this map without clearing it.
	 */
	private Map<String, Object> map = new HashMap<String, Object>();
	
	private String ruleid;
	
	public FlowSystemIdentify(String ruleid, Object ruleConfig) {
		this.ruleid = ruleid;
		try {
			initConfig(ruleConfig);
		} catch (ServiceMaintainException e) {
			log.error(e.getMessage(), e);
		}
	}


	@SuppressWarnings("unchecked")
	private void initConfig(Object ruleConfig) throws ServiceMaintainException {
		// Anything that is not a List, including null, leaves the map unchanged.
		if (ruleConfig instanceof List) {
			List<IdentifyRule> identifyRules = (List<IdentifyRule>) ruleConfig;
			for (IdentifyRule rule : identifyRules) {
				String sourceName = rule.getSourceName();
				String mode = rule.getMsgType();
				String namespace = rule.getNamespace() == null? "": rule.getNamespace();
				String connchar = rule.getConnChar() ==null? "" :rule.getConnChar();
				List<com.dc.esb.project.bean.IdentifyRule.Target> targets = rule.getTargets();
				// Reading the first target means each rule needs at least one target. A rule with
				// a single target and a blank expression is static and stores only the target
				// name.
				String flag = targets.get(0).getExpression();

				//静态实现
				if(targets.size()==1&&(flag==null||flag.trim().length()==0)){
					map.put(sourceName, targets.get(0).getTargetName());
					continue;
				}else{
					//动态实现
					Map<String, String> nsMap = new HashMap<String,String>();
					if(!"".equals(namespace)){
						// The namespace must be prefix=uri with exactly one =. For example, a=b
						// gives {a=b}, while a or a=b=c logs an error and returns, so later rules
						// in the list are not loaded.
						String[] split = namespace.split("=");
						if(split.length != 2){
							if(log.isErrorEnabled()){
								log.error("namespace非法的表达式:"+namespace);
							}
							return;
						}
						nsMap.put(split[0], split[1]);
					}
					Map<String, String> cases = new HashMap<String,String>();
					for(IdentifyRule.Target target:targets){
						String expression = target.getExpression();
						String targetName = target.getTargetName();
						// Targets that share one expression overwrite each other, so the last one
						// wins.
						cases.put(expression, targetName);
					}
					// The implementation name is looked up from the message type, and then the
					// type and that name are used together to fetch the parser. The encoding is
					// fixed at utf-8.
					String impl = MessageParserManager.getInstance().getParserImpl(mode);
					MessageParser parser = MessageParserManager.getInstance().getParserImpl(mode,impl);
					SwitchCase switchCase = null;
					if(!"".equals(namespace)){
						switchCase = new SwitchCase(mode,null,cases,nsMap,"utf-8",impl,null,connchar);
					}else{
						switchCase = new SwitchCase(mode,null,cases,null,"utf-8",impl,null,connchar);
					}
					switchCase.setParser(parser);
					map.put(sourceName, switchCase);
					
				}
			}
		}

	}

	/**
	 * Reads services/service nodes. A service whose type attribute exists and is not static gets a
	 * list of SwitchCase, one per switch child. Any other service maps to its trimmed serviceid,
	 * and a blank serviceid is left out.
	 */
	@SuppressWarnings("unchecked")
	private void _parse(Node node) throws ServiceMaintainException {
		Map<String, Object> temp = new HashMap<String, Object>();
		List<Node> channelList = node.selectNodes("services/service");
		if (channelList != null && channelList.size() > 0) {
			for (Node channel : channelList) {
				String system = channel.selectSingleNode("@name").getText()
						.trim();
				Node tn = channel.selectSingleNode("@type");
				if (tn != null && !tn.getText().trim().equals("static")) {
					List<Node> switches = channel.selectNodes("switch");
					List<SwitchCase> ls = new ArrayList<SwitchCase>();
					if (switches != null) {
						for (Node sn : switches) {
							String smode = sn.selectSingleNode("@mode")
									.getText();
							String connchar = sn.selectSingleNode("@connchar").getText();
							Node implNode = null;
							implNode = sn.selectSingleNode("@impclass");
							String impl = "";
							if(implNode!=null){
								impl = implNode.getText();
							}
							Node mergeNode = sn.selectSingleNode("@merge");
							String merge = "";
							if(mergeNode!=null){
								merge = mergeNode.getText();
							}
							String expression = sn.selectSingleNode(
									"@expression").getText();
							String encode = (sn.selectSingleNode("@encode")==null? null: sn
									.selectSingleNode("@encode").getText());
							// A missing or empty encode falls back to UTF-8.
							if(encode==null||"".equals(encode)){
								encode = "UTF-8";
							}
							Map<String, String> cases = new HashMap<String, String>();
							List<Node> cns = sn.selectNodes("case");
							for (Node cn : cns) {
								cases.put(cn.selectSingleNode("@value")
										.getText(), cn.getText().trim());
							}
							Map<String, String> namespace = new HashMap<String, String>();
							List<Node> nse = sn.selectNodes("namespace");
							for (Node cn : nse) {
								namespace.put(cn.selectSingleNode("@value")
										.getText(), cn.getText().trim());
							}
							SwitchCase sc = new SwitchCase(smode, expression,
									cases, namespace, encode,impl,merge,connchar);
							
							//动态加载解析器
							MessageParser parser = MessageParserManager.getInstance().getParserImpl(smode,impl);
							sc.setParser(parser);
							if (log.isDebugEnabled())
								log.debug("(Load dynamic identify) " + system
										+ "-->" + sc);
							ls.add(sc);
						}
						temp.put(system, ls);
					}
					
				} else {
					String serviceid = channel.selectSingleNode("@serviceid")
							.getText().trim();
					if (serviceid != null && serviceid.length() > 0)
						temp.put(system, serviceid);
					if (log.isDebugEnabled())
						log.debug("(Load static identify) " + system + "-->"
								+ serviceid);
				}
			}
		} else
		if (log.isInfoEnabled())
			log.info("没有配置任何系统识别");

		// Assigning the built map here drops every earlier entry, including ones added by
		// initConfig or addIdentifyRule.
		map = temp;
	}


	
	public void refresh(Object object) throws Exception {
		initConfig(object);
	}
	
	/**
	 * Deletes <ruleid>.xml from the project's systemIdentify/autobak/identify_rule folder, or from
	 * the shared autobak identify_rule folder when no project name is given. The in-memory map is
	 * left as it is.
	 */
	public void remove(String ruleid,String projectName) {
		String path = "";
		if(projectName!=null&&projectName.trim().length()>0){
			path = ESBConfig.getConfig().getInstallRoot()+File.separatorChar+"projects"+File.separatorChar+projectName+File.separatorChar
					+"systemIdentify" + File.separatorChar + "autobak"+ File.separatorChar +"identify_rule";
		}else{
			path = SystemIdentifyService.autobakconfigPath+File.separatorChar+"identify_rule";
		}
		File file = new File(path,ruleid+suffix);
		if(file.exists()){
			file.delete();
		}

	}
	
	/**
	 * Tries an exact service match first. Otherwise it returns the entry stored under default, or
	 * null when there is none.
	 */
	public Object getIdentifyRule(String service) {
		if (map.containsKey(service))
			return map.get(service);
		if (log.isWarnEnabled())
			log.warn("没有配置 [" + service +"] 对应的识别规则, 将使用默认的识别规则！");

		return map.get("default");

	}

	/**
	 * The key is the service name that getIdentifyRule looks up, and an existing entry with that
	 * key is replaced.
	 */
	public void addIdentifyRule(String ruleid, Object obj) {
		map.put(ruleid, obj);
	}

}
