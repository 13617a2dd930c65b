/*
 * Serves metadata records over REST under /metadata: it lists service IDs, returns one service's
 * metadata elements with rendered content, deletes services, imports metadata from an uploaded zip
 * and pushes a service's metadata out. Uploads are written into a folder under the deploy path,
 * kept inside it by a canonical-path check, and then routed by extension and content. Zips that
 * SDAImporter recognizes go to it; other zips are read into MetadataDesc entries and imported one
 * at a time through MoreFileImport. getNameList serves both the listing endpoint and the import
 * paths, which pass an empty prefix to get every existing ID.
 */
package com.dc.esb.rest.resource;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.impls.metadata.daoprocess.DBHelper;
import com.dc.esb.monitor.impls.metadata.daoprocess.MetadataElementManager;
import com.dc.esb.monitor.impls.metadata.description.CreateMetadataDesc;
import com.dc.esb.monitor.impls.metadata.description.MetadataDesc;
import com.dc.esb.monitor.impls.metadata.manager.MoreFileImport;
import com.dc.esb.monitor.impls.metadata.parse.FixMetadataParse;
import com.dc.esb.monitor.impls.metadata.parse.WSDLMetadataParse;
import com.dc.esb.monitor.impls.metadata.parse.XMLMetadataParse;
import com.dc.esb.monitor.impls.metadata.parse.XSDMetadataParse;
import com.dc.esb.monitor.impls.service.MetadataManSvc;
import com.dc.esb.monitor.impls.util.MetadataUtil;
import com.dc.esb.monitor.importIDE.metadata.SDAImporter;
import com.dc.esb.monitor.interfaces.metadata.model.IMetadataElement;
import com.dc.esb.monitor.interfaces.metadata.parse.IMetadataParse;
import com.dc.esb.monitor.view.metadataMng.ServiceInfo;
import com.dc.esb.rest.model.MetadataAttr;
import com.dc.esb.rest.model.MetadataModel;
import com.dc.esb.rest.util.FileUpload;
import com.dc.esb.rest.util.Message;
import com.renribex.impls.esb.admin.dbprocess.exception.DBException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.validation.constraints.NotNull;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

import org.glassfish.jersey.media.multipart.FormDataContentDisposition;
import org.glassfish.jersey.media.multipart.FormDataParam;

@Path("/metadata")
public class MetadataResource {
    private static MyLog logger = MyLogHelper.getFactory().getLog(MetadataResource.class);

    /**
     * Built once per resource instance from the com.dc.esb.deploy_path system property; both
     * upload endpoints save into this folder and isInUploadFolder checks paths against it.
     */
    String SERVER_UPLOAD_LOCATION_FOLDER = System.getProperty("com.dc.esb.deploy_path") + File.separator
            + "middleware" + File.separator + "tomcat" + File.separator + "webapps" + File.separator
            + "esbconsole" + File.separator + "upload";


    /**
     * @uri /metadata/getMetadataNameList
     * @params serviceID: 服务名称前缀, 可为空
     * @description 获取服务名称列表
     */
    @GET
    @Path("/getMetadataNameList")
    @Produces(MediaType.TEXT_PLAIN)
    public String getServiceNameList(@QueryParam("serviceID") String serviceID) {
        // Whatever getNameList returns is wrapped as is, including null when the query failed.
        return Message.buildSuccessMessage(getNameList(serviceID));
    }

    private List<String> getNameList(String serviceID) {
        String sql = "";
        // A null or empty prefix selects every service ID.
        if (null == serviceID || serviceID.equals("")) {
            sql = "select service_id from metadata_manager";
        } else {
            // Matches case-insensitively on a prefix, with single quotes doubled inside the
            // literal, so "ab'c" becomes like upper('ab''c%').
            sql = "select service_id from metadata_manager where upper(service_id) like upper('" + serviceID.replace("'", "''") + "%')";
        }
        List<String> serviceList = null;
        DBHelper helper = new DBHelper();
        try {
            serviceList = helper.queryService(sql);
        } catch (DBException e) {
            // The error is only logged, so the method returns null rather than an empty list.
            logger.error(e);
        }


        return serviceList;
    }

    /**
     * @uri /metadata/getMetadata
     * @params serviceID:1234
     * @description 根据服务名称获取元数据
     */
    @GET
    @Path("/getMetadata")
    @Produces(MediaType.TEXT_PLAIN)
    public String getMetadata(@NotNull(message = "[serviceID] param can not be null") @QueryParam("serviceID") String serviceID) {
        MetadataElementManager manager = new MetadataElementManager();
        IMetadataElement[] element = manager.queryMetadataElementFromDB(serviceID);
        MetadataModel model = new MetadataModel();
        List<MetadataAttr> subService = new ArrayList<MetadataAttr>();
        // The ID and sub-service list are set only when at least one element exists; otherwise the
        // reply still holds one model with those fields unset.
        if (element.length > 0) {
            model.setServiceID(serviceID);
            model.setSubService(subService);
        }
        for (int i = 0; i < element.length; i++) {
            IMetadataElement ele = element[i];
            MetadataAttr attr = new MetadataAttr();
            attr.setElemntName(ele.getElementName());
            attr.setElementType(ele.getType());
            attr.setFileType(ele.getDataType());
            // The content is rendered by getContent from the element's data type, so an
            // unrecognized type gives an empty string.
            attr.setContent(getContent(ele.getDataType(), ele));
            subService.add(attr);
        }
        List<MetadataModel> list = new ArrayList<MetadataModel>();
        // The reply is always a one-item list, which keeps the same shape as the listing replies.
        list.add(model);
        return Message.buildSuccessMessage(list);
    }

    /**
     * @uri /metadata/deleteMetadata
     * @params serviceID: 以逗号分隔
     * @description 删除元数据
     */
    @Path("/deleteMetadata")
    @DELETE
    @Produces(MediaType.TEXT_PLAIN)
    public String delete(@NotNull(message = "[serviceID] param can not be null") @QueryParam("serviceID") String serviceID) {
        MetadataElementManager manager = new MetadataElementManager();
        StringBuffer successInfo = new StringBuffer();
        try {
            // IDs are comma-separated and removed in order, so "a,b" removes a and then b and
            // records "[a][b]".
            for (String p : serviceID.split(",")) {
                manager.removeMetadataElementFromDB(p);
                successInfo.append("[" + p + "]");
            }
        } catch (Exception e) {
            // The loop stops at the first failure, and IDs removed before it stay removed.
            return Message.buildExceptionMessage("删除服务异常:" + e);
        }

        return Message.buildSuccessMessage("删除" + successInfo.toString() + "服务成功 ！");
    }

    /**
     * @uri /metadata/addMetadataWithZIP
     * @params file
     * @description 新增元数据
     */
    @POST
    @Path("/addMetadataWithZIP")
    @Consumes("multipart/form-data")
    public String addMetadata(@FormDataParam("file") InputStream fileInputStream,
                              @FormDataParam("file") FormDataContentDisposition contentDispositionHeader) {
        // The client-supplied file name is joined to the upload folder, so it must pass
        // isInUploadFolder before anything is written.
        String filePath = SERVER_UPLOAD_LOCATION_FOLDER + File.separator + contentDispositionHeader.getFileName();
        File dir = new File(SERVER_UPLOAD_LOCATION_FOLDER);
        if (!dir.exists() || !dir.isDirectory()) {
            // mkdir creates only the last folder level, so the parent path under the deploy path
            // must already exist.
            dir.mkdir();
        }
        // Names such as "../x.zip" resolve outside the folder and are rejected before saving.
        if (!isInUploadFolder(filePath)) {
            return Message.buildFieldMessage("无效的文件名!");
        }
        FileUpload.saveFile(fileInputStream, filePath);
        File file = new File(filePath);
        MoreFileImport imp = new MoreFileImport();
        if (null == file || contentDispositionHeader.getFileName() == null || contentDispositionHeader.getFileName().equals("")) {
            return Message.buildFieldMessage("无导入文件！");
        }

        // Only an extension equal to "zip", in any case, is accepted, and getFix takes everything
        // after the first dot, so "a.b.zip" yields "b.zip" and is refused.
        if (getFix(contentDispositionHeader.getFileName()).equalsIgnoreCase("zip")) {
            // The SDAImporter path is told whether the zip contains a /desc.xml entry.
            if (SDAImporter.isMetadataZip(file)) {
                try {
                    new SDAImporter().doImport(file, isNewSGZip(file));
                } catch (Exception e) {
                    logger.error(e, e);
                    return Message.buildExceptionMessage(e);
                }
            } else {
                CreateMetadataDesc metadataDesc = CreateMetadataDesc.getInstance();
                try {
                    MetadataDesc[] descA = metadataDesc.getConfigurations(file);
                    for (MetadataDesc md : descA) {
                        // An ID that already exists aborts the import, but entries earlier in the
                        // same zip have already been imported.
                        if (getNameList("").contains(md.getServiceID())) {
                            return Message.buildFieldMessage("[" + md.getServiceID() + "]" + "已存在 !");
                        }
                        imp.importProcess(md, "", "", "", true);
                        ServiceInfo sinfo = new ServiceInfo();
                        sinfo.setServiceID(md.getServiceID());
                    }
                } catch (Exception e) {
                    logger.error(e, e);
                    return Message.buildFieldMessage("无效的文件格式!");
                }
            }

        } else {
            return Message.buildFieldMessage("不支持的文件格式");
        }
        return Message.buildSuccessMessage("导入成功");
    }

    @GET
    @Path("/broacdcast")
    @Produces(MediaType.TEXT_PLAIN)
    public String broacdcast(@NotNull(message = "[serviceID] param can not be null") @QueryParam("serviceID") String serviceID) {
        MetadataManSvc manSvc=new MetadataManSvc();
        // The push runs only for IDs that MetadataUtil.isSimpleMeta accepts, yet the success reply
        // is returned either way.
        if (MetadataUtil.isSimpleMeta(serviceID))
            manSvc.updateMetadata(serviceID, "", null);

        return Message.buildSuccessMessage("服务" + serviceID + "已下发！\n");
    }
    /**
     * @uri /metadata/addMetadataWithZIPWithoutBound
     * @params file : 服务治理原样导出的文件
     * @description 新增元数据, 已存在的服务先删除后导入并下发
     */
    @POST
    @Path("/addMetadataWithZIPWithoutBound")
    @Consumes("multipart/form-data")
    public String addMetadataWithoutBound(@FormDataParam("file") InputStream fileInputStream,
                                          @FormDataParam("file") FormDataContentDisposition contentDispositionHeader) {
        // Holds the ID of the last entry imported through MoreFileImport and is echoed in the
        // reply; the SDAImporter path leaves it empty.
        String serviceID = "";
        String filePath = SERVER_UPLOAD_LOCATION_FOLDER + File.separator + contentDispositionHeader.getFileName();
        File dir = new File(SERVER_UPLOAD_LOCATION_FOLDER);
        if (!dir.exists() || !dir.isDirectory()) {
            dir.mkdir();
        }
        if (!isInUploadFolder(filePath)) {
            return Message.buildFieldMessage("无效的文件名!");
        }
        FileUpload.saveFile(fileInputStream, filePath);
        File file = new File(filePath);
        MoreFileImport imp = new MoreFileImport();
        if (null == file || contentDispositionHeader.getFileName() == null || contentDispositionHeader.getFileName().equals("")) {
            return Message.buildFieldMessage("无导入文件！");
        }

        if (getFix(contentDispositionHeader.getFileName()).equalsIgnoreCase("zip")) {
            if (SDAImporter.isMetadataZip(file)) {
                try {
                    new SDAImporter().doImport(file, isNewSGZip(file));
                } catch (Exception e) {
                    logger.error(e, e);
                    return Message.buildExceptionMessage(e);
                }
            } else {
                CreateMetadataDesc metadataDesc = CreateMetadataDesc.getInstance();
                try {
                    MetadataDesc[] descA = metadataDesc.getConfigurations(file);
                    for (MetadataDesc md : descA) {
                        // Unlike addMetadataWithZIP, an existing ID is removed first (split on
                        // commas like the delete endpoint) so the import replaces it instead of
                        // being refused.
                        if (getNameList("").contains(md.getServiceID())) {
                            MetadataElementManager manager = new MetadataElementManager();
                            try {
                                for (String p : md.getServiceID().split(",")) {
                                    manager.removeMetadataElementFromDB(p);
                                }
                            } catch (Exception e) {
                                // A failed removal ends the request, and entries from earlier loop
                                // passes stay imported and pushed.
                                return Message.buildExceptionMessage("删除资源服务异常:" + e);
                            }
                        }
                        imp.importProcess(md, "", "", "", true);
                        ServiceInfo sinfo = new ServiceInfo();
                        sinfo.setServiceID(md.getServiceID());
                        serviceID = md.getServiceID();
                        // Each imported entry is pushed right away, under the same isSimpleMeta
                        // condition as the broacdcast endpoint.
                        MetadataManSvc manSvc=new MetadataManSvc();
                        if (MetadataUtil.isSimpleMeta(serviceID))
                            manSvc.updateMetadata(serviceID, "", null);
                    }
                } catch (Exception e) {
                    logger.error(e, e);
                    return Message.buildFieldMessage("无效的文件格式!");
                }
            }

        } else {
            return Message.buildFieldMessage("不支持的文件格式");
        }
        return Message.buildSuccessMessage("导入成功:" + serviceID);
    }

    /**
     * Selects a parser by the data type string, and any type not listed leaves parse null and
     * returns an empty string.
     */
    private String getContent(String exportFileType, IMetadataElement element) {
        String str = "";
        IMetadataParse parse = null;
        if (exportFileType.equals("xml")) {
            parse = new FixMetadataParse();
            str = (String) parse.conversion(element);
        } else if (exportFileType.equals("xml")) {
            parse = new XMLMetadataParse();
            str = (String) parse.conversion(element);
        } else if (exportFileType.equals("xsd")) {
            parse = new XSDMetadataParse();
            str = (String) parse.conversion(element);
        } else if (exportFileType.equals("wsdl")) {
            parse = new WSDLMetadataParse();
            str = (String) parse.conversion(element);
        }
        if (parse != null)
            str = (String) parse.conversion(element);
        return str;
    }

    private String getFix(String fileName) {
        // Takes the text after the first dot, and with no dot indexOf gives -1, so substring(0)
        // returns the whole name: "zip" yields "zip".
        return fileName.substring(fileName.indexOf(".") + 1);
    }

    private boolean isInUploadFolder(String filePath) {
        try {
            // The trailing separator stops a sibling such as upload2 from passing the prefix test.
            String base = new File(SERVER_UPLOAD_LOCATION_FOLDER).getCanonicalPath() + File.separator;
            return new File(filePath).getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            logger.error(e, e);
            // A path that cannot be resolved is treated as outside the folder, so the upload is
            // refused.
            return false;
        }
    }

    /**
     * Scans entries in order and reports true at the first one named "/desc.xml" in any case,
     * including the leading slash; a read error is logged and counts as false.
     */
    public static boolean isNewSGZip(File file) {
        ZipInputStream jis = null;
        boolean b = false;
        try {
            jis = new ZipInputStream(new FileInputStream(file));
            ZipEntry ze = null;
            while ((ze = jis.getNextEntry()) != null) {
                String fileName = ze.getName();
                fileName = fileName.toLowerCase();
                if ("/desc.xml".equalsIgnoreCase(fileName)) {
                    return true;
                }
            }

        } catch (IOException e) {
            if (logger.isErrorEnabled()) {
                logger.error("无效的文件格式", e);
            }

        } finally {
            // The finally block closes the stream on every exit, including the early return from
            // inside the loop.
            if (null != jis) {
                try {
                    jis.close();
                } catch (IOException e) {
                    logger.error("关闭服务治理原结构文件失败", e);
                }
            }
        }
        return b;
    }
}
