/*
 * Keeps the exception-handling rules as an XMLBeans process document plus a parallel list, and
 * counts how many rules name each .xml and .xsd data file. loadFromLocal parses the primary or
 * autobak process file, builds the list and the counts, then writes the document to the autobak
 * location and copies the data directory there. addAllProcesses and removeProcess then change
 * rules one at a time. Each change edits the list and the document at the same index, writes or
 * deletes a data file when its count goes from 0 to 1 or from 1 to 0, and saves the document
 * again. Rules are keyed by channel id, service id and error code, compared without case.
 */
package com.dc.esb.container.exception.management;

import com.dc.esb.container.ConfigException;
import com.dc.esb.container.ContainerConfig;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.util.file.FileOperation;
import com.dc.esb.exception.Expression;
import com.dc.esb.exception.Policy;
import com.dc.esb.exception.Process;
import com.dc.esb.exception.ProcessesDocument;
import com.dc.esb.monitor.impls.beans.IExceptionBean;
import com.renribex.impls.esb.ESBConfig;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.xmlbeans.XmlOptions;

/**
 * One shared instance comes from getInstance; apart from the save inside removeProcess, its
 * methods are not synchronized.
 */
public class ExceptionConfig {
	private static final MyLog log = MyLogHelper.getFactory().getLog(ExceptionConfig.class);
	private static ExceptionConfig excepConfig = null;
	private ProcessesDocument edoc = null;
	/**
	 * Filled only by loadFromLocal and never refreshed afterwards.
	 */
	private Process[] pros = null;
	/**
	 * Holds the same Process objects as edoc's process array in the same order, so an index found
	 * by alreadyExist removes the matching entry from both.
	 */
	private List<Process> processesList = null;
	private static String EXCEPTION_PROCESS = "exception_process.xml";
	private static String EXCEPTION_PROP = "exception.properties";
	private static String EXCEPTION_DATA = "data";
	/**
	 * Maps a file name to the number of rules that reference it; when a count drops to 0 the entry
	 * is removed instead of being stored.
	 */
	private Map<String,Integer> xmlReference = null;
	private Map<String,Integer> xsdReference = null;
	private XmlOptions xmlop = null;
	private String exceptionPath = ContainerConfig.getInstance().getExceptionPath();
	private String processFilePath = exceptionPath + File.separator + EXCEPTION_PROCESS;
	private String propertiesFilePath = exceptionPath + File.separator + EXCEPTION_PROP;
	private String dataFilePath = exceptionPath + File.separator + EXCEPTION_DATA;
	/**
	 * The autobak tree mirrors the primary one, and save, getDataPath and every data-file write
	 * use it rather than the primary paths.
	 */
	private String exceptionPathAutobak = ContainerConfig.getInstance().getExceptionPath()+ File.separator + "autobak"; 
	private String processFilePathAutobak = exceptionPathAutobak + File.separator + EXCEPTION_PROCESS;
	private String dataFilePathAutobak = exceptionPathAutobak + File.separator + EXCEPTION_DATA;
	private int localProcesses = 0;
	
	public static synchronized ExceptionConfig getInstance(){
		if(null == excepConfig){
			excepConfig = new ExceptionConfig();
		}
		return excepConfig;
	}
	
	private ExceptionConfig(){
		// Used by save to write indented XML with the default namespace.
		xmlop = new XmlOptions().setSavePrettyPrint().setUseDefaultNamespace();
		xmlReference = new HashMap<String, Integer>();
		xsdReference = new HashMap<String, Integer>();
	}
	
	public void loadFromLocal() throws ConfigException{
		int removedIndex = -1;
		if(log.isInfoEnabled()){
			log.info("开始加载本地异常处理配置文件 ...");
		}
		File processFile = null;
		String esb_management = "";
		// "true" reads the primary file and "false" reads the autobak copy; any other value leaves
		// processFile null, and nothing is loaded.
		esb_management = ESBConfig.getConfig().getProperty("esb.management", "true");
		if (esb_management != null && esb_management.equalsIgnoreCase("true")) {
			processFile = new File(processFilePath);
		}else if (esb_management != null && esb_management.equalsIgnoreCase("false")){
			processFile = new File(processFilePathAutobak);
		}
		if (processFile == null || !processFile.exists()) {
			if(log.isErrorEnabled()){
				log.warn("异常处理配置文件" + EXCEPTION_PROCESS + "不存在");
				log.warn("加载本地异常处理配置文件失败");
			}
			return;
		}
		try {
			// A read or parse failure, or a rule without a policy, ends in ConfigException, and by
			// then the list and counts may be partly filled.
			edoc = ProcessesDocument.Factory.parse(processFile);
			if(null != edoc){
				pros = edoc.getProcesses().getProcessArray();
			}
			if(null != pros){
				processesList = new ArrayList<Process>();
				// Every rule goes into the list whatever its type, so list order matches document
				// order; only xml and sdo rules add file counts.
				if(pros.length>0){
					for(int i=0;i<pros.length;i++){
						removedIndex++;
						Policy policy = pros[i].getPolicy();
						if("service".equalsIgnoreCase(policy.getType())){//转发给ESB服务
							processesList.add(pros[i]);
							localProcesses++;
							if(log.isDebugEnabled()){
								log.debug("加载配置：[channelid=" + pros[i].getCh() + "; serviceid=" + pros[i].getSid() + "; errorCode=" + pros[i].getEcode() + "; type=" + pros[i].getPolicy().getType() + "]");
							}
						}else{
							processesList.add(pros[i]);
							localProcesses++;
							if(log.isDebugEnabled()){
								log.debug("加载配置：[channelid=" + pros[i].getCh() + "; serviceid=" + pros[i].getSid() + "; errorCode=" + pros[i].getEcode() + "; type=" + pros[i].getPolicy().getType() + "]");
							}
							if("xml".equalsIgnoreCase(policy.getType())){//处理一个xml：记录文件引用次数
								// For an xml policy the element text is the file name itself.
								addReferenceTimes(policy.newCursor().getTextValue());
							}
							if("sdo".equalsIgnoreCase(policy.getType())){
	   			                String content = policy.newCursor().getTextValue();
				                if (null != content) {
				                   String[] names = content.split(";");
				                   // The text must be exactly "name.xml;name.xsd": "a.xml;b.xsd"
				                   // adds one to each count, while "a.xml" alone is only logged
				                   // and counts nothing.
				                   if(names.length==2&&names[0].endsWith(".xml")&&names[1].endsWith(".xsd")){
				                  	 addReferenceTimes(names[0]);
				                  	 addReferenceTimes(names[1]);
				                   }else{
				               	     if(log.isErrorEnabled()){
				               		    log.error("不符合格式规范 \"filename1.xml;filename2.xsd\"");
				               	     }
				                   }
				                }
							}
						}
					}
				}
			}
		} catch (Exception e) {
			if(log.isErrorEnabled()){
				log.error("异常处理配置文件" + EXCEPTION_PROCESS + "解析错误");
			}
			throw new ConfigException(e);
		}
		if(log.isInfoEnabled()){
			log.info("加载本地异常处理配置文件结束, 共加载 " + localProcesses + " 条配置信息");
		}
		// Runs only after a successful parse, so the autobak copy matches what was loaded; when
		// esb.management is false this rewrites the same file that was read.
		save();
		try {
			FileOperation.copyDir(dataFilePath, dataFilePathAutobak);
		} catch (IOException e) {
			throw new ConfigException(e);
		}
	}
	
	
	/**
	 * Precondition: edoc is set. Creates the autobak directory if it is missing; an IOException is
	 * only printed, so callers never see a failed write.
	 */
	private void save(){
		File file = new File(processFilePathAutobak);
        File parent = file.getParentFile();
        if ((!parent.exists()) || (!(parent.isDirectory()))) {
        	 parent.mkdirs();
        }
        try {
			edoc.save(file,xmlop);
		} catch (IOException e) {
			e.printStackTrace();
		}
        
	}
	
	public List<Process> getProcessesList(){
		return processesList;
	}
	
	/**
	 * Appends one rule to the document and saves it; the caller must add the returned Process to
	 * processesList to keep both in step.
	 */
	private Process addSingleProcess(IExceptionBean ebean){
		String channelid = ebean.getChannelid();
		String sid = ebean.getServiceid();
		String ecode = ebean.getErrorcode();
		String type = ebean.getType();
		if(log.isDebugEnabled()){
			log.debug("[ channelID=" + channelid + "; serviceid=" + sid + "; errorcode=" + ecode + "; type=" + type + " ]");
		}
		// Names are checked before anything changes, so a rejected bean leaves the document and
		// counts untouched; the exception ends the loop in addAllProcesses.
		if((("xml".equalsIgnoreCase(type) || "sdo".equalsIgnoreCase(type)) && null == resolveDataFile(ebean.getXmlFileName()))
				|| ("sdo".equalsIgnoreCase(type) && null == resolveDataFile(ebean.getXsdFileName()))){
			throw new IllegalArgumentException("文件名超出数据目录: " + ebean.getXmlFileName() + ";" + ebean.getXsdFileName());
		}
		ProcessesDocument.Processes processes = edoc.getProcesses();
		if(null == processes){
			processes = edoc.addNewProcesses();
		}
		Process newProcess = processes.addNewProcess();
		newProcess.setCh(channelid);
		newProcess.setSid(sid);
		newProcess.setEcode(ecode);
		Policy newPolicy = newProcess.addNewPolicy();
		newPolicy.setType(type);
		if("xml".equalsIgnoreCase(type)){
			String xmlFilename = ebean.getXmlFileName();
			newPolicy.newCursor().setTextValue(xmlFilename);
			String xmlFilePath = resolveDataFile(xmlFilename);
			int index = this.addReferenceTimes(xmlFilename);
			// The file is written only on the first reference: a second rule naming a.xml gets
			// count 2 and keeps the file's existing content.
			if(1 == index){
				ExceptionHelper.createLocalFile(ebean.getXmlContents(), xmlFilePath);
			}
			String expression = ebean.getExpr();
			if(null != expression && expression.trim().length() > 0){
				Expression newExpr = newProcess.addNewExpression();
				newExpr.newCursor().setTextValue(expression);
			}
		}else if("service".equalsIgnoreCase(type)){
			newPolicy.newCursor().setTextValue(ebean.getExtendContents());
		}else if("sdo".equalsIgnoreCase(type)){
			   String xmlFilename = ebean.getXmlFileName();
			   String xsdFilename = ebean.getXsdFileName();
			   // Stored as "xml;xsd", the same format loadFromLocal splits.
			   newPolicy.newCursor().setTextValue(xmlFilename+";"+xsdFilename);
			   String xmlFilePath = resolveDataFile(xmlFilename);
			   String xsdFilePath = resolveDataFile(xsdFilename);
			   int xmlindex = this.addReferenceTimes(xmlFilename);
			   int xsdindex = this.addReferenceTimes(xsdFilename);
			   if(1 == xmlindex){
			   	 ExceptionHelper.createLocalFile(ebean.getXmlContents(), xmlFilePath);
			   }
			   if(1 == xsdindex){
			   	 ExceptionHelper.createLocalFile(ebean.getXsdContents(), xsdFilePath);
			   }
			   String expression = ebean.getExpr();
			   if(null != expression && expression.trim().length() > 0){
			   	 Expression newExpr = newProcess.addNewExpression();
			     newExpr.newCursor().setTextValue(expression);
			   }
		}
		save();
		return newProcess;
	}
	
	/**
	 * Returns how many beans were added; the first exception skips the remaining beans, and the
	 * count so far is returned.
	 */
	public int addAllProcesses(List<IExceptionBean> ebeans){
		int label = 0;
		if(log.isInfoEnabled()){
			log.info("开始从管理监控加载异常处理配置信息");
		}
		// edoc is null when no local file was loaded, so an empty document and list are started
		// here.
		if(null == edoc){
			edoc = ProcessesDocument.Factory.newInstance();
			edoc.addNewProcesses();
			processesList = new ArrayList<Process>();
		}
		if(null == ebeans || ebeans.size() == 0){
			if(log.isDebugEnabled()){
				log.debug("没有配置异常处理机制");
			}
		}else{
			try{
				Process p = null;
				IExceptionBean tempBean = null;
				int indexOfExist = -1;
				String channelid = "";
				String serviceid = "";
				String errorcode = "";
				String type = "";
				for(int i = 0; i < ebeans.size(); i++){
					tempBean = ebeans.get(i);
					channelid = tempBean.getChannelid();
					serviceid = tempBean.getServiceid();
					errorcode = tempBean.getErrorcode();
					type = tempBean.getType();
					// An existing rule with the same keys is removed first, releasing its file
					// references from its stored policy text, and the new one is then appended at
					// the end, so the rule changes position.
					if((indexOfExist = alreadyExist(channelid, serviceid, errorcode)) != -1){
						if(log.isDebugEnabled()){
							log.debug("更新异常处理机制");
							log.debug("[ channelID=" + channelid + "; serviceid=" + serviceid + "; errorcode=" + errorcode + "; type=" + type + " ]");
							if("service".equalsIgnoreCase(tempBean.getType())){
								log.debug("Service changed to " + tempBean.getExtendContents());
							}
						}
						Policy oldPolicy = processesList.get(indexOfExist).getPolicy();
						String oldContent = oldPolicy.newCursor().getTextValue();
						// A service policy's text is split too, but tryToRemoveProcess ignores the
						// names for that type.
						String[] oldNames = null == oldContent ? new String[0] : oldContent.split(";");
						if(!tryToRemoveProcess(indexOfExist, oldPolicy.getType(), oldNames.length > 0 ? oldNames[0] : null, oldNames.length > 1 ? oldNames[1] : null)){
							throw new Exception("试图删除该异常处理机制失败");
						}
					}
					p = addSingleProcess(ebeans.get(i));
					label++;
					processesList.add(p);
				}
			}catch(Exception e){
				e.printStackTrace();
				if(log.isErrorEnabled()){
					log.error("加载异常处理配置信息失败");
				}
			}
		}
		if(log.isInfoEnabled()){
			log.info("从管理监控加载异常处理配置信息结束，共加载 " + label + " 条配置信息");
		}
		return label;
	}
	
	/**
	 * Returns 1 when the rule was removed and saved, otherwise 0; file references are released
	 * using the bean's own type and names, not the stored policy.
	 */
	public int removeProcess(IExceptionBean ebean){
		int label = 0;
		String channelid = ebean.getChannelid();
		String serviceid = ebean.getServiceid();
		String errorcode = ebean.getErrorcode();
		String type = ebean.getType();
		if(log.isInfoEnabled()){
			log.info("开始删除异常处理配置");
			log.info("[ channelid=" + channelid + "; serviceid=" + serviceid + "; errorcode=" + errorcode + " ]");
		}
		int indexOfExist = alreadyExist(channelid,serviceid,errorcode);
		if(indexOfExist != -1){
			String xmlFilename = ebean.getXmlFileName();
			String xsdFilename = ebean.getXsdFileName();
			if(tryToRemoveProcess(indexOfExist,type,xmlFilename,xsdFilename)){
				label = 1;
				try{
					// save handles IOException itself, so label drops back to 0 only on an
					// unchecked failure.
					synchronized(edoc){
						save();
					}
				}catch(Exception e){
					e.printStackTrace();
					label = 0;
				}
			}
		}
		if(log.isInfoEnabled()){
			if(label == 0){
				log.info("删除异常处理配置失败");
			}else{
				log.info("删除 " + label + " 条异常处理配置结束");
			}
		}
		return label;
	}
	
	/**
	 * Returns the new count; a name ending in neither .xml nor .xsd is not counted and gives -1.
	 */
	private int addReferenceTimes(String filename){
		int result = -1;
		if(filename.endsWith(".xml")){
			Integer xmltimes = selfIncrease(xmlReference.get(filename));
			xmlReference.put(filename, xmltimes);
			result = xmltimes;
		}else if(filename.endsWith(".xsd")){
			Integer xsdtimes = selfIncrease(xsdReference.get(filename));
			xsdReference.put(filename, xsdtimes);
			result = xsdtimes;
		}
		return result;
	}
	
	/**
	 * Returns the count after decrementing; 0 tells the caller that no rule uses the file, and a
	 * name that was never counted also gives 0.
	 */
	private int removeReferenceTimes(String filename){
		int result = -1;
		if(filename.endsWith(".xml")){
			Integer xmltimes = selfDecrease(xmlReference.get(filename));
			if(0 == xmltimes){
				xmlReference.remove(filename);
			}else{
				xmlReference.put(filename, xmltimes);
			}
			result = xmltimes;
		}else if(filename.endsWith(".xsd")){
			Integer xsdtimes = selfDecrease(xsdReference.get(filename));
			if(0 == xsdtimes){
				xsdReference.remove(filename);
			}else{
				xsdReference.put(filename, xsdtimes);
			}
			result = xsdtimes;
		}
		return result;
	}
	
	private Integer selfIncrease(Integer i){
		if(null == i){
			return new Integer(1);
		}
		return i = i + 1;
	}
	
	/**
	 * Never goes below zero: null or 0 gives 0, and 3 gives 2.
	 */
	private Integer selfDecrease(Integer i){
		if(null != i && i > 0){
			return i = i - 1;
		}
		return 0;
	}
	
	/**
	 * Lists only .xsd files directly inside the autobak data directory; a missing directory makes
	 * listFiles return null, which gives an empty list.
	 */
	public List<String> getAllExceptionXSD(){
		List<String> schemas = new ArrayList<String>();
		File xsdDir = new File(getDataPath());
		File[] files = xsdDir.listFiles();
		if(null != files && files.length > 0){
			for(int i = 0; i < files.length; i++){
				if(files[i].getName().endsWith(".xsd")){
					schemas.add(files[i].getAbsolutePath());
				}
			}
		}
		return schemas;
	}
	
	public String getDataPath(){
		return dataFilePathAutobak;
	}
	
	/**
	 * Both paths are made canonical to resolve ".." and links, and the target must lie strictly
	 * under the base; the added separator rejects the base itself and siblings such as "data2".
	 * For example, "a.xml" gives the data path plus "/a.xml", while "../x.xml" gives null. The
	 * returned path is the plain joined one, not the canonical one.
	 */
	private String resolveDataFile(String filename){
		if(null == filename){
			return null;
		}
		try{
			File base = new File(getDataPath()).getCanonicalFile();
			File target = new File(base, filename).getCanonicalFile();
			if(target.getPath().startsWith(base.getPath() + File.separator)){
				return this.getDataPath() + File.separator + filename;
			}
		}catch(IOException e){
			e.printStackTrace();
		}
		if(log.isErrorEnabled()){
			log.error("文件名超出数据目录: " + filename);
		}
		return null;
	}
	
	public String getPropertiesPath(){
		return propertiesFilePath;
	}
	
	/**
	 * True only when CloseExceptionProcessor equals "true" ignoring case; any failure to read it
	 * gives false.
	 */
	public boolean isClosed(){
		boolean isClosed = false;
		String closeExceptionProcessor = "";
		try{
			closeExceptionProcessor = ExceptionHelper.getExceptionProperties().getProperty("CloseExceptionProcessor");
			if("true".equalsIgnoreCase(closeExceptionProcessor)){
				isClosed = true;
			}
		}catch(Exception e){
			e.printStackTrace();
			isClosed = false;
		}
		return isClosed;
	}
	
	/**
	 * A missing or non-numeric Timeout throws inside the try and gives 0; negative values are also
	 * clamped to 0.
	 */
	public int getTimeout(){
		int timeout = 0;
		try{
			timeout = Integer.valueOf(ExceptionHelper.getExceptionProperties().getProperty("Timeout")).intValue();
		}catch(Exception e){
			e.printStackTrace();
			timeout = 0;
		}
		return timeout < 0 ? 0 : timeout;
	}
	
	/**
	 * Every branch returns true; types other than xml and sdo release no files. The same index is
	 * removed from the list and the document so that both stay aligned.
	 */
	private boolean tryToRemoveProcess(int indexOfExist,String type,String xmlFilename,String xsdFilename){
		boolean isSucessful = false;
		if("xml".equalsIgnoreCase(type)){
			int index = removeReferenceTimes(xmlFilename);
			if( 0 == index){
				String xmlFilePath = resolveDataFile(xmlFilename);
				if(null != xmlFilePath){
					ExceptionHelper.deleteLocalXML(xmlFilePath);
				}
			}
			isSucessful = true;
		}else if("sdo".equalsIgnoreCase(type)){
		     int xmlIndex = removeReferenceTimes(xmlFilename);
		     // A null xsd name gives -1, so no xsd file is deleted.
		     int xsdIndex = null == xsdFilename ? -1 : removeReferenceTimes(xsdFilename);
		     if(0 == xmlIndex){
			   String xmlFilePath = resolveDataFile(xmlFilename);
			   if(null != xmlFilePath){
				   ExceptionHelper.deleteLocalXML(xmlFilePath);
			   }
		     }
		     if(0 == xsdIndex){
		    	String xsdFilePath = resolveDataFile(xsdFilename);
		    	if(null != xsdFilePath){
		    		ExceptionHelper.deleteLocalXML(xsdFilePath);
		    	}
		     }
		     isSucessful = true;
		}else{
			isSucessful = true;
		}
		if(isSucessful){
			processesList.remove(indexOfExist);
			edoc.getProcesses().removeProcess(indexOfExist);
		}
		return isSucessful;
	}
	
	/**
	 * Returns the first list index whose three keys all match ignoring case, or -1 when there is
	 * no match or no list.
	 */
	private int alreadyExist(String channelid, String serviceid, String errorcode){
		int result = -1;
		if(processesList != null && processesList.size() > 0){
			Process p = null;
			for(int i = 0; i < processesList.size(); i++){
				p = processesList.get(i);
				if(p.getCh().equalsIgnoreCase(channelid) && p.getSid().equalsIgnoreCase(serviceid) && p.getEcode().equalsIgnoreCase(errorcode)){
					result = i;
					break;
				}
			}
		}
		return result;
	}
}
