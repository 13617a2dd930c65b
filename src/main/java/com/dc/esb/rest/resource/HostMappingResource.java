/*
 * Maps host-mapping requests under hostService onto a new HostSvc per call, passing the form
 * fields through and wrapping the service's return value with Message.buildSuccessMessage. Single
 * pairs arrive as source and target fields, and addHost puts the pair in a one-entry map so it can
 * use the same addHostMapping call as the bulk imports. Both import endpoints read an uploaded
 * properties file and hand all of its pairs to addHostMapping in one call. One import uses
 * Jersey's multipart binding; the other parses the servlet request with commons-fileupload. An
 * IOException while reading the file becomes an exception message.
 */
package com.dc.esb.rest.resource;

import com.dc.esb.monitor.view.hostMng.HostSvc;
import com.dc.esb.rest.util.Message;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.FormParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;

import org.apache.commons.fileupload.DiskFileUpload;
import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.glassfish.jersey.media.multipart.FormDataContentDisposition;
import org.glassfish.jersey.media.multipart.FormDataParam;

@Path("hostService")
public class HostMappingResource {
    @POST
    @Path("addhost")
    @Produces(MediaType.TEXT_PLAIN)
    public String addHost(@FormParam("source") String source, @FormParam("target") String target) {
        // One-entry map keyed by source, so a single pair goes through the same addHostMapping
        // call that the file imports use.
        Map<String, String> map = new HashMap<String, String>();
        map.put(source, target);
        return Message.buildSuccessMessage(new HostSvc().addHostMapping(map));
    }

    @POST
    @Path("modifyhost")
    @Produces(MediaType.TEXT_PLAIN)
    public String modifyHost(@FormParam("source") String source, @FormParam("target") String target) {
        return Message.buildSuccessMessage(new HostSvc().modifyHost(source, target));
    }

    @POST
    @Path("removehost")
    @Produces(MediaType.TEXT_PLAIN)
    public String removeHost(@FormParam("data") String data) {
        // removeHostMapping takes a list, so one removal is sent as a raw one-element list holding
        // the data string as given.
        List list = new ArrayList();
        list.add(data);
        return Message.buildSuccessMessage(new HostSvc().removeHostMapping(list));
    }

    @POST
    @Path("gethost")
    public String queryHost(@FormParam("source") String source, @FormParam("target") String target) {
        return Message.buildSuccessMessage(new HostSvc().getHost(source, target));
    }

    @POST
    @Path("gethostpage")
    public String gethostpage(@FormParam("source") String source, @FormParam("target") String target,
                              @FormParam("currentPage") String currentPage, @FormParam("pageNum") String pageNum) {
        // currentPage and pageNum are forwarded as raw strings; no parsing or range check happens
        // here.
        return Message.buildSuccessMessage(new HostSvc().getHostPagegation(source, target, currentPage, pageNum));
    }

    @POST
    @Path("importHost")
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    public String importHost(@FormDataParam("content") InputStream fileInputStream,
                             @FormDataParam("content") FormDataContentDisposition contentDispositionHeader) {
        Properties properties = new Properties();
        try {
            properties.load(fileInputStream);
            Map<String, String> map = new HashMap<String, String>();
            // Copies into a Map<String,String> because Properties is typed Object to Object; the
            // cast holds since load stores only strings.
            for (Object key : properties.keySet()) {
                String skey = (String) key;
                String value = properties.getProperty(skey);
                map.put(skey, value);
            }
            HostSvc hSvc = new HostSvc();
            // The service's return value is not read, so the reply is a success whenever the file
            // was read without an IOException.
            hSvc.addHostMapping(map);
        } catch (IOException e) {
            e.printStackTrace();
            return Message.buildExceptionMessage("导入附件是一个非法的*.properties文件，请检查文件格式...");
        }
        return Message.buildSuccessMessage("导入成功");
    }

    @POST
    @Path("importHost1")
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    public String importHost1(@Context HttpServletRequest request)
            throws FileUploadException {
        Properties properties = new Properties();
        try {

            // Parses the raw servlet request with commons-fileupload instead of Jersey's multipart
            // binding; parse errors leave the method as FileUploadException.
            DiskFileUpload diskFileUpload = new DiskFileUpload();
            List<FileItem> items = diskFileUpload.parseRequest(request);

            // Only the first uploaded item is read, whatever its field name.
            FileItem item = items.get(0);
            properties.load(item.getInputStream());
            Map<String, String> map = new HashMap<String, String>();
            for (Object key : properties.keySet()) {
                String skey = (String) key;
                String value = properties.getProperty(skey);
                map.put(skey, value);
            }
            HostSvc hSvc = new HostSvc();
            hSvc.addHostMapping(map);
        } catch (IOException e) {
            e.printStackTrace();
            return Message.buildExceptionMessage("导入附件是一个非法的*.properties文件，请检查文件格式...");
        }
        return Message.buildSuccessMessage("导入成功");
    }

}
