package com.zalneno.dcflexwork.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zalneno.dcflexwork.offline.engineInfo.ProcessDefinitionInfo;
import com.zalneno.dcflexwork.offline.engineInfo.Variable;
import com.zalneno.dcflexwork.studio.team.TeamInfo;
import com.zalneno.dcflexwork.studio.transition.TransitionExtendInfo;
import com.zalneno.dcflexwork.teststudio.esb.DataSupplierImp;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.junit.Test;

/**
 * The test studio's source tab: the designer's model is written as workflow XML by the local model
 * manager and parsed into a route by the data supplier's template parser.
 */
public class LocalModelManagerTest {

	private static final File DEMO = new File("deploy/studio/root/demo.xml");

	private Element route(String name, String workflowXml) throws Exception {
		String[] camel = new DataSupplierImp().getCamelDOM(name, workflowXml);
		return DocumentHelper.parseText(camel[0]).getRootElement();
	}

	@Test
	public void shippedDefinitionParsesIntoRoute() throws Exception {
		LocalModelManager lmm = LocalModelManager.getStudioServer();
		HashMap map = lmm.openPD(LocalModelManager.readFile(DEMO));
		String xml = lmm.saveProcessDefinitionToXML("100", map);

		Element route = route("demo", xml);
		List children = route.elements();
		assertEquals(2, children.size());
		Element from = (Element) children.get(0);
		assertEquals("from", from.getName());
		assertEquals("nmd:demo", from.attributeValue("uri"));
		assertEquals("noErrorHandler", route.attributeValue("errorHandlerRef"));
		Element to = (Element) children.get(1);
		assertEquals("sca:svc_a?pId=node_102", to.attributeValue("uri"));
		assertEquals("node_102", to.attributeValue("id"));
	}

	@Test
	public void savedXmlReadsBackToTheSameModel() throws Exception {
		LocalModelManager lmm = LocalModelManager.getStudioServer();
		HashMap map = lmm.openPD(LocalModelManager.readFile(DEMO));
		String xml = lmm.saveProcessDefinitionToXML("100", map);
		HashMap again = lmm.openPD(xml);

		assertEquals("demo", ((ProcessDefinitionInfo) again.get("definition")).getProcessDefinitionName());
		assertEquals(3, ((List) again.get("nodes")).size());
		assertEquals(2, ((List) again.get("trans")).size());
		assertEquals(xml, lmm.saveProcessDefinitionToXML("100", again));
		assertTrue(lmm.getNewNodeId() > 103);
	}

	/** A definition that can't be read whole is refused, not opened in part and saved over. */
	@Test(expected = IllegalArgumentException.class)
	public void definitionWithANonNumericNodeIdIsRefused() throws Exception {
		String xml = LocalModelManager.readFile(DEMO).replace("<ID>102</ID>", "<ID>x</ID>");
		LocalModelManager.getStudioServer().openPD(xml);
	}

	private TeamInfo node(long id, int type) {
		TeamInfo n = new TeamInfo(id);
		n.setType(type);
		return n;
	}

	private TransitionExtendInfo tran(long from, long to, int condition, String value) {
		TransitionExtendInfo t = new TransitionExtendInfo();
		t.setIdFrom(from);
		t.setIdTo(to);
		t.setCondition(condition);
		t.setConditionType("xpath");
		t.setConditionValue(value);
		return t;
	}

	/**
	 * A choice group: each branch leaves the condition node, so the writer must put every such
	 * transition right before its target for the parser to build when/otherwise.
	 */
	@Test
	public void choiceGroupBecomesWhenAndOtherwise() throws Exception {
		TeamInfo choice = node(20, 28);
		List sub = new ArrayList();
		sub.add(node(21, 12));
		sub.add(node(22, 10));
		sub.add(node(23, 10));
		choice.addSubNodes(sub);
		List subTrans = new ArrayList();
		subTrans.add(tran(21, 22, 1, "/a = 1"));
		subTrans.add(tran(21, 23, 0, ""));
		choice.addSubTrans(subTrans);
		List nodes = new ArrayList();
		nodes.add(node(10, 1));
		nodes.add(choice);
		List trans = new ArrayList();
		trans.add(tran(10, 20, 1, ""));
		HashMap map = new HashMap();
		map.put("nodes", nodes);
		map.put("trans", trans);

		Element route = route("c", LocalModelManager.getStudioServer().saveProcessDefinitionToXML("9", map));
		Element ch = route.element("choice");
		assertEquals("node_20", ch.attributeValue("id"));
		List parts = ch.elements();
		assertEquals("when", ((Element) parts.get(0)).getName());
		assertEquals("/a = 1", ((Element) parts.get(0)).elementText("myHeader"));
		assertEquals("node_22", ((Element) ((Element) parts.get(0)).elements().get(1)).attributeValue("id"));
		assertEquals("otherwise", ((Element) parts.get(1)).getName());
		assertEquals("node_23", ((Element) ((Element) parts.get(1)).elements().get(0)).attributeValue("id"));
	}

	/** A double variable in scientific notation is written out plainly, so XPath reads its number. */
	@Test
	public void scientificDoubleVariableEvaluatesAsANumber() throws Exception {
		ArrayList vars = new ArrayList();
		vars.add(new Variable("amount", "double", "1.0E7", ""));
		HashMap map = new HashMap();
		map.put("instance-var", vars);
		assertEquals(Double.valueOf(10000001), ProcessExprMgr.getInstance().evaluateExpr("/root/instance-var/amount + 1", map));
	}

	/** A copied node keeps its own name, even where the fresh node's type differs from its type. */
	@Test
	public void clonedNodeKeepsItsCustomName() {
		TeamInfo n = node(30, 10);
		n.setName("pay");
		assertEquals("pay", n.clone().getName());
	}
}
