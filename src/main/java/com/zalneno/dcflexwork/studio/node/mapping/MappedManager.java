package com.zalneno.dcflexwork.studio.node.mapping;

import com.dc.esb.monitor.interfaces.metadata.IMetadata;
import com.dc.esb.monitor.interfaces.metadata.IMetadataContainer;
import com.zalneno.dcflexwork.teststudio.MainFrame;

import java.awt.Point;
import java.awt.datatransfer.StringSelection;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragSource;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDropEvent;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JComponent;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

/**
 * 数据映射: 源服务树与目的服务树由所选服务ID的元数据生成, 从源树拖一个节点放到目的树的节点上即得一条
 * 映射 "源路径@@@目的路径"
 */
public class MappedManager {
	/**
	 * Separates source and target path in a line; MappedPanel joins lines with commas, so a path
	 * with a comma would be split wrongly on reload.
	 */
	public static final String LINE_SEPARATOR = "@@@";

	private MyTree srcTree;
	private MyTree tgtTree;
	private MappingLeftTable srcTable;
	private MappingRightTable tgtTable;
	/**
	 * The same model backs MappedPanel's JList, so adding or removing a line here shows in the
	 * list at once.
	 */
	private DefaultListModel lines = new DefaultListModel();

	public MappedManager(MyTree srcTree, MyTree tgtTree, MappingLeftTable srcTable, MappingRightTable tgtTable) {
		this.srcTree = srcTree;
		this.tgtTree = tgtTree;
		this.srcTable = srcTable;
		this.tgtTable = tgtTable;
		srcTree.setTreeManager(this);
		tgtTree.setTreeManager(this);
		buildTreeInOpen(); // the renderer draws DataPack nodes, not a new JTree's sample ones
		srcTree.setCellRenderer(new XSDTreeCellRenderer());
		tgtTree.setCellRenderer(new XSDTreeCellRenderer());
		srcTree.setDragSource(DragSource.getDefaultDragSource());
		// Drags are copies and only the source tree starts them; only the target tree accepts
		// drops.
		srcTree.getDragSource().createDefaultDragGestureRecognizer(srcTree, DnDConstants.ACTION_COPY, srcTree);
		tgtTree.setDropTarget(new DropTarget(tgtTree, tgtTree));
	}

	public DefaultListModel getLines() {
		return lines;
	}

	/**
	 * 按源、目的服务ID页中的选择重建两棵树
	 */
	public void buildTreeInOpen() {
		buildTree(srcTree, srcTable.getSelectList());
		buildTree(tgtTree, tgtTable.getSelectList());
	}

	/**
	 * Each selected ID becomes a child of a fixed "schema" root; an ID whose metadata cannot be
	 * fetched still appears, as a leaf named by the ID. An empty list gives a root only.
	 */
	private void buildTree(MyTree tree, List serviceIds) {
		DefaultMutableTreeNode root = new DefaultMutableTreeNode(new DataPack("schema", "schema"));
		for (int i = 0; i < serviceIds.size(); i++) {
			String id = (String) serviceIds.get(i);
			IMetadataContainer message = null;
			try {
				message = MainFrame.mf.getDataSupplier().getMessage(id);
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (message == null) {
				root.add(new DefaultMutableTreeNode(new DataPack(id, id)));
			} else {
				root.add(createNode(message));
			}
		}
		tree.setModel(new DefaultTreeModel(root));
	}

	/**
	 * Recurses over a container's children; a container whose child list is null becomes a leaf.
	 */
	private DefaultMutableTreeNode createNode(IMetadata data) {
		DefaultMutableTreeNode node = new DefaultMutableTreeNode(new DataPack(data.getDataLable(), data));
		if (data instanceof IMetadataContainer && ((IMetadataContainer) data).getChild() != null) {
			List children = ((IMetadataContainer) data).getChild();
			for (int i = 0; i < children.size(); i++) {
				node.add(createNode((IMetadata) children.get(i)));
			}
		}
		return node;
	}

	/** 节点在树中的路径, 不含根节点, 如 "service/header/msgtype" */
	static String getPathName(DefaultMutableTreeNode node) {
		Object[] path = node.getUserObjectPath();
		StringBuffer sb = new StringBuffer();
		// Starting at 1 drops the "schema" root: for the path schema/S1/head the result is
		// "S1/head".
		for (int i = 1; i < path.length; i++) {
			if (sb.length() > 0) {
				sb.append('/');
			}
			sb.append(path[i]);
		}
		return sb.toString();
	}

	public void addMapping(DefaultMutableTreeNode source, DefaultMutableTreeNode target) {
		// Example: "S1/head/code" dropped on "T1/body/code" gives "S1/head/code@@@T1/body/code";
		// the same pair twice keeps one line.
		String line = getPathName(source) + LINE_SEPARATOR + getPathName(target);
		if (!lines.contains(line)) {
			lines.addElement(line);
		}
	}

	public static void dragGestureRecognized(DragGestureEvent dge, JComponent tree) {
		if (!(tree instanceof MyTree)) {
			return;
		}
		TreePath path = ((MyTree) tree).getSelectionPath();
		// A path of fewer than two elements is the root, whose path name is empty, so no drag
		// starts.
		if (path == null || path.getPathCount() < 2) {
			return;
		}
		DefaultMutableTreeNode node = (DefaultMutableTreeNode) path.getLastPathComponent();
		// drop() takes the node from MyTree, not from the transferable, which only carries the
		// path text.
		MyTree.setSourceNode(node);
		dge.startDrag(DragSource.DefaultCopyDrop, new StringSelection(getPathName(node)));
	}

	public static void drop(DropTargetDropEvent dtde, JComponent tree) {
		DefaultMutableTreeNode source = (DefaultMutableTreeNode) MyTree.getSourceNode();
		if (!(tree instanceof MyTree) || source == null) {
			dtde.rejectDrop();
			return;
		}
		MyTree target = (MyTree) tree;
		Point p = dtde.getLocation();
		TreePath path = target.getPathForLocation(p.x, p.y);
		// Drops on empty space or on the root are refused.
		if (path == null || path.getPathCount() < 2) {
			dtde.rejectDrop();
			return;
		}
		dtde.acceptDrop(DnDConstants.ACTION_COPY);
		DefaultMutableTreeNode node = (DefaultMutableTreeNode) path.getLastPathComponent();
		target.setTargetNode(node);
		target.getTreeManager().addMapping(source, node);
		dtde.dropComplete(true);
	}
}
