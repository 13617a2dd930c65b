/*
 * Removes empty elements from a dom4j document in place, by recursive descent from the root. main
 * runs this on a sample file and pretty-prints the result to standard output.
 */
package com.dc.esb.container.databinding.dom4j;

import java.io.File;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;

public class Dom4jFormatter {
	public static void clearEmtptyElem(Document doc) {
		Element root = doc.getRootElement();
		zoominElement(root);
	}

	/**
	 * A leaf element with blank text is detached and then its parent is checked again, so a parent
	 * left childless and blank is removed too. Child elements with no content and empty text are
	 * detached the same way. The root's parent is null, and the null check stops the recursion
	 * there.
	 */
	private static void zoominElement(Node node) {
		if (node != null && node.getNodeType() == Node.ELEMENT_NODE) {
			List<Node> list = node.selectNodes("*");

			// 只物理删除空白节点
			if (list.size() == 0) {
				String text = node.getText();
				if (text.trim().length() == 0) {
					Node par = node.getParent();
					node.detach();
					zoominElement(par);
				}
			}

			// 物理和逻辑都删除空白节点
			for (Node n : list) {
				if (n.hasContent()) {
					zoominElement(n);
				} else {
					if (n.getText().equals("")) {
						Node par = n.getParent();
						n.detach();
						if (par != null) {
							zoominElement(par);
						}
					}
				}
			}
		}
	}

	public static void main(String[] args) throws Exception {
		String file = "E:\\someuser\\sample\\demo.xml";
		Document doc = new SAXReader().read(new File(file));
		clearEmtptyElem(doc);
		OutputFormat format = OutputFormat.createPrettyPrint();
		XMLWriter writer = new XMLWriter(System.out, format);
		writer.write(doc);
		writer.flush();
	}
}
