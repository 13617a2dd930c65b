/*
 * Loads conf/dataSources.xml under the ESB install root once, on the first getInstance call. Each
 * dbconfig domain in it becomes a display entry, plus a list of accessors, one per valid file
 * node, naming an XML or properties file and the XPath or key that holds a database password.
 * updateDomainDBPasswd then DES-encrypts a new password and has the accessors of one domain, or of
 * every domain, write it into their files. The accessor map is filled only by init, so a failed
 * load leaves nothing to update.
 */
package com.dc.esb.monitor.view.datasourceMng;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.view.configMng.nodeMng.Param;
import com.renribex.impls.esb.ESBConfig;
import com.renribex.impls.esb.admin.dbprocess.DESKey;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.hibernate.util.DTDEntityResolver;

public class DataSourceFileHelper  {
	
	private  static MyLog log = MyLogHelper.getFactory().getLog(DataSourceFileHelper.class);
	
	/**
	 * Uses the same literal key as DencodePasswd, so any value the accessors write can be turned
	 * back with DencodePasswd.
	 */
	public static String encodePasswd(String passwd) throws Exception {
		return DESKey.desEncrypt(passwd, "<DES_KEY>");
	}
	
	public static String DencodePasswd(String passwd) throws Exception {
		return DESKey.desDecrypt(passwd, "<DES_KEY>");
	}
	
	/**
	 * Keyed by the domain attribute. A domain gets an entry only once one of its file nodes passes
	 * every check, so a declared domain with no valid file is in domainNames but not here.
	 */
	private Map<String, List<PasswdAccessor>> domainAccessors = new HashMap<String, List<PasswdAccessor>>();
	private List<Param> domainNames = new ArrayList<Param>();
	private DataSourceFileHelper() {		
	}
	
	/**
	 * A missing file or a parse error is logged and returns early, leaving both collections empty.
	 */
	private void init() {
		String filePath = ESBConfig.getConfig().getInstallRoot()+File.separator+"conf"+File.separator+"dataSources.xml";
		File file = new File(filePath);
		if(file.exists() == false ) {
			log.error("数据源密码管理文件不存在："+filePath);
			return;
		}
	
		InputStream in = null;
		Document doc = null;
		try {
			SAXReader sreader = new SAXReader();
			// Turns off external general and parameter entities, so the reader does not load
			// outside content referenced from the config.
			sreader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			sreader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			in = new FileInputStream(file);
			doc = sreader.read(in,"UTF-8");
		} catch (Exception e) {
			log.error("解析数据库配置文件出错："+ filePath);
			return;
		} finally {
			if(in != null )
				try {
					in.close();
				} catch (IOException e) {
					log.error(e,e);
				}
		}
		
		// "//dbconfig" matches at any depth, in document order. A repeated domain value adds a
		// second Param and appends to the same accessor list.
		List<Node> domainNodes = doc.selectNodes("//dbconfig");
		if(domainNodes == null ) {
			return;
		}
		
		for(Node domainNode : domainNodes){
			Element domainEle = (Element)domainNode;
			String name = domainEle.attributeValue("domain");
			if (name == null) {
				log.error("dbconfig节点必须含有domain属性 : "+name);
				continue;
			}
			
			String desc = domainEle.attributeValue("desc");
			// A blank or absent desc falls back to the domain name as display text.
			if(desc == null || "".equals(desc)) {
				desc = name;
			}
			
			domainNames.add(new Param(name,desc,name,name));
			
			List<Node> fileNodes = domainNode.selectNodes("file");
			if(fileNodes == null  ) {
				continue;
			}
			
			for(Node fileNode :fileNodes) {
				Element fileEle = (Element) fileNode;
				String path = fileEle.attributeValue("path");
				if(path == null) {
					log.error("file节点必须含有path属性 ，domain"+name);
					continue;
				}
				
				// isAbsolutePath treats only values starting with "." as relative, and those are
				// made absolute against the working directory.
				String instroot = System.getProperty("com.dc.install_path");
				if (isAbsolutePath(instroot) == false){
					instroot = (new File(instroot)).getAbsolutePath();			
				}
				
				if(instroot == null ){
					if(log.isDebugEnabled())
						log.debug("Undefine  the parameter [-Dcom.bis.install_path]");
				}
				
				// Targets are resolved two directories above the install path, e.g. instroot
				// /opt/esb/bin and path conf/db.xml give /opt/esb/bin/../../conf/db.xml.
				path = instroot + File.separator +".." +File.separator +".." + File.separator +path;
								
				String type = fileEle.attributeValue("type");
				if(type == null) {
					log.error("file节点必须含有type属性 ，domain"+name);
					continue;
				}
				
				// Type "xml" reads the xpath attribute and type "propteries" reads the key
				// attribute. Any other type, or a missing attribute, skips the node with a log.
				String key = "";
				if("xml".equals(type)) {
					key = fileEle.attributeValue("xpath");
				} 
				else if("propteries".equals(type)) {
					key = fileEle.attributeValue("key");
				} 
				else {
					log.error("不支持的type属性 ，domain"+type);
					continue;
				}
				if(key == null) {
					log.error("file节点必须含有key属性 ，domain"+name);
					continue;
				}
				
				if(domainAccessors.get(name) == null ) {
					domainAccessors.put(name, new ArrayList<PasswdAccessor>());
				}
				if("xml".equals(type)) {
					domainAccessors.get(name).add(new XmlPasswdAccessor(path, key));
				} else {
					domainAccessors.get(name).add(new PropertiesPasswdAccessor(path, key));
				}
			}
		}

	}

	private static DataSourceFileHelper helper;
	
	/**
	 * Builds and loads the helper on first use. Later calls reuse it even if init found nothing,
	 * because helper is already set.
	 */
	public static DataSourceFileHelper getInstance() {
		if(helper == null ) {
			helper = new DataSourceFileHelper();
			helper.init();
		}
		return helper;
	}

	
	/**
	 * Prints the encrypted forms of two literal strings using the accessors' key.
	 */
	public static void main(String[] args) {
		try {
			System.out.println(encodePasswd("<PASSWORD_1>"));
			System.out.println(encodePasswd("<PASSWORD_2>"));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public List<Param> getDomainNames() {
		return domainNames;
	}

	public void setDomainNames(List<Param> domainNames) {
		this.domainNames = domainNames;
	}
	
	/**
	 * "ALL" gathers the accessors of every domain; any other unknown domain logs a warning and
	 * returns. Each accessor failure is logged and the loop goes on, so nothing reaches the caller
	 * and files already written stay changed.
	 */
	public void updateDomainDBPasswd(String domain , String newPasswd) {
		if(!("ALL".equals(domain) ) && domainAccessors.get(domain) == null ) {
			log.warn("没有改domain");
			return;
		} 
		List<PasswdAccessor> accs = new ArrayList<PasswdAccessor>();
		if("ALL".equals(domain) ) {
			Iterator<Map.Entry<String,List<PasswdAccessor>>> it = domainAccessors.entrySet().iterator();
			while(it.hasNext()) {
				accs.addAll(it.next().getValue());
			}
		} else {
			accs.addAll(domainAccessors.get(domain));
		}
		
		for(PasswdAccessor acc : accs ) {
			try {
				acc.updatePasswd(newPasswd);
			} catch (Exception e) {
				//只记录出错的地方
				log.error("修改配置文件失败",e);
			}
		}
		
	}
	
	/**
	 * One implementation per file node, chosen in init by the type attribute.
	 */
	private interface PasswdAccessor {
		void updatePasswd(String newPasswd) throws Exception ;
	}
	
	private  class XmlPasswdAccessor implements PasswdAccessor {
		private String filePath;
		private String xpath ;
		
		private XmlPasswdAccessor(String filePath, String xpath) {
			this.filePath = filePath;
			this.xpath = xpath;
		}

		/**
		 * Parses with Hibernate's DTDEntityResolver and sets the text of the first node matching
		 * xpath to the encrypted password. It then rewrites the whole file pretty-printed in
		 * UTF-8, so the original layout is not kept. A missing file or node logs and returns
		 * normally, while parse and write errors are rethrown.
		 */
		public void updatePasswd(String newPasswd) throws Exception {
			log.debug("开始修改数据源配置文件："  + filePath);
			File file = new File(filePath);
			if(file.exists() == false ) {
				log.error("数据源配置文件不存在："  + filePath);
				return;
			}
		
			InputStream in = null;
			Document doc = null;
			try {
				SAXReader sreader = new SAXReader();
				sreader.setEntityResolver(new DTDEntityResolver());
				in = new FileInputStream(file);
				doc = sreader.read(in,"UTF-8");
			} catch (Exception e) {
				log.error("解析数据库配置文件出错："+ filePath);
				throw e;
			} finally {
				if(in != null )
					in.close();
			}
			
			Node passwdNode = doc.selectSingleNode(xpath);
			
			if(passwdNode == null ) {
				log.error("不存在密码节点：" +  filePath +", xpath = " + xpath);
				return;
			}
			
			passwdNode.setText(encodePasswd(newPasswd));
			
			XMLWriter writer = null;
			try {
				//保存后需要格式化一下
				OutputFormat formater = OutputFormat.createPrettyPrint();
				formater.setEncoding("utf-8");
				
				writer = new XMLWriter(new OutputStreamWriter(new FileOutputStream(file),"utf8"),formater);
				writer.write(doc);
				writer.flush();
				writer.close();
				
			} catch (Exception  e) {
				log.error("保存加密的数据库配置文件出错："+ filePath);
				throw e;
			} finally {
				if(writer != null)
					writer.close();
			}
			
		}
		
	}
	
	private  class PropertiesPasswdAccessor implements PasswdAccessor {
		private String file ;
		private String key;
		private PropertiesPasswdAccessor(String file, String key) {
			this.file = file;
			this.key = key;
		}
		/**
		 * Loads every entry and sets key, adding it if absent. It then overwrites the file through
		 * Properties.store, which adds a timestamp comment and keeps neither the original comments
		 * nor the entry order. The input is closed before FileOutputStream truncates the same
		 * file.
		 */
		public void updatePasswd(String newPasswd) throws Exception {
			log.debug("开始修改数据源配置文件："  + file);
			Properties props = new Properties();
			InputStream fin = null;
			try {
				fin = new FileInputStream(file);
			} catch (FileNotFoundException e) {
				log.error("数据库配置文件不存在："+ file);
				throw e;
			}
			try {
				props.load(fin);
				props.setProperty(key, DataSourceFileHelper.encodePasswd(newPasswd));
			} catch (Exception e) {
				log.error("加密数据库配置文件出错："+ file);
				throw e;
			} finally {
				try {
					if(fin!= null )
						fin.close();
				} catch (Exception e) {
					log.error(e,e);
				}
			}
			
			OutputStream out = null;
			try {
				out = new FileOutputStream(file);
				props.store(out, "update at "+DateFormat.getDateTimeInstance().format(new Date()) );
			} catch (Exception  e) {
				log.error("保存加密的数据库配置文件出错："+ file);
				throw e;
			} finally {
				try {
					if(out != null )
						out.close();
				} catch (Exception e) {
					log.error(e,e);
				}
			}
			
		}						
	}

	/**
	 * Returns false only for a value starting with "."; null and empty count as absolute, so init
	 * skips getAbsolutePath for them.
	 */
	private static boolean isAbsolutePath(String url){
		if (url==null || (url != null && url.length()<1)){
			return true;
		}else{
			if (url.startsWith(".")){
				return false;
			}else{				
				return true;
			}
		}
	}
}
