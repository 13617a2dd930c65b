/*
 * Deploys a base service from a Service bean and its jar bytes, returning a message string built
 * by Message. operate expects a two-element list holding the Service and the jar bytes. It checks
 * the name, writes the jar into the console upload folder, reads the deployment unit from the jar
 * and validates its version. It then either deploys the unit fresh and registers one or two
 * service beans, or updates an existing deployment and its database record. Validation and
 * deployment failures come back as field or exception messages rather than thrown exceptions.
 */
package com.dc.esb.monitor.view.importModule.container;

import com.dc.esb.container.deployment.interfaces.IContribution;
import com.dc.esb.monitor.impls.DBProcessHelper;
import com.dc.esb.monitor.impls.beans.BaseServiceBean;
import com.dc.esb.monitor.impls.service.BaseServiceSvc;
import com.dc.esb.monitor.impls.service.DeployBaseSvc;
import com.dc.esb.monitor.impls.util.NamingUtil;
import com.dc.esb.monitor.view.Util;
import com.dc.esb.monitor.view.adaptor.SvcMngAdaptor;
import com.dc.esb.monitor.view.importModule.interfaces.IOperator;
import com.dc.esb.monitor.view.serviceMng.Service;
import com.dc.esb.rest.util.FileUpload;
import com.dc.esb.rest.util.Message;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.faces.application.FacesMessage;

public class AddBaseServiceOperator implements IOperator {
	/**
	 * The path is built from the com.dc.esb.deploy_path system property; if that property is
	 * unset, concatenation makes the path start with "null".
	 */
	String SERVER_UPLOAD_LOCATION_FOLDER = System.getProperty("com.dc.esb.deploy_path")
			+ File.separator + "middleware" + File.separator + "tomcat" + File.separator
			+ "webapps" + File.separator + "esbconsole" + File.separator + "upload";
	
	
	@Override
	@SuppressWarnings("unchecked")
	public String operate(Object bean) {
		List reqList = (List) bean;
		// Index 0 must hold the Service and index 1 the jar bytes; any other size is rejected
		// before casting.
		if (reqList.size() != 2){
			return Message.buildFieldMessage("缺少配置或jar包");
		}
		Service services = (Service) reqList.get(0);
		if (services.getName() == null || !NamingUtil.isValid(services.getName())){
			return Message.buildFieldMessage("服务名称不合法");
		}
		// The service name must not equal any protocolid already in protocolbind.
		if (DBProcessHelper.hasExist("protocolid",services.getName(),"protocolbind")){
			return Message.buildFieldMessage("服务名称和某个协议名称冲突");
		}
		InputStream stream = new ByteArrayInputStream((byte[]) reqList.get(1));
		// The jar is named after the service, e.g. service "acct" gives upload/acct.jar.
		String filePath = SERVER_UPLOAD_LOCATION_FOLDER	+ File.separator + services.getName() +".jar";
		byte[] bigdata = null;
		bigdata = FileUpload.inputStream2ByteArray(stream);
		SvcMngAdaptor svcMngAdaptor = Util.getSvcMngAdaptor();

		try {

			File dir = new File(SERVER_UPLOAD_LOCATION_FOLDER);
			if (!dir.exists() || !dir.isDirectory()) {
				// mkdir creates only the final folder, not missing parent folders.
				dir.mkdir();
			}
			FileUpload.saveFile(bigdata, filePath);
//            反射到容易进行版本比较
            IContribution ecb = svcMngAdaptor.getContributionFromJar(filePath);
            // The version is always checked against the COMMON location, whatever location the
            // service has; any result other than "success" is returned as the message.
            String result = svcMngAdaptor.getSvs().validateDeployVersion("COMMON", ecb);
			if (!"success".equals(result)) {
				return Message.buildFieldMessage(result);
			}
            if (Util.isNull(ecb.getName()))
            {
                return Message.buildFieldMessage("jar包里面没有部署单元名称");
            }
            // The deployment unit's name read from the jar, not the service name, identifies the
            // deployment from here on.
            String fileName = ecb.getName();

			DeployBaseSvc deployBaseSvc = new DeployBaseSvc();
			deployBaseSvc.setType("BASE");
			deployBaseSvc.setServiceImpl(services.getServiceImpl());

            svcMngAdaptor.setServiceImpl(services.getServiceImpl());


			// True if the unit already exists at any of the service's locations; in that case
			// every location goes through the update path.
			boolean isUpdate = false;
			for (String location : SvcMngAdaptor.getLocationList(services.getLocation())) {
				if (deployBaseSvc.hasExiste(fileName, location)) {
					isUpdate = true;
				}
			}

			if (!isUpdate){
				// On success result becomes null; on failure deployBaseSvc's message is returned.
				if (deployBaseSvc.deployService(SvcMngAdaptor.getLocationList(services.getLocation()),fileName,new File(filePath),services.getProjectid())){
					result =  null;
				}else{
					result =  deployBaseSvc.getMessage();
				}
				if(result!=null){
					return Message.buildFieldMessage(result);
				}
				try{
					List<BaseServiceBean> cl = new ArrayList<BaseServiceBean>();
					// COMMON gives two beans, IN and OUT, and leaves the location as OUT. OUT
					// gives one bean. Any other value builds the bean first and then passes "IN"
					// to deployBaseSvcs, e.g. "in" yields a bean with "in" and a deploy call with
					// "IN".
					if ("COMMON".equalsIgnoreCase(services.getLocation())){
						services.setLocation("IN");
						cl.add(services.toBaseServiceBean());
						services.setLocation("OUT");
						cl.add(services.toBaseServiceBean());
					}else if("OUT".equalsIgnoreCase(services.getLocation())){
						cl.add(services.toBaseServiceBean());
						services.setLocation("OUT");
					}else{
						cl.add(services.toBaseServiceBean());
						services.setLocation("IN");
					}
					String deployMsg = svcMngAdaptor.deployBaseSvcs(cl,services.getLocation(),services.getName(),services.getProjectid());
					if (deployMsg !=null){
						// The severity's string form is prepended to the returned text.
						return Message.buildFieldMessage(FacesMessage.SEVERITY_ERROR + deployMsg);
					}
					return Message.buildSuccessMessage("部署基础服务成功");
				}catch (Exception ex){
					return Message.buildExceptionMessage("部署时出错"+ex);
				}
			} else {
				boolean  success = deployBaseSvc.updateDeployService(SvcMngAdaptor.getLocationList(services.getLocation()),fileName,new File(filePath),services.getProjectid());
				if(!success){
					return Message.buildFieldMessage("更新服务失败");
				}
				// After the files are redeployed, the stored record is updated, keyed by the
				// service name.
				boolean updated= new BaseServiceSvc().update(services.getName(),services.toBaseServiceBean());
				if (!updated){
					return Message.buildFieldMessage("更新服务失败:"+updated);
				}
				result  = "更新基础服务成功!";
				return Message.buildSuccessMessage(result);
			}
		} catch (Exception e) {
			 // Catches failures from saving the jar, reading the contribution and the update path;
			 // deployBaseSvcs errors are caught by the inner handler above.
			 return Message.buildExceptionMessage("上传jar包出现错误: " + e.getMessage());
		}


	}
}
