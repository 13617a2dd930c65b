/*
 * Registers format-conversion mappings. The transformers array in the packed body holds one struct
 * per service. Each entry with non-empty mappingdata is URL-decoded and passed to TransformConfig
 * together with its source ids, DB target service id and transform type. After the loop, a
 * non-empty array triggers one save through the LSC service manager. A null body returns null,
 * while a failed unpack or a missing array returns SUCCESS.
 */
package com.dc.esb.monitor.impls.client;

import com.dc.eai.data.Array;
import com.dc.eai.data.CompositeData;
import com.dc.esb.container.ConfigException;
import com.dc.esb.container.ManagementException;
import com.dc.esb.container.databinding.TransformConfig;
import com.dc.esb.container.deployment.impl.lsc.LscServiceManager;
import com.dc.esb.container.deployment.interfaces.ServiceFactory;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.impls.util.NewConvertUtil;
import com.renribex.impls.esb.admin.AbstractAutoRunInvoker;
import com.renribex.interfaces.esb.admin.ICompInvoker;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Properties;

/**
 * @description 接受配置的格式转换服务的MAPPING进行相关配置
 */
public class LoadTransformersInvoker extends AbstractAutoRunInvoker {

	private final MyLog log = MyLogHelper.getFactory().getLog(LoadTransformersInvoker.class);

	/**
	 * Sets the base class's always-wait flag and a maximum retry count of 2.
	 */
	public LoadTransformersInvoker() {
		super.setAlwaysWait(true);
		super.setMaxRetryCount(2);
	}
	@Override
	public byte[] autoRun(byte[] body, Properties headers) {
		if(body == null){
			return null;
		}
		byte[] copyBuff = new byte[body.length];
		System.arraycopy(body, 0, copyBuff, 0, body.length);
		CompositeData cd = new NewConvertUtil().unpack(body);
		if(cd == null || cd.getArray("transformers") == null){
			return ICompInvoker.SUCCESS;
		}
		Array array = cd.getArray("transformers");
		int size = array.size();
		if(log.isInfoEnabled()){
			log.info("格式转换服务共:" + size);
		}
		for (int i = 0; i < size; i++) {
			CompositeData tCd = array.getStruct(i);
			String svcName = tCd.getField("serviceid").strValue();
			String targetsvcid = tCd.getField("targetsvcid").strValue();
			String dbtargetsvcid = tCd.getField("dbtargetsvcid").strValue();
			String sourceids = tCd.getField("sourceids").strValue();
			String transformType = tCd.getField("transformtype").strValue();
			TransformConfig config = TransformConfig.getInstance();

			String mappingData = "";
			byte[] mapBuff = null;
			try {
				// Entries with missing or empty mappingdata are skipped without any
				// TransformConfig call. They still count toward size, so the save below still
				// runs.
				if(tCd.getField("mappingdata")==null || tCd.getField("mappingdata").strValue().length()<1) {
					continue;
				}
				// The mapping arrives URL-encoded, so "%3Cmap%3E" decodes to "<map>" and '+'
				// becomes a space before it is turned back into UTF-8 bytes.
				mappingData = URLDecoder.decode(tCd.getField("mappingdata").strValue(), "utf8");
				mapBuff = mappingData.getBytes("utf8");
			} catch (UnsupportedEncodingException e1) {
				if(log.isErrorEnabled()){
					log.error("无效的MAPPING配置", e1);
				}
			}
			if(log.isDebugEnabled()) {
				log.debug("Service Name:" + svcName);
				log.debug("\tMapping Data :{"+mappingData+"}");
			}
			ByteArrayInputStream mapIs = new ByteArrayInputStream(mapBuff);
			try {
				// The DB target id is what gets registered; targetsvcid is only logged. A
				// ConfigException is printed and the loop moves on to the next entry.
				config.setTransform(svcName, sourceids, dbtargetsvcid, mapIs, null, transformType);
				
				if(log.isInfoEnabled()){
					log.info("保存:[" + i + "] ServiceName=[" + svcName + "] targetSvc=[" + targetsvcid
							+ "/[DBID]" + dbtargetsvcid + "] ");
				}
			} catch (ConfigException e) {
				e.printStackTrace();
			}
			
		}
		//保存文件
		if(size > 0){
			try {
				((LscServiceManager)ServiceFactory.createDefaultServiceFactory().getServiceManager()).save();
			} catch (ManagementException e) {
				log.error(e, e);
			}
		}
		
		return ICompInvoker.SUCCESS;
	}

}
