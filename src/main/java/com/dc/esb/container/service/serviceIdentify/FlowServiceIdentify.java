/*
 * Holds the service identification rules for one rule id, keyed by channel (source) name. Each
 * value is either a plain String service id or a SwitchCase that carries the MessageParser for its
 * mode. Entries come from a List of IdentifyRule passed to the constructor or refresh, or one at a
 * time through addIdentifyRule. Lookups fall back to the "default" entry. remove only deletes the
 * rule's backup XML file from disk.
 */
package com.dc.esb.container.service.serviceIdentify;

import com.dc.esb.container.core.sclite.ServiceMaintainException;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.service.serviceIdentify.interfaces.MessageParser;
import com.dc.esb.container.util.common.SwitchCase;
import com.dc.esb.project.bean.IdentifyRule;
import com.renribex.impls.esb.ESBConfig;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FlowServiceIdentify {
	
	private final MyLog log = MyLogHelper.getFactory().getLog(FlowServiceIdentify.class);
	private static final String suffix = ".xml";
	private static final String SwitchCase = null;
	/**
	 * Values are either a String service id or a SwitchCase; the key "default" serves channels
	 * that have no entry of their own.
	 */
	private Map<String, Object> map = new HashMap<String, Object>();
	private String flowName;
	
	/**
	 * @param flowName
	 * @param ruleConfig
	 * 一个sourcename对应一个SwitchCase，表明来自这个渠道的报文需要使用此SwitchCase进行服务识别
	 */
	@SuppressWarnings("unchecked")
	public FlowServiceIdentify(String flowName, Object ruleConfig){		
		this.flowName = flowName;
		try {
			// A failure is only logged, so the object still exists and keeps whatever entries were
			// put before the failure.
			initConfig(ruleConfig);
		} catch (ServiceMaintainException e) {
			log.error(e.getMessage(), e);
		}
	}
	
	/**
	 * @param ruleConfig
	 * @throws ServiceMaintainException 
	 * ruleConfig分为2部分，1：sourcename和1个serviceid
	 *                   2：sourcename和多个serviceid
	 * 对应的本地配置文件格式为：
	 * 第1部分：	<channel name = "ForwardMockAsync" serviceid = 'appService' type = 'static'/>
	 * 第2部分:	     <channel name = "ForwardMock">
	 * 				<switch mode = "xpath" namespace =  "" connchar = "">
	 *                          <case expression = '/Service/head/spname/text()'>xxxxxxx</case> 
	 *                </switch>
	 *            </channel>  
	 */
	@SuppressWarnings("unchecked")
	private void initConfig(Object ruleConfig) throws ServiceMaintainException {				
		
		// Input that is not a List, including null, leaves the map as it is; entries are added or
		// overwritten but never cleared.
		if(ruleConfig instanceof List<?>){
			List<IdentifyRule> identifyRules = (List<IdentifyRule>)ruleConfig;
			for(IdentifyRule rule : identifyRules){								
				String sourceName = rule.getSourceName();
				String mode = rule.getMsgType();
				String connchar = rule.getConnChar() == null ? "" : rule.getConnChar();
				String namespace = rule.getNamespace() == null ? "" : rule.getNamespace();
				List<IdentifyRule.Target> targets = rule.getTargets();
				// The targets list must not be empty, because the first target is read before its
				// size is checked.
				String flag = targets.get(0).getExpression();

				// For example, one target with a blank expression maps the source straight to its
				// service id; two targets, or one target with an expression, build a SwitchCase.
				if(targets.size() == 1 && (flag == null || flag.trim().length() == 0)){//应用服务id的配置
					map.put(sourceName, targets.get(0).getTargetName());
				} else {
					Map<String, String> nsMap = new HashMap<String, String>();
					if(!"".equals(namespace)){						
						// The namespace is read as "prefix=uri", e.g. "ns=urn:x" gives prefix "ns"
						// and uri "urn:x"; a value with no '=' or with more than one '=' is
						// rejected.
						String[] split = namespace.split("=");
						if(split.length != 2){
							if(log.isErrorEnabled()){
								log.error("namespace非法的表达式:"+namespace);
							}
							// Returning here stops the whole list, so later rules are skipped
							// while earlier ones stay in the map.
							return;
						}
						nsMap.put(split[0], split[1]);
					}					
					Map<String, String> cases = new HashMap<String, String>();
					for(IdentifyRule.Target target : targets){
						String expression = target.getExpression();
						String targetName = target.getTargetName();
						// If two targets share an expression, the later target's name wins.
						cases.put(expression, targetName);
					}
					// impl is the class name configured for this mode; the parser itself is found
					// by mode alone.
					String impl = MessageParserManager.getInstance().getParserImpl(mode);
					MessageParser parser = MessageParserManager.getInstance()
							.getParserImpl(mode,impl);
					
					SwitchCase _case = null;
					if (!"".equals(namespace)) {
						_case = new SwitchCase(mode, null, cases, nsMap, "utf-8", impl, null,
								connchar);
					} else {
						_case = new SwitchCase(mode, null, cases, null, "utf-8", impl, null, connchar);
					}
					_case.setParser(parser);
					map.put(sourceName, _case);//其中SwitchCase中包含了对应的parser
				}					
			}
		}
		
	}
	
	public void refresh(Object object) throws Exception{
		initConfig(object);
	}
	

	/**
	 * @param ruleid 渠道名
	 * @param projectName 所属项目
	 */
	public void remove(String ruleid, String projectName){
		String path = "";
		if( projectName == null || projectName.trim().length() <= 0)
		{
			path = ServiceIdentifyService.autobakconfigPath + File.separator + "identify_rule";
		}
		else
		{
			path = ESBConfig.getConfig().getInstallRoot() + File.separatorChar 
			+ "projects" + File.separatorChar + projectName + File.separatorChar 
			+ "serviceIdentify" + File.separatorChar + "autobak" 
			+ File.separator + "identify_rule";
		}
		
		// The backup file is named after the rule id plus ".xml"; a missing file is ignored, and
		// the in-memory map is left unchanged.
		File file = new File(path, ruleid + suffix);
		if(file.exists()){
			file.delete();
		}
	}
	
	public Object getIdentifyRule(String channel){
		if(map.containsKey(channel)){
			return map.get(channel);
		}else{
			if(log.isWarnEnabled()){
				log.warn("没有配置 [" + channel +"] 对应的服务识别规则, 将使用默认的识别规则！");
			}
			// Returns null when no "default" entry exists either.
			return map.get("default");//如果找不到对应channel，返回一个名字为default的识别规则
		}
	}
	
	/**
	 * Replaces any existing rule stored under the same key.
	 */
	public void addIdentifyRule(String ruleid, Object obj){		
		map.put(ruleid, obj);	
	}
}
