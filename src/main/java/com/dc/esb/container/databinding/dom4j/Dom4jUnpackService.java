/*
 * Unpacks the original data held in the context into an SDO, like Dom4jPackService but with source
 * and target reversed. The "standard" flow attribute selects one of two paths. The standard path
 * loads the bytes as an SDO and can map them onto a template instance through an SDO-to-SDO
 * mapping file. The non-standard path fills a response template from a param=value message through
 * Dom4jFixTool. The resulting SDO replaces the input for later steps. When no SDO is produced,
 * error ESB-E-000048 is set and the input SDO is passed through.
 */
package com.dc.esb.container.databinding.dom4j;

import com.dc.esb.container.ContainerConstants;
import com.dc.esb.container.adaptor.frame.AdaptorFactory;
import com.dc.esb.container.adaptor.helper.AdaptorHelper;
import com.dc.esb.container.core.data.IServiceDataObject;
import com.dc.esb.container.core.frame.IAdaptorFlow;
import com.dc.esb.container.core.sclite.IBaseContext;
import com.dc.esb.container.core.sclite.IBaseService;
import com.dc.esb.container.core.sclite.InvokeException;
import com.dc.esb.container.core.sclite.ServiceMaintainException;
import com.dc.esb.container.data.DataFactory;
import com.dc.esb.container.databinding.MappingEngine2;
import com.dc.esb.container.databinding.MappingProcessors;
import com.dc.esb.container.databinding.MappingRules;
import com.dc.esb.container.databinding.MappingTypes;
import com.dc.esb.container.databinding.UnpackPackConfig;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.meta.ServiceMetaConfig;
import com.dc.esb.sdo.sdomapping.Mappings;
import com.dc.esb.sdo.sdomapping.SdoMappingsDocument;
import com.renribex.impls.esb.ESBConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.apache.xmlbeans.XmlException;

/**
 * 通过SDO2SDO Mapping对SDO进行拆解 需要系统节点:immuneServiceid/immuneChannelid 契约领域自定义:logicSystem 逻辑系统id
 * 契约领域自定义:flowname 业务ID 契约领域制定:mapping文件名 <sourceflow>_to_<tarflow>.xml
 * 
 * 
 */
public class Dom4jUnpackService implements 		
	IBaseService {
	private boolean started = false;
	private String _standard = "standard";
	private String _xmlfile = "xmlfile";
	private static final MyLog log = MyLogHelper.getFactory().getLog(Dom4jUnpackService.class);

	public IServiceDataObject invoke(IServiceDataObject data, IBaseContext context) throws InvokeException {
		IServiceDataObject ret = null;
		String baseServiceID = (String) context.getLocalizedValue("currentid");
		String flowname = context.getDelocalizedValue("flowname");
		IAdaptorFlow flow = AdaptorFactory.getAdaptorFrame().getAdaptorFlow().get(flowname);
		String standardStr = flow.getAttribute().getSpecificAttr(baseServiceID, _standard);
		flow.getAttribute().getSpecificAttr(baseServiceID, _xmlfile);
		// Same rule as in packing: a missing attribute means standard, and otherwise only the
		// exact text "true" does.
		boolean standard = standardStr == null ? true : "true".equals(standardStr);
		Object obj = context.getLocalizedValue("originalData");
		byte[] bytes = null;
		// The raw data can be stored as bytes or as a String; a String is encoded as UTF-8. Any
		// other type, or no value at all, leaves bytes null.
		if (obj != null) {
			if (obj instanceof byte[]) {
				bytes = (byte[]) obj;
			} else if (obj instanceof String) {
				try {
					bytes = String.valueOf(obj).getBytes("UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
		}

		String fromid = null;
		String toid = null;
		// The direction is reversed from packing. On an in-node the data comes from the channel to
		// the service; on other nodes it comes from the logical system to the flow. Example: with
		// service "S1" and channel "C1", packing uses S1_to_C1.xml and unpacking uses
		// C1_to_S1.xml.
		if (ESBConfig.getConfig().getNodeType() == ContainerConstants.ESB_IN_NODE) {
			fromid = context.getDelocalizedValue("immuneChannelid");
			toid = context.getDelocalizedValue("immuneServiceid");
		} else {
			fromid = context.getDelocalizedValue("logicSystem");
			toid = flowname;
		}
		File configFile = new File(UnpackPackConfig.root + File.separator + fromid + "_to_" + toid + ".xml");
		if (standard) {
			IServiceDataObject srcSDO = null;
			IServiceDataObject tgtSDO = null;
			if (log.isDebugEnabled()) {
				log.debug("采用标准形式进行拆包");
			}
			// Without bytes the standard path produces no SDO, which leads to the error branch.
			if (bytes != null) {
				try {
					srcSDO = DataFactory.getSDOHelper().load(bytes, null);
					if (configFile.exists()) {
						MappingEngine2 me = new MappingEngine2();
						me.setMappingProcessors(MappingProcessors.SDO2SDO);
						me.setMappingRules(MappingRules.MultiOnOne);
						me.setMappingTypes(MappingTypes.SDO2SDOService);
						if (log.isDebugEnabled()) {
							log.debug("解析Mapping文件:" + configFile);
						}
						Mappings mappings = SdoMappingsDocument.Factory.parse(configFile).getSdoMappings()
								.getSdoMapping();// 动态加载
						// The template is named by the target alone: toid_request.xml on an
						// in-node and toid_response.xml on other nodes. These are the opposite
						// suffixes to the ones packing uses.
						if (ESBConfig.getConfig().getNodeType() == ContainerConstants.ESB_IN_NODE) {
							tgtSDO = getTargetSDO(toid + "_request.xml");
						} else {
							tgtSDO = getTargetSDO(toid + "_response.xml");
						}
						ret = me.multiOnOneMapping(srcSDO, context, tgtSDO, mappings);
					} else {
						// When there is no mapping file, the loaded SDO is returned as the result.
						ret = srcSDO;
					}
				} catch (IOException e) {
					e.printStackTrace();
				} catch (XmlException e) {
					e.printStackTrace();
				}
			}
		} else {
			if (log.isDebugEnabled()) {
				log.debug("采用非标准形式进行拆包");
			}			
			try {
				// The non-standard path always uses the toid_response.xml template, joined with
				// "/" rather than File.separator, and fix2SDO fills it in place.
				ret = getSDO(ServiceMetaConfig.getInstance().getMetaInstancePath() + "/" + toid + "_response.xml");
			    Dom4jFixTool.getInstance().fix2SDO(bytes, configFile.getPath(), ret);
			} catch (UnsupportedEncodingException e) {				
				e.printStackTrace();
			}
		}
		if(ret != null){
			if(log.isDebugEnabled()){
				try {
					log.debug("拆包结果：\n" + new String(DataFactory.getSDOHelper().save(ret, null), "UTF-8"));
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}else{
			String message = "拆包失败";
			AdaptorHelper.setError(context, "ESB-E-000048", message);
			log.error(message);
		}
		// Falls back to the input SDO when unpacking produced nothing.
		return ret == null? data: ret;
	}
	
	/**
	 * Returns null on any failure, after printing the error. Once the stream is opened, it is
	 * closed in every case.
	 */
	private IServiceDataObject getSDO(String filename){
		FileInputStream fis = null;
		IServiceDataObject sdo = null;
		try {
			fis = new FileInputStream(filename);
			byte[] bytes = new byte[fis.available()];
			fis.read(bytes);
			sdo = DataFactory.getSDOHelper().load(bytes, null);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return sdo;
	}

	@Override
	public boolean isStarted() {
		return this.started;
	}

	@Override
	public void start() throws ServiceMaintainException {
		this.started = true;

	}

	@Override
	public void stop() throws ServiceMaintainException {
		this.started = false;
	}

	private byte[] getFileContent(String filename) throws IOException {
		FileInputStream fis = new FileInputStream(filename);
		byte[] ret = new byte[fis.available()];
		fis.read(ret);
		fis.close();
		return ret;

	}

	/**
	 * As in packing, the argument is a file name under the meta instance path, and its bytes are
	 * loaded into a new SDO.
	 */
	private IServiceDataObject getTargetSDO(String toid) throws IOException {
		String instanceFile = ServiceMetaConfig.getInstance().getMetaInstancePath() + File.separator + toid;
		if (log.isDebugEnabled()) {
			log.debug("解析实例文件" + instanceFile);
		}
		return DataFactory.getSDOHelper().load((getFileContent(instanceFile)), null);
	}
}
