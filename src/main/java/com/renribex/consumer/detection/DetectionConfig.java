package com.renribex.consumer.detection;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.renribex.impls.esb.ESBConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class DetectionConfig {
	/**
	 * Node name of interval
	 */
	private static final String INTERVAL = "interval";
	/**
	 * Node name of implement class name of listener
	 */
	private static final String STATUSLISTENER_IMPL = "statusListener_impl";
	/**
	 * Node name of composite
	 */
	private static final String COMPOSITES = "composites";
	/**
	 * Node name of the detection timeout
	 */
	private static final String TIMEOUT = "timeout";
	/**
	 * The default detection interval is 1 minute 
	 */
	private static final int DEFAULT_INTERVAL = 1 * 60 * 1000;
	
	/**
	 * Time interval between adjacent detections
	 * unit is milliseconds 
	 */
	private int interval = DEFAULT_INTERVAL;
	private IStatusListener listener;
	private Vector composites = new Vector();

	/**
	 * This default and the timeout element are handed straight to the client send call; the unit
	 * is whatever that call expects.
	 */
	private static final int DEFAULT_TIMEOUT = 60;
	/**
	 * Value of the message timeout
	 */
	private int timeout = DEFAULT_TIMEOUT;
	
	private static volatile DetectionConfig config;
	private static MyLog log = MyLogHelper.getFactory().getLog(DetectionConfig.class);
	
	private DetectionConfig() {
	}
	
	/**
	 * Get instance of DetectionConfig
	 * @return
	 * @throws SAXException
	 * @throws IOException
	 * @throws ParserConfigurationException
	 * @throws InstantiationException
	 * @throws IllegalAccessException
	 * @throws ClassNotFoundException
	 * @throws DetectionConfingException
	 */
	public static DetectionConfig getInstance() throws SAXException, IOException,
												ParserConfigurationException, InstantiationException,
												IllegalAccessException, ClassNotFoundException,
												DetectionConfingException {
		// Double-checked creation; config is volatile and is assigned only after loadConfig
		// has finished.
		if(config == null) {
			synchronized (DetectionConfig.class) {
				if(config == null) {
					DetectionConfig loaded = new DetectionConfig();
					// If loadConfig throws, config stays null and a later call loads again.
					loaded.loadConfig();
					config = loaded;
				}
			}
		}
		return config;
	}
	
	/**
	 * Loading the xml configuration file
	 * @throws SAXException
	 * @throws IOException
	 * @throws ParserConfigurationException
	 * @throws InstantiationException
	 * @throws IllegalAccessException
	 * @throws ClassNotFoundException
	 * @throws DetectionConfingException
	 */
	private void loadConfig() throws SAXException, IOException, ParserConfigurationException, 
									InstantiationException, IllegalAccessException, 
											ClassNotFoundException, DetectionConfingException {
		InputStream in = new FileInputStream(new File(ESBConfig.getConfig().getInstallRoot() + File.separator + "conf",
				"auto-detection-cfg.xml"));
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// do not resolve external entities or DTDs
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		// Together with the lines above, this stops the parser from fetching external entities or
		// DTDs while it reads the file.
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		factory.setExpandEntityReferences(false);
		Element element = factory
								.newDocumentBuilder().parse(in)
										.getDocumentElement();
		// in is closed only when parsing succeeds; a parse exception leaves the stream open.
		in.close();
		NodeList nlist = element.getChildNodes();
		for(int i = 0; i < nlist.getLength(); i ++) {
			Node item = nlist.item(i);
			if(item.getNodeType() == Node.ELEMENT_NODE) {
				if(INTERVAL.equalsIgnoreCase(item.getNodeName())) {
					String interval = item.getTextContent();
					// Blank or non-numeric text throws NumberFormatException, which aborts the
					// load. Element names match case-insensitively here.
					if(interval != null) 
						this.interval = Integer.parseInt(interval);
				} else if(STATUSLISTENER_IMPL.equals(item.getNodeName())) {
					String className = item.getTextContent();
					// With no listener configured, the listener stays null.
					if(className != null && className.length() > 0) 
						listener = (IStatusListener)Class.
									forName(className).newInstance();
					else log.debug("The implement class of IStatusListener has no configuration");
				} else if(TIMEOUT.equalsIgnoreCase(item.getNodeName())) {
					String timeout = item.getTextContent();
					if(timeout != null) 
						this.timeout = Integer.parseInt(timeout);
				}else if(COMPOSITES.equalsIgnoreCase(item.getNodeName())) {
					NodeList compositeNodeList = item.getChildNodes();
					for(int j = 0; j < compositeNodeList.getLength(); j ++) {
						Node compositeNode = compositeNodeList.item(j);
						if(compositeNode.getNodeType() == Node.ELEMENT_NODE) {
							Composite composite = readComposite(compositeNode);
							// Every child element of composites becomes one Composite, in file
							// order, and duplicates are kept.
							composites.add(composite);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Load the value of channel and service
	 * @param item
	 * @return
	 */
	private Composite readComposite(Node item) {
		NodeList proList = item.getChildNodes();
		Properties pro = new Properties();
		for(int i = 0; i < proList.getLength(); i ++) {
			Node itemPro = proList.item(i);
			if(itemPro.getNodeType() == Node.ELEMENT_NODE) {
				// The child element's name becomes the key, so only channelName and serviceName
				// children reach the Composite. A repeated name keeps its last value.
				pro.setProperty(itemPro.getNodeName(), itemPro.getTextContent());
			}
		}
		return new Composite(pro);
	}
	
	/**
	 *	Get composites
	 * @return composites
	 */
	public Vector getComposites() {
		return composites;
	}

	/**
	 * Get interval
	 * @return interval
	 */
	public int getInterval() {
		return interval;
	}

	/**
	 * Get listener
	 * @return listener
	 */
	public IStatusListener getListener() {
		return listener;
	}

	/**
	 * Get timeout
	 * @return timeout
	 */
	public int getTimeout() {
		return timeout;
	}
}
