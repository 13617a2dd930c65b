/*
 * A singleton keeps an XMLBeans document with one ServiceMeta entry per service ID. Registering a
 * service copies its main WSDL, imported WSDLs, schemas and in/out instance files into the autobak
 * directories and counts how many registrations name each file. Deleting a service lowers those
 * counts and removes a file once its count reaches zero, so files shared by several services stay
 * as long as one still needs them. After a change the document is written to
 * autobak/serviceMeta.xml. loadFromLocal fills the document at startup, and every public change
 * does nothing while ContainerConfig reports metadata as closed.
 */
package com.dc.esb.container.meta;

import com.dc.esb.container.ConfigException;
import com.dc.esb.container.ContainerConfig;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.util.file.FileOperation;
import com.dc.esb.container.util.file.XMLPrintHelper;
import com.dc.esb.meta.InstanceType;
import com.dc.esb.meta.ServiceMeta;
import com.dc.esb.meta.ServiceMetasDocument;
import com.dc.esb.meta.WsdlType;
import com.dc.esb.monitor.impls.util.FileUtil;
import com.dc.esb.monitor.interfaces.IImportedWSDL;
import com.dc.esb.monitor.interfaces.IInstance;
import com.dc.esb.monitor.interfaces.IMainWSDL;
import com.dc.esb.monitor.interfaces.ISchema;
import com.renribex.impls.esb.ESBConfig;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import org.apache.xmlbeans.XmlOptions;

public class ServiceMetaConfig {
	private static MyLog log = MyLogHelper.getFactory().getLog(ServiceMetaConfig.class);

	/**
	 * Created lazily by getInstance on its first call, then reused for every later call.
	 */
	private static ServiceMetaConfig metaConfig;

	private String metafile = "serviceMeta.xml";

	/**
	 * The directory paths are fixed when the instance is built from the container config root:
	 * root/meta, then meta/autobak, then autobak/instance and autobak/metadata.
	 */
	private String metaPath = ContainerConfig.getInstance().getConfigRoot()
			+ File.separator + "meta";

	private String metaAutobakPath = metaPath + File.separator + "autobak";

	private String metaAutobakInstancePath = metaAutobakPath + File.separator
			+ "instance";

	private String metaAutobakDataPath = metaAutobakPath + File.separator
			+ "metadata";

	private ServiceMetasDocument serviceMetasDocument;

	/**
	 * 存放引用的WSDL/XSD的引用次数<wsdl/xsd文件名，引用次数>
	 */
	private Map<String, Integer> referenceIndex = new HashMap<String, Integer>();

	/**
	 * Last registered metadata of each service <serviceId, {mainWSDL, schemas, instances}>
	 */
	private Map<String, Object[]> registeredMeta = new HashMap<String, Object[]>();

	/**
	 * Holds the count returned by the most recent increase or decrease. saveFile reads it to
	 * decide whether to warn, so each increaseReferenceIndex call has to run just before the
	 * saveFile call for that same file.
	 */
	private int refIndex = 0;

	public static ServiceMetaConfig getInstance() {
		if (metaConfig == null) {
			metaConfig = new ServiceMetaConfig();
		}

		return metaConfig;
	}

	private ServiceMetaConfig() {
	}

	
	/**
	 * Replaces the service's metadata when one exists, otherwise adds it (to a new document when
	 * none was loaded), then writes the document; does nothing while metadata loading is turned off.
	 */
	public synchronized void registerMeta(String serviceId, IMainWSDL mainWSDL,
			ISchema[] schemas, IInstance instances) {
		if (!isLoad()) {
			if (log.isInfoEnabled())
				log.info("Load metadata is closed");
			return;
		}

		// Creates an empty document with its root element, so that addMeta can call
		// getServiceMetas and add an entry to it.
		if (serviceMetasDocument == null) {
			serviceMetasDocument = ServiceMetasDocument.Factory.newInstance();
			serviceMetasDocument.addNewServiceMetas();
		}
		// The lookup by service ID decides between a fresh add and a delete-then-add replacement.
		ServiceMeta serviceMeta = getMeta(serviceId);
		if (serviceMeta == null)
			addMeta(serviceId, mainWSDL, schemas, instances);
		else
			updateMeta(serviceId, mainWSDL, schemas, instances);

		save();
	}

	/*
	 * 添加metadata到serviceMetasDocument中
	 */
	private synchronized void addMeta(String serviceId, IMainWSDL mainWSDL,
			ISchema[] schemas, IInstance instances) {
		// The log call dereferences mainWSDL, so mainWSDL must not be null; the same holds for
		// instances further down.
		if (log.isInfoEnabled())
			log.info("Start to add metadata [ServiceId=" + serviceId + "; WSDL="
					+ mainWSDL.getName() + "]");

		ServiceMetasDocument.ServiceMetas serviceMetasdoc = serviceMetasDocument
				.getServiceMetas();
		ServiceMeta serviceMeta = serviceMetasdoc.addNewServiceMeta();
		serviceMeta.setServiceID(serviceId);
		// The exact objects are recorded so that a later update can lower the counts of precisely
		// the files that were counted here.
		registeredMeta.put(serviceId, new Object[] { mainWSDL, schemas, instances });

		// 保存主WSDL文件并记录被引用的次数
		String mainWSDLName = mainWSDL.getName();
		byte[] mainWSDLContent = mainWSDL.getWSDLContent();
		// A main WSDL is counted only when it has a name and non-empty content. Imported WSDLs and
		// schemas are skipped only when the name or content is null.
		if (mainWSDLName != null && mainWSDLContent != null
				&& mainWSDLContent.length > 0) {
			refIndex = increaseReferenceIndex(mainWSDLName);

			// The count rises even when the name resolves outside the directory and nothing is
			// written. For example, a second service naming the same file a.wsdl raises its count
			// to 2, and saveFile then overwrites the file and logs a warning.
			if (isInBase(metaAutobakDataPath, mainWSDLName))
				saveFile(metaAutobakDataPath + File.separator + mainWSDLName,
						mainWSDLContent);

			WsdlType wsdl = serviceMeta.addNewWsdl();
			wsdl.setWsdl(mainWSDLName);
			wsdl.setOperation((mainWSDL.getOperation()));
		}

		// 保存被引用的其他的WSDL文件并累加各WSDL文件的引用次数
		IImportedWSDL[] importedWSDLs = mainWSDL.getImportedWSDL();
		if (importedWSDLs != null && importedWSDLs.length > 0) {
			String importedWSDLName = "";
			byte[] importedWSDLContent = null;

			for (IImportedWSDL importedWSDL : importedWSDLs) {
				importedWSDLName = importedWSDL.getName();
				importedWSDLContent = importedWSDL.getWSDLContent();
				if (importedWSDLName == null || importedWSDLContent == null)
					continue;

				refIndex = increaseReferenceIndex(importedWSDLName);
				if (isInBase(metaAutobakDataPath, importedWSDLName))
					saveFile(metaAutobakDataPath + File.separator
							+ importedWSDLName, importedWSDLContent);
			}
		}

		// 保存被引用的XSD文件并累加各XSD文件的引用次数
		if (schemas != null && schemas.length > 0) {
			String schemaName = "";
			byte[] schemaContent = null;

			for (ISchema schema : schemas) {
				schemaName = schema.getName();
				schemaContent = schema.getContent();
				if (schemaName == null || schemaContent == null)
					continue;

				refIndex = increaseReferenceIndex(schemaName);
				if (isInBase(metaAutobakDataPath, schemaName))
					saveFile(metaAutobakDataPath + File.separator + schemaName,
							schemaContent);
			}
		}

		// 保存in_instance文件并累加引用次数
		String inInstanceName = instances.getInInstanceName();
		byte[] inInstanceContent = instances.getInInstanceContent();
		if (inInstanceName != null && inInstanceContent != null) {
			refIndex = increaseReferenceIndex(inInstanceName);
			if (isInBase(metaAutobakInstancePath, inInstanceName))
				saveFile(metaAutobakInstancePath + File.separator + inInstanceName,
						inInstanceContent);
		}

		// 保存out_instance文件并累加引用次数
		String outInstanceName = instances.getOutInstanceName();
		byte[] outInstanceContent = instances.getOutInstanceContent();
		if (outInstanceName != null && outInstanceContent != null) {
			refIndex = increaseReferenceIndex(outInstanceName);
			if (isInBase(metaAutobakInstancePath, outInstanceName))
				saveFile(
						metaAutobakInstancePath + File.separator + outInstanceName,
						outInstanceContent);
		}

		// 设置InstanceType
		InstanceType instance = serviceMeta.addNewInstance();
		instance.setIn(inInstanceName);
		instance.setOut(outInstanceName);

		save();
	}

	/*
	 * 更新serviceMetasDocument中的相关数据
	 */
	private synchronized void updateMeta(String serviceId, IMainWSDL mainWSDL,
			ISchema[] schemas, IInstance instances) {
		// 先删除originMeta
		Object[] origin = registeredMeta.get(serviceId);
		if (origin != null)
			this.deleteMeta(serviceId, (IMainWSDL) origin[0],
					(ISchema[]) origin[1], (IInstance) origin[2]);
		else
			this.deleteMeta(serviceId, mainWSDL, schemas, instances);

		// 添加新ServiceMeta
		this.addMeta(serviceId, mainWSDL, schemas, instances);
	}

	public synchronized void deleteAllMeta() {
		ServiceMetasDocument.ServiceMetas serviceMetas = null;
		// The empty branch covers the case where there is no document or no root, so there are no
		// entries to remove.
		if (serviceMetasDocument == null
				|| (serviceMetas = serviceMetasDocument.getServiceMetas()) == null)
			;
		else {
			ServiceMeta[] serviceMetaArray = serviceMetas.getServiceMetaArray();
			// Index 0 is removed once per entry in the snapshot, because every removal shifts the
			// remaining entries down.
			for (int i = 0; i < serviceMetaArray.length; i++) {
				serviceMetas.removeServiceMeta(0);
			}
		}
		// save reads the document directly, so it is skipped when no document was ever created.
		if (serviceMetasDocument != null)
			save();

		// Everything under the metadata and instance directories is deleted. listFiles gives null
		// when a directory is missing, and that case is skipped.
		File file = new File(metaAutobakDataPath);
		File[] listFiles = file.listFiles();
		if (listFiles != null) {
			for (File file2 : listFiles) {
				FileUtil.deleteAll(file2);
			}
		}

		file = new File(metaAutobakInstancePath);
		listFiles = file.listFiles();
		if (listFiles != null) {
			for (File file2 : listFiles) {
				FileUtil.deleteAll(file2);
			}
		}
	}

	public synchronized void deleteMeta(String serviceId, IMainWSDL mainWSDL,
			ISchema[] schemas, IInstance instances) {
		if (!isLoad()) {
			if (log.isInfoEnabled())
				log.info("Load metadata is closed");
			return;
		}

		if (log.isInfoEnabled())
			log.info("Start to delete metadata [ServiceId=" + serviceId + "; WSDL="
					+ mainWSDL.getName() + "]");

		ServiceMeta meta = null;
		ServiceMetasDocument.ServiceMetas serviceMetas = null;

		if (serviceMetasDocument == null
				|| (serviceMetas = serviceMetasDocument.getServiceMetas()) == null) 
			return;
		
		ServiceMeta[] serviceMetaArray = serviceMetas.getServiceMetaArray();
		// Only the first entry with a matching ID is removed and saved. Its files' counts are then
		// lowered, and a file is deleted only when its count reaches 0 and its name resolves
		// inside the directory. Names that are not in the index give -1 and are never deleted.
		for (int i = 0; i < serviceMetaArray.length; i++) {
			meta = serviceMetaArray[i];
			if (meta.getServiceID().equals(serviceId)) {
				try {
					serviceMetas.removeServiceMeta(i);
					save();

					//减少WSDL文件的引用次数
					String mainWSDLName = mainWSDL.getName();
					refIndex = decreaseReferenceIndex(mainWSDLName);

					// 当引用次数为0时，删除相应的文件
					if (refIndex == 0 && isInBase(metaAutobakDataPath, mainWSDLName)) {
						try {
							FileOperation.deleteFile(metaAutobakDataPath
									+ File.separator + mainWSDLName);

						} catch (IOException e) {
							e.printStackTrace();
						}
					}

					// 减少引用的WSDL文件的引用次数
					IImportedWSDL[] importedWSDLs = mainWSDL.getImportedWSDL();
					if (importedWSDLs != null && importedWSDLs.length > 0) {
						for (IImportedWSDL importedWSDL : importedWSDLs) {
							String importedWSDLName = importedWSDL.getName();
							refIndex = decreaseReferenceIndex(importedWSDLName);

							// 当引用次数为0时，删除相应的文件
							if (refIndex == 0 && isInBase(metaAutobakDataPath, importedWSDLName)) {
								try {
									FileOperation.deleteFile(metaAutobakDataPath
											+ File.separator
											+ importedWSDLName);

								} catch (IOException e) {
									e.printStackTrace();
								}
							}
						}
					}

					// 减少引用的XSD文件的引用次数
					if (schemas != null && schemas.length > 0) {
						for (ISchema schema : schemas) {
							String schemaName = schema.getName();
							refIndex = decreaseReferenceIndex(schemaName);

							// 当引用次数为0时，删除相应的文件
							if (refIndex == 0 && isInBase(metaAutobakDataPath, schemaName)) {
								try {
									FileOperation.deleteFile(metaAutobakDataPath
											+ File.separator + schemaName);

								} catch (IOException e) {
									e.printStackTrace();
								}
							}
						}
					}

					// 减少in_instance文件被引用次数
					String inInstanceName = instances.getInInstanceName();
					refIndex = decreaseReferenceIndex(inInstanceName);

					// 当引用次数为0时，删除相应的文件
					if (refIndex == 0 && isInBase(metaAutobakInstancePath, inInstanceName)) {
						try {
							FileOperation.deleteFile(metaAutobakInstancePath
									+ File.separator + inInstanceName);

						} catch (IOException e) {
							e.printStackTrace();
						}
					}

					// 减少out_instance文件被引用次数
					String outInstanceName = instances.getOutInstanceName();
					refIndex = decreaseReferenceIndex(outInstanceName);

					// 当引用次数为0时，删除相应的文件
					if (refIndex == 0 && isInBase(metaAutobakInstancePath, outInstanceName))
						FileOperation.deleteFile(metaAutobakInstancePath
								+ File.separator + outInstanceName);
					// Returns after the first match, so any later entries with the same ID stay in
					// the document.
					return;

				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			// The not-found message is logged once the last index is passed without a match; an
			// empty array logs nothing.
			if (i == serviceMetaArray.length -1) 
				if (log.isDebugEnabled())
					log.debug("没有找到元数据，ServiceID=" + serviceId);
		}
	}

	/*
	 * 根据serviceID获取ServiceMeta对象
	 */
	public ServiceMeta getMeta(String label) {
		ServiceMeta serviceMeta = null;

		if (serviceMetasDocument != null
				&& serviceMetasDocument.getServiceMetas() != null) {
			ServiceMeta[] serviceMetaArray = serviceMetasDocument
					.getServiceMetas().getServiceMetaArray();

			for (ServiceMeta meta : serviceMetaArray) {
				if (meta.getServiceID().equals(label)) {
					serviceMeta = meta;
					break;
				}
			}
		}

		return serviceMeta;
	}

	/**
	 * Returns null rather than an empty array when no document or root exists.
	 */
	public ServiceMeta[] getServiceMetas() {
		ServiceMeta[] serviceMetas = null;

		if (serviceMetasDocument != null
				&& serviceMetasDocument.getServiceMetas() != null)
			serviceMetas = serviceMetasDocument.getServiceMetas()
					.getServiceMetaArray();

		return serviceMetas;
	}

	public String getMetaInstancePath() {
		return this.metaAutobakInstancePath;
	}

	public String getMetaDataPath() {
		return this.metaAutobakDataPath;
	}

	/**
	 * Returns the autobak directory, not the meta directory.
	 */
	public String getMetaPath() {
		return this.metaAutobakPath;
	}

	/**
	 * Entries added without a main WSDL have no wsdl element and give null.
	 */
	public String[] getWSDLs() {
		String[] result = null;
		ServiceMeta[] metas = getServiceMetas();
		int len = 0;

		// Stays null when there are no entries.
		if (metas != null && (len = metas.length) > 0) {
			result = new String[len];
			for (int i = 0; i < len; i++) {

				// A cursor on the wsdl element reads its text value.
				result[i] = metas[i].getWsdl() == null ? null
						: metas[i].getWsdl().newCursor().getTextValue();
			}
		}

		return result;
	}

	/*
	 * 保存资源文件。如果文件已经存在，则覆盖
	 */
	private void saveFile(String filename, byte[] content) {
		// The bytes are decoded as UTF-8 and then URL-decoded, so %XX sequences and '+' characters
		// are turned back into text before XMLPrintHelper writes the file.
		try {
			String strContent = new String(content, "UTF-8");
			String dc = URLDecoder.decode(strContent, "UTF-8");
			XMLPrintHelper.prettyPrint(dc,filename);
	
			// A count above 1 means another registration already wrote this file. For example, a
			// third service sharing a schema gives 3, and the file is overwritten with a warning.
			if (refIndex > 1)
				updateWarning(filename);
	
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	private void updateWarning(String filename) {
		if (log.isWarnEnabled())
			log.warn("更新已存在的文件，file=" + filename);
	}

	/**
	 * Canonical paths resolve '..' and links. With name ../instance/a.xml under the metadata
	 * directory, the target lands in autobak/instance, it does not start with the metadata path
	 * plus a separator, and the result is false. A null name, an empty name (target equals base)
	 * or an IOException also give false, the last two with a warning.
	 */
	private boolean isInBase(String baseDir, String name) {
		if (name == null)
			return false;
		try {
			String base = new File(baseDir).getCanonicalPath();
			String target = new File(baseDir + File.separator + name).getCanonicalPath();
			if (target.startsWith(base + File.separator))
				return true;
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (log.isWarnEnabled())
			log.warn("File name resolves outside directory, file=" + name);
		return false;
	}

	/**
	 * The autobak directory is created if it is missing. The document must not be null here, and
	 * an IOException from writing is printed rather than thrown.
	 */
	private void save() {
		File autobakDir = new File(metaAutobakPath);
		if (!autobakDir.exists()
				|| !autobakDir.isDirectory())
			autobakDir.mkdirs();

		File file = new File(metaAutobakPath + File.separator + metafile);
		XmlOptions xmlop = new XmlOptions();
		xmlop.setSavePrettyPrint();
		xmlop.setUseDefaultNamespace();

		try {
			serviceMetasDocument.save(file, xmlop);

		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * An absent name starts at 1, and an existing count of 2 becomes 3; the new count is returned.
	 */
	private int increaseReferenceIndex(String filename) {
		int index = 0;

		if (referenceIndex.containsKey(filename)) {
			Integer refTimes = referenceIndex.get(filename);
			referenceIndex.put(filename, new Integer(refTimes + 1));
			index = refTimes + 1;
		} else {
			referenceIndex.put(filename, new Integer(1));
			index = 1;
		}

		if (log.isDebugEnabled())
			log.debug("Reference times of " + filename + " = " + index);

		return index;
	}

	/**
	 * An unknown name logs a warning and returns -1. A count of 1 removes the key and returns 0,
	 * and a count of 3 becomes 2.
	 */
	private int decreaseReferenceIndex(String filename) {
		if (!referenceIndex.containsKey(filename)) {
			if (log.isWarnEnabled())
				log.warn("该文件不在引用列表中，file=" + filename);
			return -1;
		}

		int index = 0;
		Integer refTimes = referenceIndex.get(filename);
		if (refTimes == 1) {
			referenceIndex.remove(filename);
			index = 0;
		} else {
			referenceIndex.put(filename, new Integer(refTimes - 1));
			index = refTimes - 1;
		}

		if (log.isDebugEnabled())
			log.debug("Reference times of " + filename + " = " + index);

		return index;
	}

	/**
	 * Reads the container setting on every call, so a change to it applies to the next operation.
	 */
	public boolean isLoad() {
		return ContainerConfig.getInstance().isMetadataOpen();
	}

	/*
	 * 加载配置文件serviceMeta.xml
	 */
	public void loadFromLocal() throws ConfigException {
		if (!isLoad()) {
			if (log.isDebugEnabled())
				log.debug("Load metadata is closed.");
			return;
		}

		String metafilepath = metaPath + File.separator + metafile;
		String metaAutobak = metaAutobakPath + File.separator + metafile;
		
		File file = null;
		
		// esb.management defaults to true. The value true reads meta/serviceMeta.xml, and false
		// reads the copy in autobak.
		String esb_management = ESBConfig.getConfig().getProperty("esb.management", "true");
		
		if(esb_management != null && esb_management.equalsIgnoreCase("true")) { file = new File(metafilepath); }
		else if(esb_management != null && esb_management.equalsIgnoreCase("false")) { file = new File(metaAutobak); }

		try {
			if(file.exists()){
			
				// When the file is absent, the document keeps whatever it held before, which is
				// null on a first load.
				serviceMetasDocument = ServiceMetasDocument.Factory.parse(file);
				// Writes the parsed document straight back to autobak, so the autobak copy matches
				// what was loaded.
				save();
				
				if (log.isDebugEnabled())
					log.debug("Load meta data from local successfully!\n"
							+ serviceMetasDocument.xmlText());
			}

		} catch (Exception e) {
			throw new ConfigException(e);
		}
		// loadFromLocal WebService meta
		WebServiceMetaLoaderHelper loadHelper = new WebServiceMetaLoaderHelper(
				this);
		try {
			loadHelper.loadFromLocal();

		} catch (Exception e) {
			e.printStackTrace();
			throw new ConfigException(e);
		}
	}
}
