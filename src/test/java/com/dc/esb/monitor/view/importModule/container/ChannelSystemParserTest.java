package com.dc.esb.monitor.view.importModule.container;

import static org.junit.Assert.assertEquals;

import com.dc.esb.monitor.view.importModule.loader.ImplsLoad;
import com.dc.esb.monitor.view.importZipResource.ImportDataBean;
import com.dc.esb.rest.model.ProtocolModel;
import com.dc.esb.rest.model.RealChannelModel;

import java.util.Collections;
import java.util.List;

import org.junit.Test;

/**
 * A package's channel systems as its import reads them (the "system.channel" parser that
 * ImplsLoad gives the import): each element of its basexml becomes a model of its own. An HTTP
 * protocol's import keeps its advanced defaults.
 */
public class ChannelSystemParserTest {

	@Test
	public void eachChannelSystemKeepsItsOwnValues() throws Exception {
		String xml = "<channelsystems>"
				+ "<channelsystem><channelSystemName>sysA</channelSystemName><channelSystemDesc>first</channelSystemDesc></channelsystem>"
				+ "<channelsystem><channelSystemName>sysB</channelSystemName><channelSystemDesc>second</channelSystemDesc></channelsystem>"
				+ "</channelsystems>";
		ImportDataBean bean = new ImportDataBean();
		bean.setResourceCmd("add");
		bean.setIn(Collections.singletonMap("basexml", xml.getBytes("utf-8")));
		ImplsLoad.getInstance();
		List<?> systems = (List<?>) ImplsLoad.getParserCompute("system.channel").parse(bean);
		assertEquals(2, systems.size());
		assertEquals("sysA", ((RealChannelModel) systems.get(0)).getName());
		assertEquals("first", ((RealChannelModel) systems.get(0)).getDescription());
		assertEquals("sysB", ((RealChannelModel) systems.get(1)).getName());
	}

	@Test
	public void httpProtocolWithoutAdvancedAttributesKeepsTheDefaults() throws Exception {
		String xml = "<protocol protocolName=\"HTTPChannelConnector\" id=\"in_http\"><advanced/></protocol>";
		ImportDataBean bean = new ImportDataBean();
		bean.setResourceCmd("add");
		bean.setIn(Collections.singletonMap("basexml", xml.getBytes("utf-8")));
		ImplsLoad.getInstance();
		List<?> models = (List<?>) ImplsLoad.getParserCompute("protocol.server").parse(bean);
		assertEquals("threadCount", ((ProtocolModel) models.get(0)).getContent().getAdvanced().getKeyValue().get(0).getKey());
	}
}
