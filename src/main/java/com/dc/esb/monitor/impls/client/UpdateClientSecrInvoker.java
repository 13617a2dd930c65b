/*
 * Updates user security settings from a packed CompositeData body. Its "method" field selects add,
 * update or delete, and each struct in its "beanList" array becomes a UserSecurityBean applied to
 * the UserSecurityConfig singleton. Update is done as remove by name, then add. Returns the UTF-8
 * bytes of "success", or null when anything throws.
 */
package com.dc.esb.monitor.impls.client;

import com.dc.eai.data.Array;
import com.dc.eai.data.CompositeData;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.impls.util.NewConvertUtil;
import com.dc.esb.monitor.view.clientSecrMng.ClientSecrBean;
import com.dc.esb.security.userconfig.UserSecurityBean;
import com.dc.esb.security.userconfig.UserSecurityConfig;
import com.renribex.interfaces.esb.AdminServiceException;
import com.renribex.interfaces.esb.admin.ICompInvoker;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class UpdateClientSecrInvoker implements ICompInvoker {

	private static final MyLog log = MyLogHelper.getFactory().getLog(UpdateClientSecrInvoker.class);
	
	@Override
	public byte[] invoke(byte[] body, Properties headers)
			throws AdminServiceException {
		try{
			UserSecurityConfig manager = UserSecurityConfig.getInstance();
			NewConvertUtil util = new NewConvertUtil();
			CompositeData cd = util.unpack(body);
			String method = cd.getField("method").strValue();
			List<UserSecurityBean> arrUserSecurityBeanList = getClientSecrBeanList(cd);
			// The method is checked per bean, and an unrecognized method changes nothing yet still
			// yields "success". Beans applied before an exception stay applied.
			for(UserSecurityBean bean:arrUserSecurityBeanList){
				if(method.equalsIgnoreCase("add")){
					manager.addUserSecurityBean(bean);
				}else if(method.equalsIgnoreCase("update")){
					// Update replaces by name: the old entry is removed before the new bean is
					// added.
					manager.removeUserSecurityBean(bean.getName());
					manager.addUserSecurityBean(bean);
				}else if(method.equalsIgnoreCase("delete")){
					manager.removeUserSecurityBean(bean.getName());
				}
			}
			
			try {
				return "success".getBytes("UTF-8");
			} catch (UnsupportedEncodingException e) {
				log.error("Encoding error");
				return null;
			}
			
		}catch(Exception e){
			if(log.isErrorEnabled()){
				log.error(e, e);
			}
			return null;
		}	
		
	}
	
	/**
	 * Reads seven fields per struct through ClientSecrBean and converts the result. SSL_ENABLE
	 * goes through Boolean.parseBoolean, so any text other than "true", in any case, becomes
	 * false.
	 */
	private List<UserSecurityBean> getClientSecrBeanList(CompositeData cd){
		Array list = cd.getArray("beanList");
		 List<UserSecurityBean> arrUserSecurityBean = new ArrayList<UserSecurityBean>();
		
		 for(int i = 0;i<list.size();i++){
			 CompositeData cdFlowCtr = list.getStruct(i);
			 ClientSecrBean temp = new ClientSecrBean();
 			 temp.setAuthImpl(cdFlowCtr.getField(ClientSecrBean.AUTH_IMPL).strValue());
 		 	 temp.setAuthMode(cdFlowCtr.getField(ClientSecrBean.AUTH_MODE).strValue());
 			 temp.setAuthType(cdFlowCtr.getField(ClientSecrBean.AUTH_TYPE).strValue());
 			 temp.setClientName(cdFlowCtr.getField(ClientSecrBean.CLIENT_NAME).strValue());
 			 temp.setPassword(cdFlowCtr.getField(ClientSecrBean.PASSWORD).strValue());
 			 temp.setSessionOutTime(cdFlowCtr.getField(ClientSecrBean.SESSION_OUT_TIME).strValue());
 			 temp.setSslEnable(Boolean.parseBoolean(cdFlowCtr.getField(ClientSecrBean.SSL_ENABLE).strValue()));

			 arrUserSecurityBean.add(temp.toUserSecurityBean());
		 }
		return arrUserSecurityBean;
	}

}
