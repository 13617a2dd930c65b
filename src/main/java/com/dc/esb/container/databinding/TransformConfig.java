/*
 * Keeps an in-memory XML document of transform entries (id, source id, target id, type and
 * mapping, instance and xsd paths) as a lazily created singleton, and ties it to mapping files on
 * disk, the mapping loader and the service manager. loadFromLocal picks the primary or backup
 * transform.xml by the esb.management property, parses it, registers a service for each entry,
 * refreshes the mapping backup directory and then loads every mapping_*.xml file. setTransform
 * adds or replaces one entry: the mapping stream is written to mapping_<id>.xml, then either
 * loaded straight into the mapping loader when both ids are empty or registered as a service whose
 * implementation class comes from transformtype.properties. addTransform ends with save, which
 * writes the document to the autobak copy of transform.xml rather than the primary one.
 */
package com.dc.esb.container.databinding;

import com.dc.esb.container.ConfigException;
import com.dc.esb.container.ContainerConfig;
import com.dc.esb.container.ManagementException;
import com.dc.esb.container.core.sclite.IBaseService;
import com.dc.esb.container.deployment.impl.lsc.ServiceCell;
import com.dc.esb.container.deployment.interfaces.IServiceCell;
import com.dc.esb.container.deployment.interfaces.IServiceManager;
import com.dc.esb.container.deployment.interfaces.ServiceFactory;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.meta.ServiceMetaConfig;
import com.dc.esb.container.service.ServiceType;
import com.dc.esb.container.util.file.FileOperation;
import com.dc.esb.mapping.newmapping.MappingLoader;
import com.dc.esb.mapping.newmapping.MappingManager;
import com.dc.esb.sdo.transforms.Transform;
import com.dc.esb.sdo.transforms.TransformsDocument;
import com.renribex.impls.esb.ESBConfig;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.apache.xmlbeans.XmlOptions;

public class TransformConfig {

	private static MyLog log = MyLogHelper.getFactory().getLog(TransformConfig.class);

	/**
	 * Created by the first getInstance call, so the path fields below are computed from
	 * ContainerConfig and ServiceMetaConfig at that moment.
	 */
	private static TransformConfig instance = null;
	/**
	 * One file name shared by the primary copy under transformPath, the backup under
	 * transformAutobakPath and the copy removeFromDoucment writes under the config root.
	 */
	private String transformFile = "transform.xml";
	private String transformPath = ContainerConfig.getInstance().getConfigRoot()
			+ File.separator + "transformer";
	private String mappingPath = transformPath + File.separator + "mapping";
	private String transformAutobakPath = transformPath + File.separator
			+ "autobak";
	private String mappingAutobakPath = transformAutobakPath + File.separator
			+ "mapping";

	/**
	 * Prefix that createTransform puts before each entry's stored instance path; it already ends
	 * with a separator.
	 */
	private String instancePath = ServiceMetaConfig.getInstance()
			.getMetaInstancePath()
			+ File.separator;
	/**
	 * Prefix that createTransform puts before each entry's stored xsd path; it already ends with a
	 * separator.
	 */
	private String xsdPath = ServiceMetaConfig.getInstance().getMetaDataPath() + File.separator;
	/**
	 * Maps a transform type name to an implementation class name, filled from
	 * transformtype.properties; registerSingleTransform registers only entries whose type is a key
	 * here.
	 */
	private HashMap<String, String> transformTypes = new HashMap<String, String>();

	// 管理映射服务的transformDocument
	private TransformsDocument transformDocument = null;

	/**
	 * Receives registrations in registerSingleTransform and removals by id in updataTransform.
	 */
	private IServiceManager serviceManager;

	/**
	 * Pretty-printed output with the default namespace, used by both places that write the
	 * document.
	 */
	private XmlOptions xmlop = new XmlOptions().setSavePrettyPrint()
			.setUseDefaultNamespace();

	public static TransformConfig getInstance() {
		if (instance == null) {
			instance = new TransformConfig();
		}
		return instance;
	}

	private TransformConfig() {
		// empty until loadFromLocal parses a file, so that transforms can be set before or without one
		transformDocument = TransformsDocument.Factory.newInstance();
		transformDocument.addNewTransforms();
		// A ManagementException leaves serviceManager null and skips loading the transform types;
		// any other exception resets the document to an empty one and writes it to the backup
		// file.
		try {
			// 例化服务管理
			serviceManager = ServiceFactory.createDefaultServiceFactory()
					.getServiceManager();
			//初始化转换中间件类型配置
			initTransformerTypes();
		} catch (ManagementException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
			transformDocument = TransformsDocument.Factory.newInstance();
			transformDocument.addNewTransforms();
			save();
		}
		
	}
	
	/**
	 * Entries are keyed by the triple (id, sourceId, targetId), so the same id with different
	 * source or target ids gives separate entries.
	 */
	public void setTransform(String id,String sourceId,String targetId,InputStream mappingInputStreamFile, String instanceFilename, String transformType) throws ConfigException {
		
		// null或"null"统一视为空串
		sourceId = sourceId == null||sourceId.toLowerCase().equals("null")?"":sourceId;
		targetId = targetId == null||targetId.toLowerCase().equals("null")?"":targetId;
		//如果判断条件已经存在,则更新
		Transform oldTransform = getTransform(id, sourceId, targetId); 
		// An exact match on all three keys goes through the update path, which also removes the
		// old mapping file and the service before adding again.
		if(oldTransform != null){
			updataTransform(id, sourceId, targetId, mappingInputStreamFile, instanceFilename, transformType);
		}else{
			addTransform(id, sourceId, targetId, mappingInputStreamFile, instanceFilename, transformType);
		}
		
	}
	
	/**
	 * Removes mapping_<serviceId>.xml and drops the mapping from MappingManager; the document
	 * entry and any registered service are left as they are.
	 */
	public void deleteTransformService(String serviceId) throws ConfigException {
		if (log.isDebugEnabled()) {
			log.debug("\u5f00\u59cb\u5220\u9664\u8f6c\u6362\u670d\u52a1");
		}
		
		//删除文件
		String mappingFile = mappingPath + File.separator + "mapping_" + serviceId+ ".xml";
		// A serviceId such as ../x resolves outside mappingPath, so checkMappingFile throws
		// ConfigException before anything is deleted.
		checkMappingFile(mappingFile);
		File mf = new File(mappingFile);
		if(mf.exists()){
			mf.delete();
		}
		//从内存中删除映射
		MappingManager.deleteMappingService(serviceId);
		
	}
	
	/**
	 * Appends a new Transform element without looking for an existing one; setTransform makes that
	 * check.
	 */
	private Transform addTransform(String id,String sourceId,String targetId,InputStream mappingInputStreamFile, String instanceFilename, String transformType) throws ConfigException {
		if (log.isInfoEnabled()) {
			log.info("\u65b0\u589eTransform\u914d\u7f6e");
			log.info("\u65b0\u589eTransform id:" + id);
			log.info("\u65b0\u589eTransform sourceId:" + sourceId);
			log.info("\u65b0\u589eTransform targetId:" + targetId);
		}

		String mappingFile = mappingPath + File.separator + "mapping_" + id+ ".xml";
		// Runs before the element is appended, so an id that escapes mappingPath leaves the
		// document unchanged.
		checkMappingFile(mappingFile);

		// 设置配置文件
		Transform transform = transformDocument.getTransforms().addNewTransform();
		transform.setId(id);
		transform.setTargetId(targetId);
		transform.setSourceId(sourceId);

		// 注册映射服务前，要先持久化映射文件到磁盘
		FileOutputStream fos = null;
		ByteArrayOutputStream fbaos = null;
		byte[] newconfig = null;
		try {
			fos = new FileOutputStream(mappingFile);
			fbaos = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			int len = 0;

			// Buffers the whole stream so the same bytes can be written to disk and, in the no-id
			// case, handed to MappingLoader; the caller's stream is closed here.
			while ((len = mappingInputStreamFile.read(buf)) > 0) {
				fbaos.write(buf, 0, len);
			}
			mappingInputStreamFile.close();
			fbaos.flush();
			newconfig = fbaos.toByteArray();
			fos.write(newconfig);
			fos.flush();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (fbaos != null) {
				try {
					fbaos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		transform.setMappingPath(mappingFile);
		transform.setType(transformType);
		transform.setInstancePath(instanceFilename);
		
		// 如果sourceID和targetID都为空，则加载Mapping，否则注册Transform服务
		if(sourceId.length() == 0 && targetId.length() == 0 && newconfig != null) {
			MappingLoader loader = new MappingLoader();
			ByteArrayInputStream fbais = null;
			try {
				 fbais = new ByteArrayInputStream(newconfig);
				loader.LoadFromStream(fbais);

			} catch (Exception e) {
				e.printStackTrace();
			}finally {
				try {
					if(fbais != null)fbais.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}else {
			// 注册该转换服务
			registerSingleTransform(transform);
		}
		
		// Writes only the autobak copy; the primary transform.xml under transformPath is not
		// touched here.
		save();

		if (log.isInfoEnabled()) {
			log.info("\u65b0\u589eTransform\u914d\u7f6e\u7ed3\u675f");
		}
		
		return transform;

	}
	
	/**
	 * Canonical paths resolve .. segments before the prefix test, and the trailing separator on
	 * base keeps a sibling directory such as mapping2 from matching mapping.
	 */
	private void checkMappingFile(String mappingFile) throws ConfigException {
		try {
			String base = new File(mappingPath).getCanonicalPath() + File.separator;
			if (!new File(mappingFile).getCanonicalPath().startsWith(base)) {
				throw new ConfigException("Invalid mapping file: " + mappingFile);
			}
		} catch (IOException e) {
			throw new ConfigException(e);
		}
	}

	/**
	 * Update deletes the mapping file, in-memory mapping and registered service keyed by id, then
	 * adds a fresh entry.
	 * The old Transform element with the same id, sourceId and targetId is removed from the
	 * document first.
	 */
	private void updataTransform(String id,String sourceId,String targetId,InputStream mappingInputStreamFile, String instanceFilename, String transformType) throws ConfigException {
		if (log.isInfoEnabled()) {
			log.info("\u66f4\u65b0Transform\u914d\u7f6e");
		}
		//删除原来的服务
		this.deleteTransformService(id);
		// The service name is the id, so the registration for this id is dropped whatever the
		// source and target ids are.
		try {
			this.serviceManager.removeService(id);
		} catch (ManagementException e) {
			throw new ConfigException(e);
		}
		TransformsDocument.Transforms transforms = transformDocument.getTransforms();
		Transform[] trans = transforms.getTransformArray();
		// Walks backwards so removeTransform(i) does not shift indexes still to be visited; every
		// element matching all three keys is removed.
		for (int i = trans.length - 1; i >= 0; i--) {
			if (trans[i].getId().equals(id) && trans[i].getSourceId().equals(sourceId)
					&& trans[i].getTargetId().equals(targetId)) {
				transforms.removeTransform(i);
			}
		}
		//新增服务
		addTransform(id,sourceId,targetId,mappingInputStreamFile,instanceFilename,transformType);
	}
	

	/**
	 * Returns copies built by createTransform for every entry with this id, carrying absolute
	 * instance and xsd paths; changing them does not touch the managed document.
	 */
	public List<Transform> getTransforms(String id) {
		List<Transform> list = new ArrayList<Transform>();
		Transform[] transformses = transformDocument.getTransforms().getTransformArray();
		if (transformses != null && transformses.length > 0) {
			for (Transform transform : transformses) {
				if (transform.getId().equals(id)) {
					Transform newTransform = createTransform(id, transform);
					list.add(newTransform);
				}
			}
		}
		return list;
	}

	/**
	 * 根据目标服务返回依赖的xsd文件路径
	 * 
	 * @param targerId 服务ID
	 * @return xsd路径列表
	 */
	public List<String> getXsdPath(String targerId) {
		// Matches on target id only and puts transformPath before the stored xsd path, whereas
		// createTransform and getXsdFiles resolve xsd paths against the metadata path.
		List<String> list = new ArrayList<String>();
		Transform[] transformses = transformDocument.getTransforms()
				.getTransformArray();

		if (transformses != null && transformses.length > 0) {

			if (log.isDebugEnabled()) {
				log.debug("transformses[ "+targerId+" ] length is \n" + transformses.length);
			}
			for (Transform transform : transformses) {
				if (transform.getTargetId().equals(targerId)) {
					list.add(transformPath + transform.getXsdPath());
				}
			}
		}
		return list;
	}

	/**
	 * 获取单个Transform配置
	 * 
	 * @param id
	 * @return 单个Transform
	 */
	public Transform getTransform(String id, String sourceId, String targetId) {
		Transform transform = null;
		Transform[] transformses = transformDocument.getTransforms()
				.getTransformArray();
		if (transformses != null && transformses.length > 0) {
			// There is no break, so with several matches the last one in document order wins; null
			// is returned when none match.
			for (Transform temptransform : transformses) {
				if (temptransform.getId().equals(id)
						&& temptransform.getTargetId().equals(targetId)&&temptransform.getSourceId().equals(sourceId)) {
					transform = temptransform;
				}
			}
		}
		return transform;
	}

	/**
	 * 创建单个Transform
	 * 
	 * @param id
	 * @param transform
	 * @return 单个Transform
	 */
	private Transform createTransform(String id, Transform transform) {
		// Each copy lives in its own new document, apart from transformDocument.
		Transform newTransform = TransformsDocument.Factory.newInstance()
				.addNewTransforms().addNewTransform();
		newTransform.setId(id);
		newTransform.setTargetId(transform.getTargetId());
		newTransform.setSourceId(transform.getSourceId());
		if (transform.getType() != null) {
			newTransform.setType(transform.getType());
		}
		if (transform.getInstancePath() != null
				&& transform.getInstancePath().length() > 0) {
			// A stored relative path such as a/b.xml becomes instancePath followed by a/b.xml;
			// empty or absent paths stay unset on the copy.
			newTransform.setInstancePath(instancePath
					+ transform.getInstancePath());
		}
		if (transform.getXsdPath() != null
				&& transform.getXsdPath().length() > 0) {
			newTransform.setXsdPath(xsdPath + transform.getXsdPath());
		}
		if (transform.getMappingPath() != null
				&& transform.getMappingPath().length() > 0) {
			// the path of the mapping file as addTransform wrote it
			newTransform.setMappingPath(transform.getMappingPath());
		}
		return newTransform;
	}

	/**
	 * Deletes the entry's mapping file, then removes only the first element with the same id and
	 * writes the document to transformFile directly under the config root.
	 */
	private void removeFromDoucment(Transform t) {
		String path = t.getMappingPath(); 
		if (path != null && path.length() > 0) {
			File mappingFile = new File(path);
			if (mappingFile.exists()) {
				if (log.isDebugEnabled()) {
					log.debug("\u5220\u9664mapping\u6587\u4ef6: file=" + path);
				}
				mappingFile.delete(); // 删除mappingFile文件
			} else {
				if (log.isDebugEnabled()) {
					log.debug("\u627e\u4e0d\u5230mapping\u6587\u4ef6:  file=" + path + "");
				}
			}
		}
		TransformsDocument.Transforms transforms = transformDocument
				.getTransforms();
		Transform[] trans = transforms.getTransformArray();

		int i = 0;
		for (; i < trans.length; i++) {
			if (t.getId().equals(trans[i].getId())) {
				transforms.removeTransform(i);
				File file = new File(ContainerConfig.getInstance()
						.getConfigRoot()
						+ File.separator + transformFile);
				try {
					transformDocument.save(file, xmlop);
				} catch (IOException e) {
					e.printStackTrace();
				}
				break;
			}

		}
	}

	/**
	 * True only when esb.management equals true ignoring case; an absent property gives false,
	 * while loadFromLocal defaults it to true.
	 */
	public boolean isLoad() {
		String isESBMangment = ESBConfig.getConfig().getProperty("esb.management");
		return "true".equalsIgnoreCase(isESBMangment) ;
	}

	/**
	 * A set collects the existing xsd files, so entries sharing an xsd path give one File; the
	 * list order follows the HashSet.
	 */
	public List<File> getXsdFiles() {
		Set<File> xsdFiles = new HashSet<File>();
		String root = ServiceMetaConfig.getInstance().getMetaDataPath();
		if (transformDocument != null) {

			Transform[] ts = transformDocument.getTransforms()
					.getTransformArray();
			String xsdpath = null;
			if (ts != null && ts.length > 0) {
				for (Transform t : ts) {
					xsdpath = t.getXsdPath();
					if (xsdpath != null && xsdpath.trim().length() > 0) {
						File f = new File(root + File.separator + xsdpath);
						if (f.exists()) {
							xsdFiles.add(f);
						}
					}
				}
			}
		}

		List<File> files = new ArrayList<File>();
		files.addAll(xsdFiles);
		return files;
	}
	
	/**
	 * Each key is a type name and its trimmed value the implementation class name; without the
	 * file the map stays empty and no transform service can be registered.
	 */
	private void initTransformerTypes(){
		Properties properties = new Properties();
		File file = new File(transformPath + File.separator+"transformtype.properties");
		if(file.exists()){
			try {
				properties.load(new FileInputStream(file));
				
				Set set = properties.keySet();
				Object[] objects = set.toArray();
				for (int i = 0; i < objects.length; i++) {
					String key = String.valueOf(objects[i]);
					String className = String.valueOf(properties.get(key)).trim();
					transformTypes.put(key, className);
				}				
			} catch (IOException e) {
				e.printStackTrace();
			}
		}		
	}

	/**
	 * Creates the autobak directory when needed; an IOException is logged and not thrown, so
	 * callers do not learn that the write failed.
	 */
	private void save() {
		File autobakDir = new File(transformAutobakPath);
		if (!autobakDir.exists() || !autobakDir.isDirectory()) {
			autobakDir.mkdirs();
		}
		// write document to the backup configure file
		File file = new File(transformAutobakPath + File.separator
				+ transformFile);
		try {
			transformDocument.save(file, xmlop);
		} catch (IOException e) {
			log.error("Save document to local configure file failed, " + file);
		}
	}

	/**
	 * Copies the stream one byte at a time into memory; returns null if reading fails.
	 */
	private byte[] read(InputStream inputStream) {
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

		byte[] bytes = null;
		try {
			int byteRead;
			while ((byteRead = inputStream.read()) != -1) {
				byteArrayOutputStream.write(byteRead);
			}
			bytes = byteArrayOutputStream.toByteArray();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return bytes;
	}

	/**
	 * Registers a service named by the entry id, with the class mapped from its type as impl,
	 * IBaseService as interface and the BASE service type.
	 */
	private void registerSingleTransform(Transform t) throws ConfigException {
		if (log.isDebugEnabled()) {
			log.debug("\u6ce8\u518c\u8f6c\u6362\u670d\u52a1: " + t.getId());
		}
		String type = t.getType();
		
		//只有确认转换中间件的类型才可以注册转换服务
		if(type != null && transformTypes.containsKey(type)){
			IServiceCell cell = new ServiceCell();
			try {
				cell.setServiceName(t.getId());
				cell.setServiceProperty("impl", transformTypes.get(t.getType()));
				cell.setServiceProperty("interface",
						IBaseService.class.getName());// 转换服务接口为IBaseService
				cell.setServiceProperty("contribution", "dynamic");
				cell.setServiceProperty("serviceType",ServiceType.BASE);
				this.serviceManager.registerService(cell);
			} catch (ManagementException e) {
				throw new ConfigException(e);
			}
		}else if(log.isErrorEnabled()){
			throw new ConfigException("\u6ca1\u6709\u4e3a\u8be5\u8f6c\u6362\u670d\u52a1\u914d\u7f6e\u8f6c\u6362\u7c7b\u578b");
		}
		
	}

	public void loadFromLocal() throws ConfigException {
		File file = null;
		// Defaults to true, so the primary file is read unless the property says otherwise; a
		// value other than true or false leaves file null.
		String esb_management = ESBConfig.getConfig().getProperty("esb.management", "true");
		if (esb_management != null&& esb_management.equalsIgnoreCase("true")) {
			file = new File(transformPath + File.separator + transformFile);
		}else if(esb_management != null&& esb_management.equalsIgnoreCase("false")) {
			file = new File(transformAutobakPath + File.separator + transformFile);
		}
		
		// parse document from local configure file
		try {
			if (file.exists()) {
				transformDocument = TransformsDocument.Factory.parse(file);
				// The parsed document is written straight back to the autobak copy, so the backup
				// mirrors whichever file was just read.
				save();
				Transform[] transforms = transformDocument.getTransforms().getTransformArray();
				if (transforms != null && transforms.length > 0) {
					// A ConfigException from any entry stops the remaining registrations and the
					// mapping backup, and is rethrown wrapped in a new ConfigException.
					for (Transform t : transforms) {
						// 新增单个转换服务
						registerSingleTransform(t);
					}
				}
				// Replaces the backup mapping directory with a fresh copy of mappingPath once the
				// document has loaded.
				FileOperation.deleteDir(mappingAutobakPath);
				FileOperation.copyDir(mappingPath,mappingAutobakPath);
			}
		} catch (Exception e) {
			throw new ConfigException(e);
		}
		
		//加载映射
		File dir = new File(mappingPath);
		MappingLoader loader = new MappingLoader();
		File[] files = dir.listFiles();
		// listFiles gives null for a missing directory, which turns into an empty loop here.
		for(File f : files == null ? new File[0] : files){
			if(f.isFile()
					&& f.getName().startsWith("mapping_")
					&& f.getName().endsWith(".xml")) {
				try {
					f.getName().substring("mapping_".length());
					FileInputStream fis = new FileInputStream(f);
					loader.LoadFromStream(fis);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}  catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Standalone run of the same mapping scan that ends loadFromLocal, after setting the
	 * com.dc.install_path system property.
	 */
	public static void main(String ...args) {
		try {
			// 文件位置
			  String installPath = "D:\\release20110801\\SmartESB\\configs\\out_conf";
			  System.setProperty("com.dc.install_path",installPath);
			File dir = new File(ContainerConfig.getInstance().getConfigRoot()
					+ File.separator + "transformer" + File.separator
					+ "mapping");
			MappingLoader loader = new MappingLoader();
			for(File f : dir.listFiles()){
				if(f.isFile()
						&& f.getName().startsWith("mapping_")
						&& f.getName().endsWith(".xml")) {
					try {
						f.getName().substring("mapping_".length());
						FileInputStream fis = new FileInputStream(f);
						loader.LoadFromStream(fis);
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					}  catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
