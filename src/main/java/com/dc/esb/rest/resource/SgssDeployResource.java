/*
 * Accepts a zip upload in the multipart field content and writes it to an upload folder built from
 * the com.dc.esb.deploy_path system property. It then hands the opened archive to
 * ParseResourceUtil.parseDescXml for deployment. The stream is copied to disk first because
 * ZipFile opens a file, and the ZipFile is closed in finally whether parsing succeeds or fails.
 * The result map's status must equal "success"; otherwise its message is returned in a failure
 * text.
 */
package com.dc.esb.rest.resource;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.rest.util.Message;
import com.dc.esb.rest.util.ParseResourceUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.zip.ZipFile;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.core.MediaType;

import org.glassfish.jersey.media.multipart.FormDataContentDisposition;
import org.glassfish.jersey.media.multipart.FormDataParam;

@Path("deployService")
public class SgssDeployResource {
    private static final MyLog log = MyLogHelper.getFactory().getLog(SgssDeployResource.class);
    /**
     * The path is fixed when the instance is created. If the property is unset, string
     * concatenation makes the path start with "null".
     */
    String SERVER_UPLOAD_LOCATION_FOLDER = System.getProperty("com.dc.esb.deploy_path") + File.separator + "middleware" + File.separator + "tomcat" + File.separator + "webapps" + File.separator + "esbconsole" + File.separator + "upload";
    /**
     * Set by each importZip call to the full path of the saved file.
     */
    private String zipPath = "";

    @POST
    @Path("importZip")
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    public String importZip(@FormDataParam("content") InputStream fileInputStream,
                            @FormDataParam("content") FormDataContentDisposition contentDispositionHeader) {
        ZipFile zfile = null;
        //create the folder if it doesn't exist
        File dir = new File(SERVER_UPLOAD_LOCATION_FOLDER);
        // mkdir creates only the last folder level, so the parent folders must already exist.
        if (!dir.exists() || !dir.isDirectory()) {
            dir.mkdir();
        }
        // keep only the last path segment so the upload cannot leave the upload folder
        String fileName = contentDispositionHeader.getFileName();
        if (fileName != null) {
            fileName = new File(fileName).getName();
        }
        zipPath = SERVER_UPLOAD_LOCATION_FOLDER + File.separator + fileName;
        File file = new File(zipPath);
        try {
            // The file must be fully written before ZipFile opens it. An upload with the same file
            // name overwrites the earlier file.
            inputstreamtofile(fileInputStream, file);
            zfile = new ZipFile(file);
            ParseResourceUtil pru = new ParseResourceUtil();
            Map<String, String> result = pru.parseDescXml(zfile, file);
            if (!"success".equals(result.get("status"))) {
                return Message.buildFieldMessage("部署失败!" + result.get("message"));
            }
            return Message.buildSuccessMessage("部署成功");
        } catch (IOException e) {
            e.printStackTrace();
            return Message.buildFieldMessage("部署失败!" + e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            return Message.buildFieldMessage("部署失败!" + e.getMessage());
        } finally {
            if (zfile != null) {
                try {
                    zfile.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

    }


    /**
     * inputstreamtofile:将输入流转换为文件. <br/>
     *
     * @param ins  输入流
     * @param file 文件
     * @throws IOException
     */
    public void inputstreamtofile(InputStream ins, File file) throws IOException {
        // Copies in 8192-byte chunks until read returns -1, then flushes. The output stream is
        // closed in finally, but the input stream is left open for the caller.
        OutputStream os = null;
        try {
            os = new FileOutputStream(file);
            int bytesRead = 0;
            byte[] buffer = new byte[8192];
            while ((bytesRead = ins.read(buffer, 0, 8192)) != -1) {
                os.write(buffer, 0, bytesRead);
            }
            os.flush();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            // The exception is printed and rethrown, so importZip still reports the failure.
            throw e;
        } finally {
            if (os != null) os.close();
        }
    }
}
