/*
 * Handles HTTP calls from a designer client by dispatching on the "method" request parameter to
 * template, mapping, bean and metadata lookups. It always answers with an XML envelope,
 * message/type/content, where type is "0" on success and "1" after any caught exception. The
 * content is usually the Base64 encoding of a Java-serialized object or of template text, so the
 * client must decode and deserialize it to match each method. Helpers such as serialize and
 * getMappingServiceId run inside doPost; the encoder, template, transformer and query-handler
 * fields are instance state used by every request the servlet handles.
 */
package com.zalneno.dcflexwork.teststudio.esb;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.impls.DBProcessHelper;
import com.dc.esb.monitor.impls.floweditor.TemplateImpl;
import com.dc.esb.monitor.impls.metadata.MetadataContainer;
import com.dc.esb.monitor.impls.metadata.MetadataQueryHandler;
import com.dc.esb.monitor.impls.service.ServiceUtil;
import com.dc.esb.monitor.impls.service.TransformerSvc;
import com.dc.esb.monitor.interfaces.ITemplate;
import com.dc.esb.monitor.interfaces.metadata.IMetadataContainer;
import com.dc.esb.monitor.interfaces.metadata.IMetadataQueryHandler;
import com.dc.esb.monitor.interfaces.metadata.IMetadataService;
import com.zalneno.dcflexwork.common.ConfigFileReader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.dom4j.Document;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;

import com.zalneno.dcflexwork.teststudio.esb.util.MyBASE64Decoder;
import com.zalneno.dcflexwork.teststudio.esb.util.MyBASE64Encoder;

@SuppressWarnings("deprecation")
public class DataService extends HttpServlet {
    /**
     * Read once at class load and used for request decoding, payload decoding, text encoding and
     * the response content type, so client and server must agree on it.
     */
    private static final String DEFAULT_CHARSET = ConfigFileReader
            .getDefaultCharset();
    private static MyLog log = MyLogHelper
            .getFactory().getLog(DataService.class);
    /**
     * xml内容类型
     */
    public static final String CONTENT_TYPE_XML = "text/xml;charset="
            + DEFAULT_CHARSET;
    /**
     * Separates the parts of template and mapping payloads; String.split treats it as a regex, and
     * it contains no special regex characters, so it matches literally.
     */
    public static final String FILESEPRATOR = "@------------------------@";
    private MyBASE64Encoder encoder = new MyBASE64Encoder();
    private MyBASE64Decoder decoder = new MyBASE64Decoder();
    /**
     * Template backend for the create, update, XPDL lookup and bean-listing methods below.
     */
    private ITemplate it = new TemplateImpl();

    /**
     * Supplies mapping templates for getMappingTemplate.
     */
    private TransformerSvc trans = new TransformerSvc();

    private IMetadataService imService = null;
    /**
     * Metadata lookups for getMessage, the service-id checks and the metadata views.
     */
    private IMetadataQueryHandler handler = new MetadataQueryHandler();

    /**
     * GET is handled exactly like POST, so every method can also be called with query parameters.
     */
    public void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        doPost(request, response);
    }

    /**
     * Each method literal is distinct, so at most one branch below runs; an unknown or missing
     * method leaves the content empty with type "0".
     */
    public void doPost(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        // Must run before the first getParameter call, or parameters are decoded with the
        // container default charset.
        request.setCharacterEncoding(DEFAULT_CHARSET);
        String method = request.getParameter("method");
        String resMessage = "";
        // Envelope is built up front so the error path only has to change the type text and the
        // content.
        Document dom = DocumentFactory.getInstance().createDocument();
        Element root = dom.addElement("message");
        Element typeel = root.addElement("type");
        root.addElement("content");
        typeel.addText("0");
        // Held outside the try so the finally block can close whichever body stream a branch
        // opened.
        InputStream is = null;
        ByteArrayOutputStream bo = null;
        try {
            // The designer's supplier reads both in this message: the serialized list of mapping
            // service ids, and a list holding the service's metadata.
            if ("getMappingServiceId".equalsIgnoreCase(method)) {
                resMessage = encoder.encode(serialize(getMappingServiceId()));
            }
            if ("getMessage".equalsIgnoreCase(method)) {
                List ls = new ArrayList();
                // Wraps the single queried service in a list before serializing, so the client
                // always deserializes a List.
                ls.add(handler.queryService(request.getParameter("id")));
                resMessage = encoder.encode(serialize(ls));
            }
            if ("createTemplate".equalsIgnoreCase(method)
                    || "updateTemplate".equalsIgnoreCase(method)) {
                String id = request.getParameter("id");
                // Decoded again here, so ids sent double-encoded by the client arrive as plain
                // text.
                id = new String(URLDecoder.decode(id, DEFAULT_CHARSET));
                String filestring = request.getParameter("esbsession");
                // Payload comes from the esbsession parameter when present; if it is missing or
                // shorter than 5 characters, the raw request body is read and URL-decoded instead.
                if (filestring == null || filestring.trim().length() < 5) {
                    byte[] bt = new byte[1024];
                    is = request.getInputStream();
                    bo = new ByteArrayOutputStream();
                    int t = -1;
                    while ((t = is.read(bt)) != -1) {
                        bo.write(bt, 0, t);
                    }
                    filestring = new String(bo.toByteArray(), DEFAULT_CHARSET);
                    // URLDecoder turns '+' into spaces and %xx sequences into characters of
                    // DEFAULT_CHARSET.
                    filestring = new String(URLDecoder.decode(filestring,
                            DEFAULT_CHARSET));
                    // drop the "esbsession=" prefix of the raw body
                    filestring = filestring.substring(11);
                }
                // Restores literal '&' characters that the sender wrote as "#andtag#".
                filestring = filestring.replaceAll("#andtag#", "&");
                // Expected layout is workflow template, ESB template, a ';'-list of entries, and
                // optionally a ';'-list of key=value variables; fewer than three parts throws
                // ArrayIndexOutOfBoundsException, which the outer catch reports as type "1".
                String[] tt = filestring.split(FILESEPRATOR);
                String wftemplate = tt[0];
                String esbtemplate = tt[1];
                String alltoinfo = tt[2];
                String varinfo = "";
                if (tt.length > 3) {
                    varinfo = tt[3];
                }
                List ls = new ArrayList();
                // Blank entries are dropped, so "a;;b;" yields the list [a, b].
                String[] temp = alltoinfo.split(";");
                for (int i = 0; i < temp.length; i++) {
                    if (temp[i] != null && temp[i].trim().length() > 0) {
                        ls.add(temp[i]);
                    }
                }
                String[] v = varinfo.split(";");
                Properties prop = new Properties();
                for (int i = 0; i < v.length; i++) {
                    if (v[i] != null && v[i].trim().length() > 0) {
                        // Key is the text before the first '=', value the rest or "" when '=' ends
                        // the entry; "x=1;y=" gives x=1 and y="". An entry with no '=' makes
                        // substring(0, -1) throw, failing the whole request.
                        prop.setProperty(v[i].substring(0, v[i].indexOf("=")),
                                v[i].indexOf("=") < v[i].length() - 1 ? v[i].substring(v[i].indexOf("=") + 1)
                                        : "");
                    }
                }
                if ("createTemplate".equalsIgnoreCase(method)) {
                    id = createTemplate(id, wftemplate, esbtemplate, ls, prop);
                } else {
                    updateTemplate(id, wftemplate, esbtemplate, ls, prop);
                }
                // Plain text, not Base64, unlike the lookup methods.
                resMessage = method + " 执行成功： " + id;
            }
            if ("getTemplate".equalsIgnoreCase(method)) {
                String id = request.getParameter("id");
                // XPDL config text encoded with DEFAULT_CHARSET before Base64.
                resMessage = encoder.encode(getTemplate(id).toString()
                        .getBytes(DEFAULT_CHARSET));
            }
            if ("getMappingTemplate".equalsIgnoreCase(method)) {
                String id = request.getParameter("id");
                // Here getBytes() uses the platform default charset, not DEFAULT_CHARSET.
                resMessage = encoder.encode(getMappingTemplate(id).toString()
                        .getBytes());
            }
            if ("getRegService".equalsIgnoreCase(method)) {
                List ls = (List) getRegService();
                bo = new ByteArrayOutputStream();
                ObjectOutputStream oos = new ObjectOutputStream(bo);
                // Closing oos in finally flushes its buffered bytes into bo; closing a
                // ByteArrayOutputStream has no effect, so bo.toByteArray below still returns the
                // full serialized list.
                try {
                    oos.writeObject(ls);
                } catch (RuntimeException e) {
                    throw e;
                } finally {
                    if (bo != null) {
                        bo.close();
                    }
                    if (oos != null) {
                        oos.close();
                    }
                }
                resMessage = encoder.encode(bo.toByteArray());
            }
            // Same serialize-and-encode pattern as getRegService, applied to the bean names.
            if ("getBeans".equalsIgnoreCase(method)) {
                List ls = (List) getBeans();
                bo = new ByteArrayOutputStream();
                ObjectOutputStream oos = new ObjectOutputStream(bo);
                try {
                    oos.writeObject(ls);
                } catch (RuntimeException e) {
                    throw e;
                } finally {
                    if (bo != null) {
                        bo.close();
                    }
                    if (oos != null) {
                        oos.close();
                    }
                }
                resMessage = encoder.encode(bo.toByteArray());
            }
            // Same pattern for the process bean names.
            if ("getProcessBeans".equalsIgnoreCase(method)) {
                List ls = (List) getProcessBeans();
                bo = new ByteArrayOutputStream();
                ObjectOutputStream oos = new ObjectOutputStream(bo);
                try {
                    oos.writeObject(ls);
                } catch (RuntimeException e) {
                    throw e;
                } finally {
                    if (bo != null) {
                        bo.close();
                    }
                    if (oos != null) {
                        oos.close();
                    }
                }
                resMessage = encoder.encode(bo.toByteArray());
            }
            if ("getIsExsitServiceId".equalsIgnoreCase(method)) {
                String serviceId = request.getParameter("id");
                // Client receives a serialized Boolean.
                Boolean boo = (Boolean) isExsitServiceId(serviceId);
                bo = new ByteArrayOutputStream();
                ObjectOutputStream oos = new ObjectOutputStream(bo);
                try {
                    oos.writeObject(boo);
                } catch (RuntimeException e) {
                    throw e;
                } finally {
                    if (bo != null) {
                        bo.close();
                    }
                    if (oos != null) {
                        oos.close();
                    }
                }
                resMessage = encoder.encode(bo.toByteArray());
            }
            if ("isExsitMetadataServiceId".equalsIgnoreCase(method)) {
                String serviceId = request.getParameter("id");
                // Result may be a Boolean or the String "state" (see isExsitMetadataServiceId), so
                // the client must check the type after deserializing.
                Object boo = isExsitMetadataServiceId(serviceId);
                bo = new ByteArrayOutputStream();
                ObjectOutputStream oos = new ObjectOutputStream(bo);
                try {
                    oos.writeObject(boo);
                } catch (RuntimeException e) {
                    throw e;
                } finally {
                    if (bo != null) {
                        bo.close();
                    }
                    if (oos != null) {
                        oos.close();
                    }
                }
                resMessage = encoder.encode(bo.toByteArray());
            }
            // On success the content stays empty; only the type "0" confirms the call.
            if ("sendMessage".equalsIgnoreCase(method)) {
                String id = request.getParameter("id");
                String filestring = request.getParameter("esbmapping");
                HashMap map = new HashMap();
                // Same parameter-or-raw-body fallback as the template branch, but here '#andtag#'
                // is restored only on the body path.
                if (filestring == null || filestring.trim().length() < 5) {
                    byte[] bt = new byte[1024];
                    is = request.getInputStream();
                    bo = new ByteArrayOutputStream();
                    int t = -1;
                    while ((t = is.read(bt)) != -1) {
                        bo.write(bt, 0, t);
                    }
                    filestring = new String(bo.toByteArray(), DEFAULT_CHARSET);
                    filestring = URLDecoder.decode(filestring, DEFAULT_CHARSET);
                    filestring = filestring.replaceAll("#andtag#", "&");
                }
                // Entries are separated by "@@@@@" and each holds key, FILESEPRATOR, value; for
                // example "k1@------------------------@v1@@@@@k2@------------------------@v2" maps
                // k1 to v1 and k2 to v2.
                String[] param = filestring.split("@@@@@");
                for (int i = 0; i < param.length; i++) {
                    String[] content = param[i].split(FILESEPRATOR);
                    // An entry without the separator throws ArrayIndexOutOfBoundsException; a
                    // repeated key keeps its last value.
                    map.put(content[0], content[1]);
                }
                creatMappingProxy(id, map);
            }
            if ("sendMappingMessage".equalsIgnoreCase(method)) {
                String id = request.getParameter("id");
                String filestring = request.getParameter("esbmapping");
                HashMap map = new HashMap();
                if (filestring == null || filestring.trim().length() < 5) {
                    byte[] bt = new byte[1024];
                    is = request.getInputStream();
                    bo = new ByteArrayOutputStream();
                    int t = -1;
                    while ((t = is.read(bt)) != -1) {
                        bo.write(bt, 0, t);
                    }
                    // Raw body bytes are decoded with the platform default charset here, unlike
                    // the sendMessage branch.
                    filestring = new String(bo.toByteArray());
                    filestring = URLDecoder.decode(filestring, DEFAULT_CHARSET);
                    filestring = filestring.replaceAll("#andtag#", "&");
                }
                String[] param = filestring.split("@@@@@");
                for (int i = 0; i < param.length; i++) {
                    String[] content = param[i].split(FILESEPRATOR);
                    map.put(content[0], content[1]);
                }
                creatMapping(id, map);
            }

        } catch (Exception e1) {
            // Any failure in a branch, including parse errors in the payloads, ends up here.
            e1.printStackTrace();
            // Type "1" tells the client the content holds an error text, not a result.
            typeel.setText("1");
            resMessage = e1.getMessage();
            // String.valueOf turns a null exception message into "null", so getBytes never fails
            // on it.
            resMessage = encoder.encode(String.valueOf(e1.getMessage()).getBytes(
                    DEFAULT_CHARSET));
        } finally {
            // Branches that opened the body stream rely on this to close it on both success and
            // failure.
            if (bo != null) {
                bo.close();
            }
            if (is != null) {
                is.close();
            }
        }
        try {
            // Written after the try, so the client gets an envelope even when a branch failed.
            root.element("content").setText(resMessage);
            response.setContentType(CONTENT_TYPE_XML);
            PrintWriter out = response.getWriter();
            out.println(dom.asXML());
            out.flush();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Closing oos before toByteArray flushes its block buffer; reading bo first could return a
     * truncated stream.
     */
    private static byte[] serialize(Object o) throws IOException {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        ObjectOutputStream oos = new ObjectOutputStream(bo);
        oos.writeObject(o);
        oos.close();
        return bo.toByteArray();
    }

    /**
     * Returns the key set of the template backend's bean map as a list; a null map gives an empty
     * list, never null.
     */
    private Object getBeans() {

        Map map = it.getBeans();
        if (map == null) {
            return new ArrayList();
        }
        List ls = new ArrayList();
        Iterator itretor = map.keySet().iterator();
        while (itretor.hasNext()) {
            // Keys are cast to String, so a non-String key throws ClassCastException.
            ls.add((String) itretor.next());
        }
        return ls;
    }


    /**
     * Same as getBeans but over the process bean map.
     */
    private Object getProcessBeans() {
        Map map = it.getProcessBeans();
        if (map == null) {
            return new ArrayList();
        }
        List ls = new ArrayList();
        Iterator itretor = map.keySet().iterator();
        while (itretor.hasNext()) {
            ls.add((String) itretor.next());
        }
        return ls;
    }

    /**
     * Result is cast to List and serialized by doPost, so it must be a serializable List.
     */
    private Object getRegService() {
        return ServiceUtil.getProxyServices();
    }

    /**
     * doPost calls toString on the result, so a null config throws and is reported as type "1".
     */
    private Object getTemplate(String id) {
        return it.getXpdlConfig(id);
    }

    /**
     * Like getTemplate, a null result fails in doPost's toString call.
     */
    private Object getMappingTemplate(String id) {

        return trans.getMappingTemplate(id);
    }

    /**
     * Logs the id and proxy template only when info logging is on, then delegates the update to
     * the template backend.
     */
    private void updateTemplate(String id, String template, String esbtemplate,
                                List other, Properties prop) throws Exception {
        if (log.isInfoEnabled()) {
            log.info("更新代理服务模版: " + id);
            log.info("Proxy Template:\n" + esbtemplate);
        }
        it.updateConfig(id, template, esbtemplate, other, prop);
    }

    /**
     * Returns the id unchanged; doPost puts it in the success message.
     */
    private String createTemplate(String id, String wftemplate,
                                  String esbtemplate, List other, Properties prop) throws Exception {
        if (log.isInfoEnabled()) {
            log.info("创建代理服务模版: " + id);
            log.info("Proxy Template:\n" + esbtemplate);
        }
        it.createConfig(id, wftemplate, esbtemplate, other, prop);
        return id;
    }

    @SuppressWarnings("unused")
    private void creatMappingProxy(String id, Map mapInfo) {
        Iterator iterator = mapInfo.keySet().iterator();
        while (iterator.hasNext()) {
            String serviceId = (String) iterator.next();
            String param = (String) mapInfo.get(serviceId);
            // Key is read as serviceName@targetId@serviceType; fewer than three '@' parts throws
            // ArrayIndexOutOfBoundsException.
            String[] name = serviceId.split("@");
            String[] container = param.split("###");
            String targetId = name[1];
            String serviceName = name[0];
            String mapping = container[0];
            String serviceType = name[2];
        }
    }

    /**
     * Keys are read as serviceName@targetId@sourceService@transformType@serviceType and values as
     * mapping###xpdl.
     */
    @SuppressWarnings("unused")
    private void creatMapping(String id, Map mapInfo) {
        Iterator iterator = mapInfo.keySet().iterator();
        while (iterator.hasNext()) {
            String serviceId = (String) iterator.next();
            String param = (String) mapInfo.get(serviceId);
            // A key with fewer than five '@' parts, or a value without "###", throws
            // ArrayIndexOutOfBoundsException.
            String[] name = serviceId.split("@");
            String[] container = param.split("###");

            String targetId = name[1];
            String serviceName = name[0];
            String mapping = container[0];
            String xpdl = container[1];
            String sourceService = name[2];
            String transformType = name[3];
            String serviceType = name[4];
        }
    }

    /**
     * Wraps the boolean result of DBProcessHelper.hasExist for the given service id.
     */
    private Object isExsitServiceId(String serviceId) {
        Boolean isExsit = new Boolean(false);

        isExsit = new Boolean(DBProcessHelper.hasExist("serviceid", serviceId,
                "mapping"));
        return isExsit;
    }

    /**
     * Returns Boolean false if the query returns null, the String "state" if its state is not
     * "success", Boolean true on the first child whose serviceid equals the argument, and false
     * otherwise.
     */
    private Object isExsitMetadataServiceId(String serviceId) {
        Boolean isExsit = new Boolean(false);

        IMetadataContainer container = handler.queryServiceNames();
        String state = null;
        if (container == null) {
            return isExsit;
        }
        state = container.getProperty("state");
        // Gives the caller a different type than Boolean, which doPost serializes unchanged.
        if (!state.equals("success")) {
            return new String("state");
        }
        List list = container.getChild();
        if (list != null) {
            // Linear scan; a null serviceId throws NullPointerException once a child exists.
            for (int i = 0; i < list.size(); i++) {
                container = (IMetadataContainer) list.get(i);
                if (serviceId.equals(container.getProperty("serviceid"))) {
                    return new Boolean(true);
                }
            }
        }
        return isExsit;

    }

    /**
     * Writes the ids from getMappingServiceId as bare XML, one service element per id, not wrapped
     * in the message envelope.
     */
    private void doGetMetadataServiceName(HttpServletRequest request,
                                          HttpServletResponse response) {
        StringBuffer buffer = new StringBuffer();
        List list = (List) getMappingServiceId();
        buffer.append("<services>");
        for (Object obj : list) {
            String serviceid = (String) obj;
            // Ids are concatenated into the attribute as they are, without escaping.
            buffer.append("<service serviceid=\"" + serviceid + "\"/>");
        }
        buffer.append("</services>");
        try {
            response.setContentType(CONTENT_TYPE_XML);
            PrintWriter out = response.getWriter();
            out.println(buffer);
            out.flush();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a JSON object named "root" whose children are the toJson output of each id in the
     * comma-separated metadataIds parameter.
     */
    private void doGetMetadata(HttpServletRequest request,
                               HttpServletResponse response) {
        String serviceIds = request.getParameter("metadataIds") == null ? ""
                : request.getParameter("metadataIds");
        // A missing parameter becomes "", and split gives [""], which the loop skips, so the
        // children array is empty.
        String[] metaDataList = serviceIds.split(",");

        StringBuffer result = new StringBuffer();
        int i = 0;
        result.append("{ \"name\" : \"root\", \" value\" : \"\"");
        result.append(", \"children\" :[");
        for (String metadataId : metaDataList) {
            // Empty items are skipped, so "a,,b" yields two children.
            if (!metadataId.equals("")) {
                i++;
                // Cast assumes the handler returns a MetadataContainer; another type throws
                // ClassCastException.
                MetadataContainer service = (MetadataContainer) handler
                        .queryService(metadataId);
                result.append(service.toJson());
                result.append(",");
            }
        }
        // strip the trailing comma after the last child
        if (i > 0) {
            StringBuffer temp = new StringBuffer();
            temp.append(result.substring(0, result.length() - 1));
            result = temp;
        }
        result.append("]");
        result.append("}");
        try {
            response.setContentType("text/html;charset=" + DEFAULT_CHARSET);
            PrintWriter out = response.getWriter();
            out.println(result);
            out.flush();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Collects the trimmed, non-blank serviceid of each child of the service-name query; an empty
     * list is returned when the query is null or its state is not "success".
     */
    private Object getMappingServiceId() {

        List list = new ArrayList();
        IMetadataContainer container = handler.queryServiceNames();
        String state = null;
        if (container == null) {
            return list;
        }
        state = container.getProperty("state");
        if (!state.equals("success")) {
            return list;
        }
        List listServiceId = container.getChild();
        if (listServiceId != null) {
            for (int i = 0; i < listServiceId.size(); i++) {
                container = (IMetadataContainer) listServiceId.get(i);
                // Children with a null or blank serviceid are skipped.
                if (container.getProperty("serviceid") != null
                        && !container.getProperty("serviceid").trim()
                        .equals("")) {
                    list.add(container.getProperty("serviceid").trim());
                }
            }
        }
        return list;
    }


}
