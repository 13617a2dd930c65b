package com.dc.esb.container.databinding;

import static org.junit.Assert.assertTrue;

import com.dc.esb.container.adaptor.frame.AdaptorFactory;
import com.dc.esb.container.core.sclite.IBaseContext;
import com.dc.esb.container.core.sclite.IService;
import com.dc.esb.container.meta.ServiceMetaConfig;
import com.dc.esb.container.protocol.Containers;
import com.dc.esb.container.protocol.ContextDataHelper;
import com.dc.esb.container.sclite.ServiceContainer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

/**
 * OUT's transformers of both transform types (transformer/transformtype.properties): each kept as
 * GET_TRANSFORMER's receiver keeps a mapping (TransformConfig.setTransform, here with the target's
 * instance under meta/autobak/instance), registered as a base service of its type's class, and
 * called as OUT's flow calls a service (currentid naming it), fills the target from the message.
 */
public class TransformersTest {

	@Test(timeout = 60000)
	public void eachTransformTypeFillsTheTargetFromTheMessage() throws Exception {
		Containers.startOut("<protocol><headers><protocolName>RESTServiceConnector</protocolName><id>demo_out</id>"
				+ "<mode>synchronous</mode><ioDirection>DataIn/DataOut</ioDirection><side>client</side></headers>"
				+ "<common><uri>http://127.0.0.1:" + Containers.freePort() + "/rest/demo</uri></common>"
				+ "<request><method>post</method><transMode>byForm</transMode><encoding>UTF-8</encoding></request>"
				+ "<response><encoding>UTF-8</encoding><action>toBytes</action></response><advanced/></protocol>");
		File instance = new File(ServiceMetaConfig.getInstance().getMetaInstancePath(), "acct_tgt.xml");
		instance.getParentFile().mkdirs();
		Files.write(instance.toPath(), "<acct><owner/><balance/></acct>".getBytes(StandardCharsets.UTF_8));
		String mapping = "<sdoMappings xmlns=\"http://com/dc/esb/sdo/sdomapping\"><sdoMapping>"
				+ "<mapping><sourceXpath>name</sourceXpath><targetXpath>owner</targetXpath></mapping>"
				+ "<mapping><sourceXpath>amount</sourceXpath><targetXpath>balance</targetXpath></mapping></sdoMapping></sdoMappings>";
		for (String type : new String[] { "XML2XMLService", "SDO2SDOService" }) {
			String id = "acct_" + type;
			TransformConfig.getInstance().setTransform(id, "src", "acct", new ByteArrayInputStream(mapping.getBytes(StandardCharsets.UTF_8)), instance.getName(), type);
			IService transformer = ServiceContainer.getInstance().getService(id);
			assertTrue(type + " not registered", transformer != null && transformer.isStarted());
			IBaseContext context = AdaptorFactory.getAdaptorFrame().createContext();
			context.setLocalizedValue("currentid", id);
			ContextDataHelper.injectOriginalData(context, "<req><name>Li Lei</name><amount>120</amount></req>");
			transformer.invoke(null, context);
			String target = String.valueOf(ContextDataHelper.drawOriginalObject(context)).replaceAll("\\s", "");
			assertTrue(type + ": " + target, target.endsWith("<acct><owner>LiLei</owner><balance>120</balance></acct>"));
		}
		// A message in a default namespace is read through a path that searches the whole message.
		mapping = "<sdoMappings xmlns=\"http://com/dc/esb/sdo/sdomapping\"><sdoMapping>"
				+ "<mapping><sourceXpath>//name</sourceXpath><targetXpath>owner</targetXpath></mapping></sdoMapping></sdoMappings>";
		TransformConfig.getInstance().setTransform("acct_ns", "src", "acct", new ByteArrayInputStream(mapping.getBytes(StandardCharsets.UTF_8)), instance.getName(), "XML2XMLService");
		IBaseContext nsContext = AdaptorFactory.getAdaptorFrame().createContext();
		nsContext.setLocalizedValue("currentid", "acct_ns");
		ContextDataHelper.injectOriginalData(nsContext, "<req xmlns=\"urn:acct\"><who><name>Li Lei</name></who></req>");
		ServiceContainer.getInstance().getService("acct_ns").invoke(null, nsContext);
		String owner = String.valueOf(ContextDataHelper.drawOriginalObject(nsContext)).replaceAll("\\s", "");
		assertTrue(owner, owner.contains("<owner>LiLei</owner>"));
		// A for-each fills one target entry, two steps deep, per source entry; an expression on a
		// one-letter field is worked out.
		Files.write(new File(instance.getParentFile(), "list_tgt.xml").toPath(), "<list><total/></list>".getBytes(StandardCharsets.UTF_8));
		mapping = "<sdoMappings xmlns=\"http://com/dc/esb/sdo/sdomapping\"><sdoMapping>"
				+ "<for-each sourceLoopPoint=\"rows/r\" targetLoopPoint=\"items/item\"><mapping><sourceXpath>n</sourceXpath><targetXpath>name</targetXpath></mapping></for-each>"
				+ "<mapping><sourceXpath>${m}*2</sourceXpath><targetXpath>total</targetXpath></mapping></sdoMapping></sdoMappings>";
		TransformConfig.getInstance().setTransform("list_loop", "src", "list", new ByteArrayInputStream(mapping.getBytes(StandardCharsets.UTF_8)), "list_tgt.xml", "SDO2SDOService");
		IBaseContext context = AdaptorFactory.getAdaptorFrame().createContext();
		context.setLocalizedValue("currentid", "list_loop");
		ContextDataHelper.injectOriginalData(context, "<req><rows><r><n>A</n></r><r><n>B</n></r></rows><m>3</m></req>");
		ServiceContainer.getInstance().getService("list_loop").invoke(null, context);
		String target = String.valueOf(ContextDataHelper.drawOriginalObject(context)).replaceAll("\\s", "");
		assertTrue(target, target.endsWith("<list><total>6</total><items><item><name>A</name></item><item><name>B</name></item></items></list>"));
		// a transformer kept by a TransformConfig that has read no transform.xml (as where none is shipped)
		Constructor<TransformConfig> fresh = TransformConfig.class.getDeclaredConstructor();
		fresh.setAccessible(true);
		fresh.newInstance().setTransform("list_fresh", "src", "list", new ByteArrayInputStream(mapping.getBytes(StandardCharsets.UTF_8)), "list_tgt.xml", "SDO2SDOService");
		assertTrue(ServiceContainer.getInstance().getService("list_fresh") != null);
	}
}
