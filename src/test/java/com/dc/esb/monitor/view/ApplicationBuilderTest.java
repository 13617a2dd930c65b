package com.dc.esb.monitor.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dc.esb.monitor.view.configMng.nodeMng.NodeMngBean;
import com.dc.esb.monitor.view.serviceversion.versionconfig.VersionConfig;
import com.icesoft.faces.component.tree.IceUserObject;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

import org.junit.Test;

/**
 * The console's navigation model, read from the shipped application_structure.xml (checked
 * against application.xsd): the nodes the beans' phase listeners test for, and the child trees of
 * the navigation panels.
 */
public class ApplicationBuilderTest {

	@Test
	public void readsTheShippedNavigation() throws Exception {
		ApplicationBuilder builder = new ApplicationBuilder();
		// The counts 8 and 13 follow the shipped application_structure.xml. Adding or removing a
		// node there changes them.
		assertEquals(8, builder.getApplicationStructure().getNavigation().getNode().size());
		assertNotNull(builder.getNode(VersionConfig.NODEID));
		assertNotNull(builder.getNode(NodeMngBean.NODEID));
		assertNull(builder.getNode("noSuchNode"));
		// Expansion is read from the file: configNode starts open, node management does not.
		assertTrue(builder.getNode("configNode").isExpanded());
		assertFalse(builder.getNode(NodeMngBean.NODEID).isExpanded());

		DefaultTreeModel tree = builder.getChildNodeTree("configNode");
		DefaultMutableTreeNode root = (DefaultMutableTreeNode) tree.getRoot();
		assertEquals(13, root.getChildCount());
		// The first child of configNode is node management, a leaf whose label comes from the
		// bundle.
		IceUserObject first = (IceUserObject) ((DefaultMutableTreeNode) root.getChildAt(0)).getUserObject();
		assertTrue(first.isLeaf());
		// labels come from the message bundle (nav.nodeMngNode)
		assertEquals("\u8282\u70b9\u7ba1\u7406", first.getText());
	}
}
