/*
 * Keeps an in-memory table of per-service client configurations, filled from ClientConfig when the
 * instance is built, together with a map from checkpoint property names to change-type bits read
 * from conf/checkpoints.properties under the install root. Callers get the single instance through
 * getInstance and pass new configurations to updateSvcCfg. That method compares each one with the
 * stored entry, builds a bit mask of what changed, calls the listeners whose registered mask is
 * fully contained in it, and then stores the new entry. isJmsLSNRChange and isJmsSenderChange read
 * the returned mask, and refresh empties both tables and reloads them.
 */
package com.dc.esb.monitor.impls.client;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.impls.beans.ClientServiceConfig;
import com.dc.esb.monitor.interfaces.IConfigChangeListener;
import com.renribex.impls.esb.ESBConfig;
import com.renribex.impls.esb.client.ClientConfig;
import com.renribex.interfaces.esb.IAddress;
import com.renribex.interfaces.esb.IServices;
import com.renribex.interfaces.esb.client.IClientConfig;
import com.renribex.interfaces.esb.client.IServiceAddress;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class ServiceConfigManager {
	public static final MyLog log = MyLogHelper.getFactory().getLog(
			ServiceConfigManager.class);
	/**
	 * The change mask is a bit set: ADDR_IN (32) and ADDR_OUT (64) mark the side that changed, and
	 * the CHANGE_TYPE_* values (1, 2, 4, 8, 16) mark the address field that changed. Both sides
	 * put their field bits in the same low bits, so a mask of 101 = 64|32|4|1 does not say which
	 * side's URL changed.
	 */
	public static final int ADDR_IN = Integer.parseInt("0100000", 2);
	public static final int ADDR_OUT = Integer.parseInt("1000000", 2);
	public static final int CHANGE_TYPE_ADDR = Integer.parseInt("0000001", 2);
	public static final int CHANGE_TYPE_JNDICTX = Integer.parseInt("0000010",
			2);
	public static final int CHANGE_TYPE_URL = Integer.parseInt("0000100", 2);
	public static final int CHANGE_TYPE_CONFACTORY = Integer.parseInt(
			"0001000", 2);
	public static final int CHANGE_TYPE_SESSIONCOUNT = Integer.parseInt(
			"0010000", 2);

	/**
	 * Values updateSvcCfg returns in place of a change mask.
	 */
	public static final int NEW_ITEM = -1;
	public static final int CHANGE2DEFAULT = -2;

	class InnerListener implements IConfigChangeListener {

		@Override
		public void valueChange(ClientServiceConfig svcCfg) {

		}
	}

	private static ServiceConfigManager instance = null;

	private Hashtable<String, ClientServiceConfig> serviceConfigs = new Hashtable<String, ClientServiceConfig>();
	/**
	 * Keyed by the decimal string of a change mask, so each mask holds one listener; fireChange
	 * parses the key back to an int.
	 */
	private Hashtable<String, IConfigChangeListener> listeners;
	// checkpoint;
	private HashMap<String, Integer> checkPoints;

	/**
	 * checkPoints must exist before _load fills it; listeners is created after loading and then
	 * gets the inner listener under ADDR_IN and ADDR_OUT.
	 */
	private ServiceConfigManager() {
		setCheckPoints(new HashMap<String, Integer>());
		_load();
		listeners = new Hashtable<String, IConfigChangeListener>();
		addBaseLitener(new InnerListener());
	}

	private void addBaseLitener(InnerListener innerListener) {
		addValueChangeListener(ADDR_IN, innerListener);
		addValueChangeListener(ADDR_OUT, innerListener);
	}

	/**
	 * A failure to read ClientConfig is only logged, so the checkpoint file is still read; when
	 * that file is absent, no checkpoints are added.
	 */
	private void _load() {

		try {
			IClientConfig conf = ClientConfig.getInstance();
			IServices svcs = conf.getServices();
			if (null != svcs) {
				Map<String, IServiceAddress> svcAddrs = svcs.getAllService();
				if (null != svcAddrs && !svcAddrs.isEmpty()) {
					for (Iterator<String> svcNames = svcAddrs.keySet()
							.iterator(); svcNames.hasNext();) {
						String svcName = svcNames.next();
						ClientServiceConfig csc = new ClientServiceConfig();
						csc.setServiceName(svcName);
						csc.setAddress(svcAddrs.get(svcName));
						csc.setExtProperties(loadExtProps(svcName));
						serviceConfigs.put(svcName, csc);
					}
				}
			}
		} catch (IOException e) {
			if (log.isErrorEnabled())
				log.error(e, e);
		} catch (SAXException e) {
			if (log.isErrorEnabled())
				log.error(e, e);
		} catch (ParserConfigurationException e) {
			if (log.isErrorEnabled())
				log.error(e, e);
		}
		// from file
		Properties prop = new Properties();
		FileInputStream fis = null;

		try {
			File file = new File(ESBConfig.getConfig().getInstallRoot()
					+ File.separator + "conf" + File.separator
					+ "checkpoints.properties");
			if (file.exists() && file.isFile()) {
				fis = new FileInputStream(file);
				prop.load(fis);
				// from properties
				if (null != prop && !prop.isEmpty()) {
					Enumeration en = prop.keys();
					while (en.hasMoreElements()) {
						String key = String.valueOf(en.nextElement());
						String value = prop.getProperty(key);
						try {
							// A blank value defaults to 64 (binary 1000000, the ADDR_OUT bit); a
							// non-numeric value is logged and only that key is skipped.
							if (value != null && !"".equals(value.trim()))
								checkPoints.put(key, Integer.parseInt(value));
							else
								checkPoints.put(key,
										Integer.parseInt("1000000", 2));

						} catch (NumberFormatException e) {
							if (log.isErrorEnabled())
								log.error("checkpoint specified an errorType:"
										+ key + "=" + value);
						}
					}
				} else {
					if (log.isInfoEnabled())
						log.info("load extend checkpoint :" + prop);
				}
			}
		} catch (Exception e) {
			if (log.isErrorEnabled())
				log.error("load extend checkpoint error:" + e.getMessage());
		} finally {
			if (null != fis) {
				try {
					fis.close();
				} catch (IOException e) {
					if (log.isErrorEnabled())
						log.error(e, e);
				}
			}
		}
	}

	private Properties loadExtProps(String svcName) {
		Properties prop = new Properties();
		return prop;
	}

	/**
	 * Built lazily on the first call, and the constructor performs the full load.
	 */
	public static ServiceConfigManager getInstance() {
		if (null == instance) {
			instance = new ServiceConfigManager();
		}
		return instance;
	}

	/**
	 * Returns NEW_ITEM when an unknown service with non-default addresses is stored, 0 when an
	 * unknown service matches the default inbox and outbox (nothing is stored), CHANGE2DEFAULT
	 * when a known service now matches the defaults (the old entry stays), and otherwise the
	 * change mask. The put must come after getChangeType, which compares against the entry still
	 * in the table.
	 */
	public int updateSvcCfg(String svcName, ClientServiceConfig svcCfg) {
		int changeType = 0;
		if (serviceConfigs.get(svcName) == null) {
			if (!isDefault(svcName, svcCfg)) {
				serviceConfigs.put(svcName, svcCfg);
				return NEW_ITEM;
			}
		} else {
			if (isDefault(svcName, svcCfg)) {
				return CHANGE2DEFAULT;
			}
			changeType = getChangeType(svcName, svcCfg);
			fireChange(changeType, svcCfg);
			serviceConfigs.put(svcName, svcCfg);
		}
		return changeType;
	}

	/**
	 * True only when the client-wide inbox and outbox are both configured and the service's
	 * inbound and outbound addresses equal them; a missing address or a ClientConfig load error
	 * gives false.
	 */
	private boolean isDefault(String svcName, ClientServiceConfig svcCfg) {

		try {

			if (ClientConfig.getInstance().getInbox() == null
					|| ClientConfig.getInstance().getOutbox() == null) {
				return false;
			}
			if (svcCfg.getAddress().getInAddress() == null
					|| svcCfg.getAddress().getOutAddress() == null
					|| !this.equalsAddress(svcCfg.getAddress().getInAddress(),
					ClientConfig.getInstance().getInbox())
					|| !this.equalsAddress(svcCfg.getAddress().getOutAddress(),
							ClientConfig.getInstance().getOutbox())) {
				return false;
			}
		} catch (IOException e) {
			if (log.isErrorEnabled())
				log.error(e, e);
			return false;
		} catch (SAXException e) {
			if (log.isErrorEnabled())
				log.error(e, e);
			return false;
		} catch (ParserConfigurationException e) {
			if (log.isErrorEnabled())
				log.error(e, e);
			return false;
		}
		return true;
	}

	/**
	 * Compares queue name, connection factory, JNDI context factory and provider URL; unlike
	 * checkAddr, it leaves session count out.
	 */
	private boolean equalsAddress(IAddress inAddress, IAddress inbox) {
		if (inAddress.getQueueName().equals(inbox.getQueueName())
				&& inAddress.getQueueConnectionFactory().equals(
						inbox.getQueueConnectionFactory())
				&& inAddress.getJNDIContextFactory().equals(
						inbox.getJNDIContextFactory())
				&& inAddress.getProviderURL().equals(inbox.getProviderURL()))
			return true;
		return false;
	}

	/**
	 * A listener runs when every bit of its registered mask is set in changeType: one under 32
	 * fires for mask 33, and one under 96 does not. An exception from one listener is logged and
	 * the others still run.
	 */
	private void fireChange(int changeType, ClientServiceConfig svcCfg) {
		if (null != listeners && !listeners.isEmpty()) {
			for (Enumeration<String> keys = listeners.keys(); keys
					.hasMoreElements();) {
				String key = keys.nextElement();
				int type = Integer.parseInt(key);
				if ((changeType & type) == type) {
					try {
						listeners.get(key).valueChange(svcCfg);
					} catch (Exception e) {
						if (log.isErrorEnabled())
							log.error("fireChange failed:" + e.getMessage());
					}
				}
			}
		}
	}

	/**
	 * Only a side whose new address is present is compared, and it adds its ADDR_IN or ADDR_OUT
	 * bit only when checkAddr found a difference. Example: stored inbound queue Q1 and new queue
	 * Q2, with nothing else changed, gives 32|1 = 33.
	 */
	private int getChangeType(String svcName, ClientServiceConfig svcCfg) {
		int flag = 0;
		if (svcCfg.getAddress().getInAddress() != null) {
			int ret = checkAddr(serviceConfigs.get(svcName).getAddress()
					.getInAddress(), svcCfg.getAddress().getInAddress());

			if (ret > 0) {
				flag = ADDR_IN;
				flag = ret | flag;
			}
		}
		if (svcCfg.getAddress().getOutAddress() != null) {
			int ret = checkAddr(serviceConfigs.get(svcName).getAddress()
					.getOutAddress(), svcCfg.getAddress().getOutAddress());
			if (ret > 0) {
				flag = ADDR_OUT | ret | flag;
			}
		}
		// check checkpoints
		HashMap<String, Integer> chkList = getCheckPoints();
		Properties props = svcCfg.getExtProperties();
		if (null != props && !props.isEmpty()) {
			Enumeration en = props.keys();
			while (en.hasMoreElements()) {
				String key = String.valueOf(en.nextElement());
				if (chkList.get(key) != null) {
					if (serviceConfigs.get(svcName).getExtProperties() != null
							&& svcCfg.getExtProperties().getProperty(key)
								.equals(
										serviceConfigs.get(svcName)
												.getExtProperties()
												.getProperty(key))) {
						continue;
					}
					flag = flag | chkList.get(key);
				}
			}
		}
		return flag;
	}

	private int checkAddr(IAddress reposAddr, IAddress addr) {
		int flag = 0;
		if (!reposAddr.getQueueName().equals(addr.getQueueName())) {
			flag = CHANGE_TYPE_ADDR;
		}
		if (!reposAddr.getJNDIContextFactory().equals(
				addr.getJNDIContextFactory())) {
			flag = flag | CHANGE_TYPE_JNDICTX;
		}
		if (!reposAddr.getProviderURL().equals(addr.getProviderURL())) {
			flag = flag | CHANGE_TYPE_URL;
		}
		if (!reposAddr.getQueueConnectionFactory().equals(
				addr.getQueueConnectionFactory())) {
			flag = flag | CHANGE_TYPE_CONFACTORY;
		}
		// A stored session count of 0 is never compared, so any new count leaves
		// CHANGE_TYPE_SESSIONCOUNT unset.
		if (reposAddr.getSessionCount() != 0) {
			if (reposAddr.getSessionCount() != addr.getSessionCount()) {
				flag = flag | CHANGE_TYPE_SESSIONCOUNT;
			}
		}
		return flag;
	}

	public ClientServiceConfig removeService(String svcName) {
		if (serviceConfigs.get(svcName) == null)
			return null;
		else {
			return serviceConfigs.remove(svcName);
		}
	}

	public void setCheckPoints(HashMap<String, Integer> hashMap) {
		this.checkPoints = hashMap;
	}

	public HashMap<String, Integer> getCheckPoints() {
		return checkPoints;
	}

	/**
	 * Registering again for the same mask replaces the earlier listener.
	 */
	public void addValueChangeListener(int changeType,
			IConfigChangeListener listener) {
		listeners.put(String.valueOf(changeType), listener);
	}

	/**
	 * Listeners are kept; only the service and checkpoint tables are emptied and rebuilt.
	 */
	public void refresh() {
		if (checkPoints != null)
			checkPoints.clear();
		if (serviceConfigs != null)
			serviceConfigs.clear();
		_load();
	}

	/**
	 * True for NEW_ITEM or when the ADDR_IN bit is set. CHANGE2DEFAULT (-2) has every bit but the
	 * lowest set in two's complement, so it also passes this test.
	 */
	public static boolean isJmsLSNRChange(int changeType) {
		// a new service item
		if (changeType == -1)
			return true;
		if ((changeType & ADDR_IN) == ADDR_IN)
			return true;
		return false;
	}

	/**
	 * Same test on the ADDR_OUT bit, which -2 also passes.
	 */
	public static boolean isJmsSenderChange(int changeType) {
		// a new service item
		if (changeType == -1)
			return true;
		if ((changeType & ADDR_OUT) == ADDR_OUT)
			return true;
		return false;
	}

	public static final void main(String[] args) {
	}
}
