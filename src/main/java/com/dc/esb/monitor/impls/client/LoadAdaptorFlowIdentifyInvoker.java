/*
 * Replaces the adapter flow identification rules held by AdaptorFlowIdentifyContainer with those
 * in the request body, then saves them to adapterIdentify/adapterIdentify.xml under the install
 * root. A null or empty body clears every rule and saves that empty state. The reply is SUCCESS,
 * or FAILED when reading, parsing or saving throws.
 */
package com.dc.esb.monitor.impls.client;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.service.adaptorflowidentify.AdaptorFlowIdentifyContainer;
import com.dc.messageclient.impl.jms.util.ByteArrayInputStream;
import com.renribex.impls.esb.ESBConfig;
import com.renribex.interfaces.esb.AdminServiceException;
import com.renribex.interfaces.esb.admin.ICompInvoker;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Map;
import java.util.Properties;

import org.dom4j.Document;
import org.dom4j.io.SAXReader;

public class LoadAdaptorFlowIdentifyInvoker implements ICompInvoker {

	private MyLog log = MyLogHelper.getFactory().getLog(
			LoadAdaptorFlowIdentifyInvoker.class);

	private String rootPath = ESBConfig.getConfig().getInstallRoot()
			+ File.separatorChar + "adapterIdentify";

	@Override
	public byte[] invoke(byte[] body, Properties header)
			throws AdminServiceException {
		AdaptorFlowIdentifyContainer instance = AdaptorFlowIdentifyContainer
				.getInstance();
		File identifyFolder = new File(rootPath);
		// Created on first use so that save has a folder to write into.
		if (!identifyFolder.exists()) {
			identifyFolder.mkdirs();
		}

		File identifyFile = new File(rootPath, "adapterIdentify.xml");
		if (null == body || 0 == body.length) {
			if (log.isDebugEnabled()) {
				log.debug(" 接入接出适配流程识别文件内容为空！");
			}

			try {
				instance.clearAll();
				instance.save(identifyFile);
			} catch (Exception e) {
				e.printStackTrace();
				return ICompInvoker.FAILED;
			}

			return ICompInvoker.SUCCESS;
		}
		try {
			SAXReader reader = new SAXReader();
			// the body comes from outside, so external entities and DTDs are not resolved
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			Document doc = reader.read(new ByteArrayInputStream(body));

			// The body is parsed into a map before clearAll, so malformed XML fails without
			// touching the rules held in memory.
			Map<String, Map<String, String>> parseXml = instance
					.parseXml(doc);

			instance.clearAll();
			instance.updateMem(parseXml);

			instance.save(identifyFile);

		} catch (Exception e) {
			e.printStackTrace();
			return ICompInvoker.FAILED;
		}
		return ICompInvoker.SUCCESS;
	}

	/**
	 * Runs invoke by hand: it sets the config root, reads a whole file into a byte array sized by
	 * available(), and passes that array as the body.
	 */
	public static void main(String[] args) throws Exception {
		String path = "E:\\ESB_DEP\\0826\\SmartESB\\configs\\in_conf";
		ESBConfig.setRoot(path);
		LoadAdaptorFlowIdentifyInvoker service_sla_ola = new LoadAdaptorFlowIdentifyInvoker();
		Properties header = new Properties();
		header.setProperty("MXSD_FILENAME", "S3_sla_ola.xml");
		File f = new File("E:\\S2_sla_ola.xml");
		InputStream is = new FileInputStream(f);
		int available = is.available();
		byte b[] = new byte[available];
		is.read(b);
		is.close();
		service_sla_ola.invoke(b, header);

	}

}
