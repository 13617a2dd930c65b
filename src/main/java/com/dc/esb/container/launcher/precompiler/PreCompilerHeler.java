/*
 * At startup, walks the metadata directory and regenerates a parser jar for each
 * channel_X_service_Y file and a packer jar for each service_X_system_Y file. It then registers
 * the generated classes with the parser and packer managers through one shared class loader. The
 * static lists psb and pcb carry names from the directory walk to the loading loops, so resuc must
 * finish before those loops run. It also fills the interface-to-service cache from
 * system_service_relation.xml when esb.management is false.
 */
package com.dc.esb.container.launcher.precompiler;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.impls.client.sg.SGInterfaceContainer;
import com.dc.esb.monitor.impls.client.sg.SgInterfaceReflect;
import com.dc.governance.metadata.impls.manager.PackerManagerBasedContainerdLoader;
import com.dc.governance.metadata.impls.manager.PackerManagerImpl;
import com.dc.governance.metadata.impls.manager.ParserManagerImpl;
import com.dc.governance.metadata.interfaces.generator.IPackerGenerator;
import com.dc.governance.metadata.interfaces.generator.IParserGenerator;
import com.renribex.impls.esb.ESBConfig;

import java.io.File;
import java.net.MalformedURLException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

/**
 * 预编译帮助类，在启动时调用。
 * 使用场景,	class已被预先编译,此时只要预先加载类.class到内存即可，
 * 其它运行过程中不再需要通过调用导入jar包去加载类到内存中。
 * 
 */
public class PreCompilerHeler {
	private static MyLog log = MyLogHelper.getFactory().getLog(PreCompilerHeler.class);
	
	/**
	 * Counts parsers and packers registered without a ClassNotFoundException; the value is only
	 * written to the debug log.
	 */
	static int count = 0;
	
	/**
	 * Filled by resuc with each packer or parser whose jar was generated without error, and read
	 * by the loading loops in preCompile.
	 */
	static List<PackerBean> pcb = new LinkedList<PackerBean>();
	static List<ParserBean> psb = new LinkedList<ParserBean>();
	
	/**
	 * 删除旧的jar文件 
	 */
	private static void clearOldClass () {
		// Each path is deleted only if it exists, and the result of delete is not checked, so
		// preCompile goes on either way.
		File parserLibdir = new File(IParserGenerator.JAR_PATH);
		File packerLibdir = new File(IPackerGenerator.JAR_PATH);
		File classdir = new File(System.getProperty("user.dir") + "/jar/classes");
		
		if (parserLibdir.exists()) {
			parserLibdir.delete();
		}
		
		if (packerLibdir.exists()) {
			packerLibdir.delete();
		}
		
		if (classdir.exists()) {
			classdir.delete();
		}	
	}
	
	/**
	 * Runs only when the esb.management property equals false, ignoring case; a null or any other
	 * value skips the file. A missing relation file logs a warning and returns, and a parse error
	 * is printed without stopping startup.
	 */
	public static void loadSvc2SysRelation() {
		String esb_manager = ESBConfig.getConfig().getProperty("esb.management");
		if (esb_manager != null && esb_manager.equalsIgnoreCase("false")) {
			String rootPath = ESBConfig.getConfig().getInstallRoot() + File.separatorChar + "metadata";
			String filePath = rootPath + File.separatorChar + "system_service_relation.xml";
			File file = new File(filePath);
			
			if (!file.exists()) {
				if (log.isWarnEnabled()) {
					log.warn(file.getPath() + "不存在");
				}
				return;
			}
			
			SAXReader reader = new SAXReader();
			//禁止解析外部实体
			try {
				// Turning off external entities stops the reader from fetching outside content; if
				// the reader rejects a feature, the error is printed and reading still goes ahead.
				reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
				reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (SAXException e) {
				e.printStackTrace();
			}
			try {
				Document doc = reader.read(file);
				parse(doc);
			} catch (DocumentException e) {
				e.printStackTrace();
			}			
		}
	}

	/**
	 * Each child of the root becomes one SgInterfaceReflect built from its serviceid, sysid and
	 * interfacetype attributes and registered under its interfaceid; an element lacking any of the
	 * four makes attribute return null and throws NullPointerException.
	 */
	private static void parse(Document doc) {
		SGInterfaceContainer container = SGInterfaceContainer.getInstance();

		Element rootElm = doc.getRootElement();

		Iterator it = rootElm.elementIterator();
		while (it.hasNext()) {
			Element element = (Element) it.next();

			String interfaceID = element.attribute("interfaceid").getText();
			String sysID = element.attribute("sysid").getText();
			String svcID = element.attribute("serviceid").getText();
			String interfaceType = element.attribute("interfacetype").getText();

			SgInterfaceReflect reflectObj = new SgInterfaceReflect(svcID, sysID, interfaceType);
			container.addReflect(reflectObj, interfaceID);
		}
	}
	
	/**
	 * 预编译 
	 */
	public static void preCompile() {
		//增加接口到业务标示的缓存
		loadSvc2SysRelation();
		
		//在预编译之前删除原来编译好的jar包
		clearOldClass();
		
		//元数据根目录
		File meatadataFile = new File(ESBConfig.getConfig().getInstallRoot() + File.separator + "metadata");
		
		//递归遍历生成所有未编译的jar包
		resuc(meatadataFile);

		// The loader is created once, after every jar has been generated, and that same instance
		// goes to every addPrePacker and addPreParser call.
		try {
			ClassLoader loader = PreClassLoaderFactory.getClassLoader();
			for (PackerBean packer : pcb) {
	    		String serviceName = packer.getServiceName();
	    		String systemName = packer.getSystemName();
	    		
				try {
					((PackerManagerImpl)PackerManagerBasedContainerdLoader.getInstance()).addPrePacker(serviceName,systemName, loader);
					// A ClassNotFoundException is logged and skipped, so one bad entry neither
					// stops the rest nor counts toward the total.
					count++;
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
					log.error("Load Packer of service " + serviceName + " system " + systemName + " failed.", e);
				}				
			}
			
			for (ParserBean parser : psb) {
				String channelName = parser.getChannelName();
				String serviceName = parser.getServiceName();
				try {
					((ParserManagerImpl)ParserManagerImpl.getInstance()).addPreParser(channelName,serviceName,loader);
					count++;
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
					log.error("Load Parser of channel "+ channelName + " service" + serviceName + " failed.", e);
				}
			}
			
			if (log.isDebugEnabled()) {
				log.debug("Total number of parser and packer loaded  class is "+count);
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
			log.error("Get classLoader of Precompiler fainled.",e);
		}
	}

	/**
	 * 从文件名为service_demo_system_test的格式中获取PackerBean 
	 * @param fileName	原始xml的文件名
	 * @return 解析类
	 */
	private static PackerBean getPackerBean(String fileName) {
		// For service_demo_system_test, firstSplit is 0 and secondSplit is 13, so substring(8, 12)
		// gives demo and substring(20) gives test; the minus one drops the underscore before
		// system_.
		int firstSplit = fileName.indexOf("service_");
		int secondSplit = fileName.lastIndexOf("system_");
		
		String service = fileName.substring(firstSplit + 8,secondSplit - 1);
		String system = fileName.substring(secondSplit + 7);
		
		return new PackerBean(service, system);
	}

	/**
	 * 文件的命名是否合法
	 * @param fileName 源文件名
	 * @return 是返回true，否则false
	 */
	private static boolean isPackerFile(String fileName) {
		// Requires the service_ prefix; the system_ marker may appear anywhere after it, and
		// getPackerBean splits at its last occurrence.
		return fileName.startsWith("service_") && fileName.contains("system_");
	}

	/**
	 * 文件的命名是否合法
	 * @param fileName	源文件名
	 * @return	是返回true，否则false
	 */
	private static boolean isParserFile(String fileName) {
		// A name starting with channel_ can never also start with service_, so this check and
		// isPackerFile never both match.
		return fileName.startsWith("channel_") && fileName.contains("service_");
	}

	/**
	 * 从文件名为channel_demo_service_test的格式中获取ParserBean
	 * @param fileName	源文件名的数据库编号表示
	 * @return	解析类
	 */
	private static ParserBean getParserBean(String fileName) {
		// For channel_demo_service_test, firstSplit is 0 and secondSplit is 13, so substring(8,
		// 12) gives demo and substring(21) gives test.
		int firstSplit = fileName.indexOf("channel_");
		int secondSplit = fileName.lastIndexOf("service_");
		
		String channel = fileName.substring(firstSplit + 8,secondSplit - 1);
		String service = fileName.substring(secondSplit + 8);
		
		return new ParserBean(channel, service);
	}

	/**
	 * 递归遍历文件夹获取所有的jar包的源文件
	 * @param file 文件夹
	 */
	private static void resuc(File file) {
		// Descends depth-first into subdirectories, creating fresh generators at each level, and
		// queues a bean only after its jar is built.
		File[] children = file.listFiles();

		ParserCodeGenerator ps = new ParserCodeGenerator();
		PackerCodeGenerator pc = new PackerCodeGenerator();
		
		for (File child : children) {
			if (child.isDirectory()) {
				resuc(child);
			} else {
				String fileName = child.getName();
				// Only the text before the first dot is kept, so channel_a_service_b.xml becomes
				// channel_a_service_b; a name without any dot is skipped.
				int split = fileName.indexOf(".");
				if (split == -1) {
					continue;
				} else {
					fileName = fileName.substring(0, split);
				}

				//生成parser
				if (isParserFile(fileName)) {
					ParserBean parser = getParserBean(fileName);
					// Any Throwable from generation, Errors included, is logged and the file is
					// left out of psb, so its parser is never registered.
					try {
						//生成jar
						ps.generateJar(parser.getChannelName(), parser.getServiceName());
						//保存需要预加载的parser
						psb.add(parser);
					} catch (Throwable e) {
						e.printStackTrace();
						log.error("Precompile " + fileName + " failed.");
					}
					
				}
				//生成packer
				else if (isPackerFile(fileName)) {
					PackerBean packer = getPackerBean(fileName);
					try {
						//生成jar
						pc.generateJar(packer.getServiceName(), packer.getSystemName());
						//保存需要预加载的packer
						pcb.add(packer);
					} catch (Throwable e) {
						e.printStackTrace();
						log.error("Precompile " + fileName + " failed.");
					}
				}
			}
		}
	}
	
	/**
	 * Sets the configuration root before preCompile, because preCompile and loadSvc2SysRelation
	 * both read the install root from ESBConfig.
	 */
	public static void main(String[] args) {
		ESBConfig.setRoot("D:\\20120726\\SmartESB\\configs\\in_conf");
		PreCompilerHeler.preCompile();
	}
}
