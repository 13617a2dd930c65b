/*
 * Copies an uploaded metadata archive into the console's upload folder and imports it into the
 * metadata store, reporting each outcome as a Message string. Both addWsdl overloads take the same
 * path: save the input under its file name, reject an empty name, and accept only names whose
 * suffix is "zip". A zip that SDAImporter recognises goes to SDAImporter.doImport. Any other zip
 * is read into MetadataDesc entries, and each entry replaces an existing service with the same ID,
 * is imported with MoreFileImport, and, when it is simple metadata, is refreshed through
 * MetadataManSvc. The stream overload also updates WSDL records for simple metadata, and errors
 * raised while saving the upload propagate to the caller.
 */
package com.dc.esb.monitor.view.importModule.container;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.impls.metadata.daoprocess.DBHelper;
import com.dc.esb.monitor.impls.metadata.daoprocess.MetadataElementManager;
import com.dc.esb.monitor.impls.metadata.description.CreateMetadataDesc;
import com.dc.esb.monitor.impls.metadata.description.MetadataDesc;
import com.dc.esb.monitor.impls.metadata.manager.MoreFileImport;
import com.dc.esb.monitor.impls.service.MetadataManSvc;
import com.dc.esb.monitor.impls.util.MetadataUtil;
import com.dc.esb.monitor.importIDE.metadata.SDAImporter;
import com.dc.esb.monitor.view.metadataMng.ServiceInfo;
import com.dc.esb.monitor.view.wsdlMng.WSDLImportMng;
import com.dc.esb.rest.util.FileUpload;
import com.dc.esb.rest.util.Message;
import com.renribex.impls.esb.admin.dbprocess.exception.DBException;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.List;

public class AddMetadataWithZIPWithoutBound {
    private static MyLog logger = MyLogHelper.getFactory().getLog(AddMetadataWithZIPWithoutBound.class);
    /**
     * The path is built when the instance is created, from the com.dc.esb.deploy_path system
     * property plus the esbconsole webapp's upload subfolder.
     */
    String SERVER_UPLOAD_LOCATION_FOLDER = System.getProperty("com.dc.esb.deploy_path") + File.separator + "middleware" +
            File.separator + "tomcat" + File.separator + "webapps" + File.separator + "esbconsole" + File.separator + "upload";

    /**
     * The returned success message carries the last service ID imported from descriptor
     * configurations, or an empty ID when the zip went through SDAImporter.
     */
    public String addWsdl(File f) throws Exception {
        String serviceID = "";
        String filePath = SERVER_UPLOAD_LOCATION_FOLDER + File.separator + f.getName();
        File dir = new File(SERVER_UPLOAD_LOCATION_FOLDER);//在esbconsole下建立一个文件夹upload来放上传的文件
        if (!dir.exists() || !dir.isDirectory()) {
            // mkdir creates only the final folder, so the parent esbconsole folder must already
            // exist.
            dir.mkdir();
        }
        FileInputStream fis = new FileInputStream(f);
        // The later steps read this saved copy, not the caller's file.
        FileUpload.saveFile(fis, filePath);
        File file = new File(filePath);
        MoreFileImport imp1 = new MoreFileImport();
        if (f == null || f.getName() == null || f.getName().equals("")) {
            return Message.buildFieldMessage("无导入文件！");
        }
        //能接收zip 格式的文件，能批量导入metadata，无界面。
        if (getFix(f.getName()).equalsIgnoreCase("zip")) {
            // Zips that isMetadataZip accepts go to SDAImporter in the else branch, and all others
            // are parsed as descriptor configurations.
            if (!SDAImporter.isMetadataZip(file)) {
                CreateMetadataDesc metadataDesc = CreateMetadataDesc.getInstance();
                try {
                    MetadataDesc[] descA = metadataDesc.getConfigurations(file);
                    for (MetadataDesc md : descA) {
                        // The full service_id list is reloaded for every entry and compared
                        // against the whole ID string. If the ID matches, each comma-separated
                        // part is deleted, so "A,B" removes A and then B. If getNameList returns
                        // null after a query error, the resulting exception reaches the outer
                        // catch.
                        if (getNameList("").contains(md.getServiceID())) {
                            MetadataElementManager manager = new MetadataElementManager();
                            try {
                                for (String p : md.getServiceID().split(",")) {
                                    manager.removeMetadataElementFromDB(p);
                                }
                            } catch (Exception e1) {
                                // Returning here stops the loop, and entries already imported in
                                // earlier iterations stay in place.
                                return Message.buildExceptionMessage("删除资源服务异常:" + e1);
                            }
                        }
                        imp1.importProcess(md, "", "", "", true);
                        ServiceInfo sinfo = new ServiceInfo();
                        sinfo.setServiceID((md.getServiceID()));
                        // The ID is overwritten on each pass, so for entries S1 and S2 the success
                        // message names only S2.
                        serviceID = md.getServiceID();
                        MetadataManSvc manSvc = new MetadataManSvc();
                        if (MetadataUtil.isSimpleMeta(serviceID)) {
                            manSvc.updateMetadata(serviceID, "", null);
                        }
                    }
                } catch (Exception e) {
                    logger.error(e, e);
                    // Any failure while parsing or importing is logged with its stack and reported
                    // as an invalid file format.
                    return Message.buildFieldMessage("无效的文件格式!");
                }
            } else {
                try {
                    new SDAImporter().doImport(file);
                } catch (Exception e) {
                    logger.error(e, e);
                    return Message.buildExceptionMessage(e);
                }
            }
            return Message.buildSuccessMessage("导入成功:" + serviceID);
        } else {
            // The upload has already been written to the upload folder when this rejection is
            // returned.
            return Message.buildFieldMessage("不支持的文件格式");
        }
    }


    /**
     * Only the last path component of fileName is kept, so "dir/a.zip" is saved as a.zip in the
     * upload folder.
     */
    public String addWsdl(String fileName, InputStream inputStream) throws Exception {
        String serviceID = "";
        String filePath = SERVER_UPLOAD_LOCATION_FOLDER + File.separator + (fileName == null ? null : new File(fileName).getName());
        File dir = new File(SERVER_UPLOAD_LOCATION_FOLDER);//在esbconsole下建立一个文件夹upload来放上传的文件
        if (!dir.exists() || !dir.isDirectory()) {
            dir.mkdir();
        }
        FileUpload.saveFile(inputStream, filePath);
        File file = new File(filePath);
        MoreFileImport imp1 = new MoreFileImport();
        if (inputStream == null || fileName == null || fileName.equals("")) {
            return Message.buildFieldMessage("无导入文件！");
        }
        //能接收zip 格式的文件，能批量导入metadata，无界面。
        if (getFix(fileName).equalsIgnoreCase("zip")) {
            if (!SDAImporter.isMetadataZip(file)) {
                CreateMetadataDesc metadataDesc = CreateMetadataDesc.getInstance();
                try {
                    MetadataDesc[] descA = metadataDesc.getConfigurations(file);
                    for (MetadataDesc md : descA) {
                        if (getNameList("").contains(md.getServiceID())) {
                            MetadataElementManager manager = new MetadataElementManager();
                            try {
                                for (String p : md.getServiceID().split(",")) {
                                    manager.removeMetadataElementFromDB(p);
                                }
                            } catch (Exception e1) {
                                return Message.buildExceptionMessage("删除资源服务异常:" + e1);
                            }
                        }
                        imp1.importProcess(md, "", "", "", true);
                        ServiceInfo sinfo = new ServiceInfo();
                        sinfo.setServiceID((md.getServiceID()));
                        serviceID = md.getServiceID();
                        MetadataManSvc manSvc = new MetadataManSvc();
                        // For simple metadata, the WSDL record is updated with the original name
                        // and the saved path before the metadata refresh.
                        if (MetadataUtil.isSimpleMeta(serviceID)) {
                            WSDLImportMng mng = new WSDLImportMng();
                            mng.updateWSDL(fileName, filePath, serviceID);
                            manSvc.updateMetadata(serviceID, "", null);
                        }
                    }
                } catch (Exception e) {
                    logger.error(e, e);
                    return Message.buildFieldMessage("无效的文件格式!");
                }
            } else {
                try {
                    new SDAImporter().doImport(file);
                } catch (Exception e) {
                    logger.error(e, e);
                    return Message.buildExceptionMessage(e);
                }
            }
            return Message.buildSuccessMessage("导入成功:" + serviceID);
        } else {
            return Message.buildFieldMessage("不支持的文件格式");
        }
    }

    /**
     * getFix returns the text after the last dot, so "a.b.ZIP" gives "ZIP", which passes the
     * case-insensitive check. A name with no dot makes lastIndexOf return -1, so the whole name is
     * returned.
     */
    private String getFix(String fileName) {
        return fileName.substring(fileName.lastIndexOf(".") + 1);
    }

    /**
     * A null or empty argument selects every service_id in metadata_manager. Any other value
     * matches IDs that start with it, ignoring case. A DBException is logged and null is returned.
     */
    private List<String> getNameList(String serviceID) {
        String sql = "";
        if (serviceID == null || serviceID.equals("")) {
            sql = "select service_id from metadata_manager";
        } else {
            sql = "select service_id from metadata_manager where upper(service_id) like upper('" + serviceID + "%')";
        }
        List<String> serviceList = null;
        DBHelper helper = new DBHelper();
        try {
            serviceList = helper.queryService(sql);
        } catch (DBException e) {
            logger.error(e);
        }
        return serviceList;
    }
}
