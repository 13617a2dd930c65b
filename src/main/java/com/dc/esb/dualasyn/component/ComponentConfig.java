/*
 * Keeps a process-wide registry of IComponent lifecycle objects, keyed by implementation class
 * name or by a caller-given key. The first getInstance call reads conf/component.xml under the ESB
 * install root and creates each element's impl-class reflectively, giving it the element's
 * attributes as Properties. start and stop walk every registered component in ascending priority
 * order, while add and remove start or stop single components at run time. A failure in one
 * component is logged and does not stop the others.
 */
package com.dc.esb.dualasyn.component;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.dualasyn.admin.DynamicOperation;
import com.renribex.impls.esb.ESBConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class ComponentConfig implements DynamicOperation {
	private static final String FILE_NAME = "component.xml";
	/**
	 * Shared by load, start, stop, add and remove; a concurrent map lets run-time add and remove
	 * overlap the iteration in start or stop without ConcurrentModificationException.
	 */
	private ConcurrentHashMap<String, IComponent> components = new ConcurrentHashMap<String, IComponent>();
	/**
	 * volatile so the double-checked locking in getInstance publishes a fully loaded instance to
	 * other threads.
	 */
	private static volatile ComponentConfig config = null;

	private static MyLog logger = MyLogHelper.getFactory().getLog(ComponentConfig.class);

	public static ComponentConfig getInstance() {
		if (config == null) {
			synchronized (ComponentConfig.class) {
				if (config == null) {
					ComponentConfig c = new ComponentConfig();
					try {
						// A missing file, a null install root or unreadable XML leaves the
						// registry empty, yet the instance is still published and never reloaded
						// by later getInstance calls.
						c._load();
					} catch (FileNotFoundException e) {
						e.printStackTrace();
						logger.error("load component config file failed.", e);
					} catch (DocumentException e) {
						e.printStackTrace();
						logger.error("load component config file failed.", e);
					}
					config = c;
				}
			}
		}
		return config;
	}

	private void _load() throws FileNotFoundException, DocumentException {
		String installRoot = ESBConfig.getConfig().getInstallRoot();
		if (installRoot != null) {
			String _componentConfigP = installRoot + File.separator + "conf";
			File f = new File(_componentConfigP, FILE_NAME);
			if (!f.exists()) {
				logger.info("File[ " + f.getAbsolutePath() + "] doesnot exist!");
				return;
			}
			// The stream is closed in finally whether or not parsing succeeds, and an error while
			// closing is ignored.
			FileInputStream fin = new FileInputStream(f);
			try {
				load(fin);
			} finally {
				if (fin != null) {
					try {
						fin.close();
					} catch (IOException e) {
					}
				}
			}
		} else {
			logger.error("load component config file failed!");
			logger.error("installRoot is null!");
		}

	}

	private ComponentConfig() {

	}

	/**
	 * Each child element of the root describes one component; an element without impl-class is
	 * logged and skipped, as is one with a blank priority. The class is created through its
	 * no-argument constructor, given every attribute as a property, and stored under the trimmed
	 * class name, so a second element for the same class replaces the first. A creation error
	 * skips only that element, and nothing is started here.
	 */
	public void load(InputStream in) throws DocumentException {

		SAXReader reader = new SAXReader();
		Document doc = reader.read(in);
		Element root = doc.getRootElement();
		List<Element> _componentElements = root.elements();

		for (Element elements : _componentElements) {
			String _implclass;
			Properties pro = new Properties();
			List<Attribute> attributes = elements.attributes();
			_implclass = null;
			String priority = "";
			for (Attribute attr : attributes) {
				String name = attr.getName();
				String value = attr.getValue();
				if (name.equalsIgnoreCase("impl-class"))
					_implclass = value;
				if (name.equalsIgnoreCase(PRIORITY))
					priority = value;

				if (name != null)
					pro.put(name, value);
			}
			String errorMsg = "load component with attributes " + pro + "failed!";
			if (_implclass != null) {
				if (priority.trim().length() == 0) {
					logger.error("value of priority missed, load Component [" + _implclass + "] failed!");
					continue;
				}

				try {
					String trim = _implclass.trim();
					IComponent component = (IComponent) Class.forName(trim).newInstance();
					component.setAttributes(pro);
					if (logger.isInfoEnabled()) {
						logger.info("load component " + component + " finish.");
					}
					this.components.put(trim, component);
				} catch (Exception e) {
					e.printStackTrace();
					logger.error(errorMsg);
				}
			} else {
				logger.warn(errorMsg);
			}
		}

		return;
	}

	public void start() {
		List<IComponent> _components = new LinkedList<IComponent>();
		Set<Map.Entry<String, IComponent>> entrySet = components.entrySet();
		for (Map.Entry<String, IComponent> entry : entrySet) {
			IComponent component = entry.getValue();
			_components.add(component);
		}

		// Priorities are compared as text, not numbers, so "10" sorts before "9"; ties keep the
		// map's iteration order, which is unspecified.
		Collections.sort(_components, new Comparator<Object>() {

			public int compare(Object o1, Object o2) {
				if (o1 instanceof IComponent && o2 instanceof IComponent) {
					IComponent c1 = (IComponent) o1;
					IComponent c2 = (IComponent) o2;
					// A component added through add() without a priority attribute sorts as an
					// empty priority, before the others.
					String p1 = c1.getAttributes().getProperty(PRIORITY, "");
					String p2 = c2.getAttributes().getProperty(PRIORITY, "");
					return p1.compareTo(p2);
				}
				return 0;
			}

		});
		// Components start one at a time; a ComponentException from one is logged and the rest
		// still start, but other exceptions are not caught here.
		for (IComponent component : _components) {
			try {
				component.start();
				if (logger.isInfoEnabled()) {
					logger.info("start component with attributes " + component.getAttributes() + " finish.");
				}
			} catch (ComponentException e) {
				e.printStackTrace();
				logger.error("start component with attributes " + component.getAttributes() + " failed!", e);
			}
		}
		return;
	}

	public void stop() {
		List<IComponent> _components = new LinkedList<IComponent>();
		Set<Map.Entry<String, IComponent>> entrySet = components.entrySet();
		for (Map.Entry<String, IComponent> entry : entrySet) {
			IComponent component = entry.getValue();
			_components.add(component);
		}

		// Sorted in the same ascending order as start, so the component started first is also
		// stopped first.
		Collections.sort(_components, new Comparator<Object>() {

			public int compare(Object o1, Object o2) {
				if (o1 instanceof IComponent && o2 instanceof IComponent) {
					IComponent c1 = (IComponent) o1;
					IComponent c2 = (IComponent) o2;
					String p1 = c1.getAttributes().getProperty(PRIORITY, "");
					String p2 = c2.getAttributes().getProperty(PRIORITY, "");
					return p1.compareTo(p2);
				}
				return 0;
			}

		});
		for (IComponent component : _components) {
			try {
				component.stop();
				if (logger.isInfoEnabled()) {
					logger.info("stop component with attributes " + component.getAttributes() + " finish.");
				}
			} catch (ComponentException e) {
				e.printStackTrace();
				logger.error("stop component with attributes " + component.getAttributes() + " failed!", e);
			}
		}
		return;
	}

	/**
	 * Registers obj under keyid and starts it at once; an existing entry under the same key is
	 * replaced without being stopped. These keys share the map with the class names used by load.
	 */
	public void add(String keyid, Object obj) {
		if (obj instanceof IComponent) {
			IComponent com = (IComponent) obj;
			this.components.put(keyid, com);
			if (logger.isInfoEnabled()) {
				logger.info("add component with key [" + keyid + "] finish.");
			}
			try {
				com.start();
				if (logger.isInfoEnabled()) {
					logger.info("start component with key[" + keyid + "] finsih.");
				}
			} catch (ComponentException e) {
				e.printStackTrace();
				logger.error("start component with key[" + keyid + "] error.", e);
			}
		} else {
			logger.error("add object failed! type unmatch!");
			logger.error("IComponent type need,but " + obj.getClass());
		}

	}

	/**
	 * Returns the removed component after trying to stop it, or null when keyid is unknown; a stop
	 * failure is logged and the component is still returned.
	 */
	public Object remove(String keyid) {
		IComponent com = this.components.remove(keyid);
		if (com != null) {
			try {
				com.stop();
				if (logger.isInfoEnabled()) {
					logger.info("stop component with keyid[" + keyid + "] finish,");
				}
			} catch (ComponentException e) {
				e.printStackTrace();
				logger.error("stop component with keyid[" + keyid + "] failed,", e);
			}
		}
		return com;
	}

	private static final String PRIORITY = "priority";

	static class Main {

		/**
		 * Parses one file into a fresh instance that bypasses getInstance, and starts nothing.
		 */
		public static void main(String[] args) throws FileNotFoundException, DocumentException {
			ComponentConfig conf = new ComponentConfig();
			InputStream in = new FileInputStream(new File("E:\\pm\\build\\SmartESB_PatchLine\\Code\\DualAsyn\\Config\\conf\\component.xml"));
			conf.load(in);
		}
	}

}
