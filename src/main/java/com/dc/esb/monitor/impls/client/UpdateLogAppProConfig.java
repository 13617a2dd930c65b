/*
 * Replaces conf/mxsd_process.properties with properties sent in a packed request, keeping existing
 * keys that the request does not mention. invoke URL-decodes each struct's name, value and
 * optional desc into an AdvancedProperties, _merge adds the local keys that are missing, and the
 * result is stored back to the same file. ESBConfig and the first log backup preloader are then
 * reloaded.
 */
package com.dc.esb.monitor.impls.client;

import com.dc.eai.data.Array;
import com.dc.eai.data.CompositeData;
import com.dc.eai.data.Field;
import com.dc.esb.container.launcher.preload.IPreLoader;
import com.dc.esb.container.launcher.preload.PreLoaderManager;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.util.file.AdvancedProperties;
import com.dc.esb.log.LogAutoBackPreLoader;
import com.dc.esb.monitor.impls.util.NewConvertUtil;
import com.renribex.impls.esb.ESBConfig;
import com.renribex.interfaces.esb.AdminServiceException;
import com.renribex.interfaces.esb.admin.ICompInvoker;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

public class UpdateLogAppProConfig implements ICompInvoker {

	private static final MyLog log = MyLogHelper.getFactory().getLog(
			UpdateLogAppProConfig.class);

	@Override
	public byte[] invoke(byte[] body, Properties headers)
			throws AdminServiceException {

		// A null result, or a body without a "properties" array, skips all writing and still
		// returns SUCCESS.
		CompositeData cd = this.getRequstData(body);

		if (cd != null) {
			Array propsArray = cd.getArray("properties");
			if (propsArray != null) {
				final AdvancedProperties prop = new AdvancedProperties();
				int size = propsArray.size();
				for (int i = 0; i < size; i++) {
					CompositeData obj = propsArray.getStruct(i);
					Field prop_name = obj.getField("name");
					Field prop_value = obj.getField("value");
					Field prop_desc = obj.getField("desc");

					try {
						// Each part is decoded as UTF-8, so "a%3Db+c" becomes "a=b c"; desc is
						// optional and defaults to an empty string, but name and value are read
						// without a null check.
						String name = URLDecoder.decode(prop_name.strValue(),
								"utf-8");
						String value = URLDecoder.decode(prop_value.strValue(),
								"utf-8");
						String desc;
						desc = prop_desc == null ? "" : URLDecoder.decode(
								prop_desc.strValue(), "utf-8");
						prop.setProperty(name, value, desc);
					} catch (UnsupportedEncodingException e) {
						if (log.isErrorEnabled()) {
							log.error(e, e);
						}
						return ICompInvoker.FAILED;
					}

				}
				FileOutputStream fos = null;
				try {
					// The merge must run before the FileOutputStream is opened, because opening it
					// truncates the very file that _merge reads.
					_merge(prop);
					fos = new FileOutputStream(new File(ESBConfig.getConfig()
							.getInstallRoot()
							+ File.separator + "conf", "mxsd_process.properties"));
					// The header comment records the save time as epoch milliseconds.
					prop.store(fos, "update at " + new Date().getTime());
					ESBConfig.getConfig().reload();
					
					List<IPreLoader> lpreloader = PreLoaderManager.getInstance()
							.getPreLoaders();
					// only the first log backup preloader is reloaded
					for (IPreLoader preloader : lpreloader) {
						if (preloader instanceof LogAutoBackPreLoader) {
							LogAutoBackPreLoader load = (LogAutoBackPreLoader) preloader;
							load.reLoad();
							break;
						}
					}
				} catch (IOException e) {
					log.error(e.getMessage(), e);
					return ICompInvoker.FAILED;
				}

			}
		}
		return ICompInvoker.SUCCESS;
	}

	/**
	 * Copies into prop only those local keys that prop lacks, so request values win: local {a=1,
	 * b=2} merged with request {a=9} gives {a=9, b=2}. Merged keys are set without a description.
	 */
	private void _merge(Properties prop) throws IOException{
		Properties localprop = new Properties();
		localprop.load(new FileInputStream(new File(ESBConfig.getConfig()
				.getInstallRoot()
				+ File.separator + "conf", "mxsd_process.properties")));
		Enumeration en = localprop.keys();
		while (en.hasMoreElements()){
			String propName = (String)en.nextElement();
			if (prop.getProperty(propName) == null){
				prop.setProperty(propName, localprop.getProperty(propName));
				if (log.isInfoEnabled()){
					log.debug("Merge Property[" + propName + "]");
				}
			}
		}
		
	}
	
	private CompositeData getRequstData(byte[] body) {
		NewConvertUtil util = new NewConvertUtil();
		return util.unpack(body);
	}

}
