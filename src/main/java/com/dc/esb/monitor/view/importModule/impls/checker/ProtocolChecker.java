/*
 * Collects the stored data needed to import a protocol as named byte arrays. An ImportDataBean is
 * matched against every protocol binding by resource name and project id to get its config under
 * "basexml", and the uploaded file name it carries is used to fetch stored WSDL content for the
 * current node. Any other input is treated as a list of protocol models, each converted and
 * matched against the bindings the same way. Exceptions are printed, not thrown, so the map may
 * come back partly filled.
 */
package com.dc.esb.monitor.view.importModule.impls.checker;

import com.dc.esb.monitor.impls.beans.ProtocolBind;
import com.dc.esb.monitor.impls.pm.ProtocolBindSvc;
import com.dc.esb.monitor.view.importModule.interfaces.ICheck;
import com.dc.esb.monitor.view.importZipResource.ImportDataBean;
import com.dc.esb.monitor.view.util.FacesUtils;
import com.dc.esb.monitor.view.wsdlMng.WSDLImportBean;
import com.dc.esb.monitor.view.wsdlMng.WSDLImportMng;
import com.dc.esb.rest.model.ProtocolModel;
import com.dc.esb.rest.resource.Protocol;
import com.dc.esb.rest.util.Json2XmlUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProtocolChecker implements ICheck<Object>{
	WSDLImportMng mng = new WSDLImportMng();

	public Map<String,byte[]> check(Object bean) {
		List<ProtocolModel> reqList;
		
		Map<String,byte[]> retsult = new HashMap(); 
		
		 if (bean instanceof ImportDataBean) {
			try{
				String resourceName = ((ImportDataBean)bean).getResourceName();
				ProtocolBindSvc svc = new ProtocolBindSvc();
				List<ProtocolBind> allProtolcols = svc.getAllProtolcols();
				for(ProtocolBind pb : allProtolcols){
					// A binding matches only when both protocol id and project id agree, and the
					// break keeps the first match.
					if(pb.getProtocolId().equals( resourceName) && ((ImportDataBean)bean).getProjectid().equals(pb.getProjectid())){
						retsult.put("basexml", pb.getConfig().getBytes("utf-8"));
						break;
					}
				}
				
					Map<String, byte[]> in = ((ImportDataBean)bean).getIn();
					// With no "uploadzip_fileName" entry this throws, and the catch below then
					// returns the map holding at most "basexml".
					String filename = new String(in.get("uploadzip_fileName"),"utf-8");
					WSDLImportBean wsdl = new WSDLImportBean();
					wsdl.setName(filename);
					wsdl.setNodeid(FacesUtils.getCurrentNode());
					List<WSDLImportBean> list = mng.getWSDL(wsdl);
					for(WSDLImportBean wd : list){
										
						if(wd.getName().equals(filename)){
							retsult.put("uploadzip_byte", wd.getContent());
							retsult.put("uploadzip_fileName", filename.getBytes("utf-8"));
						}
					}
					
					return retsult;
			}catch(Exception e){
				e.printStackTrace();
			}
		}else{
			reqList = (List<ProtocolModel>) bean;
			Protocol resources =  new Protocol();
			StringBuffer buf = new StringBuffer("");
			
			
			for(ProtocolModel cb : reqList){
				try{
					Json2XmlUtil.protocolJSON2XML(cb);
					ProtocolBindSvc svc = new ProtocolBindSvc();
					List<ProtocolBind> allProtolcols = svc.getAllProtolcols();
					for(ProtocolBind pb : allProtolcols){
						// There is no break here, so when several bindings match, the last one's
						// config stays under "basexml".
						if(pb.getProtocolId().equals( cb.getId()) && cb.getProjectid().equals(pb.getProjectid()))
							retsult.put("basexml", pb.getConfig().getBytes("utf-8"));
					}
				}catch(Exception e){
					e.printStackTrace();
				}
			}
			
		}
		return retsult;
	
	}
}
