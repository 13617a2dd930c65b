package com.dc.esb.monitor.mapping.web;

import com.dc.esb.monitor.impls.metadata.MetadataChild;
import com.dc.esb.monitor.impls.metadata.MetadataContainer;
import com.dc.esb.monitor.interfaces.metadata.IMetadataChild;
import com.dc.esb.monitor.interfaces.metadata.IMetadataContainer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The mapping tool's data supplier: asks the console's mapping servlet at the server URL
 * (actionType getAll, getBySelect and getServiceMetadatas) and reads its answers back, the service
 * list as XML and a service's metadata as the JSON tree the servlet writes.
 */
public class DataSupplierImp implements IDataSupplier {

    private String serverURL;

    public void setServerURL(String serverURL) {
        this.serverURL = serverURL;
    }

    public List getAllMappingService() throws EsbException {
        return serviceIds(ask("getAll", null));
    }

    /**
     * The servlet's tree of one service: nodes named "@key" without children are properties of
     * their parent, the others child metadata labelled with their name.
     */
    public IMetadataContainer getMessage(String serviceId) throws EsbException {
        Map<String, String> param = new HashMap<String, String>();
        param.put("servivceIds", serviceId);
        String json = ask("getServiceMetadatas", param);
        try {
            // Only the first entry of "children" is used. A missing or empty array gives null.
            JSONArray services = new JSONObject(json).optJSONArray("children");
            if (services == null || services.length() == 0) {
                return null;
            }
            // Passing true makes the service node a container even when it holds only properties.
            return (IMetadataContainer) toMetadata(services.getJSONObject(0), true);
        } catch (JSONException e) {
            throw new EsbException("服务" + serviceId + "的元数据不能读取", e);
        }
    }

    public Object isExsitMetadataServiceId(String serviceId) throws EsbException {
        Map<String, String> param = new HashMap<String, String>();
        param.put("selectServivceId", serviceId);
        // True only when the answer lists exactly this id; an answer with other ids alone gives
        // false.
        return Boolean.valueOf(serviceIds(ask("getBySelect", param)).contains(serviceId));
    }

    /** A new mapping id must not be taken by a service already there. */
    public boolean IsExsitServiceId(String serviceId) throws EsbException {
        // Fetches the whole list on every call, so each check costs one request.
        return getAllMappingService().contains(serviceId);
    }

    /** The saved mapping's definition (its xpdl), as the mapping servlet's getMapping answers it. */
    public String getMappingStr(String mappingName) throws EsbException {
        Map<String, String> param = new HashMap<String, String>();
        param.put("servivceId", mappingName);
        return ask("getMapping", param);
    }

    /** Posted to the mapping servlet's saveMapping as the esbmapping form field. */
    public Object sendMessage(String id, Map mappings, Object in, Object out) throws EsbException {
        Map<String, String> query = new LinkedHashMap<String, String>();
        query.put("actionType", "saveMapping");
        try {
            // Only the id is URL-encoded here. The mappings and in/out go to MessageHandler
            // untouched.
            query.put("servivceId", URLEncoder.encode(id, "UTF-8"));
            return MessageHandler.sendMappingMessage(serverURL, query, mappings, in, out, true);
        } catch (IOException e) {
            throw new EsbException("数据服务" + serverURL + "不能访问", e);
        }
    }

    private String ask(String actionType, Map<String, String> param) throws EsbException {
        Map<String, String> query = new LinkedHashMap<String, String>();
        query.put("actionType", actionType);
        try {
            if (param != null) {
                for (Map.Entry<String, String> e : param.entrySet()) {
                    // Values are UTF-8 URL-encoded, and keys are sent as they are. A null value
                    // throws NullPointerException from URLEncoder.
                    query.put(e.getKey(), URLEncoder.encode(e.getValue(), "UTF-8"));
                }
            }
            Object content = MessageHandler.getMessage(serverURL, query);
            // Anything but a stream, null included, counts as no answer.
            if (!(content instanceof InputStream)) {
                throw new EsbException("数据服务" + serverURL + "没有应答内容");
            }
            InputStream in = (InputStream) content;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0;) {
                out.write(buf, 0, n);
            }
            in.close();
            // Decoded as UTF-8 whatever charset the server declares.
            return out.toString("UTF-8");
        } catch (IOException e) {
            throw new EsbException("数据服务" + serverURL + "不能访问", e);
        }
    }

    private static List<String> serviceIds(String xml) throws EsbException {
        List<String> ids = new ArrayList<String>();
        try {
            Document doc = new SAXReader().read(new StringReader(xml));
            // Only direct "service" children of the root count. A service without an id attribute
            // adds null to the list.
            for (Object o : doc.getRootElement().elements("service")) {
                ids.add(((Element) o).attributeValue("id"));
            }
        } catch (DocumentException e) {
            throw new EsbException("服务列表不能读取", e);
        }
        return ids;
    }

    /**
     * A node with sub-nodes is a MetadataContainer (the service itself always), one with only
     * properties a MetadataChild, as the console's metadata tree holds them.
     */
    private static IMetadataChild toMetadata(JSONObject node, boolean container) throws JSONException {
        JSONArray children = node.optJSONArray("children");
        // A node becomes a container as soon as one child is not a property. The loop stops at the
        // first such child.
        for (int i = 0; !container && children != null && i < children.length(); i++) {
            container = !isProperty(children.getJSONObject(i));
        }
        IMetadataChild m = container ? new MetadataContainer() : new MetadataChild();
        m.setDataLable(node.optString("name"));
        for (int i = 0; children != null && i < children.length(); i++) {
            JSONObject child = children.getJSONObject(i);
            if (isProperty(child)) {
                // The leading "@" is cut, so "@length" is stored as the property "length".
                m.setProperty(child.optString("name").substring(1), child.optString(" value"));
            } else {
                IMetadataChild sub = toMetadata(child, false);
                // The cast holds, because a node with a non-property child was made a container
                // above.
                sub.setParent((IMetadataContainer) m);
                ((IMetadataContainer) m).addChild(sub);
            }
        }
        return m;
    }

    private static boolean isProperty(JSONObject node) {
        // An "@" node that has a children array, even an empty one, counts as child metadata.
        return node.optString("name").startsWith("@") && node.optJSONArray("children") == null;
    }
}
