/*
 * Parses XML identify files into a map from service id to an InfoPackage holding system id, trade
 * id, mapping id and pack/unpack rules. parse walks the root's direct system elements and hands
 * each service child to parseService along with its parent system's attributes. One lazily created
 * instance keeps the map across reloads. reload only adds or replaces entries and never clears
 * them, so a caller that wants a fresh set must clear the map returned by getServiceInfos first.
 */
package com.dc.esb.container.databinding.baseService;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * 自定义系统识别配置文件的解析
 */

public class ChannelSystemIdentifyConfig
{
	private static ChannelSystemIdentifyConfig conf = null;
	private static MyLog logger = MyLogHelper.getFactory().getLog(ChannelSystemIdentifyConfig.class);
	
	// 服务标识到系统信息的映射
	private Map serviceInfos = new HashMap();
	
	private static final String SYSTEM_TAG = "system";
	private static final String SERVICE_TAG = "service";

	private static final String SYSTEM_ID_ATTRIBUTE = "id"; //系统标识
	private static final String SYSTEM_PACKIMPL_ATTRIBUTE = "pack_impl";//报文组包规则
	private static final String SYSTEM_UNPACKIMPL_ATTRIBUTE="unpack_impl";//报文解包规则
	
	private static final String SERVICE_ID_ATTRIBUTE = "id";//服务标识
	private static final String SERVICE_TRANID_ATTRIBUTE = "package-id";//交易号
	private static final String SERVICE_MAPINGID_ATTRIBUTE = "mapping-id";//mapping号

	private ChannelSystemIdentifyConfig()
	{

	}

	/**
	 * Synchronized so that concurrent first calls create only one instance.
	 */
	public synchronized static ChannelSystemIdentifyConfig getInstance()
	{
		if (conf == null)
		{
			conf = new ChannelSystemIdentifyConfig();
		}
		return conf;
	}

	private String getAttribute(Node node, String attrName)
	{
		NamedNodeMap attributes = node.getAttributes();
		Node packAttr = attributes.getNamedItem(attrName);
		// Returns null when the attribute is absent; a present but empty attribute returns an
		// empty string.
		return packAttr == null ? null :packAttr.getNodeValue();
	}
	public Map getServiceInfos()
	{
		// Returns the live field rather than a copy, so a caller's clear or put changes this
		// config.
		return serviceInfos;
	}
	public void parse(InputStream in) throws ParserConfigurationException, SAXException, IOException
	{

		// A null stream parses nothing and raises no error.
		if (in != null)
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// 禁止解析外部实体
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setExpandEntityReferences(false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document doc = builder.parse(in);
			Element root = doc.getDocumentElement();
			NodeList children = root.getChildNodes();
			// Only direct element children of the root are examined, and whitespace text and
			// comments are skipped. Tag names match ignoring case, so SYSTEM also counts.
			for (int i = 0; i < children.getLength(); i++)
			{
				Node child = children.item(i);
				if (child.getNodeType() == Node.ELEMENT_NODE)
				{
					String nodeName = child.getNodeName();
					if (nodeName.equalsIgnoreCase(
							SYSTEM_TAG))
					{
						String systemid = getAttribute(child, SYSTEM_ID_ATTRIBUTE);
						String packimpl = getAttribute(child, SYSTEM_PACKIMPL_ATTRIBUTE);
						String unpackImpl = getAttribute(child, SYSTEM_UNPACKIMPL_ATTRIBUTE);
						NodeList services = child.getChildNodes();
						for (int j = 0; j < services.getLength(); j++)
						{
							Node service = services.item(j);
							if (service.getNodeType() == Node.ELEMENT_NODE)
							{
								if (service.getNodeName().equalsIgnoreCase(SERVICE_TAG))
								{
									// Every service under one system gets that system's id and
									// pack/unpack rules.
									parseService(service, systemid, packimpl, unpackImpl);
								}
							}
						}
					}
				}
			}
		}

	}

	private void parseService(Node child, String systemid, String packimpl, String unpackImpl)
	{
		String serviceid = getAttribute(child, SERVICE_ID_ATTRIBUTE);
		String mappingid = getAttribute(child, SERVICE_MAPINGID_ATTRIBUTE);
		String tranid = getAttribute(child, SERVICE_TRANID_ATTRIBUTE);
		
		// A service with no id is skipped silently. If the system id is missing or empty, the
		// InfoPackage constructor throws, parse stops, and services already added remain.
		if (serviceid != null)
		{
			InfoPackage info = this.new InfoPackage(systemid, mappingid,
					tranid, packimpl, unpackImpl);
			// A duplicate service id, even under another system or in another file, replaces the
			// earlier entry.
			serviceInfos.put(serviceid, info);
			if (logger.isInfoEnabled())
			{
				logger.info("add system identify information with key serviceid "
						+ serviceid + ",value " + info);
			}
		}
	}

	public void reload(String configPath) throws ParserConfigurationException, SAXException, IOException
	{
		// A missing file surfaces as FileNotFoundException, an IOException, before any parsing.
		InputStream in = new FileInputStream(new File(configPath));
		reload(in);
	}

	/**
	 * The stream is closed in finally even when parsing throws, so callers must not reuse it.
	 */
	public void reload(InputStream in) throws ParserConfigurationException, SAXException, IOException
	{
		try
		{
			parse(in);
		}
		finally
		{
			if(in != null)
			{
				in.close();
			}
		}
	}

	/**
	 * Inner class, so instances are created through an enclosing config as this.new.
	 */
	class InfoPackage
	{
		String systemid = null; // 系统身份标识
		String mappingid = null; // mapping编号
		String tranid = null; // 交易代码
		String packimpl = null; // 报文组包规则
		String unpackImpl = null; //报文解包规则
		InfoPackage(String sysId, String mapId, String tranId, String packImplValue, String unpackImplValue)
		{
			// The system id is mandatory. Blank pack/unpack values, e.g. "  ", are stored as null,
			// while mapping id and trade id are kept as given, empty strings included.
			if (sysId == null || sysId.equals(""))
			{
				throw new IllegalArgumentException("systemid不能为空");
			}
			this.systemid = sysId;
			mappingid = mapId;
			tranid = tranId;
			packimpl = (packImplValue == null || packImplValue.trim().length() == 0)? null : packImplValue;
			unpackImpl = (unpackImplValue == null || unpackImplValue.trim().length() == 0)? null:unpackImplValue;
		}

		public String getMappingid()
		{
			return mappingid;
		}

		public String getPackImpl()
		{
			return packimpl;
		}

		public String getSystemid()
		{
			return systemid;
		}

		public String getTranid()
		{
			return tranid;
		}

		public String getUnpackImpl()
		{
			return unpackImpl;
		}

		public String toString()
		{
			StringBuffer sb = new StringBuffer();
			sb.append("[systemid=" + systemid + "; mappingid=" + mappingid
					+ "; tranid=" + tranid + ";pack_impl="+packimpl+";unpack_impl="+unpackImpl+"]");
			return sb.toString();
		}
	}

	/**
	 * Loads one file through the path overload and prints the resulting map.
	 */
	public static void main(String[] args)
			throws ParserConfigurationException, SAXException, IOException
	{
		String conf_test = "E:\\readme.txt";
		getInstance().reload(conf_test);
		System.out.println(getInstance().getServiceInfos());

	}

}
