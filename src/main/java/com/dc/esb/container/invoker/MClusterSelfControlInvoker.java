/*
 * Carries out isolate and recovery commands like MClusterControlInvoker, but non-container nodes
 * get a RouterAppSelfControl built from the body's service addresses and isolate IP. Each helper
 * parses the JSON body again through getModel. Exceptions turn into FAILED, and a command other
 * than the two known ones ends in SUCCESS without action.
 */
package com.dc.esb.container.invoker;

import com.dc.esb.container.ContainerConstants;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.renribex.impls.esb.Address;
import com.renribex.impls.esb.ESBConfig;
import com.renribex.impls.esb.admin.cluster.detector.model.RouterTableModel;
import com.renribex.impls.esb.router.ServiceConfig;
import com.renribex.interfaces.esb.AdminServiceException;
import com.renribex.interfaces.esb.IAddress;
import com.renribex.interfaces.esb.admin.ICompInvoker;
import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class MClusterSelfControlInvoker implements ICompInvoker {
	final private static String ISOLATE_COMMAND = "ISOLATE";
	final private static String RECOVERY_COMMAND = "RECOVERY";
	private static MyLog logger = MyLogHelper.getFactory().getLog(
			MClusterSelfControlInvoker.class);

	public byte[] invoke(byte[] body, Properties headers)
			throws AdminServiceException {
		try {
			String cmd = getCommand(body, headers);
			LoopAppControl appControl = null;
			int nodeType = ESBConfig.getConfig().getNodeType();
			switch (nodeType) {
			case ContainerConstants.ESB_IN_NODE:
			case ContainerConstants.ESB_OUT_NODE:
				appControl = new ContainerAppControl();
				break;
			default:
				// No header-based clean-all flag is passed here. A body that fails to parse throws
				// before construction and yields FAILED.
				appControl = new RouterAppSelfControl(getServiceAddressList(
						body, headers), getControlIP(body));

			}
			// Case-insensitive, so "recovery" is accepted as well.
			if (ISOLATE_COMMAND.equalsIgnoreCase(cmd)) {
				appControl.isolate();
				if (logger.isInfoEnabled()) {
					logger.info("Isolate finish.");
				}

			} else if (RECOVERY_COMMAND.equalsIgnoreCase(cmd)) {
				appControl.recovery();
				if (logger.isInfoEnabled()) {
					logger.info("Recovery finish.");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return ICompInvoker.FAILED;
		}
		return ICompInvoker.SUCCESS;
	}

	private String getCommand(byte[] body, Properties headers)
			throws UnsupportedEncodingException {
		RouterTableModel model = getModel(body);
		return model.getCommand();
	}

	/**
	 * Decodes the body as UTF-8 and maps it with Gson. Being protected, a subclass can override
	 * how the model is obtained.
	 */
	protected RouterTableModel getModel(byte[] body)
			throws UnsupportedEncodingException {
		Gson gson = new Gson();
		String json = new String(body, "utf-8");
		RouterTableModel model = gson.fromJson(json, RouterTableModel.class);
		return model;
	}

	private List<ServiceConfig> getServiceAddressList(byte[] body,
			Properties headers) throws UnsupportedEncodingException {
		RouterTableModel model = getModel(body);
		List<RouterTableModel.Address> addressList = model.getAddressList();
		List<ServiceConfig> sads = new ArrayList<ServiceConfig>();
		// Each address yields a ServiceConfig keyed by its node id. With no addresses the list
		// stays empty, with no fallback to the loop id.
		if (addressList != null && !addressList.isEmpty()) {
			for (RouterTableModel.Address ad : addressList) {
				sads.add(new ServiceConfig(_convert(ad), ad.getServiceName(),ad.getNodeid()));
			}

		}

		return sads;
	}

	/**
	 * Builds the Address from the bean's seven connection fields in constructor order.
	 */
	private IAddress _convert(RouterTableModel.Address adsBean) {
		String jndiContextFactory = adsBean.getJndiContextFactory();
		String providerURL = adsBean.getProviderURL();
		String queueConnectionFactory = adsBean.getQueueConnectionFactory();
		String queueName = adsBean.getQueueName();
		String serviceName = adsBean.getServiceName();
		String deliverymode = adsBean.getDeliveryMode();
		String sessionCount = adsBean.getSessionCount();
		IAddress address = new Address(jndiContextFactory, providerURL,
				queueConnectionFactory, queueName, serviceName, deliverymode,
				sessionCount);
		return address;
	}

	/**
	 * Reads the isolate IP from the body and passes it to the router self control.
	 */
	private String getControlIP(byte[] body)
			throws UnsupportedEncodingException {
		RouterTableModel model = getModel(body);
		return model.getIsolateIp();
	}
}
