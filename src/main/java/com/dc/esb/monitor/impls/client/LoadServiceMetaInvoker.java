/*
 * Registers service metadata sent by the control side: the main WSDL, imported WSDLs, XSD schemas
 * and request/response XML instances. It does nothing unless esb.container.metadata.load is
 * "true". The body unpacks into a CompositeData whose serviceMetas array holds one struct per
 * service. Each struct's extendsArray files are sorted by extension, and the results go to
 * ServiceMetaConfig.registerMeta under the struct's serviceid. Every return path hands back the
 * original body.
 */
package com.dc.esb.monitor.impls.client;

import com.dc.eai.data.Array;
import com.dc.eai.data.CompositeData;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.meta.ServiceMetaConfig;
import com.dc.esb.monitor.impls.metadata.ImportedWSDL;
import com.dc.esb.monitor.impls.metadata.MainWSDL;
import com.dc.esb.monitor.impls.metadata.MetadataInstance;
import com.dc.esb.monitor.impls.metadata.MetadataSchema;
import com.dc.esb.monitor.impls.util.NewConvertUtil;
import com.dc.esb.monitor.interfaces.IImportedWSDL;
import com.dc.esb.monitor.interfaces.IInstance;
import com.dc.esb.monitor.interfaces.IMainWSDL;
import com.dc.esb.monitor.interfaces.ISchema;
import com.renribex.impls.esb.ESBConfig;
import com.renribex.impls.esb.admin.AbstractAutoRunInvoker;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * @description 接收控制端对服务元数据的下发，服务元数据包括  WSDL文件，XSD文件，XML实例文件
 */
public class LoadServiceMetaInvoker extends AbstractAutoRunInvoker {

	private static final MyLog log = MyLogHelper.getFactory().getLog(LoadServiceMetaInvoker.class);
	
	/**
	 * Sets the base class's retry flag and a maximum retry count of 5.
	 */
	public LoadServiceMetaInvoker() {
		super.setMaxRetryCount(5);
		super.setRetry(true);
	}
	
	@Override
	public byte[] autoRun(byte[] body, Properties headers) {
    	ServiceMetaConfig serviceMetaConfig = ServiceMetaConfig.getInstance();
    	// Anything other than exactly "true", including a missing property, returns before the
    	// body is read.
    	if(!"true".equals(ESBConfig.getConfig().getProperty("esb.container.metadata.load"))){
    		return body;
    	}
		if(body == null){
			return body;
		}
		byte[] copyBuff = new byte[body.length];
		System.arraycopy(body, 0, copyBuff, 0, body.length);
		// A body that does not unpack, or has no serviceMetas array, is returned unchanged with
		// nothing registered.
		CompositeData cd = new NewConvertUtil().unpack(body);
		if(cd == null || cd.getArray("serviceMetas") == null){
			return body;
		}
		Array array = cd.getArray("serviceMetas");
		int size = array.size();
		if(log.isInfoEnabled()){
			log.info("服务元数据共:" + size);
		}
		for (int i = 0; i < size; i++) {
			CompositeData tCd = array.getStruct(i);
			String serviceId = tCd.getField("serviceid").strValue();
			String mainWsdlFileName = tCd.getField("mainWsdlFileName").strValue();
			String mainWsdlContent = tCd.getField("mainWsdlContent").strValue();
			// Both arrays stay null when a service has no extra files, and null is what
			// registerMeta then receives for schemas.
			IImportedWSDL[] importedWSDLs = null;
			ISchema[] schemas = null;
			Array extArray = tCd.getArray("extendsArray");
			IMainWSDL mainWsdl = new MainWSDL();
			IInstance instance = new MetadataInstance();
			if(extArray != null && extArray.size()>0){
				List<IImportedWSDL> l1 = new ArrayList<IImportedWSDL>();
				List<ISchema> l3 = new ArrayList<ISchema>();
				int len = extArray.size();
				for (int j = 0; j < len; j++) {
					CompositeData extcd = extArray.getStruct(j);
					String fileName = extcd.getField("importedFileName").strValue();
					String content = extcd.getField("importedContent").strValue();
					// Classifies by the text after the last dot, so "common.types.xsd" goes to the
					// schema branch; files with other extensions are ignored.
					String t = this.getFileFix(fileName);
					// The try sits inside the loop, so one bad extra file is logged and skipped
					// while the service's other files are still processed.
					try {
						if("xsd".equalsIgnoreCase(t)){
							ISchema schema = new MetadataSchema();
							schema.setName(fileName);
							schema.setContent(content.getBytes("utf8"));
							l3.add(schema);
						}else if("xml".equalsIgnoreCase(t)){
							// XML files without an instanceType are ignored. "in"/"request" fills
							// the input instance and "out"/"response" fills the output one, with a
							// later file of the same direction overwriting an earlier one.
							if(extcd.getField("instanceType") != null){
								String type = extcd.getField("instanceType").strValue();
								if("in".equalsIgnoreCase(type) || "request".equalsIgnoreCase(type)){
									instance.setInInstanceName(fileName);
									instance.setInInstanceContent(content.getBytes("utf8"));
								}else if("out".equalsIgnoreCase(type) || "response".equalsIgnoreCase(type)){
									instance.setOutInstanceName(fileName);
									instance.setOutInstanceContent(content.getBytes("utf8"));
								}
							}
						}else if("wsdl".equalsIgnoreCase(t)){
							IImportedWSDL impWsdl = new ImportedWSDL();
							impWsdl.setName(fileName);
							impWsdl.setWSDLContent(content.getBytes("utf8"));
							l1.add(impWsdl);
						}
					} catch (Throwable th) {
						if(log.isErrorEnabled()){
							log.error("fileName:" + fileName, th);
						}
					}
				}
				// Copies the collected list into an array in list order, so files keep the order
				// they arrived in.
				if(l1.size() > 0){
					importedWSDLs = new IImportedWSDL[l1.size()];
					int len1 = l1.size();
					for (int k = 0; k < len1; k++) {
						importedWSDLs[k] = l1.get(k);
					}
					mainWsdl.setImportedWSDL(importedWSDLs);
				}
				if(l3.size() > 0){
					schemas = new ISchema[l3.size()];
					int len1 = l3.size();
					for (int k = 0; k < len1; k++) {
						schemas[k] = l3.get(k);
					}
					mainWsdl.setImportedWSDL(importedWSDLs);
				}
			}
			mainWsdl.setName(mainWsdlFileName);
			// The operation name is optional and is set only when the field is present.
			if(tCd.getField("operationName") != null){
				String operationName = tCd.getField("operationName").strValue();
				mainWsdl.setOperation(operationName);
			}
			// If the encoding lookup fails, the error is logged and the main WSDL is still
			// registered, without content.
			try {
				mainWsdl.setWSDLContent(mainWsdlContent.getBytes("utf8"));
			} catch (UnsupportedEncodingException e) {
				if(log.isErrorEnabled()){
					log.error(e, e);
				}
			}
			serviceMetaConfig.registerMeta(serviceId, mainWsdl, schemas, instance);
		}
	    return body;
	}
	
	/**
	 * Returns everything after the last dot; with no dot, lastIndexOf gives -1 and the whole name
	 * comes back.
	 */
	public static String getFileFix(String fileName){
		return fileName.substring(fileName.lastIndexOf(".") + 1);
	}

}
