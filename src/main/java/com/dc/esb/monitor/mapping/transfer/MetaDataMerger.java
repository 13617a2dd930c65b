/*
 * Turns two parsed metadata sets into an SDO mapping XML document. merge builds an empty document,
 * adds one plain mapping per metadataid found in both sides' single values, then one ForEach group
 * per source array whose ids appear in any target array, and saves it pretty-printed.
 * analysisFullPath gives the absolute path of an item and analysisSubPath its path relative to the
 * array, used inside a ForEach. Ids present on only one side produce no mapping.
 */
package com.dc.esb.monitor.mapping.transfer;

import com.dc.esb.sdo.sdomapping.ForEach;
import com.dc.esb.sdo.sdomapping.Mapping;
import com.dc.esb.sdo.sdomapping.Mappings;
import com.dc.esb.sdo.sdomapping.SdoMappings;
import com.dc.esb.sdo.sdomapping.SdoMappingsDocument;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Map;

import org.apache.xmlbeans.XmlOptions;

public class MetaDataMerger {

	public static String merge(MetaDataParser srcParser, MetaDataParser tgtParser) {
		XmlOptions xmlop = new XmlOptions().setSavePrettyPrint().setUseDefaultNamespace();
		//添加单值映射
		SdoMappingsDocument doc = newDocument();
		// Single mappings are added before loop mappings, so they come first in the saved
		// document; within each group the order follows HashMap iteration.
		addSingleMapping(doc, srcParser.getSingleMetaInfo(), tgtParser.getSingleMetaInfo());
		//添加数组映射
		addLoopMapping(doc, srcParser.getArrayMetaInfo(), tgtParser.getArrayMetaInfo());

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			doc.save(baos, xmlop);
		} catch (IOException e) {
			e.printStackTrace();
		}

		// Decodes as UTF-8, the encoding the document is saved in. If saving fails, the result is
		// whatever bytes were written before the failure.
		return new String(baos.toByteArray(), Charset.forName("UTF-8"));
	}
	
	private static void addLoopMapping(SdoMappingsDocument doc, List<Map<String, MetadataInfo>> sourceInfo,
			List<Map<String, MetadataInfo>> targetInfo) {
		
		Mappings mappings = doc.getSdoMappings().getSdoMapping();
		
		// Each source array yields at most one ForEach, created at the first id with a target
		// match, so an array with no matches adds nothing.
		for (Map<String, MetadataInfo> map : sourceInfo) {
			ForEach fe = null;//新建线性数组对应关系
			
			for (String metadataid : map.keySet()) {
				//在目标数组中查找对应的
				MetadataInfo srcInfo = map.get(metadataid);
				MetadataInfo tgtInfo = findTargetInfo(metadataid, targetInfo);
				
				if(tgtInfo != null) {
					//如果目标的找到对应关系，建立线性对应关系
					if (fe == null) {
						fe = mappings.addNewForEach();
						// Loop points come from the first matched pair only. With an empty row
						// label the array path is used, otherwise the full path plus a loopIndex
						// predicate for an attr: label, e.g. /root/array/row with RowLabel
						// attr:idx gives /root/array/row[@idx='loopIndex'].
						String loopPoint = srcInfo.getArrayPath();
						
						if(!"".equals(srcInfo.getRowLabel())) {
							loopPoint = srcInfo.getFullPath();
							if(srcInfo.getRowLabel().startsWith("attr:")) {
								loopPoint += "[@" + srcInfo.getRowLabel().substring(5) + "='loopIndex']";
							}
						}
						fe.setSourceLoopPoint(loopPoint);
						
						loopPoint = tgtInfo.getArrayPath();
						
						if(!"".equals(tgtInfo.getRowLabel())) {
							loopPoint = tgtInfo.getFullPath();
							if(tgtInfo.getRowLabel().startsWith("attr:")) {
								loopPoint += "[@" + tgtInfo.getRowLabel().substring(5) + "='loopIndex']";
							}
						}
						fe.setTargetLoopPoint(loopPoint);
					}

					Mapping mapping = fe.addNewMapping();
					Mapping.SourceXpath spath = mapping.addNewSourceXpath();
					spath.setStringValue(analysisSubPath(srcInfo));
					
					Mapping.TargetXpath tpath = mapping.addNewTargetXpath();
					tpath.setStringValue(analysisSubPath(tgtInfo));
				}
			}
		}
	}
	
	//依据metadataid查找对应的项
	private static MetadataInfo findTargetInfo(String metadataid, List<Map<String, MetadataInfo>> targetInfo) {
		// Target arrays are scanned in list order and the first map holding the id wins, so one
		// source array may be paired with ids from different target arrays.
		for (Map<String, MetadataInfo> map : targetInfo) {
			if(map.containsKey(metadataid)) {
				return map.get(metadataid);
			}
		}
		
		return null;
	}

	private static void addSingleMapping(SdoMappingsDocument doc, Map<String, MetadataInfo> sourceInfo,
			Map<String, MetadataInfo> targetInfo) {
		Mappings mappings = doc.getSdoMappings().getSdoMapping();
		
		//依据源的metadataid在目标中查找，如果目标不包含不做对应关系
		for (String metadataid : sourceInfo.keySet()) {
			if(targetInfo.containsKey(metadataid)) {
				Mapping mapping = mappings.addNewMapping();
				String srcXpath = analysisFullPath(sourceInfo.get(metadataid));
				
				mapping.addNewSourceXpath().setStringValue(srcXpath);
				
				String tgtXpath = analysisFullPath(targetInfo.get(metadataid));
				
				mapping.addNewTargetXpath().setStringValue(tgtXpath);
			}
		}
	}

	private static String analysisFullPath(MetadataInfo metadataInfo) {
		String fullPath = metadataInfo.getFullPath();
		if(metadataInfo.isInArray()) {//如果在数组中
			String unique = metadataInfo.getUnique();
			if(!unique.equals("") && unique.startsWith("attr:")) {
				unique = unique.substring(5);//用属性主键的方式
				fullPath =  new StringBuilder(fullPath).append("[@").append(unique).append("]").toString();
			}

			//值来自元素还是节点
			String valueSource = metadataInfo.getValueSource();
			
			if(!"text".equals(valueSource) && valueSource.startsWith("attr:")) {
				fullPath += "/@" + valueSource.substring(5);
			}
		}
		
		return fullPath;
	}
	
	//用于数组中的相对路径
	private static String analysisSubPath(MetadataInfo metadataInfo) {
		String fullPath = analysisFullPath(metadataInfo);
		String source = metadataInfo.getValueSource();
		// The attribute step from analysisFullPath is added again below, so it is taken off here.
		if(metadataInfo.isInArray() && source.startsWith("attr:")) {
			String attrStep = "/@" + source.substring(5);
			if(fullPath.endsWith(attrStep)) {
				fullPath = fullPath.substring(0, fullPath.length() - attrStep.length());
			}
		}
		
		// Continuing the example, /root/array/row[@key] minus the array path /root/array leaves
		// /row[@key], which gets /@amt or /text() appended below.
		String subPath = fullPath.substring(metadataInfo.getArrayPath().length());
		
		String rowLabel = metadataInfo.getRowLabel();
		
		if("".equals(rowLabel)){
			//如果是按unique取数
			String valueSource = metadataInfo.getValueSource();
			
			//值来自元素还是节点
			if("text".equals(valueSource)) {
				subPath += "/text()";
			} else if(valueSource.startsWith("attr:")) {
				subPath += "/@" + valueSource.substring("attr:".length());
			}	
		} else {
			//按RowLabel取数
			String valueSource = metadataInfo.getValueSource();
			
			//值来自元素还是节点
			if("text".equals(valueSource)) {
				// With a row label only the predicate onward is kept, so the path needs a '[' from
				// an attr: unique; /row[@key] becomes [@key]/text().
				subPath = subPath.substring(subPath.indexOf("["));
				subPath += "/text()";
			} else {
				// Any value source other than text is treated as attr: here and loses its first
				// five characters.
				subPath = subPath.substring(subPath.indexOf("["));
				subPath += "/@" + valueSource.substring("attr:".length());
			}	
		}

		return subPath;
	}

	/**
	 * Both add methods fetch this sdoMapping element, so it has to exist before they run.
	 */
	private static SdoMappingsDocument newDocument() {
		SdoMappingsDocument doc = SdoMappingsDocument.Factory.newInstance();
		SdoMappings sdoMappings = doc.addNewSdoMappings();
		sdoMappings.addNewSdoMapping();
		return doc;
	}

	/**
	 * Reads two sample metadata files from fixed local paths with the platform default charset and
	 * prints the merged mapping.
	 */
	public static void main(String[] args) throws Exception {
		String srcFile = "E:\\devuser\\sample\\channel_B_service_QueryAccount.xml";
		MetaDataParser srcParser = new MetaDataParser();
		srcParser.parse(new InputStreamReader(new FileInputStream(srcFile)));

		String targetFile = "E:\\devuser\\sample\\service_QueryAccount.xml";
		MetaDataParser tgtParser = new MetaDataParser();
		tgtParser.parse(new InputStreamReader(new FileInputStream(targetFile)));

		System.out.println(MetaDataMerger.merge(srcParser, tgtParser));
	}
}
