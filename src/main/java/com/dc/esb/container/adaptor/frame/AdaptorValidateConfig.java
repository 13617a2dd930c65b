/*
 * Keeps named adaptor validations, each a list of required model names, in one shared instance,
 * and checks whether a chain of service ids fits one of them. loadFromLocal parses
 * adaptorValidations.xml and passes each entry to registerValidation, which updates the in-memory
 * map and rewrites the autobak XML copy from the XmlBeans document built in the constructor.
 * isMatched turns each service id into its "model" property through LscManagerContainer, then
 * startMatch compares those models with the required list. isMatched and loadFromLocal return at
 * once when ContainerConfig turns adaptor validation off.
 */
package com.dc.esb.container.adaptor.frame;

import com.dc.esb.container.ConfigException;
import com.dc.esb.container.ContainerConfig;
import com.dc.esb.container.deployment.interfaces.IServiceCell;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.sclite.LscManagerContainer;
import com.dc.esb.xmlbean.adaptor.validation.ModelType;
import com.dc.esb.xmlbean.adaptor.validation.ValidationType;
import com.dc.esb.xmlbean.adaptor.validation.ValidationsDocument;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.xmlbeans.XmlOptions;

public class AdaptorValidateConfig {
	private MyLog log = MyLogHelper.getFactory().getLog(
			AdaptorValidateConfig.class);
	/**
	 * Keyed by validation name; the value is the caller's list reference, and registering an
	 * existing name replaces it.
	 */
	private Map<String, List<String>> validations = new HashMap<String, List<String>>();

	private static AdaptorValidateConfig instance = null;

	private String adaptorPath = ContainerConfig.getInstance().getAdapterPath();

	/**
	 * Source file read by loadFromLocal.
	 */
	private String adaptorValidateXML = adaptorPath + File.separator
			+ "adaptorValidations.xml";

	/**
	 * Backup copy written by registerSave and removeSave; this class never reads it back.
	 */
	private String adaptorValidateXMLAutobak = adaptorPath
			+ "/autobak/adaptorValidations.xml";

	private ValidationsDocument doc = null;
	private File saveFile = new File(adaptorValidateXMLAutobak);
	private XmlOptions xmlop = new XmlOptions().setSavePrettyPrint()
			.setUseDefaultNamespace();

	/**
	 * Compared case-insensitively in startMatch, so "extended" also acts as the keyword.
	 */
	private String _extended = "EXTENDED";

	public static synchronized AdaptorValidateConfig getInstance() {
		if (instance == null) {
			instance = new AdaptorValidateConfig();
		}
		return instance;
	}

	/**
	 * Creates an empty document up front so registerSave and removeSave always have a root to
	 * edit.
	 */
	private AdaptorValidateConfig() {
		newDocument();
	}

	/**
	 * Rejects an empty name or model list before any state changes, then updates the map and the
	 * backup file in that order.
	 */
	public void registerValidation(String validationName, List<String> models)
			throws ConfigException {
		if (validationName == null || "".equals(validationName)) {
			throw new ConfigException(
					"The validation name is empty, registry failed");
		}
		if (models == null || models.size() == 0) {
			throw new ConfigException(
					"The registered model array is empty, registry failed");
		}
		if (log.isDebugEnabled()) {
			log.debug("Register adaptor validation " + validationName + "="
					+ models);
		}
		validations.put(validationName, models);
		registerSave(validationName, models);
	}

	/**
	 * An unknown name is silently ignored and leaves the backup file untouched.
	 */
	public void deleteValidation(String validateName) throws ConfigException {
		if (validateName != null && !"".equals(validateName)) {
			if (validations.containsKey(validateName)) {
				validations.remove(validateName);
				removeSave(validateName);
			}
		} else {
			throw new ConfigException(
					"The name of validation is empty, delete failed!");
		}
	}

	/**
	 * 验证适配器流是否和模型定义相符
	 * 
	 * @param validationName
	 * @param serviceids
	 * @return true -- 适配器流和名为validationName的模型定义相符 false -- 其他情况
	 */
	public boolean isMatched(String validationName, String[] serviceids) {
		if (!ContainerConfig.getInstance().isUseAdaptorValidation()) {
			if (log.isDebugEnabled()) {
				log.debug("Adaptor validation is not open!");
			}
			// With validation off every adaptor passes.
			return true;
		}
		if (serviceids == null) {
			if (log.isErrorEnabled()) {
				log.error("The adaptor is null, validation failed");
			}
			return false;
		}

		if (validationName == null || validationName.equals("")) {
			if (log.isErrorEnabled()) {
				log.error("The name of the validation to be matched is empty!");
			}
			return false;
		}

		List<String> requiredModels = validations.get(validationName);

		if (requiredModels == null) {
			if (log.isErrorEnabled()) {
				log.error("Can not find  validation named '" + validationName
						+ "'.");
			}
			return false;
		}
		if (log.isDebugEnabled()) {
			log.debug("Start validating with validation <" + validationName
					+ "= " + requiredModels + ">......");
		}

		// A required list longer than the chain fails here; EXTENDED counts as an entry, so
		// ["A","EXTENDED"] needs at least two service ids.
		if (requiredModels.size() > serviceids.length) {
			if (log.isErrorEnabled()) {
				log
						.error("The length of adaptor flow is less than what template requried, matching adaptor flow failed");
			}
			return false;
		}
		try {
			int index = 0;
			String[] providedModels = new String[serviceids.length];
			// i and index advance together, so provided models keep the order of serviceids.
			for (int i = 0; i < providedModels.length; i++) {
				String sid = serviceids[index++];
				IServiceCell cell = LscManagerContainer.getInstance()
						.getSrvCell(sid);
				if (cell == null) {
					if (log.isErrorEnabled()) {
						log.error("Can not find service: " + sid);
					}
					return false;
				}
				// A non-String model property throws ClassCastException, which the catch below
				// turns into false.
				String model = (String) cell.getServiceProperty("model");
				providedModels[i] = model;
			}
			String[] array = new String[requiredModels.size()];
			requiredModels.toArray(array);

			return startMatch(providedModels, array);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	private void registerSave(String validationName, List<String> models) {
		int index = 0;

		// Removes any entry with the same name first, so a re-registered validation is written
		// once, at the end of the list.
		for (ValidationType vt : doc.getValidations().getValidationArray()) {
			if (validationName.equals(vt.getName())) {
				doc.getValidations().removeValidation(index);
				break;
			}
			index++;
		}

		ValidationType newValidation = doc.getValidations().addNewValidation();
		newValidation.setName(validationName);
		for (String model : models) {
			ModelType mt = newValidation.addNewModel();
			mt.setModel(model);
		}

		try {
			// A failed write is only printed; the in-memory map keeps the change.
			doc.save(saveFile, xmlop);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void removeSave(String validateName) {
		int index = 0;
		for (ValidationType vt : doc.getValidations().getValidationArray()) {
			if (validateName.equals(vt.getName())) {
				doc.getValidations().removeValidation(index);
				break;
			}
			index++;
		}

		try {
			doc.save(saveFile, xmlop);

		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void newDocument() {
		if (doc == null) {
			// Creates the autobak directory on first use so the later saves have somewhere to
			// write.
			if (!saveFile.getParentFile().exists()
					|| !saveFile.getParentFile().isDirectory()) {
				saveFile.getParentFile().mkdirs();
			}

			doc = ValidationsDocument.Factory.newInstance();
			doc.addNewValidations();
		}
	}

	/**
	 * 匹配provided和required的模型，如果required数组的中EXTENDED关键字，自由匹配
	 * 
	 * @param providedModels
	 * @param requiredModels
	 * @return true--有目的匹配到 false--匹配失败
	 */
	private boolean startMatch(String[] providedModels, String[] requiredModels) {
		// Entries before EXTENDED are matched forward from the start and entries after it backward
		// from the end, with anything in between accepted.
		boolean fromEnd = false; // 匹配EXTEND关键字后反向匹配
		int searchIndex = -1; // 提供模型的匹配指针
		int matchedIndex = -1; // 需求模型的匹配指针

		String requreid;
		String provided;

		// Runs once per required entry. Example: required [A,EXTENDED,Z], provided [A,B,C,Z]: A
		// matches provided[0]; EXTENDED sets searchIndex 4, matchedIndex 3; Z is then read at
		// required[2] and provided[3], so the result is true.
		for (int i = 0; i < requiredModels.length; i++) {
			matchedIndex = fromEnd ? matchedIndex - 1 : matchedIndex + 1;
			requreid = requiredModels[matchedIndex];

			if (requreid.equalsIgnoreCase(_extended)) {
				if (fromEnd) {
					// A second EXTENDED met during the backward pass ends matching successfully.
					return true; // 跳出循环
				}
				// Pointers sit one past the end because the next step decrements before reading.
				searchIndex = providedModels.length; // 提供模型匹配指针移至数组后端
				matchedIndex = requiredModels.length; // 需求模型匹配指针移至数组后端
				fromEnd = true; // 反向查找
			} else {
				searchIndex = fromEnd ? searchIndex - 1 : searchIndex + 1;
				provided = providedModels[searchIndex];

				if (!requreid.equalsIgnoreCase(provided)) {
					if (log.isErrorEnabled()) {
						log.error("The provided model [" + provided
								+ "] is not matched with required model["
								+ requreid + "] at position " + matchedIndex);
					}
					return false;
				}
			}

		}

		// Without EXTENDED only a prefix is checked: required [A,B] also matches provided [A,B,C].
		return true;
	}

	/*
	 * load all validations stored in file system
	 */
	public void loadFromLocal() throws ConfigException {
		if (!ContainerConfig.getInstance().isUseAdaptorValidation()) {
			return;
		}
		ValidationsDocument validateDoc = null;
		File validateFile = new File(adaptorValidateXML);
		// A missing source file is an error here, but only when validation is on.
		if (!validateFile.exists() || !validateFile.isFile()) {
			throw new ConfigException("Can not find file: "
					+ adaptorValidateXML + ", loading adaptor template failed");
		}
		try {
			if (log.isDebugEnabled()) {
				log.debug("Load adaptor validations from local file: "
						+ validations);
			}
			validateDoc = ValidationsDocument.Factory.parse(validateFile);
			if (log.isDebugEnabled()) {
				log.debug(validateDoc.xmlText());
			}
			ValidationType[] validateArray = validateDoc.getValidations()
					.getValidationArray();
			if (validateArray != null && validateArray.length > 0) {
				for (ValidationType vtype : validateArray) {
					String name = vtype.getName();
					List<String> models = new ArrayList<String>();
					for (ModelType mtype : vtype.getModelArray()) {
						// Reads the model name as the element's text through an XmlBeans cursor.
						models.add(mtype.newCursor().getTextValue());
					}
					// Each entry goes through the full registration, so an entry with no models
					// aborts loading, and the backup file is rewritten once per entry.
					this.registerValidation(name, models);
				}
			}
		} catch (Exception e) {
			// Any failure, including a rejected entry, surfaces as ConfigException; entries
			// registered before it stay in the map.
			throw new ConfigException(e);
		}

	}

}
