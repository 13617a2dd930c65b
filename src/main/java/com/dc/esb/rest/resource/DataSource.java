/*
 * REST endpoints for data-source administration. One endpoint validates a domain and password,
 * then writes the new database password through DataSourceFileHelper. The other sends a shutdown
 * or init admin message to the journal service through ManagerFactory. check returns the first
 * validation error text or null, and doNotifyContainer returns the node's error text or null; each
 * endpoint maps null to a success reply and text to a failure reply. An exception during the
 * password update becomes an exception reply, and the success text asks for an application
 * restart.
 */
package com.dc.esb.rest.resource;

import com.dc.esb.monitor.view.CommonValidator;
import com.dc.esb.monitor.view.configMng.nodeMng.Param;
import com.dc.esb.monitor.view.datasourceMng.DataSourceFileHelper;
import com.dc.esb.rest.util.Message;
import com.renribex.impls.esb.admin.ManagerFactory;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.validation.constraints.NotNull;
import javax.ws.rs.FormParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@Path("dataSource")
public class DataSource {
    
    @POST	
	@Path("updatePassword")
	@Produces(MediaType.TEXT_PLAIN)
	public String updatePassword(@NotNull(message = "[domain] param can not be null") @FormParam("domain") String domain, @NotNull(message = "[passwd] param can not be null") @FormParam("passwd") String passwd){
		
		try{
			String msg = null;
	    	if((msg = check(domain,passwd))!=null){
	    		return Message.buildFieldMessage(msg);
	    	}
	    	
	        DataSourceFileHelper.getInstance().updateDomainDBPasswd(domain, passwd);
	        
		}catch(Exception e){
			return Message.buildExceptionMessage("更新数据源失败:"+e);
		}
		
		return Message.buildSuccessMessage("保存成功，请重启应用");
	}

    @POST	
	@Path("restJournalDataSource")
	@Produces(MediaType.TEXT_PLAIN)
	public String restJournalDataSource(@NotNull(message = "[operate] param can not be null")  @FormParam("operate") String operate){
		
		String order = "false";
		
		if(CommonValidator.isNull(operate)){
			return Message.buildFieldMessage("operate 不能为空");
		}else if(!operate.equals("shutdown") && !operate.equals("init")){
			return Message.buildFieldMessage("operate 必须为shutdown或init");
		}
		
		// operate sets the payload: init sends "true", while shutdown keeps the default "false".
		if(operate.equals("init")){
			order = "true";
		}
		
		String msg = doNotifyContainer(order, operate, "shutdownJournal");
		
		if(msg == null){
			return Message.buildSuccessMessage("数据库连接 "+operate+"成功！");
		}else{
			return Message.buildFieldMessage("数据库连接 "+operate+"失败！"+msg);
		}
	}

    /**
     * Rules run in order: domain present, domain among ALL plus the names from
     * DataSourceFileHelper, password present, then password format. The message of the first
     * failing rule is returned.
     */
    private String check(String domain,String passwd){
    	
    	if(domain==null || "".equals(domain.trim())){  
    		return "数据源域不能为空";  
    	}
    	
    	List<Param> list = DataSourceFileHelper.getInstance().getDomainNames();
    	List<String> domains = new ArrayList<String>();
    	domains.add("ALL");
    	StringBuffer buffer = new StringBuffer();
    	buffer.append("ALL  ");
    	for(Param p:list){
    		domains.add(p.getName());
    		buffer.append(p.getName()+"  ");
    	}
    	
    	// Matching is exact and case-sensitive, so "all" is rejected while "ALL" is accepted.
    	if(!domains.contains(domain)){
    		return "domain必须为"+buffer.toString()+"中的一个";  
    	}
    	
    	if(passwd==null || "".equals(passwd.trim())){  
    		return "密码不能为空";  
    	}
    	//验证密码
    	if(!passwd.matches("^\\S{1,20}$")){  
    		return "密码由1~20位的字符组成";  
    	}
    	
    	return null;
    }
 
    private String doNotifyContainer(String order,String  cmd,String type){
		String mssage = null;
		String journal = "journalSrv";
		// getBytes() uses the platform default charset; the only caller passes "true" or "false".
		byte[] req = order.getBytes();
    	Properties appHeaders = new Properties();
    	appHeaders.setProperty("MXSD_DISTINCT_TO", "journalSrv");
        appHeaders.setProperty("MXSD_MSG_TYPE", "ADMIN_MESSAGE");
        appHeaders.setProperty("MXSD_ADMIN_SUB_TYPE", type);
        appHeaders.setProperty("MXSD_OPERATOR_TYPE", cmd);
    	byte[] ret = ManagerFactory.getManager().process(req, appHeaders);
    	// No reply means the node did not answer. A reply equal to "true", in any letter case,
    	// yields null for success. Any other reply text is returned as the error.
    	if (ret == null){
           mssage = "通知容器失败,节点无响应:" + journal;
        } else if (!new String(ret, StandardCharsets.UTF_8).equalsIgnoreCase("true")) {
           mssage = new String(ret, StandardCharsets.UTF_8);
        }
		return mssage;
	}
}
