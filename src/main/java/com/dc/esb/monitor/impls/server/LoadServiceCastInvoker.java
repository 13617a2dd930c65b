/*
 * Answers a request with the names of the projects returned by a database query, comma-joined,
 * plus this console's REST base address and the servicecast resource path, encoded as a header
 * map. invoke decodes the caller's location from the body, opens an iBatis SqlSession, runs
 * getAllProjectByNameOrNodeId with an empty parameter map and closes the session in finally. A
 * non-empty project list is returned through map2bytes. No projects, or any caught exception, ends
 * in an empty byte array.
 */
package com.dc.esb.monitor.impls.server;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.dao.DAOFactory;
import com.dc.esb.monitor.impls.service.GlobalParam;
import com.dc.esb.monitor.impls.util.LocationUtil;
import com.dc.esb.monitor.view.importZipResource.ProjectBean;
import com.dc.esb.rest.util.IpAddressUtils;
import com.dc.messageserver.util.FormatHeaderUtilExt;
import com.renribex.impls.esb.ESBConfig;
import com.renribex.interfaces.esb.AdminServiceException;
import com.renribex.interfaces.esb.admin.ICompInvoker;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.ibatis.session.SqlSession;

public class LoadServiceCastInvoker implements ICompInvoker {
    private static final MyLog log = MyLogHelper.getFactory().getLog(LoadServiceCastInvoker.class);
    
    private long TIME = ESBConfig.getConfig().getSleepTime();
    /**
     * Read once when the class loads; if the system property is absent, string concatenation puts
     * the text null where the port goes in the REST address.
     */
    private static String tomcat_port = System.getProperty("com.dc.esb.tomcat_port");
	@Override
    public byte[] invoke(byte[] body, Properties headers)
            throws AdminServiceException {
    	// A configured sleep time of zero falls back to the value captured when this invoker was
    	// constructed.
    	long time = ESBConfig.getConfig().getSleepTime();
        if(time==0){
        	time=TIME;
        }
        String ori_location = null;
		try {
			// UTF-8 is supported on every Java platform, so the catch is not expected to run.
			ori_location = new String(body,"utf-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
        // The body is the asking node's location (an auto-run request): an in container's is "in",
        // any other "out".
        String location = LocationUtil.isInContainer(ori_location) ? "in" : "out";
        // Picks this node's current in or out location from GlobalParam, matching the side of the
        // caller.
        String distinctto = location.equals("in") ? GlobalParam
                .getInstance().getCurInLoc() : GlobalParam.getInstance()
                .getCurOutLoc();
    	SqlSession session = null;
        try {  
        	 session = DAOFactory.getInstance().getSqlSession();
        	 Map<String, String> map = new HashMap<String, String>();
        	 List<ProjectBean> PList = session.<ProjectBean>selectList("getAllProjectByNameOrNodeId",map);
        	 
        	 Map<String, String> prop =  new HashMap<String, String>();
   	         String ip = IpAddressUtils.getIp();
   	         prop.put("CONSOLE_REST_ADDRESS", "http://"+ip+":"+tomcat_port+"/esbconsole/rest/");
   	         prop.put("CONSOLE_REST_RESOURCE", "servicecast/getResource");
        	 byte[] result = ICompInvoker.SUCCESS;
        	 StringBuffer sb = new StringBuffer("");
        	 for(ProjectBean bean: PList){
        		 sb.append(bean.getName()).append(",");
        	 }
        	 if(!PList.isEmpty()){
        		 // Drops the trailing comma: names A and B build "A,B," and the body becomes
        		 // "A,B". The isEmpty guard matters, since substring(0, -1) on an empty buffer
        		 // would throw.
        		 prop.put("BODY", sb.toString().substring(0,sb.length()-1));
        		 return FormatHeaderUtilExt.getInstance().map2bytes(prop);  
        	 }
        	 // Reached only when the query found no projects, so the logged name list is empty.
        	 if (log.isDebugEnabled()){
        		 log.debug("[ "+new String(result,"utf-8")+" ]下发工程ServiceCast:"+sb.toString());
        	 }    	 
       } catch (Exception e) {
            if (log.isErrorEnabled())
				log.error("消息发送失败" + e, e);
        } finally {
        	if(session!=null) session.close();
        }
       
        // Returned both for an empty project list and after a caught exception, so the reply alone
        // cannot tell the two apart.
        return "".getBytes();
    }
}
