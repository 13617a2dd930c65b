/*
 * Manages journal classify rules over REST, storing them through ClassiedSvc and then notifying
 * one runtime location. A rule whose location is OUT, in any case, goes to the current out
 * location; any other location goes to the current in location. For add and modify, save converts
 * the JSON into a bean, validates it, and copies the three flow flags into the optional parameter
 * list. save then stores the bean, renders an XML description and sends it with the rule name as
 * the rule id. Delete removes the stored rule and sends the rule name as the body. Clear repeats
 * delete for every stored rule.
 */
package com.dc.esb.rest.resource;

import com.dc.esb.monitor.impls.service.GlobalParam;
import com.dc.esb.monitor.view.CommonValidator;
import com.dc.esb.monitor.view.configMng.nodeMng.Param;
import com.dc.esb.monitor.view.monitor.journalClassify.ClassiedSvc;
import com.dc.esb.monitor.view.monitor.journalClassify.ClassifyBean;
import com.dc.esb.monitor.view.monitor.journalClassify.ClassifyBean_;
import com.dc.esb.rest.util.Message;
import com.renribex.impls.esb.admin.ManagerFactory;
import com.renribex.interfaces.esb.admin.ICompInvoker;
import com.google.gson.Gson;

import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;
import javax.ws.rs.DELETE;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

@Path("jorunalClassify")
public class JournalClassifyResource {
	
    public JournalClassifyResource() {
    }

    @GET
    @Path("getList")
    @Produces(MediaType.TEXT_PLAIN)
    public String getRules(@QueryParam("name") String name,
    		@QueryParam("location") String location) {
    	// When CommonValidator judges both filters empty, all rules are returned; otherwise a bean
    	// carrying both values, one possibly null, is the query filter.
    	if(CommonValidator.isNull(name) && CommonValidator.isNull(location))
    		return Message.buildSuccessMessage(ClassiedSvc.query(null));
    	else {
        	ClassifyBean bean = new ClassifyBean();
        	bean.setName(name);
        	bean.setLocation(location);
            return Message.buildSuccessMessage(ClassiedSvc.query(bean));
    	}
    }

    @POST
    @Path("add")
    @Produces(MediaType.TEXT_PLAIN )
    public String addNew(@NotNull(message="[data] param can not be null")
    		@FormParam("data") String data) {
    	
    	Gson gson = new Gson();
    	// The rule's tables as transClassify reads them (their rows Param_). A null or empty data
    	// string makes Gson return null, and the bean then throws a NullPointerException that is
    	// not caught here.
    	ClassifyBean bean = new ClassifyBean(gson.fromJson(data, ClassifyBean_.class));
    	// save returns null on success and an error message otherwise.
    	String msg = save(bean,true);
    	if(msg==null)
    		return Message.buildSuccessMessage("新增成功");
    	else
    		return Message.buildFieldMessage(msg);
    } 
    
    @POST
    @Path("modify")
    @Produces(MediaType.TEXT_PLAIN )
    public String update(@NotNull(message="[data] param can not be null")
    		@FormParam("data") String data) {
    	
    	Gson gson = new Gson();
    	// Parsed the same way as add, but save is called with isAdd false, which skips the
    	// duplicate-name check.
    	ClassifyBean bean = new ClassifyBean(gson.fromJson(data, ClassifyBean_.class));
    	String msg = save(bean,false);
    	if(msg==null)
    		return Message.buildSuccessMessage("更新成功");
    	else
    		return Message.buildFieldMessage(msg);
    } 
    
    @DELETE
    @Path("delete")
    @Produces(MediaType.TEXT_PLAIN)
    public String remove(@NotNull(message="[name] param can not be null")
            @Size(min=1, message="The size of [name] param must >= 1")
            @QueryParam("name") String name,
    		@NotNull(message="[location] param can not be null")
            @Size(min=1, message="The size of [location] param must >= 1")
            @QueryParam("location") String location) {
    	try {
			ClassifyBean bean = new ClassifyBean();
			bean.setLocation(location);
			bean.setName(name);
			// A non-null result is an error message, and the runtime is notified only when the
			// stored delete succeeded.
			String s = ClassiedSvc.delete(bean);
			if(s!=null) {
				return Message.buildFieldMessage(s);
			} else {
				Properties prop = new Properties();
		        prop.setProperty("MXSD_MSG_TYPE", "ADMIN_MESSAGE");
		        prop.setProperty("MXSD_ADMIN_SUB_TYPE", "UPDATE_JOURNAL_CLASSIFY_RULE");
		        prop.setProperty("MXSD_OPERATION", "delete");
				// Success requires the reply bytes to equal ICompInvoker.SUCCESS exactly.
				if (Arrays.equals(doNotify(bean.getName().getBytes(), prop, bean.getLocation()), ICompInvoker.SUCCESS)) {
					return Message.buildSuccessMessage("删除成功");
				} else {
					return Message.buildFieldMessage("删除失败");
				}
			}
		} catch (Exception e) {
			return Message.buildExceptionMessage(e);
		}
    }
    
    public String save(ClassifyBean curObject,boolean isAdd){    									
        String s = null;
        s = validate(curObject,isAdd);
        if (s != null) {
            return s;
         }

        // Extension entries are copied into the extends list before formatXMLStr reads it.
        curObject.getExtendsList().setData(curObject.getExtend());
        List<Param> data = curObject.getOptionalList().getData();
    	// Boolean.parseBoolean yields true only for "true" in any case, so a null or "yes" field
    	// leaves that option unchecked. Parameters with other names keep their current check
    	// state.
    	for(Param p : data) {
    		if(p.getName().equals("preFlowNo"))
    			p.setCheck(Boolean.parseBoolean(curObject.getPreflowno()));
    		if(p.getName().equals("postFlowNo"))
    			p.setCheck(Boolean.parseBoolean(curObject.getPostflowno()));
    		if (p.getName().equals("serviceFlow")) 
    			p.setCheck(Boolean.parseBoolean(curObject.getServiceflow()));
    	}
     
        if(isAdd)
        	s = ClassiedSvc.add(curObject);
        else
        	s = ClassiedSvc.update(curObject);
        if (s == null) {   
			String content = formatXMLStr(curObject);
			Properties prop = new Properties();
			prop.setProperty("MXSD_MSG_TYPE", "ADMIN_MESSAGE");
			prop.setProperty("MXSD_ADMIN_SUB_TYPE","UPDATE_JOURNAL_CLASSIFY_RULE");
			if(isAdd)
				prop.setProperty("MXSD_OPERATION", "add");
			else
				prop.setProperty("MXSD_OPERATION", "update");
			prop.setProperty("MXSD_JOURNAL_CLASSIFY_RULEID", curObject.getName());
			// The reply is not read, so save's return value depends only on validation and the
			// store call.
			doNotify(content.getBytes(), prop, curObject.getLocation());
        } else 
        	return s;
    	return null;
    }

	/**
	 * The bean's own validate runs first. On add, a name that matches an existing rule ignoring
	 * case is rejected; for example, "rule1" collides with "Rule1". Update allows the existing
	 * name.
	 */
	private String validate(ClassifyBean curObject, boolean isAdd) {
		String s = curObject.validate();
		if (s != null) {
			return s;
		}

		if (isAdd) {
			List<ClassifyBean> listBean = ClassiedSvc.query(null);
			for (ClassifyBean bean : listBean) {
				if (bean.getName().equalsIgnoreCase(curObject.getName())) {
					s = "名称为：" + curObject.getName() + "的流水分类已存在！";
					return s;
				}
			}
		}
		return s;
	}

    /**
     * For checked option preFlowNo and extension A, the output is <journalClassify><Message type
     * ="2" prefix="MXSD_OPT_"><prop name="preFlowNo" /></Message><Message type ="4"
     * prefix="MXSD_EXT_"><prop name="A" /></Message></journalClassify>. A non-empty option list
     * with nothing checked still emits an empty type 2 element.
     */
    private String formatXMLStr(ClassifyBean dataBean) {
    	StringBuffer buffer = new StringBuffer(); 
    	List<Param> optlist = dataBean.getOptionalList().getData();
    	buffer.append("<journalClassify>");
    	if(optlist != null && optlist.size()>0) {
    		buffer.append("<Message type =\"2\" prefix=\"MXSD_OPT_\">");
    		for(Param param : optlist) {
    			if(param.isCheck())
    				buffer.append("<prop name=\"" + param.getName() + "\" />"); 
    		}
    		buffer.append("</Message>");
    	}
    	List<Param> extlist = dataBean.getExtendsList().getData();
    	if(extlist != null && extlist.size()>0) {
    		buffer.append("<Message type =\"4\" prefix=\"MXSD_EXT_\">");
    		for(Param param : extlist) {
    				buffer.append("<prop name=\"" + param.getName() + "\" />"); 
    		}
    		buffer.append("</Message>");
    	}
        buffer.append("</journalClassify>");
    	return buffer.toString();
    }
    
    /**
     * Returns the raw reply from the manager; the initial SUCCESS value is overwritten on both
     * branches.
     */
    private byte[] doNotify(byte[] body, Properties head ,String localtion) {
        byte[] result = ICompInvoker.SUCCESS;
        if ("OUT".equalsIgnoreCase(localtion)) {
        	head.setProperty("MXSD_DISTINCT_TO", GlobalParam.getInstance().getCurOutLoc());
            result = ManagerFactory.getManager().process(body,head);
        } else {
        	head.setProperty("MXSD_DISTINCT_TO", GlobalParam.getInstance().getCurInLoc());
            result = ManagerFactory.getManager().process(body,head);
        }
    	return result;
    }
    
    /**
     * remove catches its own exceptions and its returned message is not read, so individual delete
     * failures do not change the reply. Only an exception from the query or the loop itself yields
     * the failure message.
     */
    @DELETE
    @Path("clear")
    @Produces(MediaType.TEXT_PLAIN)
    public String clear() {
    	try {
			List<ClassifyBean> listBean = ClassiedSvc.query(null);
			if (listBean != null) {
				for (ClassifyBean cb : listBean) {
					remove(cb.getName(), cb.getLocation());
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			return Message.buildFieldMessage("清空流水信息分类失败");
		}
    	return Message.buildSuccessMessage("清空流水信息分类成功");
    }
}
