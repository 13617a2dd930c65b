/*
 * Decides the service id of an incoming message as one step of an adaptor flow. The constructor
 * reloads the parser configuration, registers parser classes from each project's
 * identifyParse.properties, and then reads the rule XML files from a local folder and from every
 * project's autobak folder. Each file becomes a FlowServiceIdentify in ruleM, keyed by its file
 * name without the extension. invoke finds the rule id attached to the current flow and picks the
 * channel's rule. It then either uses a static service id or runs the SwitchCase's parser, and
 * writes the service id or an error into the context. refresh and remove change ruleM at run time.
 */
package com.dc.esb.container.service.serviceIdentify;

import com.dc.esb.container.adaptor.frame.AdaptorFactory;
import com.dc.esb.container.adaptor.helper.AdaptorHelper;
import com.dc.esb.container.core.data.IServiceDataObject;
import com.dc.esb.container.core.frame.IAdaptorFlow;
import com.dc.esb.container.core.frame.IAdaptorFrame;
import com.dc.esb.container.core.sclite.IBaseContext;
import com.dc.esb.container.core.sclite.IBaseService;
import com.dc.esb.container.core.sclite.InvokeException;
import com.dc.esb.container.core.sclite.ServiceMaintainException;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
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

public class ServiceIdentifyService implements IBaseService {

	private final MyLog log = MyLogHelper.getFactory().getLog(
			ServiceIdentifyService.class);

	/**
	 * Only start and stop change this flag; invoke does not check it.
	 */
	private AtomicBoolean started = new AtomicBoolean(false);
	/**
	 * Keyed by rule id, which is a rule file name without ".xml" or the flow name given to
	 * refresh.
	 */
	private Map<String, FlowServiceIdentify> ruleM;

	// 服务识别配置文件的存放根路径
	public static String configPath = ESBConfig.getConfig().getInstallRoot()
			+ File.separatorChar + "serviceIdentify" + File.separator;
	public static String autobakconfigPath = ESBConfig.getConfig().getInstallRoot()
			+ File.separatorChar + "serviceIdentify"
			+ File.separatorChar + "autobak";
	
	private MessageParserManager parserManager;
	private IAdaptorFrame frame = null;
	private int nodeType;
	/**
	 * Maps a mode to an implementation name; lookups give null for any mode not put here, and that
	 * null is passed to SwitchCase as impl.
	 */
	private Map<String, String> parseMode;

	public ServiceIdentifyService() {
		ruleM = new HashMap<String, FlowServiceIdentify>();
		parseMode = new HashMap<String, String>();
		nodeType = ESBConfig.getConfig().getNodeType();
		parserManager = MessageParserManager.getInstance();
		frame = AdaptorFactory.getAdaptorFrame();
		// Parsers must be registered before rules are read, because loadFromLocal attaches the
		// parser to each SwitchCase when it builds it; a parser registered later would not reach
		// rules already built.
		parserManager.reLoadConfig();// 重新加载解析方式配置
		loadIdentifyParser();
		loadIdentifyRuleFromLocal();
	}

	/**
	 * 加载本地及各项目目录下的所有识别规则文件
	 */
	private void loadIdentifyRuleFromLocal(){

		File file = null;

		String esb_management = ESBConfig.getConfig().getProperty("esb.management");
		// When esb.management is missing or not true/false, file stays null and the local rule
		// folder is skipped.
		if(esb_management!=null && esb_management.equalsIgnoreCase("true")){
			file = new File(configPath + "identify_rule");
		}
		else if(esb_management!=null && esb_management.equalsIgnoreCase("false")){
			file = new File(autobakconfigPath + File.separator + "identify_rule");
		}

		if (file != null && !file.exists()) {
			file.mkdirs();
		}
		// Keeps only ".xml" names; listFiles gives null when the path is not a readable directory.
		File[] filelist = file == null ? null : file.listFiles(new FilenameFilter() {

			@Override
			public boolean accept(File dir, String name) {
				return name.endsWith(".xml");
			}
		});

		if(filelist != null){
			for(int i = 0; i < filelist.length; ++i){
				loadFromLocal(filelist[i], null);
			}
		}

		// 加载项目中的识别规则
		String projectIdentify = ESBConfig.getConfig().getInstallRoot() + File.separatorChar
				+ "projects";
		File identify = new File(projectIdentify);
		if (!identify.exists()) {
			return;
		}
		File[] _identifys = identify.listFiles();
		// Each entry under projects is tried; a plain file has no serviceIdentify subfolder, so it
		// is skipped.
		for (File _identify : _identifys) {
			String projectName = _identify.getName();
			File f = new File(_identify, "serviceIdentify" +File.separatorChar + "autobak"
					 + File.separatorChar + "identify_rule");
			if(f.exists() == true){
				filelist = f.listFiles(new FilenameFilter() {

					@Override
					public boolean accept(File dir, String name) {
						return name.endsWith(".xml");
					}
				});
				if(filelist != null){
					for(int i = 0 ; i < filelist.length ; ++i){
						// A rule file with the same name in several folders merges into one
						// FlowServiceIdentify, and later channels overwrite earlier ones with the
						// same name.
						loadFromLocal(filelist[i], projectName);
					}
				}
			}
		}
	}

	@Override
	public IServiceDataObject invoke(IServiceDataObject data, IBaseContext context)
			throws InvokeException {
		// 判断适配器流程中的服务是否免疫
		String immuneServiceid = context
				.getDelocalizedValue("immuneServiceid");
		// Any non-null value skips identification and leaves the context without a service id.
		if (immuneServiceid != null) {
			// 免疫直接返回
			return data;
		}

		String sid = null;
		TimeUtil tu = null;
		if (log.isInfoEnabled()) {
			log.info("开始进行渠道识别及服务识别");
			tu = new TimeUtil();
			tu.startRec();
		}

		String flowname = context.getDelocalizedValue("flowname");
		String channel = null;
		channel = context.getDelocalizedValue("METADATA_CHANNEL");
		// The channel comes from METADATA_CHANNEL, or else LogicChannel; if both are absent the
		// lookup falls to the "default" rule.
		if(channel==null){
			channel = context.getDelocalizedValue("LogicChannel");
		}

		// The flow named in the context must be registered, or the attribute lookup below throws
		// NullPointerException.
		IAdaptorFlow flow = frame.getAdaptorFlow().get(flowname);
		// The rule id is the flow's "rule" attribute stored under this service's name,
		// "ServiceIdentify".
		String ruleId = flow.getAttribute().getSpecificAttr(
				this.getServiceName(), "rule");
		String errorMessage = null;

		Object rule = null;
		// 根据渠道和适配流程信息取得相应的规则
		if (ruleId == null) {
			errorMessage = "渠道<" + channel + ">的适配流程 <"
					+ flowname + ">中没有关联识别规则id，服务识别失败!";
		} else {

			FlowServiceIdentify identify = ruleM.get(ruleId);
			if (identify == null) {
				errorMessage = "没有找到 <" + ruleId + "> 对应的识别规则对象，服务识别失败!";
			} else {
				rule = identify.getIdentifyRule(channel);
				if (rule == null) {
					errorMessage = "没有找到渠道<" + channel + ">对应的识别配置，服务识别失败";
				}
			}
		}

		// All three lookup failures set the same error code and return the data unchanged.
		if (errorMessage != null) {
			// 错误信息的产生统一在这里
			AdaptorHelper.setError(context,
					"ESB-E-000045",
					errorMessage);
			log.error(errorMessage);
			return data;
		}

		// 根据规则进行识别
		if (rule instanceof String) {// 静态配置，规则即为serviceid
			sid = String.valueOf(rule);
		} else {
			// Any non-String rule is treated as a SwitchCase built by FlowServiceIdentify or
			// loadFromLocal.
			SwitchCase switchCase = (SwitchCase) rule;
			MessageParser parser = switchCase.getParser();
			String mode = switchCase.getMode();
			String impl = switchCase.getImpl();
			if (parser != null) {
				try {
					sid = parser.parser(context, data, switchCase);
				} catch (Exception e) {
					// A parser exception is only printed; sid stays null, so the failure is
					// reported below.
					e.printStackTrace();
				}
			} else {
				log.error("服务识别失败，没有对应的处理实现。mode=" + mode + "  impl=" + impl);
			}
		}

		// A null or empty id records an identification error; in both branches the data object is
		// returned unchanged.
		if (sid == null || sid.equals("")) {
			String message = "对" + flowname + "进行的服务识别失败";
			AdaptorHelper.setError(context,
					"ESB-E-000045",
					message);
			log.error(message);
		} else {
			if (log.isDebugEnabled()) {
				log.debug("服务识别成功，serviceid=" + sid);
			}
			AdaptorHelper.setServiceid(context, sid);
		}

		if (log.isInfoEnabled()) {
			tu.endRec();
			log.info(tu.output("服务识别 "));
		}

		return data;
	}

	@Override
	public boolean isStarted() {
		return started.get();
	}

	@Override
	public void start() throws ServiceMaintainException {
		started.set(true);
	}

	/**
	 * 动态增加项目中的解析方式
	 */
	void loadIdentifyParser() {

		String projectPath = ESBConfig.getConfig().getInstallRoot()
				+ File.separatorChar + "projects";

		File rootPath = new File(projectPath);
		if (!rootPath.exists()) {
			return;// 没有文件夹
		}
		// Each project may contribute its own parser classes, loaded through that project's class
		// loader.
		File[] projects = rootPath.listFiles();
		for (File project : projects) {
			String projectName = project.getName();
			String child = "serviceIdentify" + File.separatorChar + "autobak"
					+ File.separatorChar + "identifyParse.properties";
			File file = new File(project, child);
			addParser(file, projectName);
		}
	}

	/**
	 * 添加新的选取规则的解析方式
	 * 
	 * @param file
	 *            新的识别规则文件放的地址
	 */
	private void addParser(File file, String projectName) {

		if (!file.exists()) {
			return;
		}
		Properties parseImpl = new Properties();
		try {
			parseImpl.load(new FileInputStream(file));
			// Properties holds Object pairs, so the raw cast relies on every key and value being a
			// String.
			Iterator<Map.Entry<String, String>> it = (Iterator) parseImpl
					.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<String, String> entry = it.next();
				parserManager.addParserImpl(entry.getKey(),
						entry.getValue(), projectName);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void stop() throws ServiceMaintainException {
		// start does not reload rules, so after stop they come back only through refresh.
		ruleM.clear();
		started.set(false);
	}

	public void refresh(String flow, Object object) {

		// 更新识别规则
		FlowServiceIdentify identify = ruleM.get(flow);
		// An existing rule object is updated in place by adding or overwriting channels; otherwise
		// a new one is built from the input.
		if (identify != null) {
			try {
				identify.refresh(object);
			} catch (Exception e) {
				log.error(e.getMessage(), e);
			}
		} else {
			ruleM.put(flow, new FlowServiceIdentify(flow, object));
		}
	}

	public String getServiceName() {
		return "ServiceIdentify";
	}

	public void remove(String ruleId, String projectName) {
		FlowServiceIdentify identify = ruleM.get(ruleId);
		// An unknown rule id does nothing, so no file is deleted.
		if (identify == null) {
			return;
		}
		// The backup file is deleted before the map entry is dropped.
		identify.remove(ruleId, projectName);
		ruleM.remove(ruleId);
	}

	/**
	 * 从本地目录加载识别规则
	 * 
	 * @param filePath
	 *            文件路径
	 * @param projectName
	 *            项目名称
	 */
	private void loadFromLocal(File filePath, String projectName) {

		InputStream inputStream = null;
		try {
			inputStream = new FileInputStream(filePath);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		SAXReader reader = new SAXReader();
		// 不解析外部实体
		try {
			// Turns off external general and parameter entities so the rule XML cannot pull in
			// outside content.
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (SAXException e) {
			log.error(e.getMessage(), e);
		}
		Document doc = null;
		try {
			doc = reader.read(inputStream);
		} catch (DocumentException e) {
			log.error(e.getMessage(), e);
			// A file that cannot be parsed is skipped without creating a rule entry.
			return;
		}

		String fileName = filePath.getName();
		// 截取掉扩展名信息
		int lastIndex = fileName.lastIndexOf(".");
		String ruleId = fileName.substring(0, lastIndex);

		FlowServiceIdentify identify = ruleM.get(ruleId);
		if (identify == null) {
			// A null config builds an empty rule object; the channels below fill it.
			ruleM.put(ruleId, new FlowServiceIdentify(ruleId, null));
		}

		Element root = doc.getRootElement();
		List<Element> nodes = root.elements("channel");// 从节点中获取各个渠道信息
		for (Element rule : nodes) {
			String type = rule.attributeValue("type");
			// Every channel needs a type attribute; any value other than "dynamic", such as
			// "static", is read as a fixed service id.
			if (type.equalsIgnoreCase("dynamic")) {

				Element _switch = rule.element("switch");
				String mode = _switch.attributeValue("mode");
				String namespace = _switch.attributeValue("namespace") == null ? "": _switch.attributeValue("namespace");
				String connchar = _switch.attributeValue("connchar") == null ? "": _switch.attributeValue("connchar");
				List<Element> els = _switch.elements("case");
				Map<String, String> cases = new HashMap<String, String>();

				for (Element el : els) {

					String expresssion = el.attributeValue("expression");
					String targetName = el.getTextTrim();
					// The case text, trimmed, is the service id; a repeated expression keeps the
					// last case.
					cases.put(expresssion, targetName);
				}
				MessageParser parser = MessageParserManager.getInstance().getParserImpl(mode, parseMode.get(mode));

				Map<String, String> nsMap = new HashMap<String, String>();
				SwitchCase _case = null;
				if (!"".equals(namespace)) {
					String[] split = namespace.split("=");
					if (split.length != 2) {
						if (log.isErrorEnabled())
							log.error("namespace非法的表达式:" + namespace);
						// A bad namespace stops the rest of this file, while channels already
						// added stay.
						return;
					}
					nsMap.put(split[0], split[1]);
					_case = new SwitchCase(mode,null, cases, nsMap, "utf-8", parseMode.get(mode), null, connchar);
				} else {
					_case = new SwitchCase(mode,null, cases, null, "utf-8", parseMode.get(mode), null, connchar);
				}
				_case.setParser(parser);
				ruleM.get(ruleId).addIdentifyRule(rule.attributeValue("name"),_case);

			} else {
				// A static channel maps its name straight to its serviceid attribute.
				ruleM.get(ruleId).addIdentifyRule(rule.attributeValue("name"),rule.attributeValue("serviceid"));
			}
		}
	}
}
