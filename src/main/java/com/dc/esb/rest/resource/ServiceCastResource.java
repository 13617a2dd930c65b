/*
 * Stores uploaded cast resource files on disk under the console's castResourceUpload folder,
 * grouped by node and project. A projectlist.properties file there maps each project id to its
 * node id, and the read, add and delete paths use it to find a project's folder. An upload is
 * saved, wrapped in a PublicCfgBean and passed to addPublicResourceByModel. That method copies the
 * file into the project folder, records the project and sends an admin message to the in location.
 * The message carries this console's REST address so the receiver can fetch the file back through
 * getResource. Single-file deletes notify both the out and in locations before removing local
 * files, and isInside checks that request-built paths stay within their base folder.
 */
package com.dc.esb.rest.resource;

import com.dc.esb.ESBNotifyHelper;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.impls.service.GlobalParam;
import com.dc.esb.monitor.impls.util.FileUtil;
import com.dc.esb.monitor.view.Util;
import com.dc.esb.monitor.view.importZipResource.PublicCfgBean;
import com.dc.esb.monitor.view.importZipResource.rollback.PropertiesUtil;
import com.dc.esb.monitor.view.util.FacesUtils;
import com.dc.esb.rest.util.FileUpload;
import com.dc.esb.rest.util.IpAddressUtils;
import com.dc.esb.rest.util.Message;
import com.dc.esb.util.ZipUtil;
import com.dc.messageserver.util.FormatHeaderUtilExt;
import com.renribex.impls.esb.admin.ManagerFactory;
import com.renribex.interfaces.esb.admin.ICompInvoker;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.zip.ZipOutputStream;

import javax.validation.constraints.NotNull;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

import net.sf.json.JSONObject;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.methods.GetMethod;
import org.glassfish.jersey.media.multipart.FormDataContentDisposition;
import org.glassfish.jersey.media.multipart.FormDataParam;

@Path("servicecast")
public class ServiceCastResource {

    /**
     * Field initializers run before this body, so the folder path is already set. mkdir creates
     * only the last level, so the parent folders under the deploy path must already exist.
     */
    public ServiceCastResource() {
        File dir = new File(SERVER_UPLOAD_LOCATION_FOLDER);
        if (!dir.exists() || !dir.isDirectory()) {
            dir.mkdir();
        }
    }

    private static final MyLog log = MyLogHelper.getFactory().getLog(
            ServiceCastResource.class);

    /**
     * Read once when the class loads. It supplies the port in the callback address that doNotify
     * sends.
     */
    private static String tomcat_port = System
            .getProperty("com.dc.esb.tomcat_port");

    /**
     * Built from the com.dc.esb.deploy_path system property. An unset property contributes the
     * text null to the path.
     */
    String SERVER_UPLOAD_LOCATION_FOLDER = System
            .getProperty("com.dc.esb.deploy_path")
            + File.separator
            + "middleware"
            + File.separator
            + "tomcat"
            + File.separator
            + "webapps"
            + File.separator
            + "esbconsole"
            + File.separator
            + "castResourceUpload";

    /**
     * Maps project id to node id. addPublicResourceByModel and the delete methods write it, and
     * getServiceCastResource reads it.
     */
    String PROJECTLISTPATH = SERVER_UPLOAD_LOCATION_FOLDER + File.separator
            + "projectlist.properties";

    /**
     * Returns one stored file, or the whole project folder as a zip, as an in-memory byte stream.
     * Every miss, such as an unknown project, a missing folder or file, or an error, yields an
     * empty stream, except a null name, which yields null.
     */
    @GET
    @Path("getResource")
    @Produces(MediaType.TEXT_PLAIN)
    public InputStream getServiceCastResource(
            @NotNull(message = "[name] param can not be null")
            @QueryParam("name") String name,
            @NotNull(message = "[nodeid] param can not be null")
            @QueryParam("nodeid") String nodeid,
            @QueryParam("filename") String filename) {
        if (name == null) {
            return null;
        }

        Properties p = PropertiesUtil.LoadProjectList(PROJECTLISTPATH);
        if (p == null) {
            return new ByteArrayInputStream(new byte[0]);
        }
        // The caller's nodeid argument is replaced by the node recorded for this project name, so
        // only the project list chooses the folder.
        nodeid = p.getProperty(name);
        if (nodeid == null || nodeid == "") {
            return new ByteArrayInputStream(new byte[0]);
        }
        String pfolderpath = SERVER_UPLOAD_LOCATION_FOLDER + File.separator
                + nodeid + File.separator + name;
        File pFolder = new File(pfolderpath);
        OutputStream zos = null;
        if (pFolder.exists()) {
            try {
                // With a filename, only that file is sent, and only if it exists and its canonical
                // path lies inside the project folder. Otherwise control falls through to the
                // empty stream.
                if (filename != null && (!filename.isEmpty())) {
                    File file = new File(pFolder, filename);
                    if (file.exists() && isInside(pFolder, file)) {
                        return new ByteArrayInputStream(ZipUtil.readFile(file.getAbsolutePath()));
                    }

                } else {
                    // Without a filename, the folder's top-level entries are zipped into name.zip
                    // beside the project folder. For example, project P1 on node N1 gives
                    // N1/P1.zip under the upload folder, and that zip is then read into memory.
                    File ziFile = new File(SERVER_UPLOAD_LOCATION_FOLDER + File.separator
                            + nodeid + File.separator + name + ".zip");
                    zos = new ZipOutputStream(new FileOutputStream(ziFile));
                    File[] files = pFolder.listFiles();
                    if (files != null && files.length > 0) {
                        for (File file : files) {
                            if (log.isDebugEnabled()) {
                                log.debug("保存Cast资源:" + file.getName() + " 到本地");
                            }
                            // Entries are named by the bare file name, so the zip holds no folder
                            // structure.
                            ZipUtil.saveIntoZip(new FileInputStream(file), (ZipOutputStream) zos, file.getName());
                        }

                        // The stream must be finished here, before readFile, so the zip's closing
                        // records are on disk when it is read back.
                        zos.flush();
                        zos.close();

                        return new ByteArrayInputStream(ZipUtil.readFile(ziFile.getAbsolutePath()));
                    } else {
                        return new ByteArrayInputStream(new byte[0]);
                    }
                }
            } catch (Exception e) {
                // The failure is only printed, and the method goes on to return an empty stream.
                e.printStackTrace();
            } finally {
                if (zos != null) {
                    try {
                        zos.flush();
                        zos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        return new ByteArrayInputStream(new byte[0]);
    }

    /**
     * Saves the uploaded file directly in the upload folder under the client's file name. It then
     * builds one PublicCfgBean for the current node and the given project from the saved bytes and
     * hands it on for storage and notification.
     */
    @POST
    @Path("add")
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    public String addServiceCastResource(
            @FormDataParam("file") InputStream fileInputStream,
            @FormDataParam("file") FormDataContentDisposition contentDispositionHeader,
            @NotNull(message = "[projectid] param can not be null")
            @FormDataParam("projectid") String projectid) {

        if (fileInputStream == null) {
            return Message.buildFieldMessage("下发Cast资源为空");
        }

        List<PublicCfgBean> list = new ArrayList<PublicCfgBean>();
        try {
            String filePath = SERVER_UPLOAD_LOCATION_FOLDER + File.separator
                    + contentDispositionHeader.getFileName();
            // The client file name may contain folder steps, so its canonical path must stay under
            // the upload folder or the upload is refused.
            if (!isInside(new File(SERVER_UPLOAD_LOCATION_FOLDER), new File(filePath))) {
                return Message.buildFieldMessage("下发Cast资源文件名不合法");
            }
            File nodeFolder = new File(SERVER_UPLOAD_LOCATION_FOLDER + File.separator
                    + FacesUtils.getCurrentNode());
            // The project id must name a folder inside the current node's folder. For example, P1
            // passes, while ../N2 resolves outside the node folder and is refused.
            if (!isInside(nodeFolder, new File(nodeFolder, projectid))) {
                return Message.buildFieldMessage("下发Cast资源项目标识不合法");
            }
            // The file is saved before the bean is built because the bean's content is read back
            // from this saved copy.
            FileUpload.saveFile(fileInputStream, filePath);

            // The bean gets a 32-character id from a random UUID with its four dashes removed, a
            // path under lib/castRules/, and the extension after the last dot. For example,
            // rules.xml gives xml, and a name without a dot gives an empty extension.
            list.add(new PublicCfgBean(UUID.randomUUID().toString()
                    .replaceAll("-", ""), contentDispositionHeader
                    .getFileName(), "lib/castRules/"
                    + contentDispositionHeader.getFileName(),
                    contentDispositionHeader.getFileName().lastIndexOf('.') < 0 ? "" : contentDispositionHeader.getFileName()
                            .substring(contentDispositionHeader.getFileName().lastIndexOf('.') + 1),
                    input2byte(new FileInputStream(filePath)), new Date(),
                    projectid, FacesUtils.getCurrentNode(), PublicCfgBean.RESOURCE_OWNER_CAST));
        } catch (Exception e2) {
            e2.printStackTrace();
            return Message.buildExceptionMessage("下发Cast资源异常:" + e2.getMessage());
        }

        return addPublicResourceByModel(list);
    }

    /**
     * Copies each bean's content into the folder of the first bean's node and project and adds the
     * project to the list if it is absent. It then notifies for each bean in order and stops at
     * the first notification that returns false.
     */
    public String addPublicResourceByModel(List<PublicCfgBean> list) {
        String opt = "add";

        // An empty list stores and notifies nothing and still reports success.
        if (list != null && list.size() > 0) {
            String projectListPath = SERVER_UPLOAD_LOCATION_FOLDER + File.separator
                    + "projectlist.properties";
            Properties p = PropertiesUtil.LoadProjectList(projectListPath);
            // If the project list cannot be loaded, nothing is stored, but the notification loop
            // below still runs.
            if (p != null) {
                PublicCfgBean bean = list.get(0);
                String pfolderpath = SERVER_UPLOAD_LOCATION_FOLDER + File.separator
                        + bean.getNodeid() + File.separator
                        + bean.getProjectid();
                File pFolder = new File(pfolderpath);
                if (!pFolder.exists()) {
                    pFolder.mkdirs();
                }
                // A project that is already mapped keeps its recorded node, and the properties
                // file is rewritten only when a new project is added.
                if (!p.containsKey(bean.getProjectid())) {
                    p.setProperty(bean.getProjectid(), bean.getNodeid());
                    OutputStream out;
                    try {
                        out = new FileOutputStream(projectListPath);
                        p.store(out, "add " + bean.getProjectid());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // Every bean is written into the first bean's folder, so the list must share one
                // node and project.
                for (PublicCfgBean cfg : list) {
                    String pfilepath = pfolderpath + File.separator + cfg.getName();
                    FileUpload.saveFile(cfg.getContent(), pfilepath);
                }
            }
        }

        boolean flag = true;
        for (PublicCfgBean cfg : list) {
            try {
                // A SocketException is printed and the loop moves to the next bean. A false result
                // ends the method with a failure naming that bean.
                flag = doNotify(cfg, opt);
                if (!flag) {
                    return Message.buildFieldMessage("Cast资源:" + cfg.getName() + "下发失败");
                }
            } catch (SocketException e) {
                e.printStackTrace();
            }
        }

        return Message.buildSuccessMessage("Cast资源下发成功");
    }

    /**
     * Removes one named file of a project. It sends a delete admin message to the out location and
     * then to the in location, and deletes the local copy only when both calls succeed.
     */
    @DELETE
    @Path("remvoe")
    @Produces(MediaType.TEXT_PLAIN)
    public String deleteServiceCastByPid(
            @NotNull(message = "[projectid] param can not be null") @QueryParam("projectid") String projectid,
            @NotNull(message = "[name] param can not be null") @QueryParam("name") String name) {
        try {
            String opt = "delete";
            Properties head = createHeader(projectid, "UpdateServiceCastInvoker", opt);
            // MXSD_DISTINCT_TO selects the receiving location, and the out location is told first.
            head.setProperty("MXSD_DISTINCT_TO", GlobalParam.getInstance().getCurOutLoc());
            head.setProperty("MXSD_FILENAME", name);

            Map<String, String> prop = new HashMap<String, String>();
            prop.put("MXSD_FILENAME", name);
            prop.put("BODY", projectid);
            // Both results start as SUCCESS, so only a failure reply or a thrown exception,
            // tracked by notified, can fail the check below.
            byte[] result = ICompInvoker.SUCCESS;
            byte[] result1 = ICompInvoker.SUCCESS;
            boolean notified = true;
            try {
                result = ManagerFactory.getManager().process(FormatHeaderUtilExt.getInstance().map2bytes(prop), head);
            } catch (Exception e) {
                e.printStackTrace();
                notified = false;
            }

            try {
                // The same header object is reused with its target switched to the in location.
                // This second send runs even when the first one threw.
                head.setProperty("MXSD_DISTINCT_TO", GlobalParam.getInstance().getCurInLoc());
                result1 = ManagerFactory.getManager().process(FormatHeaderUtilExt.getInstance().map2bytes(prop), head);

            } catch (Exception e) {
                e.printStackTrace();
                notified = false;
            }

            boolean flag = true;
            if (notified && ESBNotifyHelper.isSuccess(result)
                    && ESBNotifyHelper.isSuccess(result1)) {
                log.debug(GlobalParam.getInstance().getCurOutLoc() + " 通知成功");
                log.debug(GlobalParam.getInstance().getCurInLoc() + " 通知成功");
                flag = true;
            } else {
                flag = false;
                log.debug(GlobalParam.getInstance().getCurOutLoc() + " 通知失败");
            }
            if (flag) {
                Properties p = PropertiesUtil.LoadProjectList(PROJECTLISTPATH);
                String nodeid = p.getProperty(projectid);
                // A project missing from the list counts as success, with nothing to delete.
                if (nodeid == null) {
                    return Message.buildSuccessMessage("卸载Cast资源成功");
                }
                File file = new File(SERVER_UPLOAD_LOCATION_FOLDER + File.separator + nodeid
                        + File.separator + projectid + File.separator + name);
                // The canonical check keeps the request's projectid and name from reaching outside
                // the upload folder. A file that does not exist is not an error.
                if (file.exists() && isInside(new File(SERVER_UPLOAD_LOCATION_FOLDER), file)) {
                    FileUtil.deleteAll(file);
                }

                return Message.buildSuccessMessage("卸载Cast资源成功");
            } else {
                return Message.buildFieldMessage("卸载Cast资源失败");
            }
        } catch (Exception e) {
            e.printStackTrace();
            log.error("卸载Cast资源异常：[" + projectid + "]" + e.getMessage());
            return Message.buildExceptionMessage("卸载Cast资源异常:" + e.getMessage());
        }
    }

    /**
     * Removes a whole node folder. Each subfolder name is dropped from the project list and the
     * list is saved before the folder tree is deleted. No admin messages are sent on this path.
     */
    public String deleteServiceCast(String nodeid) {
        File interfacesFile = new File(SERVER_UPLOAD_LOCATION_FOLDER + File.separator
                + nodeid);
        boolean flag = true;
        if (interfacesFile.exists()) {
            try {
                if (interfacesFile.isDirectory()) {
                    // The subfolder names are project ids, so removing them clears their mappings.
                    String[] projectlist = interfacesFile.list();
                    if (projectlist != null && projectlist.length > 0) {
                        Properties p = PropertiesUtil
                                .LoadProjectList(PROJECTLISTPATH);
                        for (String projectid : projectlist) {
                            p.remove(projectid);
                        }
                        OutputStream out = new FileOutputStream(
                                PROJECTLISTPATH);
                        p.store(out, "delete");
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                log.error("卸载Cast资源异常：" + e.getMessage());
                return Message.buildExceptionMessage("卸载Cast资源异常:" + e.getMessage());
            }
            // The reply follows the result of FileUtil.deleteAll. A node folder that does not
            // exist counts as already removed.
            flag = FileUtil.deleteAll(interfacesFile);
            if (flag) {
                return Message.buildSuccessMessage("卸载Cast资源成功");
            } else {
                return Message.buildFieldMessage("卸载Cast资源失败");
            }
        } else {
            return Message.buildSuccessMessage("卸载Cast资源成功");
        }
    }

    /**
     * Removes a whole project by running deleteServiceCastByPid for each file in its folder. When
     * flag ends as success, the folder is deleted and the project's mapping is removed and saved.
     */
    @SuppressWarnings("resource")
    public String deleteServiceCastByProject(String projectid) {
        Properties p = PropertiesUtil.LoadProjectList(PROJECTLISTPATH);
        // For an unmapped project, nodeid is null and the path uses the text null as its node
        // folder.
        String nodeid = p.getProperty(projectid);
        File interfacesFile = new File(SERVER_UPLOAD_LOCATION_FOLDER + File.separator
                + nodeid + File.separator + projectid);
        boolean flag = true;
        if (interfacesFile.exists()) {
            try {
                if (interfacesFile.isDirectory()) {
                    String[] names = interfacesFile.list();
                    if (names != null && names.length > 0) {
                        for (String name : names) {
                            String result = deleteServiceCastByPid(
                                    projectid, name);
                            // flag keeps only the result of the last file listed, and an empty
                            // folder leaves it true.
                            flag = isSuccess(result);
                        }
                    }
                }
                if (flag) {
                    FileUtil.deleteAll(interfacesFile);
                    // On success the folder, the mapping and the saved list change together. A
                    // thrown error returns an exception message instead.
                    p.remove(projectid);
                    OutputStream out = new FileOutputStream(
                            PROJECTLISTPATH);
                    p.store(out, "delete");
                }
            } catch (Exception e) {
                e.printStackTrace();
                log.error("卸载Cast资源异常：" + e.getMessage());
                return Message.buildExceptionMessage("卸载Cast资源异常:" + e.getMessage());
            }
            if (flag) {
                return Message.buildSuccessMessage("卸载Cast资源成功");
            }
            return Message.buildFieldMessage("卸载Cast资源失败");
        } else {
            return Message.buildSuccessMessage("卸载Cast资源成功");
        }
    }

    /**
     * Sends an add or delete admin message for one bean to the in location. The message carries
     * this console's REST base address and the getResource path so the receiver can fetch the
     * file, and the method returns true only when the reply passes ESBNotifyHelper.isSuccess.
     */
    private boolean doNotify(PublicCfgBean bean, String opt) throws SocketException {
        Properties head = createHeader(bean.getProjectid(), "UpdateServiceCastInvoker",
                opt);
        byte[] result = ICompInvoker.SUCCESS;
        head.setProperty("MXSD_DISTINCT_TO", GlobalParam.getInstance().getCurInLoc());
        head.setProperty("MXSD_FILENAME", bean.getName());

        // If the local IP cannot be found, prop stays empty and the message is still sent without
        // a body.
        String ip = null;
        Map<String, String> prop = new HashMap<String, String>();
        try {
            ip = IpAddressUtils.getIp();
            // The base address joins the local IP, the tomcat_port property and the console's REST
            // root. An unset port appears as the text null.
            prop.put("CONSOLE_REST_ADDRESS", "http" + "://" + ip + ":" + tomcat_port
                    + "/esbconsole/rest/");
            prop.put("CONSOLE_REST_RESOURCE", "servicecast/getResource");
            prop.put("BODY", bean.getProjectid());
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
        try {
            result = ManagerFactory.getManager().process(FormatHeaderUtilExt.getInstance().map2bytes(prop), head);
        } catch (Exception e) {
            e.printStackTrace();
            log.debug(GlobalParam.getInstance().getCurOutLoc() + " 通知失败");
            return false;
        }
        if (ESBNotifyHelper.isSuccess(result)) {
            log.debug(GlobalParam.getInstance().getCurOutLoc() + " 通知成功");
            return true;
        }
        log.debug(GlobalParam.getInstance().getCurOutLoc() + " 通知失败");
        return false;
    }

    /**
     * Compares canonical paths, which resolve dot-dot steps and, where present, symbolic links.
     * The trailing separator stops a sibling such as upload2 from matching a base named upload.
     * The base folder itself does not count as inside.
     */
    private static boolean isInside(File base, File file) throws IOException {
        String basePath = base.getCanonicalPath();
        if (!basePath.endsWith(File.separator)) {
            basePath = basePath + File.separator;
        }
        return file.getCanonicalPath().startsWith(basePath);
    }

    /**
     * Builds the admin header used by every cast notification. Callers add the target location and
     * the file name afterwards.
     */
    private Properties createHeader(String projectId, String subType, String opt) {
        Properties prop = new Properties();
        prop.setProperty("MXSD_MSG_TYPE", "ADMIN_MESSAGE");
        prop.setProperty("MXSD_ADMIN_SUB_TYPE", subType);
        prop.setProperty("MXSD_PROJECT", projectId);
        prop.setProperty("MXSD_OPERATION", opt);
        return prop;
    }

    /**
     * Reads the stream to its end in 1 KB chunks and returns all the bytes. It does not close the
     * input stream, so the caller owns it.
     */
    public byte[] input2byte(InputStream inStream) throws Exception {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] bs = new byte[1024];
        int len = -1;

        while ((len = inStream.read(bs)) != -1) {
            bos.write(bs, 0, len);
        }
        byte[] b = bos.toByteArray();
        bos.close();
        return b;
    }

    /**
     * Parses a Message reply as JSON and is true only when its status field equals success. A
     * result that Util.isNull rejects gives false.
     */
    public boolean isSuccess(String result) {
        if (Util.isNull(result) || Util.isNull(JSONObject.fromObject(result))) {
            return false;
        }
        return JSONObject.fromObject(result).get("status").toString()
                .equals("success");
    }

    /**
     * Fetches a public resource with an HTTP GET using name=Test and prints the length of the
     * response body. None of the REST endpoints here call it.
     */
    public static void main(String[] args) {
        String url = "http://203.0.113.10:8081/esbconsole/rest/publicResource/getPublicResource";

        try {
            HttpClient client = new HttpClient();
            GetMethod getMethod = new GetMethod(url);
            NameValuePair nvp = new NameValuePair();
            nvp.setName("name");
            nvp.setValue("Test");
            getMethod.setQueryString(new NameValuePair[] { nvp });
            client.executeMethod(getMethod);
            
            byte[] ins = getMethod.getResponseBody();
            
            System.out.println(ins.length);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
