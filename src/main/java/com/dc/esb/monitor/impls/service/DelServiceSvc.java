/*
 * Removes service data in two ways. doService queues one "deleteFromSvc" statement, keyed by a
 * Service's name and location, into a DBProcessHelper batch and submits it, rolling back on
 * DBException. delete packs a list of service IDs into a CompositeData array and sends it to the
 * manager as a DELETE_SVC admin message. Both append progress text to msg, which getMessage
 * returns. delete resets msg before it starts, while doService does not, so text from doService
 * accumulates across calls.
 */
package com.dc.esb.monitor.impls.service;

import com.dc.eai.data.Array;
import com.dc.eai.data.CompositeData;
import com.dc.eai.data.Field;
import com.dc.eai.data.FieldAttr;
import com.dc.eai.data.FieldType;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.impls.DBGhost;
import com.dc.esb.monitor.impls.DBProcessHelper;
import com.dc.esb.monitor.impls.util.NewConvertUtil;
import com.dc.esb.monitor.interfaces.IPageService;
import com.renribex.impls.esb.admin.ManagerFactory;
import com.renribex.impls.esb.admin.config.beans.Service;
import com.renribex.impls.esb.admin.dbprocess.exception.DBException;
import com.renribex.interfaces.esb.client.IllegalAppHeaderException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * 卸载服务关联数据服务
 *
 */

public class DelServiceSvc implements IPageService {
	private static final MyLog log = MyLogHelper.getFactory().getLog(DelServiceSvc.class);
	/**
	 * Holds the text that getMessage returns. It is replaced at the start of each delete call.
	 */
	private StringBuffer msg = new StringBuffer();
	public  boolean doService(Service input){
		if(input != null) {
			String sql = "deleteFromSvc";
			Map<String,Object> params = new HashMap<String, Object>();
			params.put("name", input.getName());
			params.put("location", input.getLocation());
			DBProcessHelper helper = new DBProcessHelper();
			try {
				helper.addBatch(new DBGhost(sql,params));
				if(log.isDebugEnabled()) {
					log.debug("卸载服务路由信息结束:"+input.getName()+"\t");
					// This progress text is added to msg only when debug logging is enabled.
					msg.append("\r卸载服务路由信息结束:"+input.getName()+"\t");
				}
				// The helper is closed in the finally block on both the success and failure paths.
				helper.submit();
				return true;
			} catch (DBException e) {
				try {
					helper.rollback(null);
				} catch (DBException e1) {
					if(log.isErrorEnabled()) {
						log.error(e1,e1);
					}
				}
				if(log.isErrorEnabled()) {
					log.error(e,e);
				}
				if(log.isDebugEnabled()) {
					log.debug("卸载服务路由信息时异常",e);
				}
				msg.append("卸载服务路由信息时异常"+e);
			} finally {
				try {
					helper.close();
				} catch (DBException e) {
					if(log.isErrorEnabled()) {
						log.error(e,e);
					}
				}
			}
		}
		// Reached when the input is null or a DBException occurred.
		return false;
	}

    /**
     * Returns true as soon as process has been called, without looking at its result. Returns
     * false with a message when the list is null or empty.
     */
    public boolean delete(List<String> svcID) throws IllegalAppHeaderException
    {
    	msg = new StringBuffer();
    	byte[] cd = buildData(svcID);
    	if(cd != null) {
			Properties appHeaders  = new Properties();
			appHeaders.setProperty("MXSD_MSG_TYPE", "ADMIN_MESSAGE");
			appHeaders.setProperty("MXSD_ADMIN_SUB_TYPE", "DELETE_SVC");
			appHeaders.setProperty("MXSD_MSG_TYPE", "ADMIN_MESSAGE");
			ManagerFactory.getManager().process(cd,appHeaders);
    	  return true;
    	}else 
    		msg.append("\r\n没有指定需要删除的服务");
    	return false;
    }
    
	
	private byte[] buildData(List<String> svcIDs) {
		// A null or empty list yields null, which delete treats as "nothing to delete".
		if(svcIDs == null || svcIDs.size() < 1) {
			return null;
		}else {
			CompositeData cd = new CompositeData();
			Array list = new Array();
			for(String name: svcIDs) {
        		// Each ID becomes a string field with a declared length of 10.
        		Field field = new Field(new FieldAttr(FieldType.FIELD_STRING, 10));
        		field.setValue(name);
        		list.addField(field);
                
			}
    		// The IDs are stored under the array key "stoplist".
    		cd.addArray("stoplist", list);
			NewConvertUtil util = new NewConvertUtil();
			return util.pack(cd);
		}
	}

	@Override
	public String getMessage(){
		return msg.toString();
	}
}
