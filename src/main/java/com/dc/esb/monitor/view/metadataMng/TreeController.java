/*
 * Backs a JSF/ICEfaces page that edits one metadata element as a Swing tree. The constructor
 * mirrors the element's IMetadataNode hierarchy into DefaultMutableTreeNode wrappers, and each
 * wrapper carries a MetadataUserObject linking back to its metadata node. Action listeners select,
 * add, delete and reorder nodes and edit the displayed attribute (limits) list, changing both the
 * tree and the metadata nodes. When the element is not ordered and create is false, edits also go
 * through MetadataModifyManager so that save can turn them into SQL batches; ordered elements are
 * instead rewritten whole. The userObject field is the current selection, and the isSave,
 * isNodeSave, ADDNODE and attriModify flags drive the page buttons and nodeSave.
 */
package com.dc.esb.monitor.view.metadataMng;

import com.dc.esb.monitor.impls.metadata.daoprocess.DBHelper;
import com.dc.esb.monitor.impls.metadata.daoprocess.MetadataElementManager;
import com.dc.esb.monitor.impls.metadata.daoprocess.MetadataModifyDAOProcess;
import com.dc.esb.monitor.impls.metadata.manager.MetadataModifyManager;
import com.dc.esb.monitor.impls.metadata.model.FixMedataNode;
import com.dc.esb.monitor.impls.metadata.model.MetadataLimits;
import com.dc.esb.monitor.impls.metadata.model.MetadataNode;
import com.dc.esb.monitor.interfaces.metadata.model.IMetadataElement;
import com.dc.esb.monitor.interfaces.metadata.model.IMetadataLimits;
import com.dc.esb.monitor.interfaces.metadata.model.IMetadataNode;
import com.dc.esb.monitor.view.Util;
import com.dc.esb.monitor.view.util.FacesUtils;
import com.dc.esb.monitor.view.util.MessageBundleLoader;
import com.renribex.impls.esb.admin.dbprocess.exception.DBException;
import com.icesoft.faces.context.effects.Effect;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.faces.event.ActionEvent;
import javax.faces.event.ValueChangeEvent;
import javax.faces.model.SelectItem;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.MutableTreeNode;

public class TreeController {
	private DefaultTreeModel model;// 树模型操作对象。
	private MetadataUserObject userObject;// 节点上保存的数据
	private String nodeName;// 页面显示。
	private String attriName;// 页面显示。
	private String attriValue;// 页面显示。
	/**
	 * Kept as the string "true" or "false" for the page; clear() sets it to "", which isIsCheck
	 * reads as false.
	 */
	private String check = "false";// 页面显示。
	/**
	 * In create mode, edits change the metadata nodes directly and nothing is recorded in a modify
	 * manager.
	 */
	private boolean create = false;
	private String dataType;
	private List<LimitsInfo> attriList = new ArrayList<LimitsInfo>();// 页面显示。
	private String elementName;// 页面显示。
	private String elementType;// 页面显示。
	private IMetadataElement elem;
	/**
	 * Stays null until setCreate(false) is called; save uses a null value to choose a full insert
	 * over replaying recorded changes.
	 */
	private MetadataModifyManager modifyManager = null;
	private boolean modify = false;
	private boolean isSave = false;
	private String hasOrder;
	private String selectedFileType = "xsd";
	protected Effect valueChangeEffect;

	public boolean isIsCheck() {
		// Boolean.valueOf yields true only for "true" in any letter case, so null or "" read as
		// false.
		return Boolean.valueOf(check);
	}

	/**
	 * Built once when the class loads and shared by every instance, so the labels come from the
	 * message bundle as it stood at that time.
	 */
	private static final SelectItem[] FILETYPE_ITEMS = {
			new SelectItem(MessageBundleLoader.getMessage("xsd")),
			new SelectItem(MessageBundleLoader.getMessage("xml")),
			new SelectItem(MessageBundleLoader.getMessage("wsdl")) };

	private String serviceID;

	public SelectItem[] getComponentItems() {
		return FILETYPE_ITEMS;
	}

	/**
	 * Clearing the fired flag lets the effect play again on the next change; valueChangeEffect
	 * must have been set before this listener runs.
	 */
	public void effectChangeListener(ValueChangeEvent valueChangeEvent) {
		// reset effect status
		valueChangeEffect.setFired(false);
	}

	/**
	 * Gets the value change effect.
	 * 
	 * @return valueChangeEffect
	 */
	public Effect getValueChangeEffect() {
		return valueChangeEffect;
	}

	/**
	 * Sets the value change effect.
	 * 
	 * @param valueChangeEffect
	 */
	public void setValueChangeEffect(Effect valueChangeEffect) {
		this.valueChangeEffect = valueChangeEffect;
	}

	public boolean isIsSave() {
		return isSave;
	}

	public boolean isIsMove() {
		return Boolean.valueOf(hasOrder);
	}

	public String getSelectedFileType() {
		return selectedFileType;
	}

	public void setSelectedFileType(String selectedFileType) {
		this.selectedFileType = selectedFileType;
	}

	public String getHasOrder() {
		return hasOrder;
	}

	public void setHasOrder(String hasOrder) {
		this.hasOrder = hasOrder;
	}

	public String getServiceID() {
		return serviceID;
	}

	public void setServiceID(String serviceID) {
		this.serviceID = serviceID;
	}

	public boolean isModify() {
		return modify;
	}

	public void setModify(boolean modify) {
		this.modify = modify;
	}

	/**
	 * Builds the tree immediately, so elem must not be null.
	 */
	public TreeController(IMetadataElement elem) {
		this.elem = elem;
		init(elem);
	}

	public void setElementName(String elementName) {
		this.elementName = elementName;
	}

	public void setElementType(String elementType) {
		this.elementType = elementType;
	}

	public String getElementName() {
		return elementName;
	}

	public String getElementType() {
		return elementType;
	}

	public int getLength() {
		return attriList.size();
	}

	public List<LimitsInfo> getAttriList() {
		return attriList;
	}

	public void setAttriList(List<LimitsInfo> attriList) {
		this.attriList = attriList;
	}

	public String getCheck() {
		return check;
	}

	public void setCheck(String check) {
		this.check = check;
	}

	public String getNodeName() {
		return nodeName;
	}

	public void setNodeName(String nodeName) {
		this.nodeName = nodeName;
	}

	public String getAttriName() {
		return attriName;
	}

	public void setAttriName(String attriName) {
		this.attriName = attriName;
	}

	public String getAttriValue() {
		return attriValue;
	}

	public void setAttriValue(String attriValue) {
		this.attriValue = attriValue;
	}

	public MetadataUserObject getUserObject() {
		return userObject;
	}

	public String getDataType() {
		return dataType;
	}

	public void setDataType(String dataType) {
		this.dataType = dataType;
	}

	public boolean isCreate() {
		return create;
	}

	/**
	 * Only the false branch fetches the singleton manager; setting true afterwards keeps any
	 * manager already fetched.
	 */
	public void setCreate(boolean isCreate) {
		if (!isCreate) {
			modifyManager = MetadataModifyManager.getInstance();
		}
		this.create = isCreate;
	}

	public DefaultTreeModel getModel() {
		return model;
	}

	public void setModel(DefaultTreeModel model) {
		this.model = model;
	}

	/**
	 * Returns "" with no selection and a single space when the selection has no metadata node.
	 */
	public String getCurrentNodePath() {
		if (userObject == null) {
			return "";
		}
		return userObject.getNode() == null ? " " : userObject.getNode()
				.getCurrentNodePath();
	}

	/**
	 * Looks up the node by the nodePath request parameter; if no node matches, the previous
	 * selection stays and its data is shown again.
	 */
	public void metadataNodeSelected(ActionEvent event) {
		String nodePath = FacesUtils.getRequestParameter("nodePath");
		// 在树模型中查找对应节点。
		DefaultMutableTreeNode node = findTreeNode(nodePath);
		if (node != null) {
			userObject = (MetadataUserObject) node.getUserObject();
			// 标记节点为选中状态。
			userObject.setIscheck(true);
		}
		setNodeName(userObject.getNode().getNodeName());
		// The limits list is shown whether or not the node has limits; the check flag alone tells
		// the page whether any exist.
		setAttriList(userObject.getLimitsList());
		if (userObject.getNode().hasLimits()) {
			setCheck("true");
			setAttriList(userObject.getLimitsList());
		} else {
			setCheck("false");
		}
		// Discards attributes added but not yet applied by attriModifyProcess, since they belonged
		// to the previously selected node.
		newList = new ArrayList<LimitsInfo>();
	}

	/**
	 * Only a node with a parent can be deleted. The new selection is the next sibling, else the
	 * previous sibling, else the parent.
	 */
	public void deleteNode(ActionEvent event) {
		String metadataEleName = elem.getElementName();
		DefaultMutableTreeNode selectedNode = userObject.getWrapper();
		DefaultMutableTreeNode parent = (DefaultMutableTreeNode) selectedNode
				.getParent();
		if (parent != null) {
			MetadataUserObject parentUser = (MetadataUserObject) parent
					.getUserObject();
			DefaultMutableTreeNode nextSibling = selectedNode.getNextSibling();
			if (nextSibling == null) {
				nextSibling = selectedNode.getPreviousSibling();
			}
			if (nextSibling == null) {
				nextSibling = parent;
			}
			// Outside create mode, the removal goes through the manager so save can emit it. In
			// create mode, it is detached from the parent metadata node directly.
			if (!create) {
				modifyManager.removeMetadataNode(metadataEleName,
						parentUser.getNode(), userObject.getNode());
			} else {
				parentUser.getNode().removeMetadataNode(userObject.getNode());
			}
			parent.remove(selectedNode);
			// A parent left with no children is shown as a leaf again.
			if (parent.getChildCount() <= 0) {
				((MetadataUserObject) parent.getUserObject()).setLeaf(true);
			}
			userObject = (MetadataUserObject) nextSibling.getUserObject();
			clear();
			isSave = true;
		} else {
			Util.logAndshowUiErrMessage("请选中要删除的记录!");
		}
	}

	/**
	 * getPreviousNode is the preorder predecessor: the previous sibling's deepest last descendant,
	 * or the parent. For root R with leaf children A and B, moving B calls exchangeNodes(A, B).
	 * Moving A stops because its predecessor R has no parent.
	 */
	public void moveUp(ActionEvent event) {
		DefaultMutableTreeNode selectedNode = userObject.getWrapper();
		DefaultMutableTreeNode prevNode = selectedNode.getPreviousNode();
		if (prevNode == null || prevNode.getParent() == null) {
			return;
		}
		exchangeNodes(prevNode, selectedNode);
		isSave = true;
	}

	/**
	 * getNextNode is the preorder successor: the selected node's first child, its next sibling, or
	 * an ancestor's next sibling.
	 */
	public void moveDown(ActionEvent event) {
		DefaultMutableTreeNode selectedNode = userObject.getWrapper();
		DefaultMutableTreeNode nextNode = selectedNode.getNextNode();
		if (nextNode == null) {
			return;
		}
		exchangeNodes(selectedNode, nextNode);
		isSave = true;

	}

	/**
	 * 
	 * @param node1
	 * @param node2
	 */
	public void exchangeNodes(DefaultMutableTreeNode node1,
			DefaultMutableTreeNode node2) {
		// node1 is expected to come just before node2 in preorder and to have a preorder
		// predecessor, because that predecessor and its parent are dereferenced below.
		DefaultMutableTreeNode node1Parent = (DefaultMutableTreeNode) node1
				.getParent();
		DefaultMutableTreeNode node2Parent = (DefaultMutableTreeNode) node2
				.getParent();
		DefaultMutableTreeNode node1PrevNode = node1.getPreviousNode();
		DefaultMutableTreeNode node1PrevNodeParent = (DefaultMutableTreeNode) node1PrevNode
				.getParent();

		FixMedataNode MNode1 = (FixMedataNode) ((MetadataUserObject) node1
				.getUserObject()).getNode();
		FixMedataNode MNode2 = (FixMedataNode) ((MetadataUserObject) node2
				.getUserObject()).getNode();
		FixMedataNode Mnode1P = (FixMedataNode) ((MetadataUserObject) node1Parent
				.getUserObject()).getNode();
		FixMedataNode Mnode2P = (FixMedataNode) ((MetadataUserObject) node2Parent
				.getUserObject()).getNode();
		FixMedataNode Mnode1PN = (FixMedataNode) ((MetadataUserObject) node1PrevNode
				.getUserObject()).getNode();
		int childCount = 0;
		// This case occurs when node2 is node1's first child. node2's children are handed to
		// node1, keeping their order at the front, and node2 is then placed ahead of node1.
		if (node1.isNodeDescendant(node2)) {
			while (node2.getChildCount() > 0) {
				node1.insert((MutableTreeNode) node2.getFirstChild(),
						childCount++);
			}
			// If node1's predecessor is not its parent and is either not a sibling or a folder,
			// node2 goes into that predecessor when it allows children, otherwise into the
			// predecessor's parent.
			if ((node1PrevNode != node1Parent)
					&& (!node1PrevNode.isNodeSibling(node1) || node1PrevNode
							.getAllowsChildren())) {
				if (node1PrevNode.getAllowsChildren()) {
					Mnode1PN.addMetadataNode(MNode2);
					node1PrevNode.add(node2);
				} else {
					node1PrevNodeParent.add(node2);
				}
			} else {
				// Otherwise node2 takes node1's index in node1's parent, which pushes node1 one
				// place down.
				Mnode1P.addMetadataNode(Mnode1P.getChildNodeIndex(MNode1),
						MNode2);
				node1Parent.insert(node2, node1Parent.getIndex(node1));
			}
		} else if (node2.getAllowsChildren()) {
			Mnode1P.removeMetadataNode(MNode1);
			MNode2.addMetadataNode(0, MNode1);
			node2.insert(node1, 0);
		} else {
			// The index is read after MNode1 is removed, so +1 lands right after MNode2. With
			// leaves A and B at indexes 0 and 1, removing A leaves B at 0, and A is reinserted at
			// 1, giving B, A.
			Mnode1P.removeMetadataNode(MNode1);
			Mnode2P.addMetadataNode(Mnode2P.getChildNodeIndex(MNode2) + 1,
					MNode1);
			node1.removeFromParent();
			node2Parent.insert(node1, node2Parent.getIndex(node2) + 1);
		}
	}

	/**
	 * Rebuilds attriList from the unchecked rows and removes each checked row from the node's
	 * limits.
	 */
	public void deleteNodeAttri(ActionEvent event) {
		List<LimitsInfo> list = new ArrayList<LimitsInfo>();
		String metadataEleName = elem.getElementName();
		String nodeN = userObject.getNode().getNodeName();
		for (int i = 0; i < attriList.size(); i++) {
			LimitsInfo info = attriList.get(i);
			if (info.isCheck()) {
				// For an existing node that is selected and whose name matches the form, an
				// ordered element is edited directly, while an unordered one records the removal
				// for save.
				if (!create && userObject.isIscheck() && nodeN.equals(nodeName)) {
					IMetadataNode node = userObject.getNode();
					if (elem.isOrder()) {
						if (null != node.getLimits()) {
							node.getLimits().removeLimite(info.getName());
						}
					} else {
						modifyManager.removeMetadataNodeAttri(metadataEleName,
								node, info.getName());
					}
				} else {
					IMetadataNode node = userObject.getNode();
					node.getLimits().removeLimite(info.getName());
				}
			} else {
				list.add(info);
			}
		}
		attriList = list;
		// An empty list drops the limits object entirely rather than keeping an empty one.
		if (attriList.size() == 0) {
			userObject.getNode().setLimits(null);
		}
		// Refreshes the form from the node; this reads the nodePath request parameter again and
		// also clears newList.
		metadataNodeSelected(event);
		isSave = true;
		isNodeSave = true;
	}

	/**
	 * Set when the user edits existing attribute cells. It makes nodeSave rebuild the limits from
	 * the whole attriList instead of applying newList.
	 */
	private boolean attriModify = false;

	public void valueChange(ValueChangeEvent event) {
		attriModify = true;
		isNodeSave = true;
	}

	public void keyValueChange(ValueChangeEvent event) {
		attriModify = true;
		isNodeSave = true;
	}

	/**
	 * Holds attributes added in the form for an existing selected node outside create mode, until
	 * attriModifyProcess applies them.
	 */
	private List<LimitsInfo> newList = new ArrayList<LimitsInfo>();

	/**
	 * For ordered elements, it writes into the node's limits, creating a MetadataLimits when the
	 * node has none. Otherwise each pair is recorded through the manager.
	 */
	public void attriModifyProcess(ActionEvent event) {
		String metadataEleName = elem.getElementName();
		if (newList != null && newList.size() > 0) {
			for (int i = 0; i < newList.size(); i++) {
				LimitsInfo info = newList.get(i);
				IMetadataNode node = userObject.getNode();
				if (elem.isOrder()) {
					if (node.hasLimits()) {
						node.getLimits().addLimit(info.getName(),
								info.getValue());
					} else {
						IMetadataLimits limits = new MetadataLimits();
						limits.addLimit(info.getName(), info.getValue());
						node.setLimits(limits);
					}
				} else {
					modifyManager.addMetadataNodeAttri(metadataEleName, node,
							info.getName(), info.getValue());
				}
			}
		}
		setModify(false);
		newList = new ArrayList<LimitsInfo>();
		isSave = true;
	}

	/**
	 * The attribute always joins attriList for display. It is queued in newList only when editing
	 * an existing, selected node whose name matches the form.
	 */
	public void addNodeAttri(ActionEvent event) {
		if (nodeName == null || nodeName.equals("")) {
			Util.logAndshowUiErrMessage("节点名称不能为空!");
		} else {
			LimitsInfo info = new LimitsInfo();
			info.setName(attriName);
			info.setValue(attriValue);
			if (userObject != null) {
				String node = userObject.getNode().getNodeName();
				if (!create && userObject.isIscheck() && node.equals(nodeName)) {
					newList.add(info);
					setModify(true);
				}
			}
			attriList.add(info);
		}
		isSave = true;
		isNodeSave = true;
	}

	private boolean isRoot = false;
	/**
	 * Set by addNodeN and consumed by the next nodeSave.
	 */
	private boolean ADDNODE = false;
	private boolean isNodeSave = false;

	public boolean isIsNodeSave() {
		return isNodeSave;
	}

	/**
	 * Empties the form so the user can enter a new child of the current selection.
	 */
	public void addNodeN(ActionEvent event) {
		clear();
		ADDNODE = true;
		isNodeSave = true;
	}

	/**
	 * 节点及属性保存
	 * @param event
	 */
	public void nodeSave(ActionEvent event) {
		// The node is added first, so userObject points at the new node before the attribute step
		// runs.
		if (ADDNODE) {
			addNode(event);
		}
		// Edited cells replace the node's limits with a fresh set built from attriList, directly
		// on the node; otherwise the pending newList is applied.
		if (attriModify) {
			IMetadataNode node = userObject.getNode();
			IMetadataLimits limits = new MetadataLimits();
			for (LimitsInfo info : attriList) {
				limits.addLimit(info.getName(), info.getValue());
			}
			node.setLimits(limits);
		} else attriModifyProcess(event);
		isNodeSave = false;
		attriModify = false;
		isSave = true;
	}

	/**
	 * A new node becomes the root when nothing is selected, and otherwise becomes a child of the
	 * selection.
	 */
	public void addNode(ActionEvent event) {
		if (nodeName == null || nodeName.equals("")) {
			Util.logAndshowUiErrMessage("节点名称不能为空!");
			return;
		}
		String elementName = elem.getElementName();
		DefaultMutableTreeNode node = new DefaultMutableTreeNode();
		MetadataUserObject MuserObject = new MetadataUserObject(node);
		node.setUserObject(MuserObject);
		IMetadataNode Mnode = null;

		// No selection means the tree is empty, so the model is replaced with one rooted at the
		// new node.
		if (userObject == null) {
			MuserObject.setLeaf(false);
			node.setAllowsChildren(true);
			model = new DefaultTreeModel(node);
			IMetadataNode rootNode = null;
			if (isIsMove()) {
				rootNode = new FixMedataNode();
				rootNode.setNodeName(nodeName);
				elem.setRootMeatadataNode(rootNode);
				elem.setOrder(true);
			} else {
				rootNode = elem.createRootMetadataNode(nodeName);
			}
			// The file type chosen in the dropdown is fixed on the element when the root is
			// created.
			elem.setDataType(selectedFileType);
			userObject = MuserObject;
			isRoot = true;
			MuserObject.setNode(rootNode);
			Mnode = rootNode;
		} else {
			if (elem.isOrder()) {
				Mnode = new FixMedataNode();
			} else {
				Mnode = new MetadataNode();
			}
			Mnode.setNodeName(nodeName);
			MuserObject.setNode(Mnode);
		}
		// Every new node, the root included, starts as a leaf that allows no children; its parent
		// is turned into a folder below.
		MuserObject.setLeaf(true);
		node.setAllowsChildren(false);
		// Outside create mode and for unordered elements, limits are attached only when check is
		// "true". The node is recorded with the manager, and each attribute is then recorded again
		// as an attribute addition.
		if (!create && !elem.isOrder()) {
			if (check.equals("true") && attriList.size() > 0) {
				IMetadataLimits limits = new MetadataLimits();
				for (int i = 0; i < attriList.size(); i++) {
					LimitsInfo info = attriList.get(i);
					limits.addLimit(info.getName(), info.getValue());
				}
				Mnode.setLimits(limits);
			}
			modifyManager.addMetadataNode(elementName, userObject.getNode(),
					Mnode);
			if (Mnode.hasLimits()) {
				for (int i = 0; i < attriList.size(); i++) {
					LimitsInfo info = attriList.get(i);
					modifyManager.addMetadataNodeAttri(elementName, Mnode,
							info.getName(), info.getValue());
				}
			}

		} else {
			// In create mode or for ordered elements, limits are attached whenever the list is
			// non-empty, and the child is linked to its parent metadata node directly.
			if (attriList.size() > 0) {
				IMetadataLimits limits = new MetadataLimits();
				for (int i = 0; i < attriList.size(); i++) {
					LimitsInfo info = attriList.get(i);
					limits.addLimit(info.getName(), info.getValue());
				}
				Mnode.setLimits(limits);
			}
			if (!isRoot) {
				Mnode.setParentNode(userObject.getNode());
				userObject.getNode().addMetadataNode(Mnode);
			}
		}
		if (!isRoot) {
			DefaultMutableTreeNode selectedNode = userObject.getWrapper();
			// MuserObject was set as a leaf above, so this is always true and the selected parent
			// becomes a folder.
			if (MuserObject.isLeaf()) {
				userObject.setLeaf(false);
				selectedNode.setAllowsChildren(true);
			}
			if (selectedNode != null) {
				selectedNode.add(node);
			}
			// The new node becomes the selection, so repeated adds nest each new node under the
			// previous one.
			MuserObject.setExpanded(true);
			userObject = MuserObject;
		}
		isRoot = false;
		isSave = true;
		ADDNODE = false;
	}

	/**
	 * Appends the source items to all, keeping their order.
	 */
	private void addAllList(List all, List source) {
		for (int i = 0; i < source.size(); i++) {
			all.add(source.get(i));
		}
	}

	/**
	 * Gathers the DAO's statement strings for attribute changes: additions first, then removals,
	 * then updates.
	 */
	private List modifyNodeAttribute(String metadataEleName,
			MetadataModifyDAOProcess dao, String fileType) {
		List allList = new ArrayList();
		List addList = dao.addModifyNodeAttriProcess(metadataEleName, fileType);
		if (addList.size() > 0) {
			addAllList(allList, addList);
		}
		List removeList = dao.removeModifyNodeAttriProcess(metadataEleName,
				fileType);
		if (removeList.size() > 0) {
			addAllList(allList, removeList);
		} 
		List updateList = dao.updateModifyNodeAttriProcess(metadataEleName,
				fileType);
		if (updateList.size() > 0) {
			addAllList(allList, updateList);
		}
		return allList;
	}

	/**
	 * Gathers node statement strings: additions, then removals.
	 */
	private List modifyNode(String metadataEleName,
			MetadataModifyDAOProcess dao, String fileType) {
		List allList = new ArrayList();
		List addList = dao.addModifyNodeProcess(metadataEleName, fileType);
		if (addList.size() > 0) {
			addAllList(allList, addList);
		}
		List removeList = dao.removeModifyNodeProcess(metadataEleName, fileType);
		if (removeList.size() > 0) {
			addAllList(allList, removeList);
		}
		return allList;
	}

	/**
	 * 转义 SQL 字符串字面量中的单引号。
	 */
	private static String escapeSql(String value) {
		// Doubles each single quote, so a'b becomes a''b; null stays null.
		return value == null ? null : value.replace("'", "''");
	}

	public void save(ActionEvent event) {

		MetadataElementManager manager = new MetadataElementManager();
		IMetadataElement element = elem;
		String metadataEleName = element.getElementName();
		DBHelper helper = new DBHelper();
		String fileType = elem.getDataType();
		// Ordered elements are rewritten whole. Rows in the three tables for this element and
		// service are deleted and committed, then the element manager inserts the full element.
		if (elem.isOrder()) {
			String delete_attribute = "delete from node_attribute where metadata_name = '"
					+ escapeSql(metadataEleName) + "' and service_id='" + escapeSql(serviceID) + "'";
			String delete_node = "delete from metadata_node where metadata_name = '"
					+ escapeSql(metadataEleName)
					+ "' and service_id='"
					+ escapeSql(serviceID)
					+ "'";
			String delete_elementType = "delete from metadata_type where metadata_name = '"
					+ escapeSql(metadataEleName)
					+ "' and service_id='"
					+ escapeSql(serviceID)
					+ "'";
			try {
				helper.addBatch(delete_attribute);
				helper.addBatch(delete_node);
				helper.addBatch(delete_elementType);
				helper.commit();
				manager.insertMetadataElementToDB(elem,
						serviceID);
				helper.close();
			} catch (DBException e) {
				try {
					helper.rollback();
					helper.close();
				} catch (DBException e1) {
					e1.printStackTrace();
				}
				e.printStackTrace();
				Util.logAndshowUiErrMessage("保存失败!");
				return;
			}
		} else {
			if (modifyManager != null) {
				try {
					MetadataModifyDAOProcess dao = new MetadataModifyDAOProcess();
					// Node statements are batched ahead of attribute statements, and both go in
					// one commit.
					List MNodeList = modifyNode(metadataEleName, dao, fileType);
					if (MNodeList.size() > 0) {
						for (int i = 0; i < MNodeList.size(); i++) {
							helper.addBatch((String) MNodeList.get(i));
						}
					}
					List MModeAttriList = modifyNodeAttribute(metadataEleName,
							dao, fileType);
					if (MModeAttriList.size() > 0) {
						for (int i = 0; i < MModeAttriList.size(); i++) {
							helper.addBatch((String) MModeAttriList.get(i));
						}
					}
					helper.commit();
					helper.close();
					// The manager's recorded changes are cleared only after a successful commit,
					// so a failed save keeps them for the next try.
					modifyManager.clear(metadataEleName);
				} catch (Exception e) {
					try {
						helper.rollback();
						helper.close();
					} catch (DBException e1) {
						e1.printStackTrace();
					}
					e.printStackTrace();
					Util.logAndshowUiErrMessage("保存失败!");
					return;
				}
			} else {
				// With no manager fetched, the element is inserted in full.
				try {
					manager.insertMetadataElementToDB(
							element, serviceID);
				} catch (DBException e) {
					e.printStackTrace();
					Util.logAndshowUiErrMessage("保存失败!");
					return;
				}
			}
		}
		// Reached only on success; each failure path returns early and leaves isSave set.
		isSave = false;
	}

	/**
	 * 根据指定元数据创建目录树。
	 * 
	 * @param parent
	 * @param node
	 * @return
	 */
	private DefaultMutableTreeNode addNode(DefaultMutableTreeNode parent,
			IMetadataNode node) {
		// Recursively mirrors the metadata tree. A null parent creates the root wrapper and makes
		// it the current selection. Children keep their list order, and those with children are
		// expanded and allow children.
		DefaultMutableTreeNode childTreeNode = null;
		MetadataUserObject chiildUserObject = null;
		if (parent == null) {
			parent = new DefaultMutableTreeNode();
			userObject = new MetadataUserObject(parent);
			parent.setUserObject(userObject);
			userObject.setNode(node);
			userObject.setLeaf(false);
			userObject.setExpanded(true);
		}
		if (node.hasChildNodes()) {
			List<IMetadataNode> list = node.getChildNodeList();
			for (int i = 0; i < list.size(); i++) {
				IMetadataNode childNode = list.get(i);
				childTreeNode = new DefaultMutableTreeNode();
				chiildUserObject = new MetadataUserObject(childTreeNode);
				childTreeNode.setUserObject(chiildUserObject);
				chiildUserObject.setNode(childNode);
				if (childNode.hasChildNodes()) {
					chiildUserObject.setLeaf(false);
					chiildUserObject.setExpanded(true);
					childTreeNode.setAllowsChildren(true);
				} else {
					chiildUserObject.setLeaf(true);
					childTreeNode.setAllowsChildren(false);
				}
				parent.add(childTreeNode);
				if (childNode.hasChildNodes()) {
					addNode(childTreeNode, childNode);
				}
			}
		}
		return parent;
	}

	/**
	 * 依次初始化树节点属性页面。
	 * 
	 * @param elem
	 */
	private void init(IMetadataElement elem) {
		// 根据元数据生成相应目录树。
		DefaultMutableTreeNode rootNode = null;

		IMetadataNode root = null;

		root = elem.getRootMetadataNode();

		// An empty element only fills the form fields, so the model stays null until addNode
		// creates a root.
		if (root == null) {
			setElementName(elem.getElementName());
			setElementType(elem.getType());
			setSelectedFileType(elem.getDataType());

		} else {
			rootNode = addNode(rootNode, root);
			model = new DefaultTreeModel(rootNode);
			// The root becomes the selection. Its attributes are shown only when it has limits.
			userObject = (MetadataUserObject) rootNode.getUserObject();
			userObject.setExpanded(true);
			if (userObject.getNode().hasLimits()) {
				setCheck("true");
				setNodeName(userObject.getNode().getNodeName());
				setAttriList(userObject.getLimitsList());
			}

			setElementName(elem.getElementName());
			setElementType(elem.getType());
			setSelectedFileType(elem.getDataType());
		}
	}

	/**
	 * Resets the form for the next node; check "" reads as false in isIsCheck.
	 */
	private void clear() {
		nodeName = "";
		attriName = "";
		attriValue = "";
		check = "";
		attriList = new ArrayList<LimitsInfo>();
	}

	/**
	 * clear action
	 * 
	 * @param event
	 */
	public void clear(ActionEvent event) {
		nodeName = "";
		attriName = "";
		attriValue = "";
		check = "";
		attriList = new ArrayList<LimitsInfo>();
	}

	/**
	 * Scans the tree with a postorder depth-first walk and returns the first node whose metadata
	 * path equals nodeId, or null. The model must already exist.
	 */
	private DefaultMutableTreeNode findTreeNode(String nodeId) {
		DefaultMutableTreeNode rootNode = (DefaultMutableTreeNode) model
				.getRoot();
		Enumeration nodes = rootNode.depthFirstEnumeration();
		while (nodes.hasMoreElements()) {
			DefaultMutableTreeNode node = (DefaultMutableTreeNode) nodes
					.nextElement();
			MetadataUserObject tmp = (MetadataUserObject) node.getUserObject();
			if (nodeId.equals(tmp.getNode().getCurrentNodePath())) {
				return node;
			}
		}
		return null;
	}
}
