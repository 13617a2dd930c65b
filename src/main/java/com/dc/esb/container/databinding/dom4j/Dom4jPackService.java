/*
 * Packs an outgoing SDO into message bytes and stores them in the context as the original data for
 * the next step. The flow attribute "standard" selects the path. The standard path maps the SDO
 * onto a template instance through an SDO-to-SDO mapping file and serializes it. The non-standard
 * path has Dom4jFixTool build a param=value text from a config file with the same name. The node
 * type decides which context values name the source and the target, and so which files are used.
 * Any failure leaves the bytes null, which is reported as error ESB-E-000047.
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
import com.dc.esb.container.protocol.ContextDataHelper;
import com.dc.esb.sdo.sdomapping.Mappings;
import com.dc.esb.sdo.sdomapping.SdoMappingsDocument;
import com.renribex.impls.esb.ESBConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.apache.xmlbeans.XmlException;

/**
 * 通过SDO2SDO Mapping对SDO进行组包 
 * 需要系统节点:immuneServiceid/immuneChannelid
 * 契约领域自定义:logicSystem 逻辑系统id
 * 契约领域自定义:flowname 业务ID
 * 契约领域制定:mapping文件名   <sourceflow>_to_<tarflow>.xml
 * 
 *
 */
public class Dom4jPackService implements IBaseService{
	private boolean started = false;
	private String _standard = "standard";
	private static final MyLog log = MyLogHelper.getFactory().getLog(Dom4jPackService.class);
	
	@Override
	public IServiceDataObject invoke(IServiceDataObject data, IBaseContext context) throws InvokeException {
		String baseServiceID = (String)context.getLocalizedValue("currentid");
		String flowname = context.getDelocalizedValue("flowname");
		IAdaptorFlow flow = AdaptorFactory.getAdaptorFrame().getAdaptorFlow().get(flowname);
		String standardStr = flow.getAttribute().getSpecificAttr(baseServiceID, _standard);
		// A missing attribute means standard. Otherwise only the exact string "true" means
		// standard, so "TRUE" or "yes" selects the non-standard path.
		boolean standard = standardStr == null? true: "true".equals(standardStr);
		String fromid = null;
		String toid = null;
		// On an ESB in-node the message goes from the service to the channel; on other nodes it
		// goes from the flow to the logical system. Example: fromid "F1" and toid "S2" give the
		// config file <root>/F1_to_S2.xml.
		if(ESBConfig.getConfig().getNodeType() == ContainerConstants.ESB_IN_NODE){
			fromid = context.getDelocalizedValue("immuneServiceid");
			toid = context.getDelocalizedValue("immuneChannelid");
		}else{
			fromid = context.getDelocalizedValue("flowname");
			toid = context.getDelocalizedValue("logicSystem");
		}
		File configFile = new File(UnpackPackConfig.root + File.separator + fromid + "_to_" + toid + ".xml");		
		byte[] bytes = null;
		if(standard){
			if(log.isDebugEnabled()){
				log.debug("采用标准形式进行组包");
			}
			try {
				// When there is no mapping file, the SDO is serialized unchanged.
				if (configFile.exists()) {
					IServiceDataObject srcSDO = data;
					IServiceDataObject tgtSDO = null;
					MappingEngine2 me = new MappingEngine2();
					me.setMappingProcessors(MappingProcessors.SDO2SDO);
					me.setMappingRules(MappingRules.MultiOnOne);
					me.setMappingTypes(MappingTypes.SDO2SDOService);
					if(log.isDebugEnabled()){
						log.debug("解析Mapping文件:" + configFile);
					}
					Mappings mappings = SdoMappingsDocument.Factory.parse(
							configFile).getSdoMappings().getSdoMapping();// 动态加载
					// The template is the response instance on an in-node and the request instance
					// on other nodes. Its name is fromid_toid plus that suffix, for example
					// F1_S2_request.xml.
					if(ESBConfig.getConfig().getNodeType() == ContainerConstants.ESB_IN_NODE){
						tgtSDO = getTargetSDO(fromid + "_" + toid + "_response.xml");
					}else{
						tgtSDO = getTargetSDO(fromid + "_" + toid + "_request.xml");
					}
					tgtSDO = me.multiOnOneMapping(srcSDO, context, tgtSDO, mappings);
					bytes = DataFactory.getSDOHelper().save(tgtSDO, null);
				} else {
					bytes = DataFactory.getSDOHelper().save(data, null);
				}
			} catch (IOException e) {
				e.printStackTrace();
			} catch (XmlException e) {
				e.printStackTrace();
			}			
		}else{
			if(log.isDebugEnabled()){
				log.debug("采用非标准形式进行组包");
			}
			bytes = Dom4jFixTool.getInstance().SDO2fix(data, configFile.getPath());
		}
		if(bytes != null){
			if(log.isDebugEnabled()){
				try {
					log.debug("组包结果:" + new String(bytes, "UTF-8"));
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
			ContextDataHelper.injectOriginalData(context, bytes);
		}else{
			AdaptorHelper.setError(context, "ESB-E-000047", "组包失败");
		}
		// The input SDO is returned unchanged; the packed result is passed on only through the
		// context.
		return data;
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
	
	/**
	 * The buffer size comes from available(), and the buffer is filled with a single read.
	 */
	private byte[] getFileContent(String filename) throws IOException{
	   	FileInputStream fis = new FileInputStream(filename);
	   	byte[] ret = new byte[fis.available()];
	   	fis.read(ret);
	   	fis.close();
	   	return ret;

	}

	/**
	 * The argument is a file name relative to the meta instance path, not an id. The file's bytes
	 * are loaded into a new SDO, which serves as the mapping target.
	 */
	private IServiceDataObject getTargetSDO(String toid) throws IOException{
		String instanceFile = ServiceMetaConfig.getInstance().getMetaInstancePath() 
		+ File.separator + toid; 
		if(log.isDebugEnabled()){
    		log.debug("解析实例文件" + instanceFile);
    	}
		return DataFactory.getSDOHelper().load((getFileContent(instanceFile)), null);
	}	
}
