package com.dc.esb.container.transform;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.governance.metadata.impls.config.DataStoreModeConfigImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;

/**
 * Rebuilds channel/convert/mode_config.xml under the channel root: the package modes of mode.xml
 * that the mappings of TransformConfig name for their request, response and error, so that the
 * package-mode names written into package_config.xml resolve in the channel.
 */
public class ChannelModeTransformer {

	private static MyLog log = MyLogHelper.getFactory().getLog(
			ChannelModeTransformer.class);

	private static String MODE_CONFIG_FILE_NAME = "mode_config.xml";

	private String channel_mode_file_dir = System.getProperty("user.dir");

	private TransformConfig config;

	private static ChannelModeTransformer transformer = null;

	protected ChannelModeTransformer() throws Exception {
		config = TransformConfig.getInstance();
	}

	public static ChannelModeTransformer getInstance() throws Exception {
		if (transformer == null) {
			synchronized (ChannelModeTransformer.class) {
				if (transformer == null) {
					transformer = new ChannelModeTransformer();
				}
			}
		}
		return transformer;
	}

	public void setChannelPath(String channelRoot) {
		this.channel_mode_file_dir = channelRoot;
	}

	public boolean transform() throws Exception {
		File parentDir = new File(channel_mode_file_dir + File.separator
				+ "channel" + File.separator + "convert");
		if (!parentDir.exists()) {
			parentDir.mkdirs();
		}
		Set<String> modes = new LinkedHashSet<String>();
		ArrayList<MappingObject> mappingObjects = this.config.getAllMapping();
		for (int i = 0; i < mappingObjects.size(); i++) {
			MappingObject object = mappingObjects.get(i);
			modes.add(object.getRequestMode());
			modes.add(object.getResponseMode());
			modes.add(object.getErrorMode());
		}
		Transformer serializer = TransformerFactory.newInstance().newTransformer();
		serializer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		Writer writer = new OutputStreamWriter(new FileOutputStream(
				new File(parentDir, MODE_CONFIG_FILE_NAME)), "UTF-8");
		try {
			writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
			writer.write("\n  <mode-config>");
			for (String name : modes) {
				Element mode = ((DataStoreModeConfigImpl) DataStoreModeConfigImpl
						.getInstance()).getChannelMode(name, "package_mode");
				if (mode == null) {
					log.warn("there is no mode named " + name + " in file mode.xml.");
					continue;
				}
				writer.write("\n ");
				serializer.transform(new DOMSource(mode), new StreamResult(writer));
			}
			writer.write("\n  </mode-config>");
		} finally {
			writer.close();
		}
		if (log.isDebugEnabled()) {
			log.debug("transform mode config finish");
		}
		return true;
	}
}
