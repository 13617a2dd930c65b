package com.dc.esb.monitor.view;

import com.dc.esb.monitor.view.jaxb.ApplicationStructure;
import com.dc.esb.monitor.view.jaxb.Node;
import com.dc.esb.monitor.view.util.MessageBundleLoader;
import com.icesoft.faces.component.tree.IceUserObject;

import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.xml.XMLConstants;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.Unmarshaller;
import javax.xml.validation.SchemaFactory;

/**
 * The console's navigation model (bean "applicationBuilder"): the structure of
 * application_structure.xml, read through JAXB and checked against application.xsd (both under
 * Util.META_DATA_RESOURCE_PATH), with its nodes by id and the tree models of their children.
 */
public class ApplicationBuilder {

	private final ApplicationStructure applicationStructure;
	private final Map<String, Node> nodes = new HashMap<String, Node>();

	public ApplicationBuilder() throws Exception {
		ClassLoader loader = ApplicationBuilder.class.getClassLoader();
		// Binds the JAXB classes of Util.JAXB_FACTORY_PACKAGE, loaded through this class's loader
		// so they resolve inside the web application.
		Unmarshaller unmarshaller = JAXBContext.newInstance(Util.JAXB_FACTORY_PACKAGE, loader)
				.createUnmarshaller();
		URL schema = ApplicationBuilder.class.getResource(Util.META_DATA_RESOURCE_PATH + Util.SCHEMA_FILE_NAME);
		// With the schema set, a structure file that breaks application.xsd fails the unmarshal,
		// and with it the bean's construction.
		unmarshaller.setSchema(SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI).newSchema(schema));
		applicationStructure = (ApplicationStructure) unmarshaller.unmarshal(ApplicationBuilder.class
				.getResource(Util.META_DATA_RESOURCE_PATH + Util.META_DATA_FILE_NAME));
		// Every node is indexed up front, so getNode is a single map lookup.
		index(applicationStructure.getNavigation().getNode());
	}

	/**
	 * Walks depth first. A later node whose id was already seen replaces the earlier one in the
	 * map.
	 */
	private void index(List<Node> list) {
		for (Node node : list) {
			nodes.put(node.getId(), node);
			index(node.getNode());
		}
	}

	public ApplicationStructure getApplicationStructure() {
		return applicationStructure;
	}

	/**
	 * The node of that id, or null when the navigation has none.
	 */
	public Node getNode(String id) {
		return nodes.get(id);
	}

	/**
	 * A tree of the node's children (the root stands for the node itself), labels from the message
	 * bundle.
	 */
	public DefaultTreeModel getChildNodeTree(String parentId) {
		// An unknown id gives a null parent, and treeNode then throws NullPointerException.
		Node parent = getNode(parentId);
		DefaultMutableTreeNode root = treeNode(parent);
		addChildren(root, parent);
		return new DefaultTreeModel(root);
	}

	private void addChildren(DefaultMutableTreeNode treeNode, Node node) {
		for (Node child : node.getNode()) {
			DefaultMutableTreeNode childTreeNode = treeNode(child);
			treeNode.add(childTreeNode);
			addChildren(childTreeNode, child);
		}
	}

	private DefaultMutableTreeNode treeNode(Node node) {
		DefaultMutableTreeNode treeNode = new DefaultMutableTreeNode();
		IceUserObject userObject = new IceUserObject(treeNode);
		userObject.setText(MessageBundleLoader.getMessage(node.getLabel()));
		userObject.setExpanded(node.isExpanded());
		// A node with no children shows as a leaf, whatever its expanded flag says.
		userObject.setLeaf(node.getNode().isEmpty());
		treeNode.setUserObject(userObject);
		return treeNode;
	}
}
