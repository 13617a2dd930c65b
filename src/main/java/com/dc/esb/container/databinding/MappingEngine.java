/*
 * Fills a target data object, loaded from an instance file, with values taken from a source
 * object, following mapping rules read from configuration. startMapping reads the source from the
 * context value "originalData" and chooses a rule. It then loads the target and the Mappings of
 * the first transform, and runs their for-each blocks before their plain mappings. Each source
 * value is read by a path, a custom method or a ${...} expression, then written through
 * setTargetValue, which builds missing target nodes with getGrand and createChildren. Static
 * helpers read transform.xml and turn a service's transform entries into entries with absolute
 * paths. Per-call state lives in instance fields (the source, the parse cache and the path scratch
 * list), so concurrent calls on one instance would share it.
 */
package com.dc.esb.container.databinding;

import com.dc.esb.container.core.data.IServiceDataObject;
import com.dc.esb.container.core.sclite.IBaseContext;
import com.dc.esb.container.databinding.sdo.diy.SDO2SDODiyMethod;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.proxyservice.EvalTool;
import com.dc.esb.container.sdo.impls.DataObjectHelperImpl;
import com.dc.esb.container.sdo.interfaces.DataObject;
import com.dc.esb.sdo.sdomapping.ForEach;
import com.dc.esb.sdo.sdomapping.Mapping;
import com.dc.esb.sdo.sdomapping.Mappings;
import com.dc.esb.sdo.transforms.Transform;
import com.dc.esb.sdo.transforms.TransformsDocument;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.xmlbeans.XmlException;

public class MappingEngine {
	
	private static MyLog log = MyLogHelper.getFactory().getLog(MappingEngine.class);
	 
	/**
	 * Scratch list of the path segments that getGrand found missing, deepest segment first;
	 * createChildren consumes it in reverse, and recursiveBack clears it after a normal return.
	 */
	private List<String> patialXpathCache = new ArrayList<String>();
	
	/**
	 * Sources parsed from XML, keyed by the for-each or source-path index; nothing in this class
	 * clears it, so entries outlive a startMapping call on the same instance.
	 */
	private Map<Integer, DataObject> sdoCache = new HashMap<Integer, DataObject>();
	
	/**
	 * Any value other than SDO2SDO makes getTargetObj return null, so mapping stops with a null
	 * result before any value is copied.
	 */
	private MappingProcessors mappingProcessors = MappingProcessors.SDO2SDO;

	private MappingRules mappingRules = MappingRules.OneOnOne;

	/**
	 * No default: startMapping throws, and so returns null, until this is set, even though only
	 * the multi-on-one path reads it.
	 */
	private MappingTypes mappingTypes = null;
	
	/**
	 * Source of every mapping, replaced from the context on each startMapping call; a String is
	 * parsed as XML, otherwise the value is cast to DataObject.
	 */
	private Object originalData = null;
	
	/**
	 * Number of transforms passed to the last startMapping call; only the first transform is ever
	 * applied.
	 */
	private int transformSize = 1;

	private String sourceId = "";
	
	/**
	 * Returns the filled target or null; every exception, whether from unset settings, an empty
	 * transform list, a missing file or a mapping step, is printed and turned into null rather
	 * than thrown.
	 */
	public DataObject startMapping(final IServiceDataObject data, final IBaseContext context, final List<Transform> transforms) {
		DataObject result = null;
		try {
			if (mappingTypes == null || mappingRules == null || mappingProcessors == null) {
				throw new Exception("MappingTypes, MappingRules, MappingProcessors都不能为空");
			}
			transformSize = transforms.size();
			if (transformSize == 0) {
				throw new Exception("没有配置Transform");
			} 
			// The source comes from the context rather than from data, which none of the mapping
			// steps read.
			originalData = context.getLocalizedValue("originalData");
			// Both rules use only the first transform; a rule other than these two leaves result
			// null.
			switch(mappingRules) {
			   case OneOnOne:
				   result = oneOnOneMapping(data, context, transforms.get(0));  
					break;
			   case MultiOnOne:
				    result = multiOnOneMapping(data, context, transforms.get(0));
				    break;
			}
		} catch (Exception e) {
			e.printStackTrace();
			result = null;
		}
		if(result == null) {
			if (log.isErrorEnabled()) {
				log.error("映射失败");
			}
		} else {
			if (log.isDebugEnabled()) {
				log.debug("映射成功");
			}
		}
		return result;
	}
	
	/**
	 * Loads a fresh target from the transform's instance file, loads the transform's Mappings,
	 * then fills the target from originalData.
	 */
	private DataObject oneOnOneMapping(final IServiceDataObject data, final IBaseContext context, final Transform transform) throws Exception {
		if (log.isDebugEnabled()) {
			log.debug("开始映射，映射类型:" + mappingTypes + "; 映射规则:" + MappingRules.OneOnOne + "; 映射处理方式:" + mappingProcessors);
		}
		DataObject result = null;
		DataObject targetObj = getTargetObj(transform, data, context);
		Mappings mappings = getMappings(transform);
		result = oneOnOneMapping(data, context, targetObj, mappings);
		return result;
	}
	
	/**
	 * Same loading as the one-on-one rule, but the filling goes through processSDO2SDOByTypes,
	 * which picks the source form by mappingTypes.
	 */
	private DataObject multiOnOneMapping(final IServiceDataObject data, final IBaseContext context, final Transform transform) throws Exception {
		if (log.isDebugEnabled()) {
			log.debug("开始映射，映射类型:" + mappingTypes + "; 映射规则:" + MappingRules.MultiOnOne + "; 映射处理方式:" + mappingProcessors);
		}
		DataObject result = null;
		DataObject targetObj = getTargetObj(transform, data, context);
		Mappings mappings = getMappings(transform);
		result = multiOnOneMapping(data, context, targetObj, mappings);
		return result;
	}
	
	/**
	 * Returns null when the target or the mappings are missing or a step throws; otherwise it
	 * returns the same target object, changed in place.
	 */
	private DataObject multiOnOneMapping(final IServiceDataObject data, final IBaseContext context, final DataObject targetObj, final Mappings mappings) {
		if (targetObj == null) {
			if (log.isDebugEnabled()) {
				log.debug("无法解析目标");
			}
			return null;
		}
		DataObject result = null;
		if (mappings != null) {
			try {
				ForEach[] forEachArray = mappings.getForEachArray();
				Mapping[] mappingArray = mappings.getMappingArray();
				if (forEachArray != null && forEachArray.length > 0 ) {
					for (ForEach forEach : forEachArray) {
						processForEachArrayMultiOnOne(data, context, targetObj, forEachArray);
					}
				}
				if (mappingArray != null && mappingArray.length > 0) {
					processMappingArrayMultiOnOne(data, context, targetObj, mappingArray);
				}
				result = targetObj;
			} catch (Exception e) {
				e.printStackTrace();
				result = null;
			}
		}
		return result;
	}
	
	/**
	 * A DataObject source is used as is, while an XML string is parsed on first need and that
	 * parse reused for the remaining blocks and mappings of this call. Returns null for a missing
	 * target, missing mappings, a null source or any exception.
	 */
	private DataObject oneOnOneMapping(final IServiceDataObject data, final IBaseContext context, final DataObject targetObj, final Mappings mappings) { 
		if (targetObj == null) {
			if (log.isDebugEnabled()) {
				log.debug("无法解析目标");
			}
			return null;
		}
		DataObject result = null;
		Object sourceObj = null;
		DataObject sourceSDO = null;
		DataObject targetSDO = null;
		if (mappings != null) {
			try {
				ForEach[] forEachArray = mappings.getForEachArray();
				Mapping[] mappingArray = mappings.getMappingArray();
				sourceObj = originalData;
				if (sourceObj == null) {
					if (log.isDebugEnabled()) {
						log.debug("源对象为空");
					}
					return null;
				} 
				if (forEachArray != null && forEachArray.length > 0) {
					for (ForEach forEach : forEachArray) {
						switch (mappingProcessors) {
							case SDO2SDO :
								targetSDO = targetObj;
								if (sourceObj instanceof DataObject) {
									sourceSDO = (DataObject) sourceObj;
								} else if (sourceObj instanceof String && sourceSDO == null) {
									sourceSDO = getSDOFromXML(String.valueOf(sourceObj));
								}
								processSingleForEach(sourceSDO, targetSDO, forEach);
								break;
							default : throw new Exception("不支持映射处理方式1\ufffd7 " + mappingProcessors);
						}
					}
				}
				// Plain mappings run after all for-each blocks and read their paths from the root
				// of the source.
				if (mappingArray != null && mappingArray.length > 0 ) {
					for (Mapping mapping : mappingArray) {
						switch (mappingProcessors) {
							case SDO2SDO :
								if (sourceObj instanceof DataObject) {
									sourceSDO = (DataObject) sourceObj;
								} else if (sourceObj instanceof String && sourceSDO == null) {
									sourceSDO = getSDOFromXML((String)sourceObj);
								}
								processSingleMapping(sourceSDO, targetObj, mapping);
								break;
						}
					}
				}
				result = targetObj;
			} catch (Exception e) {
				e.printStackTrace();
				result = null;
			}
		} 
		return result;
	}
	
	/**
	 * Applies each for-each block in turn; an unsupported processor throws on the first block.
	 */
	private void processForEachArrayMultiOnOne(final IServiceDataObject data, final IBaseContext context, final Object targetObj, final ForEach[] forEachArray) throws Exception {
		for (ForEach forEach : forEachArray) {
			switch (mappingProcessors) {
				case SDO2SDO:
					processSDO2SDOByTypes(data, context, (DataObject)targetObj, forEach);
					break;
				default : throw new Exception("不支持映射处理方式 " + mappingProcessors);
			}
		}
	}
	
	/**
	 * Applies each plain mapping in turn; an unsupported processor throws on the first mapping.
	 */
	private void processMappingArrayMultiOnOne(final IServiceDataObject data, final IBaseContext context, final Object targetObj, final Mapping[] mappingArray) throws Exception {
		for (Mapping mapping : mappingArray) {
			switch(mappingProcessors) {
				case SDO2SDO:
					processSDO2SDOByTypes(data, context, (DataObject)targetObj, mapping);
					break;
				default : throw new Exception("不支持映射处理方式 " + mappingProcessors);
			}
		}
	}
	
	/**
	 * The source is the context's originalData; parsed XML sources are cached keyed by the
	 * for-each index.
	 */
	private void processSDO2SDOByTypes(IServiceDataObject data, IBaseContext context, DataObject targetSDO, ForEach forEach) throws Exception {
		DataObject sourceSDO = null;
		Object sourceObj = originalData;
		int index = -1;
		index = forEach.getIndex() ;
		int contentSize = 0;
		if (transformSize > 1) {
			String inout = forEach.getInout();
			if ("in".equalsIgnoreCase(inout)) {
			} else if ("out".equalsIgnoreCase(inout)) {
			}
		} 
		Integer iindex = new Integer(index);
		// XML2SDOService parses only when the index has no cached entry; the SDO types cast
		// originalData directly, and any other type leaves the source null, which makes
		// processSingleForEach fail when it reads the source.
		switch (mappingTypes) {
			case XML2SDOService:
				if (sdoCache.containsKey(iindex)) {
					sourceSDO = sdoCache.get(iindex); 
				} else {
					sourceSDO = getSDOFromXML((String)sourceObj);
					sdoCache.put(iindex, sourceSDO);
				}
				break;
			case SDO2XMLService:
			case SDO2SDOService:
				sourceSDO = (DataObject)sourceObj;
				break;
		}
		processSingleForEach(sourceSDO, targetSDO, forEach);
	}
	
	/**
	 * The cache index comes from the mapping's source path, so a mapping and a for-each with the
	 * same index share one cached parse.
	 */
	private void processSDO2SDOByTypes(IServiceDataObject data, IBaseContext context, DataObject targetSDO, Mapping mapping) throws Exception {
		DataObject sourceSDO = null;
		Object sourceObj = null;
		int index = -1;
		int contentSize = 0;
		index = mapping.getSourceXpath().getIndex() ;
		if (transformSize > 1) {
			String inout = mapping.getSourceXpath().getInout();
			if ("in".equalsIgnoreCase(inout)) {
		 
			} else if ("out".equalsIgnoreCase(inout)) {
	 
			}
		} 
		// Like the for-each variant, this reads the context's originalData as the source.
		sourceObj = originalData;
		Integer iindex = new Integer(index);
		switch (mappingTypes) {
			case XML2SDOService:
				if (sdoCache.containsKey(iindex)) {
					sourceSDO = sdoCache.get(iindex); 
				} else {
					sourceSDO = getSDOFromXML((String)sourceObj);
					sdoCache.put(iindex, sourceSDO);
				}
				break;
			case SDO2XMLService:
			case SDO2SDOService:
				sourceSDO = (DataObject)sourceObj;
				break;
		}
		// The value is written relative to the root target, not inside a loop node.
		processSingleMapping(sourceSDO, targetSDO, mapping);
	}
	
	/**
	 * Runs the block's inner mappings once per element of the source loop list: element n, counted
	 * from 1, reads its values relative to itself and writes them into the n-th target loop node,
	 * which is created if missing. A blank source loop point, an empty source list or no inner
	 * mappings leave the target untouched, and any failure is rethrown as a plain Exception
	 * without its cause.
	 */
	private void processSingleForEach(DataObject sourceSDO, DataObject targetSDO, ForEach forEach) throws Exception {
		String sourceLoopPoint = "";
		String targetLoopPoint = "";
		String sourceXpath = "";
		String targetXpath = "";
		Mapping[] mappings = forEach.getMappingArray();
		if (mappings != null && mappings.length > 0) {
			try {
				sourceLoopPoint = forEach.getSourceLoopPoint();
				targetLoopPoint = forEach.getTargetLoopPoint();
				if (sourceLoopPoint == null || sourceLoopPoint.trim().length() <= 0) {
					return;
				}
				List<DataObject> slpSDO = sourceSDO.getSDOList(sourceLoopPoint);
				if( slpSDO == null || slpSDO.size() <= 0 ){
					return;
				}
				if (log.isDebugEnabled())
				{
					log.debug("开始处理for-each节点:");
					log.debug("[ SourceLoopPoint=" + sourceLoopPoint + "; TargetLoopPoint=" + targetLoopPoint + " ]\n");
				}
				for (int loop = 0; loop < slpSDO.size(); loop++) {
					if (log.isDebugEnabled())
					{
						log.debug("Start loop " + (loop+1) + ":");
					}
					DataObject subSlpSDO = slpSDO.get(loop);
					// For loop 0 and target loop point "a/b" this gives "a/b[1]", since path
					// indexes count from 1.
					String subTlpSDOXpath = targetLoopPoint + "[" + (loop + 1) + "]";
					String subSlpSDOXpath = sourceLoopPoint + "[" + (loop + 1) + "]";
					// Finds or builds the indexed target node; with three source elements, target
					// nodes [1] to [3] exist after the loop.
					DataObject subTlpSDO = recursiveBack(targetSDO, subTlpSDOXpath);
					if (subTlpSDO == null) {
						throw new Exception("创建目标SDO节点失败");
					}
					for (int i = 0; i < mappings.length; i++) {
						sourceXpath = mappings[i].getSourceXpath().getStringValue();
						targetXpath = mappings[i].getTargetXpath().getStringValue();
						// Inner paths are relative to the loop node, so a leading slash is
						// dropped; an empty path throws here and fails the whole block.
						if (sourceXpath.charAt(0) == '/') {
							sourceXpath = sourceXpath.substring(1);
						}
						if (targetXpath.charAt(0) == '/') {
							targetXpath = targetXpath.substring(1);
						}
						Object sourceValue = getSourceValue(subSlpSDO, sourceXpath);
						
						// A missing source value stops the whole block rather than being skipped.
						if (sourceValue == null) {
							throw new NullPointerException("从源SDO获取数据失败\n\t [SourceLoopPoint=" + sourceLoopPoint + ", Loop=" + (loop+1) + ", sourceXpath=" + sourceXpath + "]");
						}
						if (log.isDebugEnabled()) {
							log.debug("\tsourceXpath = " + sourceXpath);
							log.debug("\ttargetXpath = " + targetXpath);
							log.debug("\tsourceValue = " + sourceValue);
						}
						setTargetValue(subTlpSDO, targetXpath, sourceValue);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				throw new Exception("处理循环映射失败");
			}
		}
	}
	
	/**
	 * Unlike the inner loop mappings, the source path here may be a ${...} expression and keeps
	 * any leading slash; for the target, a single segment with a leading slash resolves to the
	 * root in setTargetValue.
	 */
	private void processSingleMapping(DataObject sourceSDO, DataObject targetSDO, Mapping mapping) throws Exception {
		String sourceXpath = "";
		String targetXpath = "";
		sourceXpath = mapping.getSourceXpath().getStringValue();
		targetXpath = mapping.getTargetXpath().getStringValue();
		if (log.isDebugEnabled()) {
			log.debug("开始处理 mapping节点:");
			log.debug("\tsourceXpath = " + sourceXpath);
			log.debug("\ttargetXpath = " + targetXpath);
		}
		Object sourceValue = null;
		sourceValue = getExpressValue(sourceXpath, sourceSDO);
		if (sourceValue == null) {
			throw new NullPointerException("从源SDO获取数据失败\t  sourceXpath=" + sourceXpath);
		}
		if (log.isDebugEnabled()) {
			log.debug("\tsourceValue = " + sourceValue);
		}
		setTargetValue(targetSDO, targetXpath, sourceValue);
	}

	/**
	 * A path with no custom method is read directly, and a complex node yields its text content;
	 * otherwise the parsed method list is evaluated against the node.
	 */
	private Object getSourceValue(DataObject subSlpSDO, String sourceXpath){
		Object sourceValue = null;
		//自定义方法
		List list = SDO2SDODiyMethod.getSDO2SDODiyMethodInstance().parserDiyMethod(sourceXpath);
		if(list.size()==0) {
			sourceValue = subSlpSDO.getObject(sourceXpath);
			//如果值是复杂类型，需要获取其纯文本内容
			if(sourceValue!=null&&sourceValue instanceof DataObject){
				return ((DataObject)sourceValue).getTextValue();
			}
		} else {
			sourceValue = DiyFunctionHelper.eval(subSlpSDO, list);
		}
		
		return sourceValue;
	}
	
	/**
	 * Returns the node at the given path, creating it and any missing ancestors first. It returns
	 * null only when getGrand finds no node, and an exception from createChildren propagates and
	 * leaves the scratch list filled.
	 */
	private DataObject recursiveBack(DataObject targetSDO, String subTlpSDOXpath) {
		DataObject existingGrand = getGrand(targetSDO, subTlpSDOXpath);
		 
		DataObject child = null;
		if (existingGrand != null) {
			int cacheSize = patialXpathCache.size();
			child = createChildren(existingGrand);
		}
		patialXpathCache.clear();
		return child;
	}

	/**
	 * Creates the segments recorded by getGrand, from the one nearest the found node down to the
	 * leaf, then looks the full path up again from that node. With cache ["b[2]", "a"] under root,
	 * it creates a, then b elements under a until two exist, and returns root's "a/b[2]". With an
	 * empty cache the found node is itself the target.
	 */
	private DataObject createChildren(DataObject existingGrand) {
		int cacheSize = patialXpathCache.size();
		StringBuffer sb = new StringBuffer();
		DataObject ancestor = existingGrand;
		if (existingGrand != null && cacheSize > 0) {
			for (int i = cacheSize - 1; i >= 0; i--) {
				try {
					// After the first step it moves into the segment created just before, so each
					// new segment is made under its parent.
					if (i < cacheSize - 1) {
						existingGrand = existingGrand.getDataObject(patialXpathCache.get(i+1));
					}
					specialTreatmentForArray(existingGrand, patialXpathCache.get(i));
				} catch (Exception e) {
					e.printStackTrace();
					// Leaves the ancestor null, so the getDataObject call after the loop throws
					// instead of returning a partial tree.
					existingGrand = null;
					ancestor = null;
					break;
				}
			}
			// Rejoins the segments in path order, parent first, so the deepest node can be looked
			// up from the found ancestor.
			for (int j = cacheSize - 1; j >= 0; j--) {
				sb.append(patialXpathCache.get(j)).append("/");
			}
			return ancestor.getDataObject(sb.substring(0, sb.length() - 1));
		}
		return existingGrand;
	}

	/**
	 * Walks the path upward until a node exists, adding each missing last segment to the scratch
	 * list. For "a/b[2]" with only a present it records "b[2]" and returns a; with neither present
	 * it records "b[2]" then "a" and returns the root. Empty, "/" or "//" paths mean the root
	 * itself.
	 */
	private DataObject getGrand(DataObject targetSDO, String subTlpSDOXpath) {
		if (subTlpSDOXpath == null || subTlpSDOXpath.trim().length() == 0) {
			return targetSDO;
		}
		if (subTlpSDOXpath.equals("/") || subTlpSDOXpath.equals("//")) {
			return targetSDO;
		}
		DataObject result = targetSDO.getDataObject(subTlpSDOXpath);
		if (result == null) {
			if (log.isDebugEnabled()) {
				log.debug("\tTargetSDO不存在节点 " + subTlpSDOXpath + ", 尝试创建新节点");
			}
			int lastIndex = -1;
			lastIndex = subTlpSDOXpath.lastIndexOf("/");
			patialXpathCache.add(subTlpSDOXpath.substring(lastIndex + 1));
			// 没有斜杠时父节点即为根节点
			result = getGrand(targetSDO, lastIndex == -1 ? "" : subTlpSDOXpath.substring(0, lastIndex));
		}
		return result;
	} 
	
	/**
	 * Makes sure the named child exists and returns it. For "item[3]" with one item present it
	 * creates two more; when three or more exist it creates none. A non-numeric index throws
	 * NumberFormatException, and a segment without brackets always gets a new child, even if one
	 * exists.
	 */
	private DataObject specialTreatmentForArray(DataObject result,
			String partialXpath) {
		int bra = partialXpath.lastIndexOf("[");
		int ket = partialXpath.lastIndexOf("]" );
		if (bra != -1 && ket != -1 && bra < ket ) {
			int alreadyExist = 0;
			String node = partialXpath.substring(0, bra).trim();
			alreadyExist = result.getSDOList(node).size();
			int round = Integer.valueOf(partialXpath.substring(bra + 1, ket).trim()).intValue() - alreadyExist;
			//不存在则创建
			for (int i = 0; i < round; i++) { 
				result.createDataObject(node);
			}
		} else {
			result.createDataObject(partialXpath);
		}
		return result.getDataObject(partialXpath);
	}
	
	private void setTargetValue(DataObject targetSDO, String targetXpath, Object sourceValue) throws Exception {
		try{
			 int lastIndexOfSlash = targetXpath.lastIndexOf("/");
			 String beforeSlashPart = "";
			 String behindSlashPart = targetXpath;
			 if (lastIndexOfSlash != -1) {
				 beforeSlashPart = targetXpath.substring(0, lastIndexOfSlash);
				 behindSlashPart = targetXpath.substring(lastIndexOfSlash + 1);
			 }
			 DataObject parentSDO = null;
			 if ("".equals(beforeSlashPart)) {
				 parentSDO = targetSDO;
			 } else {
				 //有斜杠,说明不是根节点,递归
				 parentSDO = recursiveBack(targetSDO, beforeSlashPart);
			 }
			 // Brackets are read from the leaf only; indexes in the parent part are handled by
			 // getGrand and createChildren.
			 int braIndex = behindSlashPart.indexOf("[");
			 int ketIndex = behindSlashPart.indexOf("]");
			 /********************************************************************
			  * 如果开关括号都存在且开括号在闭括号前,则先创建到该下标为止的节点
			  ********************************************************************/
			 if (braIndex != -1 && ketIndex != -1 && ketIndex > braIndex) { 
				 // Missing siblings up to a numeric index are created, so the indexed child itself
				 // is written below; any other predicate is dropped as before.
				 if (parentSDO != null && behindSlashPart.substring(braIndex + 1, ketIndex).trim().matches("\\d+")) {
					 specialTreatmentForArray(parentSDO, behindSlashPart);
				 } else {
					 behindSlashPart = behindSlashPart.substring(0, braIndex);
				 }
			 }
			 // A null parent means recursiveBack could not find or build the parent path.
			 if( parentSDO == null ){
				 throw new Exception("目标Xpath不正确，targetXpath=" + targetXpath);
			 }
			 /********************************************************************
			  * 获取父节点下behindSlashPart的值,不存在则创建该节点,再将sourceValue存入该节点
			  ********************************************************************/
			 Object obj = parentSDO.getObject(behindSlashPart);
			 // A missing leaf is created, as an attribute for an @name leaf and as a new child
			 // holding the text otherwise; an existing node gets its text replaced, and any other
			 // existing value is set as a string.
			 if (obj == null) {
				 if (behindSlashPart.startsWith("@")) {
					 parentSDO.setAttrValue(behindSlashPart.substring(1), String.valueOf(sourceValue));
				 } else {
					 parentSDO.createDataObject(behindSlashPart).setTextValue(String.valueOf(sourceValue));
				 }
			 } else if (obj instanceof DataObject) {
				 ((DataObject)obj).setTextValue(String.valueOf(sourceValue));
			 } else {
				 parentSDO.setString(behindSlashPart, String.valueOf(sourceValue));
			 }
		 } 
		catch (Exception e) { 
			throw new Exception("向目标SDO写入数据失败 Xpath=" + targetXpath, e);
		}
	}
	
	/**
	 * Converts a value to the given type through its string form; unlisted types give null.
	 * BigDecimal goes through Long, so "12" gives 12 but "1.5" throws NumberFormatException, and a
	 * char takes the first character, throwing on an empty string.
	 */
	private Object parseValue(Object sourceValue, Class clz) {
		Object result = null;
		if (clz == int.class || clz == Integer.class) {
			result = Integer.valueOf(String.valueOf(sourceValue));
		} else if (clz == String.class) {
			result = String.valueOf(sourceValue);
		} else if (clz == boolean.class || clz == Boolean.class) {
			result = Boolean.valueOf(String.valueOf(sourceValue));
		} else if (clz == short.class || clz == Short.class) {
			result = Short.valueOf(String.valueOf(sourceValue));
		} else if (clz == long.class || clz == Long.class) {
			result = Long.valueOf(String.valueOf(sourceValue));
		} else if (clz == char.class || clz == Character.class) {
			result = String.valueOf(sourceValue).charAt(0);
		} else if (clz == float.class || clz == Float.class) {
			result = Float.valueOf(String.valueOf(sourceValue));
		} else if (clz == BigDecimal.class) {
			result = BigDecimal.valueOf(Long.valueOf(String.valueOf(sourceValue)));
		}
		return result;
	}

	public MappingProcessors getMappingProcessors() {
		return mappingProcessors;
	}

	public void setMappingProcessors(MappingProcessors mappingProcessors) {
		this.mappingProcessors = mappingProcessors;
	}

	public MappingRules getMappingRules() {
		return mappingRules;
	}

	public void setMappingRules(MappingRules mappingRules) {
		this.mappingRules = mappingRules;
	}

	public MappingTypes getMappingTypes() {
		return mappingTypes;
	}

	public void setMappingTypes(MappingTypes mappingTypes) {
		this.mappingTypes = mappingTypes;
	}

	private DataObject getSDOFromXML(String sourceXML) {
		DataObject result = null;
		result = DataObjectHelperImpl.load(sourceXML);
		return result;
	}
	/**
	 * For SDO2SDO, loads a fresh target tree from the transform's instance file; a missing
	 * instance path is logged and gives null, and a missing file throws FileNotFoundException.
	 * Other processors give null.
	 */
	private DataObject getTargetObj(Transform transform, IServiceDataObject data, IBaseContext context) throws Exception {
		DataObject result = null;
		String xsdPath = transform.getXsdPath();
		String instancePath = transform.getInstancePath();
		String mappingPath = transform.getMappingPath();
		if (log.isDebugEnabled()) {
			log.debug("xsdPath = " + xsdPath);
			log.debug("instancePath = " + instancePath);
			log.debug("mappingPath = " + mappingPath);
		}
		switch(mappingProcessors){
			case SDO2SDO:
			if ("".equals(instancePath) || null == instancePath) {
				log.error("没有配置实例文件");
				return null;
			}
			result = DataObjectHelperImpl.load(new FileInputStream(instancePath));
			break;
		}
		return result;
	}
	
	/**
	 * A missing mapping file is printed and yields null, which the mapping steps turn into a null
	 * result.
	 */
	private Mappings getMappings(Transform transform) {
		String mappingPath = transform.getMappingPath();
		MappingConfig sdoMappingConfig = MappingConfig.getInstance();
		Mappings mappings = null;
		try {
			mappings = sdoMappingConfig.getMappings(mappingPath);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		return mappings;
	}
	
	/**
	 * Parses transformer/transform.xml under the directory in the system property
	 * com.dc.install_path. A missing file throws FileNotFoundException; malformed XML is logged
	 * and I/O errors are printed, and both return null.
	 */
	public static TransformsDocument readFileConfig() throws FileNotFoundException{			//返回读取对象
		String installPath = System.getProperty("com.dc.install_path") + File.separator + "transformer/transform.xml" ;	//获取配置文件路径
		File file = new File(installPath);		//创建文件读取对象
		if(!file.exists()){
			throw new FileNotFoundException("transform.xml配置文件不存在！");
		}
		TransformsDocument transformDocument = null;
		try {
			transformDocument = TransformsDocument.Factory.parse(file);
			if(log.isDebugEnabled()){
				log.debug("transform.xml\n" + transformDocument.xmlText());
			}
		} catch (XmlException e) {
			if(log.isErrorEnabled()){
				log.error("transform.xml 文件格式错误！", new Throwable(e));
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return transformDocument;
	}
	
	/**
	 * Copies the ids and type into a new transform in a fresh document and prefixes each relative
	 * path with its directory under the install path. Instance path x.xml becomes
	 * <install>/meta/instance/x.xml, and null or empty paths stay unset.
	 */
	private static Transform createTransform(String id, Transform transform) { 
		Transform newTransform = TransformsDocument.Factory.newInstance().addNewTransforms().addNewTransform();  
		newTransform.setId(id);
		newTransform.setTargetId(transform.getTargetId());
		newTransform.setSourceId(transform.getSourceId());
		if (transform.getType() != null) {
			newTransform.setType(transform.getType());
		}
		String root = System.getProperty("com.dc.install_path");
		// These prefixes use the platform separator throughout.
		String instancePath = root + File.separator + "meta" + File.separator + "instance" + File.separator;
		String xsdPath = root + File.separator + "meta" + File.separator + "metadata" + File.separator;
		String mappingPath = root + File.separator + "transformer" + File.separator + "mapping" + File.separator;
		if (transform.getInstancePath() != null && transform.getInstancePath().length() > 0) {
			newTransform.setInstancePath(instancePath + transform.getInstancePath());
		}
		if (transform.getXsdPath() != null && transform.getXsdPath().length() > 0) {
			newTransform.setXsdPath(xsdPath + transform.getXsdPath());
		}
		if (transform.getMappingPath() != null && transform.getMappingPath().length() > 0) {
			newTransform.setMappingPath(mappingPath + transform.getMappingPath());
		}
		return newTransform;
	}
	
	/**
	 * Returns resolved copies of all transforms whose id equals serviceid, in document order; no
	 * match gives an empty list, which startMapping rejects.
	 */
	public static List<com.dc.esb.sdo.transforms.Transform> getTransformList(TransformsDocument doc, String serviceid) {
		List<com.dc.esb.sdo.transforms.Transform> list = new ArrayList<com.dc.esb.sdo.transforms.Transform>();
		Transform[] transformses = doc.getTransforms().getTransformArray();
		if (transformses != null && transformses.length > 0) {
			for (Transform transform : transformses) {
				if (!transform.getId().equals(serviceid)) continue;
				com.dc.esb.sdo.transforms.Transform newTransform = createTransform(serviceid, transform);
				list.add(newTransform);
			}
		}
		return list;
	} 
	

	/**
	 * Together these match one ${...} placeholder whose body holds no closing brace, such as
	 * ${a/b}.
	 */
	private static final String regexLeft = "\\$\\{";
	private static final String regexMiddle = "[^\\}]*";
	private static final String regexRight = "\\}";
	private static final String patten = regexLeft + regexMiddle + regexRight;
	
	private static final Pattern p = Pattern.compile(patten);  
	//表达式里边参数的在转换的前缀


	public static final String paramName = "param";
	/**
	 * Returns each distinct placeholder body in order of first appearance: "${a}+${b}*${a}" gives
	 * [a, b].
	 */
	public static List<String> getParameters(String express){
		List<String> params = new ArrayList<String>(0); 
		Matcher m = p.matcher(express);  
		while(m.find()){  
			String val = m.group();
			val = val.replaceAll(regexLeft,"").replaceAll(regexRight, "");
			if(!params.contains(val)){
				params.add(val);
			}
		}
		return params;
	}
	

	/**
	 * The values keep the order of the paths, so the n-th value belongs to the parameter named
	 * paramn.
	 */
	private List<Object> getpathValue(List<String> list,DataObject sourceSDO){
		List<Object> values = new ArrayList<Object>();
		for(String xPath:list){
			String value= (String)getSourceValue(sourceSDO,xPath);
			try{
				// Tries long, then double, then boolean; "12" becomes a Long, "1.5" a Double,
				// "true" or "false" a Boolean, anything else stays a String.
				long l = Long.parseLong(value);
				values.add(l);
			}catch(NumberFormatException nfe){
				try{
					double d = Double.parseDouble(value);
					values.add(d);
				}catch(NumberFormatException nfe1){
					try{
						// Only "true" or "false" becomes a Boolean; other text stays a String.
						boolean b = Boolean.parseBoolean(value);
						if("true".equalsIgnoreCase(value) || "false".equalsIgnoreCase(value))
							values.add(b);
						else
							values.add(value);
					}catch(NumberFormatException nfe2){
						values.add(value);
					}
				}
			}
			
			
		}
		return values;
	}
	
	/**
	 * Names the n-th value with the "param" prefix and its position, matching the names
	 * getMapParam gave the paths, so [2, 3] becomes {param0=2, param1=3}.
	 */
	private Map<String, Object> getValueParam(List<Object> list){
		Map<String,Object> map = new HashMap<String,Object>();
		for(int i=0;i<list.size();i++){
			map.put(paramName+i, list.get(i));
		}
		return map;
	}
	
	/**
	 * Gives each path its parameter name in list order, so [a, b] becomes {param0=a, param1=b}.
	 */
	private Map<String, String> getMapParam(List<String> list){
		Map<String,String> map = new HashMap<String,String>();
		for(int i=0;i<list.size();i++){
			map.put(paramName+i, list.get(i));
		}
		return map;
	}
	
	/**
	 * Given {param0=a, param1=b}, "${a}+${b}" becomes "${param0}+${param1}".
	 */
	private String replaceExpress(Map<String, String> map,String express){
		Iterator<String> ite = map.keySet().iterator();
		while(ite.hasNext()){
			String key = ite.next();
			String value = map.get(key);
			// Each whole "${path}" placeholder is swapped once for "${name}" of its parameter, so
			// text inside other paths is left alone.
			express= express.replace("${" + value + "}", "${" + key + "}");
		}
		return express;
	}
	
	
	/**
	 * Evaluates the rewritten expression with EvalTool, binding each parameter name to its value
	 * from the map.
	 */
	private Object getValue(Map<String,Object> map,String express){ 
		return EvalTool.eval(map,express);
		
	}
	
	/**
	 * Removes the ${ and } around each placeholder, so "${param0}+${param1}" becomes
	 * "param0+param1". The body is placed inside a regular expression, which works here because by
	 * this step every body is a plain parameter name.
	 */
	private String getEvalHeader(String express){
		Matcher m = p.matcher(express);
		String result = express; 
		while(m.find()){  
			String val = m.group();
			val = val.replaceAll(regexLeft,"").replaceAll(regexRight, "");
			result = result.replaceAll(regexLeft+val+regexRight, val);
		}
		return result;
	}
	/**
	 * Computes a value from a ${...} expression over several source paths, or reads a single path.
	 * For "${x}+${y}" with x=2 and y=3, the paths are [x, y], the rewritten text is
	 * "param0+param1", and the values {param0=2, param1=3} are handed to EvalTool.
	 */
	private Object getExpressValue(String express,DataObject sourceSDO){
		Object retObj = null;
		//表达式，加减乘除运算,不再是一个单纯的具体字段，而是一个复杂的xpath路径
		if(express.indexOf("$")>=0 &&(express.indexOf("$")<0||express.indexOf(".")<0)){
			List<String> list = getParameters(express);//获取表达式中参数
			Map<String, String> map = getMapParam(list);//组装基础map 
			String express1 = replaceExpress(map,express);//转义，将xpath路径替换为参数名
			System.out.println(express1);
			String express2  = getEvalHeader(express1);//去掉${}
			System.out.println(express2);
			List<Object> valueList = getpathValue(list,sourceSDO);//根据xpath路径获取具体值 
			Map<String,Object> value = getValueParam(valueList);//组装表达式参数变量 
			retObj= getValue(value,express2);
		}else{
			//直接是一个xpath路径 
			retObj = getSourceValue(sourceSDO,express);
		}
		return retObj;
	}
	
}
