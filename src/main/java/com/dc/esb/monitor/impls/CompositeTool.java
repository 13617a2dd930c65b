/*
 * Reads an SCA service deployment archive and reports what it deploys. getConfigurations opens the
 * archive as a zip, parses every .composite file under META-INF/sca-deployables/ through
 * parseFile, and returns pairs of component name and Java implementation class, failing when there
 * are none. getMethodList expands the archive into a temporary class directory, loads one
 * implementation class and lists the methods of the interfaces it implements. generateData and
 * getResData pack and unpack a reply carrying RET_CODE and RET_MSG fields through NewConvertUtil.
 */
package com.dc.esb.monitor.impls;

import com.dc.eai.data.CompositeData;
import com.dc.eai.data.Field;
import com.dc.eai.data.FieldAttr;
import com.dc.eai.data.FieldType;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.impls.util.FileUtil;
import com.dc.esb.monitor.impls.util.NewConvertUtil;
import com.renribex.impls.esb.ESBConfig;
import com.renribex.interfaces.esb.AdminServiceException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class CompositeTool {

	private static final MyLog log = MyLogHelper.getFactory().getLog(CompositeTool.class);
	
	/** 
	 * @description   获取服务部署包中的组件列表
	 * @return        ArrayList 其中list中每个元素又是一个String数组 包含的两个元素依次是组建名称、 组建的实现类名
	 */
	 
	public static ArrayList<String[]> getServiceList(File file)	throws AdminServiceException {
		// Only a null file is rejected here; existence and every other check are left to
		// getConfigurations.
		if (file == null) {
			throw new AdminServiceException("未知的服务部署包");
		}		
		return getConfigurations(file);
	}
	 /**
	   * 到此类必须进行xml的解析，以获得类名
	   * @param compositeStr
	   * @return
	   * @throws AdminServiceException
	   */
	 public static ArrayList<String[]> parseFile(InputStream compositeStr) throws AdminServiceException {
		  ArrayList<String[]> list=new ArrayList<String[]>();
		  try {
		           DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		           // external entities and DTDs are not loaded
		           factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		           factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		           factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		           Element element = factory.newDocumentBuilder().parse(compositeStr)
		                  .getDocumentElement();
		           // Only direct children of the root element are examined. Component elements are
		           // matched ignoring case, and a component is added only when it has an
		           // implementation.java child element.
		           NodeList nodeList = element.getChildNodes();
		           int size  = nodeList.getLength();
		           Node node = null;
		           NamedNodeMap nnm = null;
		           String[] svc = null;
		           NodeList nl = null;
		           int csize = -1 ;
		           Node child = null;
		           for (int i = 0; i < size; i++) {
		         	  node = nodeList.item(i);
		               if (node.getNodeType() == Node.ELEMENT_NODE) {
		            	  if(node.getNodeName().equalsIgnoreCase("Component")){
		                      nnm = node.getAttributes();
		                      svc = new String[2];
		                      // A Component without a name attribute makes getNamedItem return
		                      // null. The resulting NullPointerException lands in the catch below
		                      // and surfaces as an AdminServiceException.
		                      svc[0] = nnm.getNamedItem("name").getTextContent();
		                      nl = node.getChildNodes();
		                      csize = nl.getLength();
		                      
		         	          for(int j = 0 ; j < csize ; j ++){
		         	        	  child = nl.item(j);
		         	        	  if(child.getNodeType() == Node.ELEMENT_NODE){
		         	        		  if(child.getNodeName().equalsIgnoreCase("implementation.java")){
								          svc[1] = child.getAttributes().getNamedItem("class").getNodeValue();
								          list.add(svc);
		         	        		  }
		         	        	  }  
		         	          }
		                  } 
		               }
		           }
		           return list;
		  } catch (Exception e) {
				if (log.isErrorEnabled()) {
					log.error(e, e);
				}			
				// Any parse or structure failure is logged and rethrown as AdminServiceException
				// with the cause attached.
				throw new AdminServiceException("解析.composite配置错误", e);
		  }		  
	 }	
	/** 
	* @Description     通过部署包的内容来确认合法性、获得组件名称和类名
	* @return          ArrayList 其中list中每个元素又是一个string数组 包含的两个元素依次是组建名称、 组建的实现类名
	*/
	        
	public static ArrayList<String[]> getConfigurations(File file)	throws AdminServiceException {
		// Null and missing paths are rejected first, and directories are rejected further down, so
		// only an existing regular file is read as a zip archive.
		if (file == null || !file.exists()) {
			if (log.isErrorEnabled()) {
				log.error("无效的文件:null");
			}
			throw new AdminServiceException("无效的文件:文件不存在");
		}
		ArrayList<String[]> list = new ArrayList<String[]>();
		if (file.isFile()) {
			ZipInputStream jis = null;
			try {
				jis = new ZipInputStream(new FileInputStream(file));
				ZipEntry ze = null;
				while ((ze = jis.getNextEntry()) != null) {
					// Both the entry name and the literals are upper-cased, so matching ignores
					// case: META-INF/sca-deployables/app.composite and
					// meta-inf/SCA-Deployables/App.COMPOSITE both qualify.
					String fileName = ze.getName().toUpperCase();
					if (fileName.endsWith(".composite".toUpperCase())&& fileName.startsWith("META-INF/sca-deployables/".toUpperCase())) {
						ByteArrayOutputStream bos = new ByteArrayOutputStream();
						int b = -1;
						// ZipInputStream returns -1 at the end of the current entry, so this
						// copies just this composite's bytes. The parser then gets a stream
						// holding only them.
						while ((b = jis.read()) > -1) {
							bos.write(b);
						}
						ByteArrayInputStream bis = new ByteArrayInputStream(bos.toByteArray());
						 // Results from several composite files are appended in archive order.
						 list.addAll(parseFile(bis));
					}
				}
			} catch (IOException e) {
				if (log.isErrorEnabled()) {
					log.error("无效的文件格式", e);
				}				
				throw new AdminServiceException("无效的文件格式", e);
			} finally {
				// The zip stream is closed on every path; a failure to close is only logged.
				if (jis != null) {
					try {
						jis.close();
					} catch (IOException e) {
						if (log.isErrorEnabled()) {
							log.error(e, e);
						}
					}
				}
			}
			
			if (log.isDebugEnabled()) {
				int size = list.size();
				for (int i = 0; i < size; i++) {
					log.debug(list.get(i)[0] + " ->\t" + list.get(i)[1]);
				}
			}
			
			// An archive with no qualifying composite, or whose composites declare no Java
			// components, is rejected as an invalid deployment package.
			if (list == null || list.size() == 0) {
				if (log.isErrorEnabled()) {
					log.error("无效的服务部署包:不含任何可用的.composite配置");
				}				
				throw new AdminServiceException("无效的服务部署包:不含任何可用的.composite配置");
			}
			
		} else {
			if (log.isErrorEnabled()) {
				log.error("无效的文件格式:不能发布目录");
			}
			
			throw new AdminServiceException("无效的文件格式:不能发布目录");
		}
		return list;
	}


	/**
	 * 获取服务实现类所实现接口的方法列表
	 * @param svcID
	 * @param clazzName
	 * @param file
	 * @return
	 * @throws AdminServiceException
	 */
	@SuppressWarnings("unchecked")
	public static List<String> getMethodList(String svcID, String clazzName, File file)
			throws AdminServiceException {
		List<String> list = new ArrayList<String>();
		TempClassLoader loader = null;
		try {
			// The archive is expanded into a tempClass directory under the ESB install root, which
			// is created on first use, before the loader is built.
			File dir = new File(ESBConfig.getConfig().getInstallRoot()+File.separator+"tempClass");
			if((!dir.exists())|| (!dir.isDirectory())){
			dir.mkdirs();
			}
			FileUtil.jarExpand(file, dir);
			// The loader gets the expanded directory as a file URL with a trailing separator,
			// together with CompositeTool's own class loader.
			String[] s={"file:" + dir.getAbsolutePath() + File.separator};		
			
			loader = new TempClassLoader(s, CompositeTool.class.getClassLoader());
			Class clazz =loader.findClass(clazzName);			
			if (log.isDebugEnabled()) {
				log.debug(clazzName + "已加载:" + clazz);
			}
			// getInterfaces returns only the interfaces the class itself declares. getMethods on
			// each interface also includes methods inherited from its superinterfaces.
			Class[] interfaces = clazz.getInterfaces();
			int size = interfaces.length;

			for (int i = 0; i < size; i++) {
				if (log.isDebugEnabled()) {
					log.debug(interfaces[i].getName());
				}
				Method[] ms = interfaces[i].getMethods();
				int size1 = ms.length;
				for (int j = 0; j < size1; j++) {
					if (log.isDebugEnabled()) {
						log.debug(ms[j].getName());
					}
					Method method = ms[j];
					Class<?>[] params = method.getParameterTypes();
					StringBuffer paramStr =new StringBuffer();
					paramStr.append("(");
					for(int pi=0; pi<params.length;pi++){
						Class<?> classP = params[pi];
						paramStr.append(classP.getClass().toString());
						paramStr.append(",");
					}
					paramStr.append(")");
					// Each entry is the full Method.toString form, for example public abstract
					// java.lang.String com.example.Echo.echo(java.lang.String).
					list.add(method.toString());
				}
			}
			if (log.isDebugEnabled()) {
				log.debug("Size:" + list.size());
			}
		} catch (Exception e) {
			if (log.isErrorEnabled()) {
				log.error("无法加载服务实现类", e);
			}
			throw new AdminServiceException("无法加载服务实现类:"+clazzName, e);
		} finally {
			if (loader != null) {
				loader.clearAssertionStatus();
				loader = null;
			}
		}
		return list;
	}
	
	/** 
	 * @description   构造包含返回码、返回信息的报文
	 * @return        byte[] 
	 */
	 
	public static byte[] generateData(String retMsg, String retCode){
        CompositeData cd = new CompositeData();
		// RET_CODE is declared as a string field of length 10 and RET_MSG as one of length 40, and
		// both are then packed into a byte array.
		Field field = new Field(new FieldAttr(FieldType.FIELD_STRING, 10));
		field.setValue(retCode);
		Field field2 = new Field(new FieldAttr(FieldType.FIELD_STRING, 40));
		field2.setValue(retMsg);		
		cd.addField("RET_CODE", field);
		cd.addField("RET_MSG", field2);	
		
		return new NewConvertUtil().pack(cd);

	}

	/**
	 * Returns a two-element array holding the return code and then the return message. Each slot
	 * stays an empty string when unpacking yields null or that field is absent.
	 */
	public static String[] getResData(byte[] body){
		byte[] array = new byte[body.length];
		System.arraycopy(body, 0, array, 0, body.length);
		CompositeData cd = new NewConvertUtil().unpack(body);
		String[] str = {"",""};
		if(cd == null){
			return str;
		}
		if(cd.getField("RET_CODE")!=null){
			str[0] = cd.getField("RET_CODE").strValue();
		}		
		if(cd.getField("RET_MSG")!=null){
			str[1] = cd.getField("RET_MSG").strValue();
		}			
		return str;
	}
	
	
	
	
	/** 
	* @Description   客户端测试使用
	*/
	public static final void main(String[] args) throws AdminServiceException {
		List<String[]> list = getServiceList(new File("d:\\servicess\\test2.jar"));
		
		log.debug(CompositeTool.getMethodList("test1", list.get(0)[1], new File("d:\\servicess\\test2.jar")));

	}

}
