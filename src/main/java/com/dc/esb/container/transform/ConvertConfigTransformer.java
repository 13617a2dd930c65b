/*
 * Generates the channel convert rule file package_config.xml under <root>/channel/convert from
 * every mapping held by TransformConfig. transform opens a shared writer field and emits one tran
 * element per mapping, each containing request and response sections and an optional error
 * section. metaStruct2rule writes one section's header and hands the field tree to the recursive
 * writeMetaNode, which passes array nodes to ArrayConvertTransformer with the same writer. Whether
 * the node type from ESBConfig is inbound or outbound decides which metadata structure feeds each
 * section and where the tran's channel value comes from. The servlet calls setChannelPath before
 * transform so output lands under its root.
 */
package com.dc.esb.container.transform;

import com.dc.esb.container.ContainerConstants;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.governance.metadata.impls.config.DataStoreModeConfigImpl;
import com.dc.governance.metadata.impls.parser.MetaStructManagerImpl;
import com.dc.governance.metadata.interfaces.config.IDataStoreModeConfig;
import com.dc.governance.metadata.interfaces.exception.LoadException;
import com.dc.governance.metadata.interfaces.parser.IMetaData;
import com.dc.governance.metadata.interfaces.parser.IMetaNode;
import com.renribex.impls.esb.ESBConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class ConvertConfigTransformer {

	private static MyLog log = MyLogHelper.getFactory().getLog(
			ConvertConfigTransformer.class);

	
	private static String PACKAGE_CONFIG_FILE_NAME = "package_config.xml";

	/**
	 * Loaded in the constructor from the TransformConfig singleton; supplies the mapping list that
	 * transform iterates.
	 */
	private TransformConfig config;

	private String channel_packrule_file_dir = System.getenv("user.dir");

	/**
	 * Opened afresh by each transform call and written by every helper, so the helper methods only
	 * work while transform is running.
	 */
	private Writer writer;

	private static ConvertConfigTransformer transformer = null;

	/**
	 * Creates the single instance on first use under the class lock; later calls return the same
	 * object, so a path set by one caller applies to all.
	 */
	public static ConvertConfigTransformer getInstance() throws Exception {
		if (transformer == null) {
			synchronized (ConvertConfigTransformer.class) {
				if (transformer == null) {
					transformer = new ConvertConfigTransformer();
				}
			}
		}
		return transformer;
	}

	public void setChannelPath(String channelRoot) {
		this.channel_packrule_file_dir = channelRoot;
	}
	protected ConvertConfigTransformer() throws Exception {
		config = TransformConfig.getInstance();

	}

	public boolean transform() throws IOException, LoadException,
			ParserConfigurationException, SAXException {
		if (log.isDebugEnabled()) {
			log
					.debug("begin to transform config from  metadata to channel convert component.");
		}
		File parentDir = new File(channel_packrule_file_dir + File.separator
				+ "channel" + File.separator + "convert");
		if (!parentDir.exists()) {
			if (log.isDebugEnabled()) {
				log.debug("Directory " + parentDir
						+ " does not exist, begining to create it");
			}
			parentDir.mkdirs();
			if (log.isDebugEnabled()) {
				log.debug("Create directory " + parentDir + " finish.");
			}
		}
		// Any existing file is removed first, so each run regenerates the whole file from the
		// current mappings.
		File ruleFile = new File(parentDir, PACKAGE_CONFIG_FILE_NAME);
		if (ruleFile.exists()) {
			ruleFile.delete();
		}
		writer = new OutputStreamWriter(new FileOutputStream(ruleFile), "UTF-8");
		writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		writer.write("\n  <package-config>");
		ArrayList<MappingObject> mappingObjects = this.config.getAllMapping();
		for (int i = 0; i < mappingObjects.size(); i++) {
			MappingObject object = mappingObjects.get(i);
			// 请求端结构
			String fromid = object.getFromid();
			// 服务端结构
			String toid = object.getToid();
			String tranid = object.getProperty("tranid");

			// On the inbound node the channel is the requester's fromid; on the outbound node it
			// comes from the mapping's channelid property, and a missing value is only logged, not
			// rejected.
			String channelid = fromid;
			int nodeType = ESBConfig.getConfig().getNodeType();
			if(nodeType == ContainerConstants.ESB_OUT_NODE){
				//网关
				channelid = object.getProperty("channelid");
				if(channelid == null || channelid.trim().length() == 0){
					//网关的交易配置中没有指定channelid，以日志的形式来提醒，因为没有，但是不一定会出错。
					log.error("You have not configure [channelid] attribute for mapping from "+fromid+" to "+toid);
				}
			}

			writer.write("\n <tran id=\"" + tranid + "\" channel=\""
					+ channelid + "\" encoding=\"UTF-8\">");
			IMetaNode requstStruct = null;
			IMetaNode responseStruct = null;
			try {
				// The two node kinds swap the lookup arguments: inbound reads the channel
				// structure as (fromid, toid) and the service structure as (toid, fromid), while
				// outbound reads the service structure as (fromid, toid) for the response and the
				// channel structure as (toid, fromid) for the request.
				if (nodeType == ContainerConstants.ESB_IN_NODE) {
					// 渠道端
					requstStruct = MetaStructManagerImpl.getInstance()
							.getChannelMetaStruct(fromid, toid);
					responseStruct = MetaStructManagerImpl.getInstance()
							.getServiceSystemMetaStruct(toid, fromid);

				}
				else if (nodeType == ContainerConstants.ESB_OUT_NODE) {
					// 服务端
					responseStruct = MetaStructManagerImpl.getInstance()
							.getServiceSystemMetaStruct(fromid, toid);
					requstStruct = MetaStructManagerImpl.getInstance()
							.getChannelMetaStruct(toid, fromid);
				}
				else{
					throw new LoadException("unsupport node typ!");
				}

				// Within each tran element the sections are written in the order request,
				// response, error.
				metaStruct2rule(requstStruct, object, TransformerHelper.REQUEST_TYPE);

				writeNormalRule(responseStruct, object);

				// Error rules are taken from the response structure on inbound nodes and from the
				// request structure on outbound nodes.
				if (nodeType == ContainerConstants.ESB_IN_NODE) {
					writeErrorRule(responseStruct, object);
				}
				else {
					writeErrorRule(requstStruct, object);
				}

			} catch (LoadException e) {
				log.warn(e.getMessage());
				throw e;
			}
			writer.write("\n  </tran>");
		}

		writer.write("\n  </package-config>");

		writer.flush();
		writer.close();
		if (log.isDebugEnabled()) {
			log.debug("transform config finish");
		}
		return true;
	}

	/**
	 * Writes an error section only when the structure has an abnormal switch node; otherwise it
	 * logs at debug level and writes nothing for errors.
	 */
	private void writeErrorRule(IMetaNode responseStruct, MappingObject object)
			throws IOException, ParserConfigurationException, SAXException {
		Map<String, IMetaNode> switchNodes = TransformerHelper
				.getSwitchMetaNodes(responseStruct);
		IMetaNode abnormal = switchNodes
				.get("abnormal");
		if (abnormal == null) {
			if (log.isDebugEnabled()) {
				log.debug("meta struct named from "+object.getFromid()+" to "+object.getToid()+" has no abnormal meta node!" );
			}
		} else {
			// 处理错误节点报文
			metaStruct2rule(abnormal, object, TransformerHelper.ERROR_TYPE);
		}
	}

	/**
	 * Unlike the error case, a response section is still written when no normal switch node
	 * exists, using the whole structure instead.
	 */
	private void writeNormalRule(IMetaNode responseStruct, MappingObject object)
			throws IOException, ParserConfigurationException, SAXException {
		Map<String, IMetaNode> switchNodes = TransformerHelper
				.getSwitchMetaNodes(responseStruct);
		IMetaNode normal = switchNodes.get("normal");
		if (normal == null) {
			if (log.isDebugEnabled()) {
				log.debug("meta struct named from "+object.getFromid()+" to "+object.getToid()+" has no normal meta node!" );
			}
			normal = responseStruct;
		} 

		metaStruct2rule(normal, object, TransformerHelper.RESPONSE_TYPE);
	}

	/**
	 * Writes one section: an opening tag chosen by type, then a package-mode line with the mode
	 * and dictionary the mapping configures for that direction, then the field tree, then the
	 * matching closing tag. A type other than the three constants gets no wrapper tags.
	 */
	private void metaStruct2rule(IMetaNode metaStruct, MappingObject object,
			int type) throws IOException, ParserConfigurationException,
			SAXException {
		String mode = null;
		String dict = null;

		IDataStoreModeConfig modeConfig = DataStoreModeConfigImpl.getInstance();
		switch (type) {
		// 错误报文
		case TransformerHelper.ERROR_TYPE:
			writer.write("\n <error>");
			mode = object.getErrorMode();
			dict = object.getErrorDict();
			// Narrows to the abnormal switch child when one exists, otherwise keeps the node
			// passed in.
			metaStruct = getSwitchNode(metaStruct,
					"abnormal");
			// A mode that mode.xml does not define as a package_mode fails the whole transform
			// with an IOException, after the opening tag but before the package-mode line is
			// written.
			if (((DataStoreModeConfigImpl) modeConfig).getChannelMode(mode,
					"package_mode") == null) {
				throw new IOException("there is no mode named " + mode
						+ " in file mode.xml.");
			}
			break;

		// 请求报文
		case TransformerHelper.REQUEST_TYPE:
			writer.write("\n <request>");
			mode = object.getRequestMode();
			metaStruct = getSwitchNode(metaStruct,
					"normal");
			dict = object.getRequestDict();
			if (((DataStoreModeConfigImpl) modeConfig).getChannelMode(mode,
					"package_mode") == null) {
				throw new IOException("there is no mode named " + mode
						+ " in file mode.xml.");
			}
			break;
		// 响应报文
		case TransformerHelper.RESPONSE_TYPE:
			writer.write("\n <response>");
			mode = object.getResponseMode();
			dict = object.getResponseDict();
			metaStruct = getSwitchNode(metaStruct,
					"normal");
			if (((DataStoreModeConfigImpl) modeConfig).getChannelMode(mode,
					"package_mode") == null) {
				throw new IOException("there is no mode named " + mode
						+ " in file mode.xml.");
			}
			break;

		default:
			break;
		}
		// A blank dictionary omits the dict attribute; for example mode m1 with dict d1 writes
		// <package-mode name="m1" dict="d1"/>, while mode m1 with no dict writes <package-mode
		// name="m1"/>.
		if (dict == null || dict.trim().length() <= 0) {
			writer.write("\n <package-mode name=\"" + mode + "\"/>");
		} else {
			writer.write("\n <package-mode name=\"" + mode + "\" dict=\"" + dict
					+ "\"/>");
		}
		writer.write("\n <package>");
		// 开始处理节点
		writeMetaNode(metaStruct);
		writer.write("\n </package>");
		switch (type) {
		case TransformerHelper.ERROR_TYPE:
			writer.write("\n </error>");
			break;
		case TransformerHelper.REQUEST_TYPE:
			writer.write("\n </request>");
			break;
		case TransformerHelper.RESPONSE_TYPE:
			writer.write("\n </response>");
			break;
		default:
			break;
		}
	}

	/**
	 * Returns the named switch child of the structure, falling back to the structure itself, so
	 * callers can pass either a switch node or a plain metadata node.
	 */
	private IMetaNode getSwitchNode(IMetaNode systemStruct, String switchType) {
		IMetaNode mappingNode = null;
		mappingNode = TransformerHelper.getSwitchMetaNodes(systemStruct).get(
				switchType);
		// 首节点可以不是切换节点，直接就是metadata节点的事例
		mappingNode = mappingNode == null ? systemStruct : mappingNode;
		return mappingNode;
	}

	/**
	 * Scans the children in order. The first child whose bevirtual attribute is absent or "false"
	 * in any case yields false. A virtual child that has children ends the scan with the result of
	 * recursing into that child, leaving later siblings unchecked. Virtual leaf children are
	 * skipped, and a node with no children counts as virtual. For example, children [A virtual
	 * leaf, B without bevirtual] give false at B.
	 */
	private boolean beVirtualStruct(IMetaNode node) {
		List<IMetaNode> children = node.getChildren();
		for (int i = 0; i < children.size(); i++) {
			IMetaNode child = children.get(i);
			// 0.如果child节点的bevirtual属性为false，则可以确定该节点不是虚构结构，
			if (child.getAttributes().getProperty(
					"bevirtual", "false")
					.equalsIgnoreCase("false")) {
				return false;
			}
			// 1.如果child中含有子节点，则递归确定子节点
			else if (child.getChildren().size() > 0) {
				return beVirtualStruct(child);
			}
		}
		return true;
	}

	/**
	 * Walks the children in order and writes one rule per node, recursing through containers so
	 * nested fields appear in document order.
	 */
	private void writeMetaNode(IMetaNode metaStruct) throws IOException {

		List<IMetaNode> children = metaStruct.getChildren();
		for (int i = 0; i < children.size(); i++) {
			IMetaNode child = children.get(i);
			String name = child.getMetaNodeName();
			// Array nodes are written entirely by ArrayConvertTransformer into the same writer and
			// are not walked here.
			if (name.equals("array")) {
				// 处理数组类型
				ArrayConvertTransformer.transform(child, this.writer);
			} else {
				Properties attributes = child.getAttributes();
				String metadataid = attributes
						.getProperty("metadataid");
				String switchField = attributes.getProperty("switchfield");
				if (switchField == null) {
					switchField = "";
				}
				// A node with a non-blank switchfield attribute produces no output, and neither do
				// its children.
				if (switchField.trim().length() == 0) {
					if (metadataid == null || metadataid.trim().length() == 0) {
						// Nodes without metadataid are containers: ordinary ones become a struct
						// element wrapping their children, while virtual ones and those named
						// header, fixmap or service are flattened so their children are written at
						// the current level.
						if (!(beVirtualStruct(child)
								|| name.equalsIgnoreCase("header")
								|| name.equalsIgnoreCase("fixmap") || name
								.equalsIgnoreCase("service"))) {
							// 节点是结构体
							writer.write("\n \t<struct name=\"" + name + "\">");
							writeMetaNode(child);
							writer.write("\n  </struct>");
						} else {
							// 虚拟类型的拆分，递归添加
							writeMetaNode(child);
						}
					} else {
						// 判断是否是“抽象结点”
						String beVirtual = attributes.getProperty("bevirtual");
						// A node that has a metadataid but bevirtual "true" is also flattened
						// instead of becoming a field.
						if (beVirtual != null
								&& beVirtual.equalsIgnoreCase("true")) {
							// 抽象结点则对儿子节点递归调用
							writeMetaNode(child);
						} else {
							// 节点是metadata节点
							IMetaData metaData = child.getMetaData();
							// A missing metadata entry only skips this field with an error log,
							// whereas metadata without a type fails the whole transform.
							if (metaData == null) {
								log
										.error("metanode with name "
												+ name
												+ " has no metadata!.So do not generate unpack regular!");
							} else {
								writer.write("\n     <field ");

								String type = metaData
										.getAttribute("type");
								// 设置metadata的type
								if (type == null || type.length() == 0) {
									String errorreason = "metadata named "
											+ metaData.getMetaDataID()
											+ " has no attribute [type].";
									log.error(errorreason);
									throw new IOException(errorreason);
								}

								Properties pro = attributes;

								Set<Map.Entry<Object, Object>> entrySet = pro
										.entrySet();
								writer.write(" name=\"" + name + "\" ");
								// Only required, length, store-mode and scale are copied from the
								// node's attributes, in Properties iteration order; the type
								// always comes from the metadata and goes last. For example, name
								// amt with length 12, scale 2 and metadata type double gives
								// <field  name="amt" length="12" scale="2" type="double"/>,
								// possibly with length and scale swapped.
								for (Map.Entry<Object, Object> entry : entrySet) {
									String key = (String) entry.getKey();
									if (key
											.equalsIgnoreCase("required")
											|| key
													.equalsIgnoreCase("length")
											|| key
													.equalsIgnoreCase("store-mode")
											|| key
													.equalsIgnoreCase("scale")) {
										String value = (String) entry
												.getValue();
										writer.write(key + "=\"" + value + "\" ");
									}
								}
								writer
										.write("type"
												+ "=\"" + type + "\"");

								writer.write("/>");
							}
						}
					}
				}
			}
		}

	}


}
