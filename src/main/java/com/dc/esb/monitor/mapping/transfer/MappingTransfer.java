/*
 * Builds a mapping configuration from a source and a target metadata XML string. createConfig
 * first narrows one side to its request or response part, then looks for type="fix" on the request
 * or response of either side: if found, FixTransfer parses the pair, otherwise both sides go
 * through MetaDataParser and MetaDataMerger. Parse errors are printed rather than thrown, so
 * callers get unchanged input, a merge of whatever parsed, or null.
 */
package com.dc.esb.monitor.mapping.transfer;

import com.dc.esb.monitor.mapping.transfer.fix.FixTransfer;

import java.io.StringReader;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.Node;

public class MappingTransfer {
	
	/**
	 * Parses the source first and returns true without reading the target when the source already
	 * has a fix type; a DocumentException from either parse yields false.
	 */
	private static boolean isFixTransfer(String source, String target) {
		boolean isFixTransfer = false;
		
		try {
			if (isFixTransfer = hasFixAttr(MetaDataParser.createSAXReader().read(new StringReader(source)))) {
				return isFixTransfer;
			} else {
				return hasFixAttr(MetaDataParser.createSAXReader().read(new StringReader(target)));	
			}
		} catch (DocumentException e) {
			e.printStackTrace();
		}		
		
		return isFixTransfer;
	}
	
	/**
	 * Only the first request type attribute, then the first response type attribute, in document
	 * order are compared; a later request with type="fix" after one with another type is not seen.
	 */
	private static boolean hasFixAttr(Document doc) {
		Node n = doc.selectSingleNode("//request/@type");
		
		if(n != null && n.getText().equals("fix")) {
			return true;
		} else {
			n = doc.selectSingleNode("//response/@type");
			
			if(n != null && n.getText().equals("fix")) {
				return true;
			}
		}
		
		return false;
	}

	public static String createConfig(String source, String target) {
		String[] str = checkServiceMetaData(source, target);
		source = str[0];
		target = str[1];
		
		// Runs on the narrowed strings, so the fix check sees the extracted request or response
		// fragment rather than the whole service document.
		boolean isFixTransfer = isFixTransfer(source, target);
		
		if (isFixTransfer) {
	        try {
				return new FixTransfer().parse(source, target);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			MetaDataParser srcParser = new MetaDataParser();
			MetaDataParser tgtParser = new MetaDataParser();
			try {
				srcParser.parse(new StringReader(source));
				tgtParser.parse(new StringReader(target));
				
			} catch (DocumentException e) {
				e.printStackTrace();
			}
			
			return MetaDataMerger.merge(srcParser, tgtParser);
		}
		
		// Reached only when FixTransfer throws.
		return null;
	}

	/**
	 * 对应关系诊断时，从服务的元数据中取请求或应答部分
	 * 通道到服务时依据源的fromtype判断，服务到通道时依据目标的totype判断
	 * @param source
	 * @param target
	 */
	private static String[] checkServiceMetaData(String source, String target) {
		String[] strs = new String[] { source, target };
		
		try {
			Document srcDoc = MetaDataParser.createSAXReader().read(new StringReader(source));
			Element srcRoot = srcDoc.getRootElement();

			Document tgtDoc = MetaDataParser.createSAXReader().read(new StringReader(target));
			Element tgtRoot = tgtDoc.getRootElement();

			boolean srcIsService = false, getRequest = false;

			// A from attribute on the source root selects the branch that narrows the target;
			// otherwise the source is narrowed and the target root's totype decides. Example:
			// fromtype="channel" keeps the source and replaces the target with the XML of its
			// first request element.
			if (srcRoot.selectSingleNode("@from") != null) {
				srcIsService = false;
			} else {
				srcIsService = true;
			}

			if(!srcIsService) {//从通道往服务查看对应关系
				Node fromTypeNode = srcRoot.selectSingleNode("@fromtype");
				
				if("channel".equals(fromTypeNode.getText())) {//从通道到服务
					getRequest = true;
				} else {//从服务（应答）到通道
					getRequest = false;
				}
				
				if(getRequest) {
					strs[0] = source;
					strs[1] = tgtRoot.selectSingleNode("//request").asXML();
				} else {
					strs[0] = source;
					strs[1] = tgtRoot.selectSingleNode("//response").asXML();
				}
			} else {//从服务往通道查看对应关系
				Node fromTypeNode = tgtRoot.selectSingleNode("@totype");
				
				if("channel".equals(fromTypeNode.getText())) {//从服务到通道
					getRequest = false;
				} else {//从通道返回到服务
					getRequest = true;
				}
				
				if(getRequest) {
					strs[0] = srcRoot.selectSingleNode("//request").asXML();
					strs[1] = target;
				} else {
					strs[0] = srcRoot.selectSingleNode("//response").asXML();
					strs[1] = target;
				}
			}
			
		} catch (DocumentException e) {
			// Both parses come before either slot is replaced, so a parse failure returns the two
			// original strings.
			e.printStackTrace();
		}
		
		return strs;
	}
}
