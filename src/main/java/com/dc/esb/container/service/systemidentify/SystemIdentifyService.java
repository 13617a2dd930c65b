/*
 * Runs as the SystemIdentify service in an adaptor flow: it works out which system a request
 * belongs to and writes that into the context as logicSystem and realSystem. Construction first
 * registers per-project parser implementations with MessageParserManager, then loads XML rule
 * files into one FlowSystemIdentify per rule id. invoke finds the rule id set on the current flow
 * and asks that rule set for the service's rule. It then either uses a fixed id or runs the rule's
 * parser on the message. refresh and remove change rule sets at run time, and start and stop only
 * toggle the started flag.
 */
package com.dc.esb.container.service.systemidentify;

import com.dc.esb.container.adaptor.frame.AdaptorFactory;
import com.dc.esb.container.adaptor.helper.AdaptorHelper;
import com.dc.esb.container.core.data.IServiceDataObject;
import com.dc.esb.container.core.frame.IAdaptorFlow;
import com.dc.esb.container.core.frame.IAdaptorFrame;
import com.dc.esb.container.core.sclite.IBaseContext;
import com.dc.esb.container.core.sclite.IBaseService;
import com.dc.esb.container.core.sclite.ITransferableContext;
import com.dc.esb.container.core.sclite.InvokeException;
import com.dc.esb.container.core.sclite.ServiceMaintainException;
import com.dc.esb.container.core.sclite.trans.PropertyType;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.service.serviceIdentify.MessageParserManager;
import com.dc.esb.container.service.serviceIdentify.interfaces.MessageParser;
import com.dc.esb.container.util.common.SwitchCase;
import com.dc.esb.container.util.common.TimeUtil;
import com.renribex.impls.esb.ESBConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

public class SystemIdentifyService implements IBaseService {
	private final MyLog log = MyLogHelper.getFactory().getLog(SystemIdentifyService.class);

	public static String configPath = ESBConfig.getConfig().getInstallRoot() + File.separatorChar + "systemIdentify" + File.separatorChar;
	
	public static String autobakconfigPath = ESBConfig.getConfig().getInstallRoot() + File.separatorChar + "systemIdentify" + File.separatorChar + "autobak";
	
	private AtomicBoolean started = new AtomicBoolean(false);
	
	/**
	 * Maps a rule id to its rule set. The id is a rule file's name without .xml, or the id given
	 * to refresh. Files with the same name in different folders share one entry.
	 */
	private Map<String,FlowSystemIdentify> flowM = new HashMap<String,FlowSystemIdentify>();

	private IAdaptorFrame frame = null;

	private Map<String, String> parseMode = new HashMap<String, String>();
	
	private MessageParserManager parserManager = MessageParserManager.getInstance();
	
	public SystemIdentifyService(){
		frame = AdaptorFactory.getAdaptorFrame();
		// Parser implementations are registered before rule files are read, so they are already in
		// MessageParserManager when rule loading asks it for parsers.
		loadIdentifyParser();
		loadIdentifyRuleFromLocal();
	}
	
	private void loadIdentifyRuleFromLocal(){
		File file = null;
		// Any value other than true or false leaves file null, and the local rule folder is then skipped.
		String esb_management = ESBConfig.getConfig().getProperty("esb.management");
		if(esb_management!=null && esb_management.equalsIgnoreCase("true")){
			file = new File(configPath + "identify_rule");
		}else if(esb_management!=null && esb_management.equalsIgnoreCase("false")){
			file = new File(autobakconfigPath + File.separator +"identify_rule");
		}
		// Creating a missing folder means listFiles returns an empty array for it rather than
		// null.
		if(file!=null && !file.exists()){
			file.mkdirs();
		}
		FilenameFilter filter = new FilenameFilter() {
			public boolean accept(File dir, String name) {
				return name.endsWith(".xml");
			}
		};
		File [] filelist = file==null ? null : file.listFiles(filter);
		if(filelist!=null){
			for(int i=0;i<filelist.length;i++){
				loadFromLocal(filelist[i]);
			}
		}
		
		//加载项目自解析文件
		String projectIdentify = ESBConfig.getConfig().getInstallRoot() + File.separatorChar +"projects";
		// Each project may also keep rule files under systemIdentify/autobak/identify_rule. They
		// are loaded after the main folder into the same flowM, adding to any rule set of the same
		// id.
		File identify = new File(projectIdentify);
		if(!identify.exists()){
			return;
		}
		File[] projectDirs = identify.listFiles();
		for(File projectDir:projectDirs){
			File f = new File(projectDir, "systemIdentify"+File.separatorChar+"autobak" + File.separatorChar +"identify_rule");
			if(f.exists()){
				filelist = f.listFiles(filter);
				if(filelist!=null){
					for(int i=0;i<filelist.length;i++){
						loadFromLocal(filelist[i]);
					}
				}
			}
		}

	}
	
	/**
	 * For every entry under projects, registers the parsers listed in
	 * systemIdentify/autobak/identifyParse.properties when that file exists.
	 */
	void loadIdentifyParser(){
		String projectPath = ESBConfig.getConfig().getInstallRoot() + File.separatorChar +"projects";
		File rootPath = new File(projectPath); 
		if(!rootPath.exists()){
			return;
		}
		File[] projects = rootPath.listFiles();
		for(File project:projects){
			String projectName = project.getName();
			String child = "systemIdentify" + File.separatorChar + "autobak" + File.separatorChar + "identifyParse.properties";
			File file = new File(project,child);
			addParser(file, projectName);
		}
	}
	
	@SuppressWarnings("unchecked")
	private void addParser(File file, String projectName){
		if(!file.exists()){
			return ;
		}
		Properties parseImpl = new Properties();

		try {
			
			parseImpl.load(new FileInputStream(file));
			
			// Each property pairs a key with a parser implementation name and is registered under
			// the project name. An exception stops the rest of the file and is only printed.
			for(Iterator it = parseImpl.entrySet().iterator(); it.hasNext();){
				Map.Entry<String, String> entry = (Map.Entry<String, String>) it.next();
				parserManager.addParserImpl(entry.getKey(), entry.getValue(), projectName);
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public IServiceDataObject invoke(IServiceDataObject data, IBaseContext context) throws InvokeException {
		// A realSystem already present means identification has run for this context, so data is
		// returned untouched. Writing realSystem below is what makes later calls skip.
		String sys = context.getDelocalizedValue("realSystem");
		if(sys!=null)
			return data;
		String sysid = "";
		TimeUtil tu = null;
		String flowname =  context.getDelocalizedValue("flowname");
		String service = context.getDelocalizedValue("proxy_current_service");
		if (service == null) {
			service = context.getDelocalizedValue("immuneServiceid");
		}
		// The timer exists only when info logging is on, and the report at the end uses the same
		// check.
		if (log.isInfoEnabled()) {
			log.info("开始系统识别, 服务id为 <" + service + ">");
			tu = new TimeUtil();
			tu.startRec();
		}
		IAdaptorFlow flow = frame.getAdaptorFlow().get(flowname);
		String ruleId = flow.getAttribute().getSpecificAttr(getServiceName(), "rule");
		String errorMessage = null;
		Object rule = null;
		if(ruleId==null){
			errorMessage = "服务<"+service+">的适配流程 <"+flowname+">中没有关联识别规则id，系统识别失败!";
		}else{
			FlowSystemIdentify identify = flowM.get(ruleId);
			if(identify==null){
				errorMessage = "没有找到 <"+ruleId+"> 对应的识别规则对象，系统识别失败!";
			}else{
				rule = identify.getIdentifyRule(service);
				if (rule == null)
					errorMessage = "无法找到服务<" + service + ">对应的系统id，系统识别失败!";
			}
		}
		// Each of the three lookup failures sets error ESB-E-000046 and returns without writing
		// logicSystem or realSystem.
		if(errorMessage!=null){
			AdaptorHelper.setError(context, "ESB-E-000046", errorMessage);
			log.error(errorMessage);
			return data;
		}
		
		// A String rule is a static system id, and any other rule is treated as a SwitchCase.
		if(rule instanceof String){
			sysid = String.valueOf(rule);
		}else{
			SwitchCase switchCase = (SwitchCase) rule;
			MessageParser parser = switchCase.getParser();
			String mode = switchCase.getMode();
			String impl = switchCase.getImpl();
			// The parser's return value, which may be null, becomes sysid. Without a parser, sysid
			// keeps its initial empty string, and that empty value is still written below.
			if(parser!=null){
				try {
					sysid = parser.parser(context, data, switchCase);
				} catch (Exception e) {
					e.printStackTrace();
					String parseError = "系统识别失败，报文解析异常: " + e.getMessage();
					AdaptorHelper.setError(context, "ESB-E-000046", parseError);
					log.error(parseError, e);
					return data;
				}
			}else{
				log.error("系统识别失败，没有对应的处理实现。mode="+mode+"  impl="+impl);
			}
		}

		((ITransferableContext) context).setDelocalizedValue("logicSystem", sysid, PropertyType.CONSTANT);
		((ITransferableContext) context).setDelocalizedValue("realSystem", sysid, PropertyType.CONSTANT);
		if (log.isDebugEnabled() && sysid != null)
			log.debug("系统识别成功, 系统id为 <" + sysid + ">");
		else
			log.debug("系统识别失败，无法找到对应的系统id");
		
		if (log.isInfoEnabled()) {
			log.info("");
			tu.endRec();
			log.info(tu.output("系统识别 "));
		}
			
		return data;
	}

	public boolean isStarted() {
		return started.get();
	}

	public void start() throws ServiceMaintainException {
		started.set(true);
	}

	public void stop() throws ServiceMaintainException {
		started.set(false);
	}

	public String getServiceName() {
		return "SystemIdentify";
	}
	
	/**
	 * An existing rule set gets the beans added on top of its current entries. An unknown id gets
	 * a new rule set built from them.
	 */
	public void refresh(String ruleid,Object object){
		FlowSystemIdentify identify = flowM.get(ruleid);
		if(identify!=null){
			try {
				identify.refresh(object);
			} catch (Exception e) {
				log.error(e.getMessage(), e);
			}
		}else{
			flowM.put(ruleid, new FlowSystemIdentify(ruleid,object));
		}

	}
	
	
	/**
	 * Unknown ids are ignored. Otherwise the backing file is deleted and the rule set is dropped
	 * from flowM.
	 */
	public void remove(String ruleid,String projectName){
		FlowSystemIdentify identify = flowM.get(ruleid);
		if(identify==null){
			return ;
		}
		identify.remove(ruleid,projectName);
		flowM.remove(ruleid);


	}


	//加载系统识别配置文件
	@SuppressWarnings("unchecked")
	private void loadFromLocal(File filePath) {

		// Reads one rule XML file into the rule set named after it, creating that rule set if
		// needed. A file that cannot be opened is printed and skipped.
		InputStream inputStream = null;
		try {
			inputStream = new FileInputStream(filePath);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return;
		}
		SAXReader reader = new SAXReader();
		try {
			// External general and parameter entities are switched off before reading. If the
			// reader rejects a feature, the error is logged and reading goes on.
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (SAXException e) {
			log.error(e.getMessage(), e);
		}
		Document doc = null;
		try {
			// If the file could not be opened or parsed, it is logged and skipped.
			doc = reader.read(inputStream);
		} catch (DocumentException e) {
			log.error(e.getMessage(), e);
			return;
		}
		String fileName = filePath.getName();
		int lastIndex = fileName.lastIndexOf(".");
		// The rule id is the name before the last dot, so order.xml gives order. The .xml filter
		// means a dot is always there.
		String ruleId = fileName.substring(0, lastIndex);
		FlowSystemIdentify identify = flowM.get(ruleId);
		if(identify==null){
			flowM.put(ruleId, new FlowSystemIdentify(ruleId,null));
		}
		
		Element root = doc.getRootElement();
		List<Element> nodes=root.elements();
		// Each child of the root is one rule, keyed by its name attribute. Type dynamic, in any
		// letter case, builds a SwitchCase from the switch element, and any other type stores the
		// serviceid string.
		for (Element rule : nodes) {
			String type = rule.attributeValue("type");
			if(type.equalsIgnoreCase("dynamic")){
				Element switchElement = rule.element("switch");
				String mode = switchElement.attributeValue("mode");
				String namespace = switchElement.attributeValue("namespace")== null? "": switchElement.attributeValue("namespace");
				String connchar  = switchElement.attributeValue("connchar") ==null?"": switchElement.attributeValue("connchar");
				List<Element> els = (List<Element>)switchElement.elements("case");
				Map<String,String> cases = new HashMap<String, String>();
				for(Element el : els){
					String expresssion = el.attributeValue("expression");
					String targetName = el.getTextTrim();
					cases.put(expresssion, targetName);
				}
				MessageParser parser = MessageParserManager.getInstance().getParserImpl(mode,parseMode.get(mode));
				Map<String, String> nsMap = new HashMap<String,String>();
				SwitchCase switchCase = null;
				if(!"".equals(namespace)){
					// As in FlowSystemIdentify, namespace must be prefix=uri. A malformed value
					// logs an error and returns, so rules later in this file are skipped while
					// earlier ones stay loaded.
					String[] split = namespace.split("=");
					if(split.length != 2){
						if(log.isErrorEnabled()){
							log.error("namespace非法的表达式:"+namespace);
						}
						return;
					}
					nsMap.put(split[0], split[1]);
					switchCase = new SwitchCase(mode,null,cases,nsMap,"utf-8",parseMode.get(mode),null,connchar);
				}else{
					switchCase = new SwitchCase(mode,null,cases,null,"utf-8",parseMode.get(mode),null,connchar);
				}
				
				switchCase.setParser(parser);
				flowM.get(ruleId).addIdentifyRule(rule.attributeValue("name"), switchCase);
			}else{
				flowM.get(ruleId).addIdentifyRule(rule.attributeValue("name"), rule.attributeValue("serviceid"));
			}
			
		}
	}

}
