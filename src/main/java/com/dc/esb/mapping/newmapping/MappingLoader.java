/*
 * Reads an XML mapping definition and registers its items in MappingManager under the definition's
 * serviceId. LoadFromStream parses the document and hands the sdoMapping element to subInvoke.
 * subInvoke turns each mapping child into a MappingItem and each for-each child into a
 * ForeachMappintItem, whose own items are built by recursing into that element. Every path first
 * goes through process, which keeps only the part after the last request or response segment.
 * Inside a for-each, paths are then made relative to that for-each's loop points.
 */
package com.dc.esb.mapping.newmapping;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.junit.Test;

public class MappingLoader {

    /**
     * Element and attribute names of the mapping XML, looked up by name in LoadFromStream and
     * subInvoke.
     */
    private static String sdoMappings = "sdoMappings";
    private static String sdoMapping = "sdoMapping";
    private static String serviceId = "serviceId";
    private static String mappingType = "mappingType";
    private static String sourceIds = "sourceIds";
    private static String targetIds = "targetIds";
    private static String for_each = "for-each";
    private static String sourceLoopPoint = "sourceLoopPoint";
    private static String targetLoopPoint = "targetLoopPoint";
    private static String index = "index";
    private static String inout = "inout";
    private static String mapping = "mapping";
    private static String id = "id";
    private static String sourcePath = "sourcePath";
    private static String targetPath = "targetPath";

    public void LoadFromStream(InputStream is) throws Exception {
        // InputStreamReader without a charset uses the platform default, so the stream must be
        // encoded in it.
        LoadFromStream(new InputStreamReader(is));
    }

    public void LoadFromString(String config) throws Exception {
        LoadFromStream(new StringReader(config));
    }

    public void LoadFromStream(Reader reader) throws Exception {
        if (reader == null) {
            throw new NullPointerException("reader is null");
        }

        SAXReader sreader = new SAXReader();
        // External general and parameter entities and external DTD loading are switched off before
        // the document is read.
        sreader.setFeature("http://xml.org/sax/features/external-general-entities", false);
        sreader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        sreader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        Document doc = sreader.read(reader);

        // Only the first sdoMapping child of the root is read. When there is none, nothing is
        // registered and no error is raised. Loading the same serviceId again replaces the earlier
        // list.
        Element sdomapping = doc.getRootElement().element(sdoMapping);
        if (sdomapping != null) {
            String mappingserviceId = sdomapping.attributeValue(serviceId);
            List<MappingItem> mappings = subInvoke(null, sdomapping);
            MappingManager.addMappingService(mappingserviceId, mappings);
        }
    }

    /**
     * parent is null at the top level; otherwise it is the for-each item built from sdomapping.
     * Plain mappings are added before for-each items, so within one level every atom precedes
     * every loop in the returned list.
     */
    public List<MappingItem> subInvoke(ForeachMappintItem parent, Element sdomapping) {
        List<MappingItem> mappings = new ArrayList<MappingItem>();
        List<Element> items = sdomapping.elements(mapping);
        int size = items.size();
        for (int i = 0; i < size; i++) {
            Element iteme = items.get(i);
            String sourcepath = process(iteme.elementText(sourcePath).trim());
            String targetpath = process(iteme.elementText(targetPath).trim());
            MappingItem item = null;
            if (parent == null) {
                item = new MappingItem(sourcepath, targetpath);
            } else {
                // Here sdomapping is the enclosing for-each element, so its loop points are the
                // prefix to drop. For example, loop point /sdoroot/a and source /sdoroot/a/A give
                // /A.
                String parentSpath = process(sdomapping.attributeValue(sourceLoopPoint).trim());
                String parentTpath = process(sdomapping.attributeValue(targetLoopPoint).trim());
                // replace removes every literal occurrence of the loop point, not only a leading
                // prefix.
                sourcepath = sourcepath.replace(parentSpath, "");
                targetpath = targetpath.replace(parentTpath, "");
                item = new MappingItem(sourcepath, targetpath);
            }
            mappings.add(item);
        }

        List<Element> itemseach = sdomapping.elements(for_each);
        int eachsize = itemseach.size();
        for (int i = 0; i < eachsize; i++) {
            Element iteme = itemseach.get(i);
            String sourcepath = process(iteme.attributeValue(sourceLoopPoint).trim());
            String targetpath = process(iteme.attributeValue(targetLoopPoint).trim());
            ForeachMappintItem item = null;
            if (parent == null) {
                item = new ForeachMappintItem(sourcepath, targetpath);
            } else {
                String parentSpath = process(sdomapping.attributeValue(sourceLoopPoint).trim());
                String parentTpath = process(sdomapping.attributeValue(targetLoopPoint).trim());
                sourcepath = sourcepath.replace(parentSpath, "");
                targetpath = targetpath.replace(parentTpath, "");
                item = new ForeachMappintItem(sourcepath, targetpath);
            }
            mappings.add(item);
            // The item is added to the list before its children exist. The recursion then passes
            // the item as parent and the for-each element itself as the level to read.
            item.setMappings(subInvoke(item, iteme));
        }

        return mappings;
    }

    // Strips everything up to and including the last "request" (or else "response") segment.
    private String process(String path) {
        if (path != null) {
            String request = "request";
            String response = "response";
            int index = lastSegmentIndex(path, request);

            // A match at position 0 does not count, because only an index above zero cuts the
            // path. On the test input
            // metadataRoot/FundProduct/request/FundProduct/request/sdoroot/BankAcc, the last
            // request is chosen, giving /sdoroot/BankAcc.
            if (index > 0) {
                path = path.substring(index + request.length());
            } else {
                index = lastSegmentIndex(path, response);
                if (index > 0) {
                    path = path.substring(index + response.length());

                }
            }
            return path;
        }
        return "";
    }

    /**
     * Steps back through earlier occurrences until one is followed by '/' or ends the string. Only
     * the following character is checked, so xrequest/ also matches. Returns -1 when none
     * qualifies, as for x/requests/y.
     */
    private int lastSegmentIndex(String path, String name) {
        int index = path.lastIndexOf(name);
        while (index > 0 && index + name.length() < path.length()
                && path.charAt(index + name.length()) != '/') {
            index = path.lastIndexOf(name, index - 1);
        }
        return index;
    }

    @Test
    public void testprocess() {
        System.out.println(process("metadataRoot/FundProduct/request/FundProduct/request/sdoroot/BankAcc"));
    }
}
