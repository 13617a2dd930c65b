/*
 * Reads a metadata XML document and indexes the elements that carry a metadataid attribute. parse
 * makes two passes over one document: the first records elements outside any array and not marked
 * bevirtual="true" in a map keyed by trimmed id, the second takes each element named array and
 * records its direct children as one map per array, with row label, value source, unique key and
 * array path. Results accumulate in instance fields, so a second parse call adds to the first;
 * MetaDataMerger reads them through the two getters.
 */
package com.dc.esb.monitor.mapping.transfer;

import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

public class MetaDataParser {
	/**
	 * Element and attribute names looked up in the metadata XML.
	 */
	private static final String ARRAY = "array";
	private static final String ROWLABEL = "RowLabel";
	private static final String UNIQUE = "unique";
	private static final String SOURCEVALUE = "value";
	private static final String METADATAID = "metadataid";
	private static final String VIRTUAL = "bevirtual";
	private static final String SDOHEADER = "sdoheader";

	private static final String _ATTR = "attr";
	private static final String _TEXT = "text";
	
	/**
	 * Every id seen by either pass, in encounter order, duplicates included.
	 */
	private List<String> metadataIDs = new ArrayList<String>();
	private Map<String, MetadataInfo> metaInfos = new HashMap<String, MetadataInfo>();
	private List<Map<String,MetadataInfo>> arrayMetaInfos = new ArrayList<Map<String, MetadataInfo>>();
	
	//创建不加载外部实体的SAXReader
	static SAXReader createSAXReader() {
		SAXReader reader = new SAXReader();
		// A feature the parser rejects is only printed; the reader is still returned with the
		// features set so far. MappingTransfer uses the same factory.
		try {
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (SAXException e) {
			e.printStackTrace();
		}
		return reader;
	}
	
	public void parse(Reader reader) throws DocumentException {
		SAXReader sr = createSAXReader();
		Document doc = sr.read(reader);

		recursiveSingleMetadataID(doc);
		recursiveArrayMetadataID(doc);
	}
	
	private void recursiveSingleMetadataID(Document doc) {
		List<Node> allMetadataID = doc.selectNodes("//@" + METADATAID);
		
		for (Node n : allMetadataID) {
			String metadataid = n.getText().trim();
			boolean isSDOHeader = isSDOHeader(n);
			
			metadataIDs.add(metadataid);
			
			// Array members are indexed by the second pass and virtual elements are skipped here;
			// a repeated id overwrites the earlier map entry.
			if(isInArray(n) || isVirtual(n)) continue;//数组和虚拟不在此处理
			
			String fullPath = getFullPath(n);
			
			metaInfos.put(n.getText().trim(), new MetadataInfo(metadataid, "", "", "", fullPath, "", false, isSDOHeader));
		}
	}

	private boolean isSDOHeader(Node n) {
		Node node =  n.getNodeType() == Node.ATTRIBUTE_NODE ? n.getParent() : n;

		//是否为SDO头
		Node headerNode = node.selectSingleNode("@" + SDOHEADER);

		return headerNode == null ? false : "true".equals(headerNode.getText());
	}

	private boolean isVirtual(Node n) {
		if (n.getNodeType() == Node.ATTRIBUTE_NODE) {
			n = n.getParent();
		}

		//是否为虚拟节点
		Node virtualAttr = n.selectSingleNode("@" + VIRTUAL);

		return virtualAttr == null ? false : "true".equals(virtualAttr.getText());
	}

	/**
	 * Builds the element path from the root down, starting at the owning element for an attribute:
	 * metadataid on acct inside root/body gives /root/body/acct. The loop stops before the
	 * document node so the path begins at the root element.
	 */
	private String getFullPath(Node n) {
		StringBuilder sb = new StringBuilder();
		
		Node parent = n.getNodeType() == Node.ATTRIBUTE_NODE ? n.getParent() : n;
		
		while(parent != null) {
			sb.insert(0, parent.getName());
			sb.insert(0, "/");
			
			parent = parent.getParent();
			
			if(parent == null || parent.getNodeType() == Node.DOCUMENT_NODE) break;
		}
		
		return sb.toString();
	}

	/**
	 * Searches the ancestors for an element named array, starting with the attribute's owner
	 * element, so the metadataid of an array element itself also counts as inside an array.
	 */
	private boolean isInArray(Node n) {
		Element parent = null;
		boolean isInArray = false;
		
		while((parent = n.getParent()) != null && parent.getNodeType() == Node.ELEMENT_NODE) {
			if(ARRAY.equals(parent.getQName().getName())) {
				isInArray = true;
				break;
			}
			n = parent;
		}
		
		return isInArray;
	}

	private void recursiveArrayMetadataID(Document doc) {
		List<Node> arrayNodes = new ArrayList<Node>();
		
		arrayNodes = doc.selectNodes("//" + ARRAY);
		
		for (Node n : arrayNodes) {
			Map<String, MetadataInfo> map = zoominArray(n);
			if(map != null) {
				arrayMetaInfos.add(map);
			}
		}
	}

	private Map<String, MetadataInfo> zoominArray(Node n) {
		// Only direct element children are members; nested arrays become separate entries, since
		// the second pass visits every array element.
		List<Node> children = n.selectNodes("*");
		String rowLabel = getRowLabel(n);
		
		boolean isVirtual = isVirtual(n);
		Map<String, MetadataInfo> map = null;
		
		for (Node child : children) {
			// The map is created on the first child, so an array with no element children returns
			// null and is skipped, while one whose children all lack ids yields an empty map.
			if(map == null) {
				map = new HashMap<String, MetadataInfo>();
			}
			
			String fullPath = getFullPath(child);//绝对路径
			String arrayPath = "";//数组路径
			
			if(isVirtual) {
				// For a virtual array the array step is cut out of the member's path and the array
				// path is the part before it: /root/body/array/row gives arrayPath /root/body and
				// fullPath /root/body/row. replace removes every /array occurrence in the path.
				int arrayIndex = fullPath.indexOf("/" + ARRAY);
				
				int nextNode = fullPath.substring(arrayIndex + ("/" + ARRAY).length()).indexOf("/");
				
				if(nextNode == -1) {
					arrayPath = fullPath.substring(0, arrayIndex);
				} else {
					arrayPath = fullPath.substring(0, arrayIndex);
				}
				
				fullPath = fullPath.replace("/" + ARRAY, "");
			} else {
				int arrayIndex = getFullPath(n).length();
				// The array path is the path of this array element itself.
				arrayPath = fullPath.substring(0, arrayIndex);
			}
			
			// Unlike the first pass, array ids are not trimmed.
			String metadataid = getMetadataID(child);
			if(metadataid == null) continue;
			String valueSource = getValueSource(child);
			String unique = getUnique(child);
			boolean isSDOHeader = isSDOHeader(child);

			//加入metadataID集合
			metadataIDs.add(metadataid);
			
			map.put(metadataid, new MetadataInfo(metadataid, rowLabel, valueSource, unique, fullPath, arrayPath, true, isSDOHeader));
		}

		return map;
	}

	private String getUnique(Node child) {
		Node node = child.selectSingleNode("@" + UNIQUE);
		return node == null ? "" : node.getText();
	}

	private String getValueSource(Node child) {
		Node node = child.selectSingleNode("@" + SOURCEVALUE);
		
		return node == null ? _TEXT : node.getText();
	}

	private String getMetadataID(Node child) {
		// Returns null when the direct array child carries no metadataid.
		Node node = child.selectSingleNode("@" + METADATAID);
		return node == null ? null : node.getText();
	}

	private String getRowLabel(Node n) {
		Node label = n.selectSingleNode("@" + ROWLABEL);
		return label == null ? "" : label.getText();
	}
	
	public Map<String, MetadataInfo> getSingleMetaInfo() {
		return metaInfos;
	}

	public List<Map<String,MetadataInfo>> getArrayMetaInfo() {
		return arrayMetaInfos;
	}

	public static void main(String[] args) throws Exception {
		String filename = "E:\\devuser\\sample\\channel_B_service_QueryAccount.xml";
		MetaDataParser parser = new MetaDataParser();
		parser.parse(new InputStreamReader(new FileInputStream(filename)));
		System.out.println(parser.getSingleMetaInfo());
		System.out.println(parser.getArrayMetaInfo());
	}

}
