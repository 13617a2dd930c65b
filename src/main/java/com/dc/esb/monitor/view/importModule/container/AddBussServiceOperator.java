/*
 * Creates or updates a business service from a three-element list holding a ServiceModel, the jar
 * bytes and a pass-through flag. It checks the name, converts the model to a Service and puts it
 * at index 0. Unless the service is pass-through, it saves the jar, checks the deployment unit and
 * appends it as a fourth element. BussServiceManager then updates the service if it exists and
 * adds it otherwise, and the result is returned as a message string.
 */
package com.dc.esb.monitor.view.importModule.container;

import com.dc.esb.console.service.impl.BussServiceManager;
import com.dc.esb.container.deployment.interfaces.IContribution;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.impls.DBProcessHelper;
import com.dc.esb.monitor.impls.util.NamingUtil;
import com.dc.esb.monitor.view.Util;
import com.dc.esb.monitor.view.adaptor.SvcMngAdaptor;
import com.dc.esb.monitor.view.importModule.interfaces.IOperator;
import com.dc.esb.monitor.view.serviceMng.Service;
import com.dc.esb.rest.model.ServiceModel;
import com.dc.esb.rest.util.FileUpload;
import com.dc.esb.rest.util.Message;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.util.List;

public class AddBussServiceOperator implements IOperator {
	private static MyLog logger = MyLogHelper.getFactory().getLog(AddBussServiceOperator.class);
	String SERVER_UPLOAD_LOCATION_FOLDER = System.getProperty("com.dc.esb.deploy_path")
			+ File.separator + "middleware" + File.separator + "tomcat" + File.separator
			+ "webapps" + File.separator + "esbconsole" + File.separator + "upload";
	
	
	@Override
	@SuppressWarnings("unchecked")
	public String operate(Object bean) {
		List reqList = (List) bean;
		// Element 0 is the ServiceModel, element 1 the jar bytes and element 2 the pass-through
		// flag.
		if (reqList.size() != 3){
			return Message.buildFieldMessage("缺少配置或jar包");
		}
		// Uses toString, so both a Boolean and the string "true" work; any other value means
		// false.
		boolean isPassThrough = Boolean.valueOf(reqList.get(2).toString());
		ServiceModel serviceModel = (ServiceModel)reqList.get(0);
		
		if (serviceModel.getName() == null || !NamingUtil.isValid(serviceModel.getName())){
			return Message.buildFieldMessage("服务名称不合法");
		}
		if (DBProcessHelper.hasExist("protocolid", serviceModel.getName() ,"protocolbind")){
			return Message.buildFieldMessage("服务名称和某个协议名称冲突");
		}
		Service service = null;
		try {
			// Conversion errors are returned as an exception message before the list is changed.
			service = serviceModel.morhp2Service(true);
		}catch (Exception e){
			return Message.buildExceptionMessage(e);
		}
		// Changes the caller's list in place: the manager receives the Service at index 0, the
		// bytes at 1, the flag at 2 and, when not pass-through, the IContribution at 3.
		reqList.remove(0);
		reqList.add(0, service);
		// A pass-through service skips saving and checking the jar, but the bytes at index 1 are
		// still passed to the manager.
		if (!isPassThrough){
			String filePath = SERVER_UPLOAD_LOCATION_FOLDER
					+ File.separator + serviceModel.getName() +".jar";
			File dir = new File(SERVER_UPLOAD_LOCATION_FOLDER);
			if (!dir.exists() || !dir.isDirectory()) {
				dir.mkdir();
			}
			InputStream stream = new ByteArrayInputStream((byte[]) reqList.get(1));
			FileUpload.saveFile(stream, filePath);
			SvcMngAdaptor svcMngAdaptor = Util.getSvcMngAdaptor();
			// 反射到容易进行版本比较
            IContribution ecb = svcMngAdaptor.getContributionFromJar(filePath);
            // The description from the converted service is copied onto the unit before the
            // version check.
            ecb.setDesc(service.getDescription());
			String str = svcMngAdaptor.validateDeployVersion(ecb);
			if (!"success".equals(str)){
				return Message.buildFieldMessage(str);
			}
            if (Util.isNull(ecb.getName()))
            {
                return Message.buildFieldMessage("jar包里面没有部署单元名称");
            }
            reqList.add(ecb);
		}
		BussServiceManager manager = BussServiceManager.getInstance();
		// The existence check on the converted Service decides whether the same list goes to
		// update or to addNew.
		if (manager.isExist(service)){
			if (manager.update(reqList)){
				return Message.buildSuccessMessage("更新服务成功");
			}else {
				return Message.buildFieldMessage("更新服务失败");
			}
		}else {
			if (manager.addNew(reqList)){
				return Message.buildSuccessMessage("服务成功");
			}else {
				return Message.buildFieldMessage("创建服务失败");
			}
		}
	}

}
