/*
 * Derives mapping items from one service's response SDO tree to another service's request SDO tree
 * by pairing elements that carry the same metadataid attribute. Each service's metadata XML is
 * read, and every element with a metadataid is indexed by its path from sdoroot. Paths are cut
 * into segments that end at array ancestors, which are marked "[]". A target path with no array
 * ancestor yields one plain item. A deeper path yields foreach items with the leaf nested inside,
 * and findItem plus the added map let leaves under the same arrays share one foreach item.
 */
package com.dc.esb.container.proxyservice;

import com.dc.esb.mapping.newmapping.ForeachMappintItem;
import com.dc.esb.mapping.newmapping.MappingItem;
import com.renribex.impls.esb.ESBConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

/**
 *  自动映射
 *
 **/
public class AutoMapping {

    public static List<MappingItem> createTargetSDOFromServiceIdNew(String serviceId, String nextServiceId) {
        Document sourcedoc = getServiceMatedata(serviceId);										//原服务元数据document
        Document targetdoc = getServiceMatedata(nextServiceId);									//目标服务元数据document

        // The XPath is relative to the document, so the root element must be named after the
        // service id, with response/sdoroot beneath it; the target side uses request/sdoroot.
        Element response = (Element) sourcedoc.selectSingleNode(serviceId + "/response/sdoroot");              //原服务SDO树
        Element request = (Element) targetdoc.selectSingleNode(nextServiceId + "/request/sdoroot");            //目标服务SDO树

        // Both maps go from metadataid to path; the loop below walks the target ids in HashMap
        // order, so the order of the returned items does not follow the XML.
        Map<String, String> response_metadataid_path = getMetadataIdPath(response, false);         //服务原SDO树metadataid及路径
        Map<String, String> rquest_metadataid_path = getMetadataIdPath(request, false);            //服务目标SDO树metadataid及路径

        List<MappingItem> mappings = new ArrayList<MappingItem>();
        Map<String, String> added = new HashMap<String, String>();
        //遍历目标SDO树
        for (String mid : rquest_metadataid_path.keySet()) {
            //判断是否源SDO树节点metadataid是否在目标SDO树中存在
            if (response_metadataid_path.containsKey(mid)) {
                String targetpath = rquest_metadataid_path.get(mid);
                String[] targetpaths = targetpath.split("/");
                List<String> targetps = new ArrayList<String>();
                StringBuffer targetsb = new StringBuffer();
                // Index 0 is skipped because the path starts with "/", which makes the first split
                // element empty. A segment ends after each "[]" element or at the last element,
                // e.g. "/sdoroot/list[]/item" becomes ["/sdoroot/list[]", "/item"].
                for (int k = 1; k < targetpaths.length; k++) {
                    targetsb.append("/").append(targetpaths[k]);
                    if (targetpaths[k].indexOf("[]") > 0) {
                        targetps.add(targetsb.toString());
                        targetsb = new StringBuffer();
                    } else if (k == targetpaths.length - 1) {
                        targetps.add(targetsb.toString());
                    }
                }

                String sourcepath = response_metadataid_path.get(mid);
                String[] sourcepaths = sourcepath.split("/");
                List<String> sourceps = new ArrayList<String>();
                StringBuffer sourcesb = new StringBuffer();
                for (int k = 1; k < sourcepaths.length; k++) {
                    sourcesb.append("/").append(sourcepaths[k]);
                    if (sourcepaths[k].indexOf("[]") > 0) {
                        sourceps.add(sourcesb.toString());
                        sourcesb = new StringBuffer();
                    } else if (k == sourcepaths.length - 1) {
                        sourceps.add(sourcesb.toString());
                    }
                }

                // With no array ancestor on the target side, one plain item maps the first source
                // segment to the whole target path.
                if (targetps.size() == 1) {
                    mappings.add(new MappingItem(sourceps.get(0), targetps.get(0)));
                    added.put(sourcepath, targetpath);
                } else {
                    MappingItem preItem = null;
                    StringBuffer sourceSubPaths = new StringBuffer();
                    StringBuffer targetSubPaths = new StringBuffer();
                    // Source segments are read by the target's segment index, so the source path
                    // must have at least as many segments as the target.
                    for (int p = 0; p < targetps.size(); p++) {
                        String sourcestr = sourceps.get(p);
                        String targetstr = targetps.get(p);
                        MappingItem item = null;
                        boolean isForeach = false;
                        // An array segment loses its "[]", e.g. "/sdoroot/list[]" becomes
                        // "/sdoroot/list", and becomes a foreach item.
                        if (targetstr.indexOf("[]") > 0) {
                            sourcestr = sourcestr.substring(0, sourcestr.indexOf("["));
                            targetstr = targetstr.substring(0, targetstr.indexOf("["));
                            isForeach = true;
                        }
                        sourceSubPaths.append(sourcestr);
                        targetSubPaths.append(targetstr);
                        // Keys join the full path with the sub-path built so far, e.g.
                        // "/sdoroot/list[]/item_/sdoroot/list" for the first segment and
                        // "/sdoroot/list[]/item_/sdoroot/list/item" for the second, so each key
                        // belongs to one leaf path and level.
                        String sourceSubKey = sourcepath + "_" + sourceSubPaths.toString();
                        String targetSubKey = targetpath + "_" + targetSubPaths.toString();
                        // A match with unrecorded keys becomes the parent for the next segment,
                        // which is how a second leaf under the same array joins the existing
                        // foreach item instead of creating another.
                        MappingItem fItem = findItem(mappings, added, sourcestr, targetstr, sourceSubKey, targetSubKey);
                        if (fItem != null) {
                            preItem = fItem;
                        } else {
                            if (isForeach) {
                                item = new ForeachMappintItem(sourcestr, targetstr);
                            } else {
                                item = new MappingItem(sourcestr, targetstr);
                            }
                            // Only the first segment goes into the top-level list; a later item is
                            // attached only when the previous item is a foreach item.
                            if (p == 0) {
                                mappings.add(item);
                            } else {
                                if (preItem instanceof ForeachMappintItem) {
                                    ((ForeachMappintItem) preItem).addMapping(item);
                                }
                            }
                            preItem = item;
                        }
                        // Keys are recorded whether the item was new or reused, so findItem will
                        // not return a match for this sourceSubKey again.
                        added.put(sourceSubKey, targetSubKey);
                    }
                }
                sourceps.clear();
                targetps.clear();
            }
        }
        added.clear();
        return mappings;
    }

    /**
     * An item qualifies only when both of its paths match and, at the same time, sourceSubKey is
     * not yet a key of added and targetSubKey not yet one of its values; null when nothing
     * qualifies.
     */
    private static MappingItem findItem(List<MappingItem> mappings, Map<String, String> added, String sourcestr, String targetstr, String sourceSubKey, String targetSubKey) {
        for (MappingItem item : mappings) {
            if (item.getSourcePath().equals(sourcestr) && item.getTargetPath().equals(targetstr)) {
                if (!added.containsKey(sourceSubKey) && !added.containsValue(targetSubKey)) {
                    return item;
                }
            }
            if (item instanceof ForeachMappintItem) {
                ForeachMappintItem forItem = (ForeachMappintItem) item;
                if (forItem.size() > 0) {
                    // The search goes into each non-empty foreach item it meets and returns the
                    // first match found.
                    MappingItem found = findItem(forItem.getMappings(), added, sourcestr, targetstr, sourceSubKey, targetSubKey);
                    if (found != null) {
                        return found;
                    }
                }
            }
        }
        return null;
    }

    private static String convertPath(String response_path, int j) {
        StringBuffer sp = new StringBuffer();
        sp.append(response_path.substring(0, response_path.indexOf("]")));
        sp.append(j);
        sp.append(response_path.substring(response_path.indexOf("]") + 1));
        return sp.toString();
    }

    private static Map<String, String> getMetadataIdPath(Element element, boolean isprint) {
        Map<String, String> result = new HashMap<String, String>();
        // Every descendant with a metadataid attribute, at any depth, is indexed; if two share an
        // id, the one later in document order keeps its path.
        List children = element.selectNodes("descendant::*[@metadataid]");
        for (int i = 0; i < children.size(); i++) {
            Element e = (Element) children.get(i);
            String elementPath = getElementPath(e);
            result.put(e.attributeValue("metadataid"), elementPath);
            if (isprint)
                System.out.println(e.attributeValue("metadataid") + "----->" + elementPath);
        }
        return result;
    }

    /**
     * 生成从sdoroot开始的元素路径，带type属性的上级节点加[]
     */
    private static String getElementPath(Element element) {
        String rs = "/" + element.getName();
        // Walks up until an sdoroot element is reached, so the element needs one as an ancestor;
        // the element itself never gets "[]", only ancestors with a type attribute do, e.g.
        // "/sdoroot/list[]/item".
        while (!"sdoroot".equals(element.getName())) {
            element = element.getParent();
            String temp = "/" + element.getName();
            if (element.attribute("type") != null) {
                temp += "[]";
            }
            rs = temp + rs;
        }
        return rs;
    }

    /**
     * 获取服务SDO树document
     */
    private static Document getServiceMatedata(String serviceId) {
        SAXReader sreader = new SAXReader();
        //禁用外部实体
        try {
            // Turning off external general and parameter entities stops the parser from pulling in
            // outside content named in the file; if a feature is rejected, the error is printed
            // and parsing still goes ahead.
            sreader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            sreader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (SAXException e) {
            e.printStackTrace();
        }
        try {

            String path = ESBConfig.getConfig().getInstallRoot() + File.separator + "metadata" + File.separator + "service_" + serviceId + ".xml";
            InputStreamReader reader = new InputStreamReader(new FileInputStream(path));
            Document doc = sreader.read(reader);
            reader.close();
            return doc;

        } catch (DocumentException e) {
            e.printStackTrace();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // A missing, unreadable or malformed file is printed and yields null.
        return null;
    }

    public static void main(String... args) {
        List<MappingItem> mappings = createTargetSDOFromServiceIdNew("POC_CombQuery", "POC_CombQuery111");
        System.out.println(mappings.size());
    }

}
