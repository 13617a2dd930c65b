package com.dc.esb.container.data;

import com.dc.esb.container.ContainerConstants;
import com.dc.esb.container.core.data.ISDOFactory;
import com.dc.esb.container.core.data.ISDOHelper;
import com.dc.esb.container.core.data.IServiceDataObject;
import com.dc.esb.container.databinding.channel.ChannelSDOFactoryImpl;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.renribex.impls.esb.ESBConfig;
import com.renribex.interfaces.esb.IESBConfig;

/**
 * Entry point for service data objects: hands on to the ISDOFactory named by the
 * "esb.container.sdo.factory" setting, ChannelSDOFactoryImpl when none is set. The factory is
 * created once, on first use.
 */
public class DataFactory {

	private static MyLog log = MyLogHelper.getFactory().getLog(DataFactory.class);

	private static ISDOFactory factory = null;

	private static synchronized ISDOFactory getFactory() {
		if (factory == null) {
			IESBConfig config = ESBConfig.getConfig();
			String impl = config == null ? null : config.getProperty(ContainerConstants.ESB_SDO_FACTORY);
			if (impl != null && impl.trim().length() > 0) {
				try {
					factory = (ISDOFactory) Class.forName(impl.trim()).newInstance();
				} catch (Exception e) {
					log.error("cannot create sdo factory " + impl + ", using the channel factory", e);
				}
			}
			if (factory == null)
				factory = new ChannelSDOFactoryImpl();
		}
		return factory;
	}

	public static ISDOHelper getSDOHelper() {
		return getFactory().getSDOHelper();
	}

	public static IServiceDataObject newServiceDataObject() {
		return getFactory().newSDO();
	}
}
