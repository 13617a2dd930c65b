package com.dc.esb.container.util.file;

import java.io.File;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Merges one XML document into an XML file: a child element that the file already holds (same
 * name and attributes) is merged into that one, any other child is added.
 */
public class XMLMergeUtil {

    /**
     * Merges source into the target file and writes the file back. Answers whether anything was
     * added.
     */
    public static boolean isMerging(File target, InputStream source) throws Exception {
        // The default factory is not namespace aware, so elements are matched by their names as
        // written, prefixes included.
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        Document targetDoc = factory.newDocumentBuilder().parse(target);
        Document sourceDoc;
        // The source stream is closed here even when parsing fails; the caller must not reuse it.
        try {
            sourceDoc = factory.newDocumentBuilder().parse(source);
        } finally {
            source.close();
        }
        boolean merged = merge(targetDoc, targetDoc.getDocumentElement(), sourceDoc.getDocumentElement());
        // The file is rewritten only when an element was added, so a merge that adds nothing
        // leaves it byte for byte as it was.
        if (merged) {
            writeTo(targetDoc, target);
        }
        return merged;
    }

    /**
     * Only elements are merged. Text, comments and attributes of a matching source element are
     * never copied, so the target keeps its own values.
     */
    private static boolean merge(Document doc, Node target, Node source) {
        boolean merged = false;
        NodeList children = source.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);
            if (child.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            DuplicateChildElementObject dup = findDuplicate(target, child);
            if (dup.isNeedDuplicate()) {
                // importNode makes a deep copy owned by the target document; a node of another
                // document cannot be appended directly.
                target.appendChild(doc.importNode(child, true));
                merged = true;
            } else if (merge(doc, dup.getElement(), child)) {
                merged = true;
            }
        }
        return merged;
    }

    /**
     * The first element with the same name and equal attributes is the match; same-named elements
     * with other attributes only set attrDifferent.
     */
    private static DuplicateChildElementObject findDuplicate(Node parent, Node child) {
        DuplicateChildElementObject dup = new DuplicateChildElementObject();
        dup.setSelf(child);
        NodeList nodes = parent.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals(child.getNodeName())) {
                if (sameAttributes(node, child)) {
                    dup.setNeedDuplicate(false);
                    dup.setElement(node);
                    return dup;
                }
                dup.setAttrDifferent(true);
            }
        }
        return dup;
    }

    /**
     * Attribute order does not matter, but count and every value must agree: <q a="1" b="2">
     * matches <q b="2" a="1">, not <q a="1">.
     */
    private static boolean sameAttributes(Node a, Node b) {
        NamedNodeMap attrsA = a.getAttributes();
        NamedNodeMap attrsB = b.getAttributes();
        if (attrsA.getLength() != attrsB.getLength()) {
            return false;
        }
        for (int i = 0; i < attrsA.getLength(); i++) {
            Node attr = attrsA.item(i);
            Node other = attrsB.getNamedItem(attr.getNodeName());
            if (other == null || !other.getNodeValue().equals(attr.getNodeValue())) {
                return false;
            }
        }
        return true;
    }

    public static void writeTo(Document doc, File file) throws Exception {
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        // The file is written in UTF-8 whatever encoding it declared before.
        transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        transformer.transform(new DOMSource(doc), new StreamResult(file));
    }
}
