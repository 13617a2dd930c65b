package com.dc.esb.container.adaptor.frame;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import com.dc.esb.container.core.frame.IAdaptorFlowRaft;
import com.renribex.impls.esb.ESBConfig;

/** A flow's attributes come from adapter/adaptorAttributes.xml and follow it when it is refreshed. */
public class AdaptorAttrConfigTest {

	@Test
	public void aMalformedAttributesFileKeepsTheFlowsAttributes() throws Exception {
		File root = Files.createTempDirectory("adaptorattr").toFile();
		new File(root, "conf").mkdirs();
		new File(root, "adapter").mkdirs();
		Files.write(new File(root, "conf/mxsd_process.properties").toPath(), "node.type=1\n".getBytes("UTF-8"));
		File xml = new File(root, "adapter/adaptorAttributes.xml");
		Files.write(xml.toPath(), ("<adaptors xmlns=\"http://com/dc/esb/xmlbean/adaptor/attributes\">"
				+ "<adaptor name=\"flow1\"><attributes><attribute owner=\"common\" key=\"timeout\" value=\"30\"/>"
				+ "</attributes></adaptor></adaptors>").getBytes("UTF-8"));
		ESBConfig.setRoot(root.getPath());
		AdaptorAttrConfig.getInstance().loadFromLocal();
		AdaptorFlowConfig.getInstance().registerFlow("flow1", new IAdaptorFlowRaft[0]);

		Files.write(xml.toPath(), "<adaptors xmlns=\"http://com/dc/esb/xmlbean/adaptor/attributes\"><adaptor".getBytes("UTF-8"));
		AdaptorAttrConfig.getInstance().refresh();

		AdaptorFlowAttr attr = (AdaptorFlowAttr) AdaptorFlowConfig.getInstance().getFlow("flow1").getAttribute();
		assertEquals("30", attr.getCommonAttr("timeout"));
		assertEquals("30", AdaptorAttrConfig.getInstance().getAttributes("flow1").getProperty("common~timeout"));
	}
}
