/*
 * Carries out protocol admin commands named by MXSD_ACTION against the protocol config and
 * flow-mapping managers. These are the managers of the project named in MXSD_PROJECT, or the
 * global singletons when no project is given. DEL_PROTOCOL reads a JSON list of protocol ids and
 * removes each id's advance settings, mapping, identification entry and config. Any other action
 * reads a Java-serialized list of AbstractService and updates, stops or starts each bound
 * protocol. The result is SUCCESS unless a step sets the shared flag to false.
 */
package com.dc.esb.monitor.impls.client;

import com.dc.esb.container.ConfigException;
import com.dc.esb.container.launcher.sarload.ResourceFilterFactory;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.project.InnerProjectInfo;
import com.dc.esb.container.protocol.FormatXmlUtils;
import com.dc.esb.container.protocol.ProtocolAdvanceManager;
import com.dc.esb.container.protocol.ProtocolConfigManager;
import com.dc.esb.container.protocol.ProtocolMappingManager;
import com.dc.esb.container.sclite.ProtocolManagerContainer;
import com.dc.esb.monitor.impls.beans.AbstractService;
import com.dc.esb.monitor.impls.util.Object2Bytes;
import com.dc.esb.monitor.impls.util.ProtocolIdentifyUtil;
import com.dc.esb.monitor.interfaces.IProtocolBind;
import com.renribex.interfaces.esb.AdminServiceException;
import com.renribex.interfaces.esb.admin.ICompInvoker;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Properties;

/**
 * 更新协议，包括：更新协议配置、停止协议、启动协议、删除协议。
 *
 */

public class UpdateProtocolInvoker implements ICompInvoker {
    private static final MyLog log = MyLogHelper.getFactory().getLog(UpdateProtocolInvoker.class);

	public byte[] invoke(byte[] body, Properties headers)
                                                        throws AdminServiceException {
        String projectName = headers.getProperty("MXSD_PROJECT");
        String action = headers.getProperty("MXSD_ACTION");

        ProtocolConfigManager sm = null;
        ProtocolMappingManager mm = null;
        // A null, empty or whitespace-only project name selects the global managers.
        if (projectName != null && projectName.trim().length() > 0) {
            sm = ProtocolManagerContainer.getInstance()
                    .getProtocolConfigManager(projectName);
            sm.setProjectName(projectName);
            mm = ProtocolManagerContainer.getInstance().getProtocolMappingManager(projectName);

        } else {
            sm = ProtocolConfigManager.getInstance();
            mm = ProtocolMappingManager.getInstance();
        }
        
        // Becomes false on the first failed step and decides the return value.
        boolean flag = true;
		if ("DEL_PROTOCOL".equalsIgnoreCase(action)) {
		    String jsonBody = null;
            try {
                jsonBody = new String(body, "utf-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            // The body is a JSON array of protocol id strings.
            List<String> delList =new Gson().fromJson(jsonBody, new TypeToken<List<String>>(){}.getType());

            if (delList != null && delList.size() > 0) {
                // When ResourceFilterFactory.compare returns true for this list, the whole request
                // fails before any protocol is removed.
                if (ResourceFilterFactory.compare(
                        "protocol.server", delList, InnerProjectInfo.INFO)) {
                    return FAILED;
                }

                // Advance settings are removed before the mapping and config. _delProtocol returns
                // true on every path, so a delete that passes the check above ends in SUCCESS.
                for (String pid : delList) {
                    ProtocolAdvanceManager.getInstance().removeAdvance(pid);
                    flag = _delProtocol(pid, projectName);
                }

            }
		} else {
		    // Non-delete bodies are deserialized into a list of AbstractService, and the cast is
		    // unchecked.
		    List<AbstractService> list = (List<AbstractService>) Object2Bytes
					.bytesArray2Object(body);
			for (AbstractService svc : list) {

	            String sid = svc.getName();
	            IProtocolBind bind = svc.getProtocolBind();
	            String sType = "SERVICE";
	            
	            if (bind.getServerSide()){
	                sType = "CHANNEL";
	            }

	            String pid = bind.getProtocolId();
	            String uri = bind.getConfig();
	            // The advance settings are parsed from the config string and stored before the
	            // config and flow mapping are registered. Any exception logs the failure and
	            // clears the flag.
	            if ("update_protocol".equalsIgnoreCase(action)) 
	            {
	                try
	                {
		            	String advance = FormatXmlUtils.parseProtocolAdvance(uri);
		            	ProtocolAdvanceManager.getInstance().putAdvance(pid, advance);
		                sm.registerConfig(pid, uri);
		                mm.registerFlowMapping(pid, svc.getProtocolBind().getRequestAdapter(),svc.getProtocolBind().getResponseAdaprer());
		                if (log.isInfoEnabled())
		                    log.info("更新协议完成:[" + pid + "]config=["
		                            + uri + "]");
	                }
	                catch (Exception e)
	                {
	                    log.error("更新协议失败:[" + pid + "]config=[" + uri + "]", e);
	                    flag = false;
	                }
	            }
	            else if ("STOP_PROTOCOL".equalsIgnoreCase(action)) 
	            {
	                try {
	                    // Stopping or starting acts on the protocol id from the bind, not on the
	                    // service name.
	                    sm.stopConfig(pid);
	                    if (log.isInfoEnabled())
	                        log.info("协议停止成功:[" + pid + "]");
	                } catch (Exception e) {
	                    log.error("协议停止失败:[" + pid + "]", e);
	                    flag = false;
	                }
	            }
	            else if ("START_PROTOCOL".equalsIgnoreCase(action))
	            {
	                try {
	                    sm.startConfig(pid);
	                    if (log.isInfoEnabled())
	                        log.info("协议启动成功:[" + pid + "]");
	                } catch (Exception e) {
	                    log.error("协议停止失败:[" + sid + "]", e);
	                    flag = false;
	                }
	            }

	            // Processing stops at the first failing service. Earlier services keep their
	            // changes and later ones are left untouched.
	            if (!flag) {
	                return FAILED;
	            }
			}
		}

        // An action that matches none of the branches changes nothing and still returns SUCCESS.
        if(!flag) {
            return FAILED;
        }else{
            return SUCCESS;
        }
    }

    private boolean CheckInvalidService(String serviceId)
    {
        if (serviceId.equalsIgnoreCase("local_out")
                || serviceId.equalsIgnoreCase("local_in"))
            return false;
        else
            return true;
    }


    /**
     * Removes the flow mapping, then the protocol identification entry, then the config. A
     * ConfigException from the last step is printed and does not change the true result.
     */
    private boolean _delProtocol(String pid, String projectName) {
        boolean flag = true;
        ProtocolMappingManager mm = null;
        ProtocolConfigManager sm = null;

        // Only null or the empty string selects the global managers here, so a whitespace-only
        // name goes to the project container.
        if (projectName != null && !"".equals(projectName)) {
            mm = ProtocolManagerContainer.getInstance()
                    .getProtocolMappingManager(projectName);
            mm.setProject(projectName);
            sm = ProtocolManagerContainer.getInstance()
                    .getProtocolConfigManager(projectName);
            sm.setProjectName(projectName);
        } else {
            mm = ProtocolMappingManager.getInstance();
            sm = ProtocolConfigManager.getInstance();
        }

        ProtocolIdentifyUtil pi = ProtocolIdentifyUtil.getInstance();
        mm.deleteFlowMapping(pid);
        pi.deleteProtocol(pid);

        try {
            sm.deleteConfig(pid);
        } catch (ConfigException e) {
            e.printStackTrace();
        }

        return flag;
    }
	
}
