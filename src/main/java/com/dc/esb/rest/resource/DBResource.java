/*
 * REST endpoints under dbResource list, look up, delete and add data-source records, and each call
 * creates a fresh DBResourceSvc. Replies are plain text built with the Message helpers. Lookups go
 * by name and project id. query turns the stored byte content into a UTF-8 string before replying,
 * while query2 returns the model untouched for Java callers. Deletes loop over comma-separated
 * names, and adds parse a JSON form field with Gson.
 */
package com.dc.esb.rest.resource;

import com.dc.esb.monitor.impls.service.DBResourceSvc;
import com.dc.esb.rest.model.DBResourceModel;
import com.dc.esb.rest.util.Message;
import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import javax.validation.constraints.NotNull;
import javax.ws.rs.DELETE;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

@Path("dbResource")
public class DBResource {

    //获取所有的数据源
    @GET
    @Path("getAll")
    @Produces(MediaType.TEXT_PLAIN)
    public String getAll(){
        
        DBResourceSvc mngbean = new DBResourceSvc();
        
        List<DBResourceModel> resources = mngbean.getAll();
        
        return  Message.buildSuccessMessage(resources);
    }
    
    //业务查询
    @GET
    @Path("query")
    @Produces(MediaType.TEXT_PLAIN)
    public String query(@NotNull(message = "[name] param can not be null") @QueryParam("name") String name,@NotNull(message = "[name] param can not be null") @QueryParam("projectid") String projectid) {
        DBResourceSvc mngbean = new DBResourceSvc();
        // The reply is always a list: empty when no record matches, one entry otherwise.
        List<DBResourceModel> resources = new ArrayList<DBResourceModel>();
        
        DBResourceModel data = mngbean.query(name,projectid);
        if(data!=null){
            String content="";
            try {
                // The stored bytes are decoded as UTF-8 into contents and the byte field is set to
                // null, so the reply carries the text form only.
                content = new String(data.getContent(), "utf-8");
                data.setContent(null);
                data.setContents(content);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            resources.add(data);
        }
        return  Message.buildSuccessMessage(resources);
    }
    /**
     * Same lookup as query, but the model keeps its byte content and gets no contents string; the
     * list holds zero or one entries.
     */
    public List<DBResourceModel> query2(String name,String projectid){
        DBResourceSvc mngbean = new DBResourceSvc();
        List<DBResourceModel> resources  = new ArrayList<DBResourceModel>();
        DBResourceModel data = mngbean.query(name,projectid);
        if(data!=null){
            resources.add(data);
        }
        return resources;
    }

    @DELETE
	@Path("delete")
    @Produces(MediaType.TEXT_PLAIN)
	public String remove(@NotNull(message = "[name] param can not be null") @QueryParam("name") String name, @NotNull(message = "[projectid] param can not be null") @QueryParam("projectid") String projectid){
        DBResourceSvc templateService = new DBResourceSvc();
        // Names are deleted one by one. The first failure returns an error naming that entry, and
        // names deleted before it are not restored here. For example, name=a,b with b failing
        // leaves a deleted and reports b.
        for (String n : name.split(",")) {
            if (!templateService.deleteResource(n, projectid)) {
                return Message.buildFieldMessage("删除数据源[" + n + "]失败");
            }
        }
		return Message.buildSuccessMessage("删除数据源成功");
	}
    public String deleteByNodeid(){
        DBResourceSvc templateService = new DBResourceSvc();
        templateService.deleteResource(null,null);
        return Message.buildSuccessMessage("删除数据源成功");
    }
    
    @POST
    @Path("add")
	@Produces(MediaType.TEXT_PLAIN)
    public String addNew(@NotNull(message = "[data] projectid can not be null") @FormParam("data")String data){
		DBResourceSvc mngbean = new DBResourceSvc();
        Gson gson = new Gson();
        DBResourceModel model = gson.fromJson(data, DBResourceModel.class);
        // A null return from saveOrUpdate counts as success, and any non-null value is reported as
        // a failure.
        if (mngbean.saveOrUpdate(model) == null){
			return Message.buildSuccessMessage("新增数据源成功");
        }
		else{
            return Message.buildFieldMessage("新增数据源失败");
        }
	}
    
}
