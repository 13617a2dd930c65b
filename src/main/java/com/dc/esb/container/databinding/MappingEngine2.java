/*
 * Copies values from a source service data object into a target one, following mapping rules read
 * from transform configuration files. startMapping takes the first Transform it is given. It loads
 * the target from the transform's instance file, reads its Mappings and applies them either
 * one-on-one (plain mapping entries only) or multi-on-one (for-each loops first, then plain
 * entries). Each entry resolves a source path or a ${...} expression to a value, then writes it at
 * a target path, creating missing target nodes on the way. Node creation shares the
 * patialXpathCache field across getGrand, createChildren and recursiveBack, so calls on one
 * instance must not interleave.
 */
package com.dc.esb.container.databinding;

import com.dc.esb.container.core.data.IServiceDataObject;
import com.dc.esb.container.core.sclite.IBaseContext;
import com.dc.esb.container.data.DataFactory;
import com.dc.esb.container.data.ServiceDataObject;
import com.dc.esb.container.databinding.sdo.diy.SDO2SDODiyMethod;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.proxyservice.EvalTool;
import com.dc.esb.container.sdo.impls.DataObjectImpl;
import com.dc.esb.sdo.sdomapping.ForEach;
import com.dc.esb.sdo.sdomapping.Mapping;
import com.dc.esb.sdo.sdomapping.Mappings;
import com.dc.esb.sdo.transforms.Transform;
import com.dc.esb.sdo.transforms.TransformsDocument;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.xmlbeans.XmlException;

/**
 * Holds per-run configuration (processor, rule, types) plus scratch state, so one instance is
 * configured through the setters and then driven by startMapping.
 */
public class MappingEngine2
{
	private static MyLog log = MyLogHelper.getFactory().getLog(MappingEngine2.class);
	
	/**
	 * Missing target path segments, deepest first, collected by getGrand and consumed by
	 * createChildren; recursiveBack clears it after every use so the next path starts empty.
	 */
	private List<String> patialXpathCache = new ArrayList<String>();
	private Map<Integer, IServiceDataObject> sdoCache = new HashMap<Integer, IServiceDataObject>();

	/** 映射处理方式 */
	private MappingProcessors mappingProcessors = MappingProcessors.SDO2SDO;
	/** 映射规则 */
	private MappingRules mappingRules = MappingRules.OneOnOne;
	/**
	 * Has no default, so setMappingTypes must be called before startMapping, or every run returns
	 * null.
	 */
	private MappingTypes mappingTypes = null;
	
	/**
	 * Set by startMapping to the number of transforms; processSDO2SDOByTypes reads the inout
	 * attribute only when it is above one.
	 */
	private int transformSize = 1;
	@SuppressWarnings("unused")
	private String sourceId = "";

	/** 正则表达式左边 */
	private static final String regexLeft = "\\$\\{";
	/** 正则表达式中间 */
	private static final String regexMiddle = "[^\\}]*";
	/** 正则表达式右边 */
	private static final String regexRight = "\\}";
	/**
	 * Matches "${", then any run of characters without "}", then "}", so "${a}+${b}" yields two
	 * separate matches rather than one spanning both.
	 */
	private static final String patten = regexLeft + regexMiddle + regexRight;
	private static final Pattern pattern = Pattern.compile(patten);
	
	/**
	 * Prefix for the generated placeholder names param0, param1, … used when evaluating
	 * expressions.
	 */
	public static final String paramName = "param";

	/**
	 * 开始映射,并返回映射后的Object对象,映射失败返回null
	 * 
	 * @param data 原报文数据
	 * @param context 上下文
	 * @param transforms 映射文件集合
	 * @return 映射之后的SDO (新SDO)
	 */
	public IServiceDataObject startMapping(IServiceDataObject data, IBaseContext context, List<Transform> transforms)
	{
		// Only the first transform is used for both rules; any exception, including missing
		// configuration, is turned into a null result and an error log.
		IServiceDataObject result = null;

		try
		{
			if (mappingTypes == null || mappingRules == null || mappingProcessors == null)
				throw new Exception("MappingTypes, MappingRules, MappingProcessors都不能为空");

			// Stored in a field because the per-entry processing methods consult it later without
			// receiving the list.
			transformSize = transforms.size();
			if (transformSize == 0)
				throw new Exception("没有配置Transform");

			switch (mappingRules)
			{
			case OneOnOne:
				result = oneOnOneMapping(data, context, transforms.get(0));
				break;
			case MultiOnOne:
				result = multiOnOneMapping(data, context, transforms.get(0));
				break;
			default:
				break;
			}

		}
		catch (Exception e)
		{
			e.printStackTrace();
			result = null;
		}

		if (result == null)
		{
			if (log.isErrorEnabled())
			{
				log.error("映射失败");
			}
		}
		else
		{
			if (log.isDebugEnabled())
			{
				log.debug("映射成功");
			}
		}

		return result;
	}

	/**
	 * 一对一映射. 
	 * 
	 * @param data
	 * @param context
	 * @param transform
	 * @return 映射后的值在新的SDO对象
	 * @throws Exception
	 */
	private IServiceDataObject oneOnOneMapping(IServiceDataObject data, IBaseContext context, Transform transform) throws Exception
	{

		// Builds the target from the instance file, then applies only the plain mapping entries;
		// for-each entries are ignored by this rule.
		if (log.isDebugEnabled())
		{
			log.debug("开始映射，" + "映射类型:" + mappingTypes + "; " + "映射规则:" + MappingRules.OneOnOne + "; " + "映射处理方式:" + mappingProcessors);
		}

		IServiceDataObject result = null;
		
		//依据映射处理方式生成target
		IServiceDataObject targetObj = this.getTargetObj(transform, data, context);

		Mappings mappings = getMappings(transform);

		//一对一
		result = oneOnOneMapping(data, context, targetObj, mappings);

		return result;
	}

	/**
	 * 多对一映射
	 * 
	 * @param data
	 * @param context
	 * @param transform
	 * @return 映射后的值在新的SDO对象
	 * @throws Exception
	 */
	private IServiceDataObject multiOnOneMapping(IServiceDataObject data, IBaseContext context, Transform transform) throws Exception
	{

		// Same preparation as the one-on-one path, but the later step also runs for-each loops.
		if (log.isDebugEnabled())
		{
			log.debug("开始映射，" + "映射类型:" + mappingTypes + "; " + "映射规则:" + MappingRules.MultiOnOne + "; " + "映射处理方式:" + mappingProcessors);
		}

		IServiceDataObject result = null;
		
		//依据映射处理方式生成target
		IServiceDataObject targetObj = getTargetObj(transform, data, context);

		Mappings mappings = getMappings(transform);

		//多对一
		result = multiOnOneMapping(data, context, targetObj, mappings);

		return result;
	}
	
	
	public IServiceDataObject multiOnOneMapping(IServiceDataObject data, IBaseContext context, IServiceDataObject targetObj, Mappings mappings){

		// A null target means no instance file was configured or it could not be loaded.
		if (targetObj == null)
		{
			if (log.isDebugEnabled())
				log.debug("无法解析目标");
			return null;
		}

		IServiceDataObject result = null;

		try
		{
			// With null mappings the result stays null even though a target exists. For-each loops
			// run before plain entries, so a plain entry can overwrite a value written by a loop.
			if (mappings != null)
			{
				ForEach[] forEachArray = mappings.getForEachArray();
				Mapping[] mappingArray = mappings.getMappingArray();
				if (forEachArray != null && forEachArray.length > 0)
				{
					processForEachArrayMultiOnOne(data, context, targetObj, forEachArray);
				}

				if (mappingArray != null && mappingArray.length > 0)
				{
					processMappingArrayMultiOnOne(data, context, targetObj, mappingArray);
				}

				// The target is filled in place; the returned object is the same instance passed
				// in.
				result = targetObj;
			}

		}
		catch (Exception e)
		{
			e.printStackTrace();
			result = null;
		}
		return result;
	
	}

	/**
	 * @param sourceSDO
	 * @param context
	 * @param targetSDO
	 * @param mappings
	 * @return
	 */
	private IServiceDataObject oneOnOneMapping(IServiceDataObject sourceSDO, IBaseContext context, IServiceDataObject targetSDO, Mappings mappings){
		// Null mappings return the untouched target, while any exception while applying entries
		// returns null instead.
		if (mappings != null)
		{
			try
			{
				Mapping[] mappingArray = mappings.getMappingArray();
				if (mappingArray != null && mappingArray.length > 0)
				{
					for (Mapping mapping : mappingArray)
					{
						// Only SDO2SDO does any work; other processors skip every entry silently,
						// unlike the multi-on-one path, which throws.
						switch (mappingProcessors)
						{
						case SDO2SDO:
							processSingleMapping(sourceSDO, targetSDO, mapping);
							break;
						default:
							break;
						}
					}
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
				targetSDO = null;
			}
		}
		return targetSDO;
	}

	/**
	 * 多对一循环数组
	 * 
	 * @param data
	 * @param context
	 * @param targetObj
	 * @param forEachArray
	 * @throws Exception
	 */
	@SuppressWarnings("static-access")
	private void processForEachArrayMultiOnOne(IServiceDataObject data, IBaseContext context, Object targetObj, ForEach[] forEachArray) throws Exception
	{
		// Each loop is processed in order against the same target, so later loops can add to or
		// overwrite nodes made by earlier ones.
		for (ForEach forEach : forEachArray)
		{
			switch (mappingProcessors)
			{
			case SDO2SDO:
				processSDO2SDOByTypes(data, context, (IServiceDataObject)targetObj, forEach);
				break;
			default:
				throw new Exception("不支持映射处理方式 " + mappingProcessors);
			}
		}
	}

	/**
	 * 多对一循环数组
	 * 
	 * @param data
	 * @param context
	 * @param targetObj
	 * @param mappingArray
	 * @throws Exception
	 */
	@SuppressWarnings("static-access")
	private void processMappingArrayMultiOnOne(IServiceDataObject data, IBaseContext context, Object targetObj, Mapping[] mappingArray) throws Exception
	{
		for (Mapping mapping : mappingArray)
		{
			switch (mappingProcessors)
			{
			case SDO2SDO:
				processSDO2SDOByTypes(data, context, (IServiceDataObject)targetObj, mapping);
				break;
			default:
				throw new Exception("不支持映射处理方式 " + mappingProcessors);
			}
		}
	}

	/**
	 * @param data
	 * @param context
	 * @param targetSDO
	 * @param forEach
	 * @throws Exception
	 */
	private void processSDO2SDOByTypes(IServiceDataObject data, IBaseContext context, IServiceDataObject targetSDO, ForEach forEach) throws Exception
	{
		IServiceDataObject sourceSDO = data;

		String inout = "";
		int contentSize = 0;

		int index = -1;
		index = forEach.getIndex();

		contentSize = 0;

		// The inout value is only read when several transforms were supplied; the source object
		// used is always the data passed in.
		if (transformSize > 1)
		{
			inout = forEach.getInout();
			if ("in".equalsIgnoreCase(inout))
			{
				
			}
			else if ("out".equalsIgnoreCase(inout))
			{
				
			}
		}

		processSingleForEach(sourceSDO, targetSDO, forEach);
	}

	/**
	 * @param sourceSDO
	 * @param context
	 * @param targetSDO
	 * @param mapping
	 * @throws Exception
	 */
	private void processSDO2SDOByTypes(IServiceDataObject sourceSDO, IBaseContext context, IServiceDataObject targetSDO, Mapping mapping) throws Exception
	{
		String inout = "";

		int index = -1;
		index = mapping.getSourceXpath().getIndex();

		if (transformSize > 1)
		{
			inout = mapping.getSourceXpath().getInout();
			if ("in".equalsIgnoreCase(inout))
			{
				
			}
			else if ("out".equalsIgnoreCase(inout))
			{
				
			}
		}

		processSingleMapping(sourceSDO, targetSDO, mapping);
	}

	/**
	 * 处理Mappings节点的for-each节点信息.
	 * 
	 * @param sourceSDO
	 * @param targetSDO
	 * @param forEach
	 * @throws Exception
	 */
	private void processSingleForEach(IServiceDataObject sourceSDO, IServiceDataObject targetSDO, ForEach forEach) throws Exception
	{
		// get SourceLoopPoint node
		String sourceLoopPoint = "";
		// get TargetLoopPoint node
		String targetLoopPoint = "";

		String sourceXpath = "";
		String targetXpath = "";

		// A for-each without child mappings does nothing, and so does one with an empty source
		// loop point.
		Mapping[] mappings = forEach.getMappingArray(); // foreach节点的 mapping children

		if (mappings != null && mappings.length > 0)
		{
			try
			{
				sourceLoopPoint = forEach.getSourceLoopPoint();
				targetLoopPoint = forEach.getTargetLoopPoint();

				if (sourceLoopPoint != null && sourceLoopPoint.trim().length() > 0)
				{
					if (log.isDebugEnabled())
					{
						log.debug("开始处理for-each节点:");
						log.debug("[ SourceLoopPoint=" + sourceLoopPoint + "; " + "TargetLoopPoint=" + targetLoopPoint + " ]\n");
					}

					/*
					 * 如果sourceLoopPoint中包含loopIndex,则需要循环映射,
					 * 直到源中取不到节点为止.
					 */
					if (sourceLoopPoint.contains("loopIndex"))
					{
						// loopIndex
						int loop = 1;
						// The loop stops only when getSourceValue throws for a path, which returns
						// from the whole method; the list-based pass below is then never reached
						// for this for-each.
						while (true)
						{
							// Rows are numbered from 1, e.g. "rows/row[loopIndex]" becomes
							// "rows/row[1]", then "rows/row[2]", and so on.
							String newLoopPoint = sourceLoopPoint.replace("loopIndex", "" + loop);
							for (Mapping mapping : mappings)
							{
								sourceXpath = mapping.getSourceXpath().getStringValue();
								targetXpath = mapping.getTargetXpath().getStringValue();

								// A source path that is a bare predicate is merged into the loop
								// point's last bracket: "root/row[1]" with "[@type]" becomes
								// "root/row[1 and @type]".
								if (sourceXpath.startsWith("[@"))
								{
									sourceXpath = newLoopPoint.substring(0, newLoopPoint.lastIndexOf("]")) + " and " + sourceXpath.substring(1);
								}
								else
								{
									// Any other source path is appended under the loop point,
									// adding a slash only when the path lacks one.
									sourceXpath = newLoopPoint + (sourceXpath.startsWith("/") ? "" : "/") + sourceXpath;
								}

								Object sourceValue = null;
								try
								{
									sourceValue = getSourceValue(sourceSDO, sourceXpath);
								}
								catch (Exception e)
								{
									return; // if sourceSDO does not contain 'loop'
								}

								if (sourceValue == null)
									throw new NullPointerException("从源SDO获取数据失败\n\t [SourceLoopPoint=" + sourceLoopPoint + ", Loop=" + loop
											+ ", sourceXpath=" + sourceXpath + "]");

								// The target row uses the same 1-based counter, so source row n
								// always feeds target row n, created on demand by recursiveBack.
								String subTlpSDOXpath = targetLoopPoint + "[" + loop + "]";
								IServiceDataObject subTlpSDO = recursiveBack(targetSDO, subTlpSDOXpath);
								if (subTlpSDO == null)
								{
									throw new Exception("创建目标SDO节点失败");
								}
								else
								{
									if (log.isDebugEnabled())
									{
										log.debug("\tsourceXpath = " + sourceXpath);
										log.debug("\ttargetXpath = " + targetXpath);
										log.debug("\tsourceValue = " + sourceValue);
									}

									setTargetValue(subTlpSDO, targetXpath, sourceValue);
								}
							}

							loop++;
						}
					}

					// get sourceLoopPoint SDO
					List<IServiceDataObject> slpSDO = sourceSDO.getList(sourceLoopPoint);

					// List mode: each element of the source loop point is mapped into the target
					// element with the same position, e.g. the third source element feeds
					// targetLoopPoint[3].
					if (slpSDO != null && slpSDO.size() > 0)
					{
						for (int loop = 0; loop < slpSDO.size(); loop++)
						{
							if (log.isDebugEnabled())
							{
								log.debug("Start loop " + (loop + 1) + ":");
							}

							IServiceDataObject subSlpSDO = slpSDO.get(loop);

							// 获取SDO:TargetLoopPoint,如果目标tlpSDO不存在,
							// 则递归创建SDO
							String subTlpSDOXpath = targetLoopPoint + "[" + (loop + 1) + "]";
							String subSlpSDOXpath = sourceLoopPoint + "[" + (loop + 1) + "]";
							IServiceDataObject subTlpSDO = recursiveBack(targetSDO, subTlpSDOXpath);
							if (subTlpSDO == null)
							{
								throw new Exception("创建目标SDO节点失败");
							}

							for (int i = 0; i < mappings.length; i++)
							{
								sourceXpath = mappings[i].getSourceXpath().getStringValue();
								targetXpath = mappings[i].getTargetXpath().getStringValue();

								// Leading slashes are removed because both paths are resolved
								// relative to the current source element and target row, not the
								// document root.
								if (sourceXpath.charAt(0) == '/')
								{
									sourceXpath = sourceXpath.substring(1);
								}

								if (targetXpath.charAt(0) == '/')
								{
									targetXpath = targetXpath.substring(1);
								}

								Object sourceValue = getSourceValue(subSlpSDO, sourceXpath);

								if (sourceValue == null)
									throw new NullPointerException("从源SDO获取数据失败\n\t [SourceLoopPoint=" + sourceLoopPoint + ", Loop=" + (loop + 1)
											+ ", sourceXpath=" + sourceXpath + "]");
								else
								{
									if (log.isDebugEnabled())
									{
										log.debug("\tsourceXpath = " + sourceXpath);
										log.debug("\ttargetXpath = " + targetXpath);
										log.debug("\tsourceValue = " + sourceValue);
									}

									setTargetValue(subTlpSDO, targetXpath, sourceValue);
								}
							}
						}
					}
				}
			}
			catch (Exception e)
			{
				// Every failure inside a loop, including a missing target node, is rethrown as one
				// generic loop-mapping exception.
				e.printStackTrace();
				throw new Exception("处理循环映射失败");
			}
		}
	}

	/**
	 * 处理单个mapping节点. 同时只能接收SDO
	 * 
	 * @param sourceSDO
	 * @param targetSDO
	 * @param mapping
	 * @throws Exception
	 */
	private void processSingleMapping(IServiceDataObject sourceSDO, IServiceDataObject targetSDO, Mapping mapping) throws Exception
	{
		// Plain mappings resolve against the whole source object and write relative to the whole
		// target.
		String sourceXpath = "";
		String targetXpath = "";

		// 获取源SDO值
		sourceXpath = mapping.getSourceXpath().getStringValue();
		targetXpath = mapping.getTargetXpath().getStringValue();
		if (log.isDebugEnabled())
		{
			log.debug("开始处理 mapping节点:");
			log.debug("\tsourceXpath = " + sourceXpath);
			log.debug("\ttargetXpath = " + targetXpath);
		}

		Object sourceValue = null;
		try
		{
			// The source path may also be a ${...} expression; getExpressValue decides which.
			sourceValue = getExpressValue(sourceXpath, sourceSDO);
		}
		catch (Exception e)
		{
			// A missing source node makes getSourceValue throw, which lands here, so the entry is
			// skipped without affecting other entries.
			sourceValue = null;
		}
		if (log.isDebugEnabled())
			log.debug("\tsourceValue = " + (sourceValue == null ? "" : sourceValue));
		
		if(sourceValue == null)
			return;
		else  
		{
			/*
			 * 向目标SDO写入值
			 */
			setTargetValue(targetSDO, targetXpath, sourceValue);
		}
	}

	/**
	 * @param subSlpSDO
	 * @param sourceXpath
	 * @return
	 * @throws Exception
	 */
	private Object getSourceValue(IServiceDataObject subSlpSDO, String sourceXpath) throws Exception {
		// The custom-method parser decides the lookup. Only when it returns an empty list is the
		// path looked up as a plain node. Otherwise no lookup is made and the empty string is
		// returned.
		Object sourceValue = null;
		List list = SDO2SDODiyMethod.getSDO2SDODiyMethodInstance().parserDiyMethod(sourceXpath);

		if (list.size() == 0)
		{
			// 判断源路径是否存在
			Object getValue = ((DataObjectImpl) ((ServiceDataObject) subSlpSDO).getDataObject()).selectSingleNode(sourceXpath);
			// Existence is checked on the underlying node first, so a missing node throws while a
			// present node with no value yields "".
			if (getValue == null)
			{
				throw new Exception("源中不存在节点" + sourceXpath);
			}
			else
			{
				sourceValue = subSlpSDO.get(sourceXpath);
			}
		}
		return sourceValue == null ? "" : sourceValue;
	}

	/**
	 * @param targetSDO
	 * @param subTlpSDOXpath
	 * @return
	 */
	private IServiceDataObject recursiveBack(IServiceDataObject targetSDO, String subTlpSDOXpath)
	{
		// Returns the node at the path, creating any missing steps. For example, for "a/b[2]" with
		// only "a" present, getGrand returns "a" and leaves "b[2]" in the cache for
		// createChildren.
		IServiceDataObject existingGrand = getGrand(targetSDO, subTlpSDOXpath);// 存在的最小父节点 
		IServiceDataObject child = null;
		
		if (existingGrand != null)
		{
			int cacheSize = patialXpathCache.size();
			child = createChildren(existingGrand);
		}
		// Cleared whether or not creation succeeded, so a failed path never leaks segments into
		// the next lookup.
		patialXpathCache.clear();
		return child;
	}

	/**
	 * 通过存在的SDO和SDOXpath依次创建出所有子节点.
	 * 
	 * @param existingGrand
	 * @return
	 */
	private IServiceDataObject createChildren(IServiceDataObject existingGrand)
	{
		// An empty cache means getGrand found the full path, so the node it returned is already
		// the answer.
		int cacheSize = patialXpathCache.size();
		
		if (existingGrand != null)
		{
			if(cacheSize > 0)
			{
				// Walks from the shallowest missing segment to the deepest. Trace for cache
				// ["c[1]", "b"] under existing "a": i=1 creates b under a; i=0 steps into b and
				// creates c[1]; the return then fetches c[1] from b.
				for (int i = cacheSize - 1; i >= 0; i--)
				{

					try
					{
						// Every step except the first moves down into the segment created in the
						// previous iteration.
						if (i < cacheSize -1)
							existingGrand = new ServiceDataObject(((ServiceDataObject) existingGrand).getDataObject().getDataObject(patialXpathCache.get(i + 1)));
						
						this.specialTreatmentForArray(existingGrand, patialXpathCache.get(i));
						
					}
					catch (Exception e)
					{
						e.printStackTrace();
						// A failed creation leaves existingGrand null and stops the loop.
						existingGrand = null;
						break;
					}
				}
				
				return new ServiceDataObject(((ServiceDataObject) existingGrand).getDataObject().getDataObject(patialXpathCache.get(0)));
			}
		}
		return existingGrand;
	}

	/**
	 * @param targetSDO
	 * @param subTlpSDOXpath
	 * @return
	 */
	private IServiceDataObject getGrand(IServiceDataObject targetSDO, String subTlpSDOXpath)
	{
		// Empty, "/" and "//" all mean the root, which ends the upward recursion.
		if (subTlpSDOXpath == null || subTlpSDOXpath.trim().length() == 0 || subTlpSDOXpath.equals("/")
				|| subTlpSDOXpath.equals("//"))
			return targetSDO;
		else
		{
			IServiceDataObject result = new ServiceDataObject(((ServiceDataObject) targetSDO).getDataObject().getDataObject(subTlpSDOXpath));
			if (((ServiceDataObject) result).getDataObject() == null)
			{
				if (log.isDebugEnabled())
				{
					log.debug("\tTargetSDO不存在节点 " + subTlpSDOXpath + ", 尝试创建新节点");
				}

				int lastIndex = -1;
				lastIndex = subTlpSDOXpath.lastIndexOf("/");
				// Records the last segment as missing and retries with the parent path; a path
				// with no slash retries with "", which resolves to the target itself.
				patialXpathCache.add(subTlpSDOXpath.substring(lastIndex + 1));
				result = getGrand(targetSDO, lastIndex < 0 ? "" : subTlpSDOXpath.substring(0, lastIndex));
			}
			return result;
		}
	}

	/**
	 * 对于带有[]的数组进行处理,不够就创建
	 * 
	 * @param result
	 * @param partialXpath
	 * @return
	 */
	private IServiceDataObject specialTreatmentForArray(IServiceDataObject result, String partialXpath)
	{
		// For an indexed segment such as "item[3]" where one item exists, two more are created so
		// index 3 is present; if three or more already exist, nothing is created.
		int bra = partialXpath.lastIndexOf("[");
		int ket = partialXpath.lastIndexOf("]");

		if (bra != -1 && ket != -1 && bra < ket)
		{
			int alreadyExist = 0;
			int round = 0;
			String node = partialXpath.substring(0, bra).trim();
			alreadyExist = ((ServiceDataObject) result).getDataObject().getSDOList(node).size();
			round = Integer.valueOf(partialXpath.substring(bra + 1, ket).trim()).intValue() - alreadyExist;
			for (int i = 0; i < round; i++)
			{
				((ServiceDataObject) result).getDataObject().createDataObject(node);
			}
		}
		else
		{
			((ServiceDataObject) result).getDataObject().createDataObject(partialXpath);
		}

		return new ServiceDataObject(((ServiceDataObject) result).getDataObject().getDataObject(partialXpath));
	}
	
	/**
	 * @param targetSDO
	 * @param targetXpath
	 * @param sourceValue
	 */
	private void setTargetValue(IServiceDataObject targetSDO, String targetXpath, Object sourceValue) throws Exception
	{
		try
		{
			
			int lastIndexOfSlash = -1;
			String beforeSlashPart = "";
			String behindSlashPart = "";
			
			// A bare text() target writes the text of the given node itself rather than a child.
			if(targetXpath.equals("/text()") || targetXpath.equals("text()"))
			{
				((ServiceDataObject) targetSDO).getDataObject().setTextValue(String.valueOf(sourceValue));
				return;
			}
			
			// 去掉后缀text()
			if (targetXpath.endsWith("/text()"))
				targetXpath = targetXpath.substring(0, targetXpath.length() - 7);

			// 创建节点
			lastIndexOfSlash = targetXpath.lastIndexOf("/");

			// Splits at the last slash, e.g. "head/body/@id" gives parent path "head/body" and
			// leaf "@id"; a path without a slash uses the target as parent.
			behindSlashPart = targetXpath;
			if(lastIndexOfSlash != -1)
			{
				beforeSlashPart = targetXpath.substring(0, lastIndexOfSlash);
				behindSlashPart = targetXpath.substring(lastIndexOfSlash + 1);
			}
			
			IServiceDataObject parentSDO = null;
			
			if("".equals(beforeSlashPart))
			{
				parentSDO = targetSDO;
			} else
			{
				parentSDO = recursiveBack(targetSDO, beforeSlashPart);
			}
			
			
			// The indexed leaf, e.g. "item[2]", is used to look up an existing node, while the
			// bare name "item" is used when a new element must be created.
			String indexedPart = behindSlashPart;
			int braIndex = behindSlashPart.indexOf("[");
			int ketIndex = behindSlashPart.indexOf("]");
			// 判断是否位于数组中,如果是,则去掉下标部分
			if(braIndex != -1 && ketIndex != -1 && ketIndex > braIndex)
				behindSlashPart = behindSlashPart.substring(0, braIndex);
			
			if(parentSDO == null)
			{
				throw new Exception("目标Xpath不正确，targetXpath=" + targetXpath);
			}

			Object obj = ((ServiceDataObject) parentSDO).getDataObject().getObject(indexedPart);

			if (obj == null)
			{
				// A missing leaf starting with "@" becomes an attribute without the "@"; otherwise
				// a new element is created and its text is set.
				if(behindSlashPart.startsWith("@"))
					((ServiceDataObject) parentSDO).getDataObject().setAttrValue(behindSlashPart.substring(1), String.valueOf(sourceValue));
				else
					((ServiceDataObject) parentSDO).getDataObject().createDataObject(behindSlashPart).setTextValue(String.valueOf(sourceValue));
				
				
			}
			else
			{
				// An existing element gets its text replaced; any other existing value is set as a
				// property through the SDO.
				if (obj instanceof DataObjectImpl)
				{
					((DataObjectImpl) obj).setTextValue(String.valueOf(sourceValue));
				}
				else
				{
					parentSDO.set(indexedPart, String.valueOf(sourceValue));
				}
			}
		}
		catch (Exception e)
		{
			// Every failure is rethrown with the target path attached, and the original exception
			// is kept as the cause.
			throw new Exception("向目标SDO写入数据失败 Xpath=" + targetXpath, e);
		}
	}
	
	/**
	 * @return mappingProcessors
	 */
	public MappingProcessors getMappingProcessors() {
		return mappingProcessors;
	}

	/**
	 * @param mappingProcessors the mappingProcessors to set
	 */
	public void setMappingProcessors(MappingProcessors mappingProcessors) {
		this.mappingProcessors = mappingProcessors;
	}

	/**
	 * @return the mappingRules
	 */
	public MappingRules getMappingRules() {
		return mappingRules;
	}

	/**
	 * @param mappingRules the mappingRules to set
	 */
	public void setMappingRules(MappingRules mappingRules) {
		this.mappingRules = mappingRules;
	}

	/**
	 * @return the mappingTypes
	 */
	public MappingTypes getMappingTypes() {
		return mappingTypes;
	}

	/**
	 * @param mappingTypes the mappingTypes to set
	 */
	public void setMappingTypes(MappingTypes mappingTypes) {
		this.mappingTypes = mappingTypes;
	}

	/**
	 * 从sourceXml中获取数据对象.
	 * 
	 * @param sourceXML
	 * @return
	 */
	private IServiceDataObject getSDOFromXML(String sourceXML)
	{
		IServiceDataObject result = null;

		return result;
	}

	/**
	 * 
	 * @param transform
	 * @return
	 * @throws Exception
	 */
	private IServiceDataObject getTargetObj(Transform transform, IServiceDataObject data, IBaseContext context) throws Exception
	{
		// Only the SDO2SDO processor builds a target; it parses the instance file into a fresh
		// object, so the instance file acts as the template for the output.
		IServiceDataObject result = null;
		
		String xsdPath = transform.getXsdPath();
		String instancePath = transform.getInstancePath();
		String mappingPath = transform.getMappingPath();

		if (log.isDebugEnabled())
		{
			log.debug("xsdPath = " + xsdPath);
			log.debug("instancePath = " + instancePath);
			log.debug("mappingPath = " + mappingPath);
		}

		switch (mappingProcessors)
		{
		case SDO2SDO:
			{
				if (!"".equals(instancePath) && null != instancePath)
					result = DataFactory.getSDOHelper().load(getFileContent(instancePath), null);
				else
				{
					log.error("没有配置实例文件");
					return null;
				}
			}
			break;
		default:
			break;
		}

		return result;
	}

	/**
	 * 从配置文件中读取mapping节点信息并返回 Mapping集合
	 * 
	 * @param transform
	 * @return
	 */
	private Mappings getMappings(Transform transform)
	{
		// The mapping path is expected to be absolute already, as createTransform produces; a
		// missing file becomes an IllegalStateException.
		String mappingPath = transform.getMappingPath();
		MappingConfig sdoMappingConfig = MappingConfig.getInstance();
		Mappings mappings = null;
		try
		{
			mappings = sdoMappingConfig.getMappings(mappingPath);
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
			throw new IllegalStateException("映射文件不存在: " + mappingPath, e);
		}

		return mappings;
	}

	/**
	 * 从安装目录下的transformer/transform.xml取得配置，获得 transform
	 * 
	 * @return
	 */
	public static TransformsDocument readFileConfig() throws FileNotFoundException
	{
		// The file lives under the directory named by the com.dc.install_path system property.
		File file = new File(System.getProperty("com.dc.install_path") + File.separator + "transformer/transform.xml");
		if (!file.exists())
		{
			throw new FileNotFoundException("transform.xml配置文件不存在！");
		}
		TransformsDocument transformDocument = null;

		try
		{
			transformDocument = TransformsDocument.Factory.parse(file);
			if (log.isDebugEnabled())
				log.debug("transform.xml\n" + transformDocument.xmlText());
		}
		catch (XmlException e)
		{
			// Parse and read errors are logged and null is returned, so callers must handle a null
			// document.
			if (log.isErrorEnabled())
				log.error("transform.xml 文件格式错误！", new Throwable(e));
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		return transformDocument;
	}

	/**
	 * 由配置文件的Transform相对路径生成绝对路径
	 * 
	 * @param id 源唯一标识
	 * @param transform 配置文件
	 * @return 路径配置好的transform
	 */
	private static Transform createTransform(String id, Transform transform)
	{

		// A new Transform in its own document is built, so the configured one is not modified.
		Transform newTransform = TransformsDocument.Factory.newInstance().addNewTransforms().addNewTransform();
		newTransform.setId(id);

		// 取得源唯一标识
		newTransform.setTargetId(transform.getTargetId());
		newTransform.setSourceId(transform.getSourceId());
		if (transform.getType() != null)
			newTransform.setType(transform.getType());

		// Relative paths get install-directory prefixes: instance files under meta/instance,
		// schemas under meta/metadata and mapping files under transformer/mapping.
		String root = System.getProperty("com.dc.install_path");
		String instancePath = root + File.separator + "meta" + File.separator + "instance" + File.separator;
		String xsdPath = root + File.separator + "meta" + File.separator + "metadata" + File.separator;
		String mappingPath = root + File.separator + "transformer" + File.separator + "mapping" + File.separator;

		// 为transform对象设值
		if (transform.getInstancePath() != null && transform.getInstancePath().length() > 0)
		{
			newTransform.setInstancePath(instancePath + transform.getInstancePath());
		}

		if (transform.getXsdPath() != null && transform.getXsdPath().length() > 0)
		{
			newTransform.setXsdPath(xsdPath + transform.getXsdPath());
		}

		if (transform.getMappingPath() != null && transform.getMappingPath().length() > 0)
		{
			newTransform.setMappingPath(mappingPath + transform.getMappingPath());
		}

		return newTransform;
	}

	/**
	 * 从 transform配置文件取得指定id所对应的所有绝对路径，存入transform返回到list中
	 * 
	 * @return
	 */
	public static List<Transform> getTransformList(TransformsDocument doc, String serviceid)
	{

		// Collects every transform whose id equals serviceid, in document order; an id with no
		// match gives an empty list.
		List<Transform> list = new ArrayList<Transform>();

		Transform[] transformses = doc.getTransforms().getTransformArray();

		if (transformses != null && transformses.length > 0)
		{
			for (Transform transform : transformses)
			{
				if (transform.getId().equals(serviceid))
				{
					Transform newTransform = MappingEngine2.createTransform(serviceid, transform);
					list.add(newTransform);
				}
			}
		}

		return list;
	}

	/**
	 * 从表达式中取得的参数
	 * 
	 * @param express 表达式
	 * @return
	 */
	public static List<String> getParameters(String express)
	{
		// Returns each placeholder's inner text once, in order of first appearance:
		// "${x}*${y}+${x}" gives [x, y].
		List<String> params = new ArrayList<String>(0);
		Matcher m = MappingEngine2.pattern.matcher(express);
		while (m.find())
		{
			String val = m.group();
			val = val.replaceAll(MappingEngine2.regexLeft, "").replaceAll(MappingEngine2.regexRight, "");
			if (!params.contains(val))
				params.add(val);
		}
		return params;
	}
	

	/**
	 * 取得参数的值
	 * 
	 */
	private List<Object> getpathValue(List<String> list, IServiceDataObject sourceSDO) throws Exception {
		List<Object> values = new ArrayList<Object>();
		// Each value is converted by the first rule that fits, checked in order: "42" becomes a
		// Long, "4.2" a Double, "TRUE" or "false" a Boolean, and anything else stays a String.
		for (String xPath : list) {
			String value = (String) getSourceValue(sourceSDO, xPath);
			try {
				long l = Long.parseLong(value);
				values.add(l);
			} catch (NumberFormatException nfe) {
				try {
					double d = Double.parseDouble(value);
					values.add(d);
				} catch (NumberFormatException nfe1) {
					try {
						boolean b = Boolean.parseBoolean(value);
						if ("true".equalsIgnoreCase(value) || "false".equalsIgnoreCase(value))
							values.add(b);
						else
							values.add(value);
					} catch (NumberFormatException nfe2) {
						values.add(value);
					}
				}
			}
		}
		return values;
	}

	/**
	 * Position i in the value list becomes key param(i), matching the keys getMapParam gives the
	 * same positions.
	 */
	private Map<String, Object> getValueParam(List<Object> list) {
		Map<String, Object> map = new HashMap<String, Object>();
		for (int i = 0; i < list.size(); i++)
			map.put(MappingEngine2.paramName + i, list.get(i));
		return map;
	}

	/**
	 * Maps param0, param1, … to the parameter paths in list order, so each generated name pairs
	 * with the value at the same index.
	 */
	private Map<String, String> getMapParam(List<String> list) {
		Map<String, String> map = new HashMap<String, String>();
		for (int i = 0; i < list.size(); i++) {
			map.put(MappingEngine2.paramName + i, list.get(i));
		}
		return map;
	}

	/**
	 * Replaces each whole ${path} placeholder once with ${paramN} of its key, so text inside other
	 * paths is left alone.
	 */
	private String replaceExpress(Map<String, String> map, String express) {
		Iterator<String> ite = map.keySet().iterator();
		while (ite.hasNext()) {
			String key = ite.next();
			String value = map.get(key);
			express = express.replace("${" + value + "}", "${" + key + "}");
		}
		return express;
	}

	private Object getValue(Map<String, Object> map, String express) {
		return EvalTool.eval(map, express);
	}

	/**
	 * Strips the ${...} wrappers to leave bare names: "${param0}+${param1}" becomes
	 * "param0+param1", the form handed to EvalTool.
	 */
	private String getEvalHeader(String express) {
		Matcher m = MappingEngine2.pattern.matcher(express);
		String result = express;
		while (m.find()) {
			String val = m.group();
			val = val.replaceAll(MappingEngine2.regexLeft, "")
					.replaceAll(MappingEngine2.regexRight, "");
			result = result.replaceAll(MappingEngine2.regexLeft + val
					+ MappingEngine2.regexRight, val);
		}
		return result;
	}

	private Object getExpressValue(String express, IServiceDataObject sourceSDO) throws Exception 
	{
		Object retObj = null;
		// A path without "$", or one containing both "$" and ".", is read directly as a source
		// value; only other "$" strings are evaluated as expressions.
		if (express.indexOf("$") < 0 || (express.indexOf("$") >= 0 && express.indexOf(".") >= 0))
		{
			retObj = getSourceValue(sourceSDO, express);
		}
		else
		{
			// Trace for "${a}+${b}": parameters [a, b] become param0 and param1, the expression
			// becomes "param0+param1", the values at a and b are read and converted, and EvalTool
			// evaluates the expression with those bindings.
			List<String> list = MappingEngine2.getParameters(express);
			Map<String, String> map = getMapParam(list);
			String express1 = replaceExpress(map, express);
			System.out.println(express1);
			String express2 = getEvalHeader(express1);
			System.out.println(express2);
			List<Object> valueList = getpathValue(list, sourceSDO);
			Map<String, Object> value = getValueParam(valueList);// 赋值
			retObj = getValue(value, express2);
		}
		
		return retObj;
	}
	
	/*
	 * 获取文件内容
	 */
	public byte[] getFileContent(String filename)
	{
		// A missing file yields null, which getTargetObj passes on to the SDO loader.
		File f = new File(filename);
		if (!f.exists())
			return null;
		else
		{
			FileInputStream fis = null;
			try
			{
				fis = new FileInputStream(f);
				// The buffer is sized to the whole file and filled with a single read call; the
				// stream is closed in the finally block whether or not the read succeeds.
				byte[] ret = new byte[(int) f.length()];

				fis.read(ret);

				return ret;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			finally
			{
				if(fis != null)
				try
				{
					fis.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
				
			}
		}
		return null;
	}

}
