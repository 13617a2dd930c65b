/*
 * Edits a field mapping between source and target service metadata in a Swing editor. Both trees
 * are filled from the data supplier, and the user places numbered middle nodes between them and
 * links tree nodes to middle nodes by drag and drop; each link is a LinkNode in mapList. A middle
 * node that has links on both sides gets an expression row in listMaps, shown in the table, and
 * putIn_Out splits those rows into inList and outList by the target service's metadatatype. On
 * save, setGUIDataToServer writes a "##"-joined config, the nodes and links, and one sdoMappings
 * XML document per source-service group to the ProcessDefinition singleton. The static drag and
 * drop entry points pass drag state through static fields to the MapDropAction of the instance.
 */
package com.dc.esb.monitor.mapping.gui;

import com.dc.esb.monitor.impls.metadata.MetadataContainer;
import com.dc.esb.monitor.interfaces.metadata.IMetadata;
import com.dc.esb.monitor.interfaces.metadata.IMetadataContainer;
import com.dc.esb.monitor.mapping.data_info.ExpressionInfo;
import com.dc.esb.monitor.mapping.data_info.Node;
import com.dc.esb.monitor.mapping.dynamic.DynamicPropertyPanel;
import com.dc.esb.monitor.mapping.server.ProcessDefinition;
import com.dc.esb.monitor.mapping.web.EsbException;
import com.dc.esb.monitor.mapping.web.IDataSupplier;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.HeadlessException;
import java.awt.Rectangle;
import java.awt.datatransfer.StringSelection;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragSource;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Line2D;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.border.LineBorder;
import javax.swing.table.DefaultTableModel;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;

/**
 * <p>
 * Title:对XML中系统变量做映射
 * </p>
 * <p>
 * Description: 对XML中系统变量做映射,展示源字段和目标字段
 * </p>
 * 
 */

public class MappedManager {
	/**
	 * Left tree with the source metadata. It gets a drag recognizer and a drop target, but no drop
	 * action is set on it here, so drop() returns early for drops on it.
	 */
	private MyTree dbTree = null;

	/**
	 * Right tree with the target metadata. It is the only tree given a MapDropAction, so links
	 * that end in a tree always end here.
	 */
	private MyTree xsdTree = null;

	/**
	 * Root of the left model. Its direct children are one node per source service, which is why
	 * depth is measured against it to find service-level nodes.
	 */
	private DefaultMutableTreeNode dbRootNode = new DefaultMutableTreeNode(new DataPack("源文件格式", "database"));

	private DefaultMutableTreeNode xsdRootNode = new DefaultMutableTreeNode(new DataPack("目标文件格式", "schema"));

	private TreeModel dbTreeModel = new DefaultTreeModel(dbRootNode);

	private TreeModel xsdTreeModel = new DefaultTreeModel(xsdRootNode);

	/**
	 * Every drawn link. tree_panel_flag true means middle node to target tree (middle label plus
	 * target path); false means source tree to middle node (source path plus middle label).
	 */
	private List mapList = new ArrayList();// 回显连线数据集合

	private MappedPanel mappedPanel;

	private String path = null; // 保存的路径

	/**
	 * Scratch list of rewritten source paths linked into the current middle node. setExpress,
	 * initExpress and modify rebuild it before each use.
	 */
	private List listOutParams = null;

	/**
	 * Created empty in initNode and handed to DMConfigDlg as its variable list.
	 */
	private List listPDVars = null;

	/**
	 * Expression rows as String[3] {middle node id, expression, target path}. Table row i shows
	 * listMaps entry i, so cancelMap can remove both by the same index.
	 */
	private List listMaps = null;

	/**
	 * Middle nodes on the canvas. initNode pairs stored config segments with these nodes by
	 * position.
	 */
	private List listNode = new ArrayList(0);;// 连线区域中节点数据

	/**
	 * Process node whose id keys every entry this class reads from or writes to ProcessDefinition.
	 */
	private Node nodeDM = null;

	/**
	 * Middle node last pressed, clicked or dropped onto. cancelMap, setExpress, modify and the
	 * foreach actions all act on it.
	 */
	private MiddleJlabel label = null;

	/**
	 * Next id for a new middle node. setMap post-increments it, and being static it is shared by
	 * every instance.
	 */
	private static int id = 0; // 最大运用编号

	/**
	 * Makes the first drawLine call rebuild the middle panel from listNode, then it is cleared.
	 */
	private boolean init = true;

	private boolean add_update = false;

	/**
	 * Set from the first segment of the stored config in initNode.
	 */
	private String serviceId;

	private boolean start_end = false;
	
	private int x = 0;
	private int y = 0;
	
	/**
	 * Static copy of the target tree, so the static dragGestureRecognized can ignore drags that
	 * start there.
	 */
	private static MyTree wftree;
	private List inList=new ArrayList();		//workflow中in对应集合(只包括根根索引)
	private List outList=new ArrayList();	    //workflow中out对应集合（只包括根根索引）
	private List childRootList=new ArrayList();	//用来存储foereach下的根节点
	private List recordService=new ArrayList();	//用来存储称重的tb中的service
	private List rightService=new ArrayList();	//用来存储称重的mt1中的service
	/**
	 * Holds at most the single key "in". Each target service with children overwrites it in
	 * saveInOutId, so the last one loaded wins; outMap does the same for "out".
	 */
	private HashMap inMap=new HashMap();		//存取in的serviceId,用于生成xslt赋值Object
	private HashMap outMap=new HashMap();	    //存取out的serviceIdserviceId,用于生成xslt赋值Object
	
	/**
	 * Mouse offset inside the middle label at press time. Dragging keeps that grab point under the
	 * pointer.
	 */
	private int pressX;
	private int pressY;
	private boolean isDraging;
	/**
	 * Set when a drag starts on the left tree. A drop on any tree while it is set is refused,
	 * because it would link two trees directly.
	 */
	private static boolean leftTree=false;
	/**
	 * Set when a drag starts on a middle node's connection area. A drop on another connection area
	 * while it is set is refused.
	 */
	private static boolean middlepanel=false;
	
	/**
	 * Each value list is [first path segment with its slash, second segment with its slash, index
	 * position, inout, middle node id]. createTransformFile0 and createTransformFile1 match
	 * element 4 against a row id.
	 */
	private Map paramMap = new HashMap();		//key:源树中节点全路径 value:根节点前缀，树分支，根索引，工作流inout，中间节点ID
	private Map paramMap1 = new HashMap();		//key:目标树中节点全路径 value:根节点前缀，树分支，根索引，工作流inout，中间节点ID
	private DynamicPropertyPanel jp = null;

	/**
	 * Drop handler shared by the target tree and every middle node's connection area. The
	 * component it receives tells which of the two link directions is being made.
	 */
	public class MapDropAction extends DropAction {
        public MapDropAction(){
        	
        }
		/**
		 * Every exception in here is swallowed. A failed drop therefore leaves mapList as it was
		 * before the failing step, and no dialog is shown.
		 */
		public void run(JComponent tree) {
			try {
				// Drop on the target tree. The source is the middle node that
				// dragGestureRecognized stored through MyTree.setSourceNode1.
				if (tree instanceof MyTree) {
					try
					{
					MyTree jtree = (MyTree) tree;
                    if (MyTree.getSourceNode1() != null && jtree.getTargetNode() != null) {
					// Element nodes carry IMetadata and attribute nodes carry the property value
					// string (see addPropertyNode). Any other payload is refused with a message.
					if (!(((DataPack) ((DefaultMutableTreeNode) jtree.getTargetNode()).getUserObject()).getObject() instanceof IMetadata)&&!(((DataPack) ((DefaultMutableTreeNode) jtree.getTargetNode()).getUserObject()).getObject() instanceof String))
					{
						JOptionPane.showMessageDialog(MappingFrame.mf, "出错了，请重新设置");
					}
					else
					{
						// Builds the link before validating, but it is only added to mapList once
						// every check below passes.
						LinkNode linkNode = new LinkNode(MyTree.getSourceNode1(), ((DataPack) ((DefaultMutableTreeNode) jtree.getTargetNode()).getUserObject()).getAbsolutename(), true);
					
						// Refuses the root, a service node, and a service node's direct children.
						// For a tree root > S > a > b, dropping on a is refused and dropping on b
						// is accepted.
						if (jtree.getTargetNode() == xsdRootNode || jtree.getTargetNode().getParent() == xsdRootNode
								|| jtree.getTargetNode().getParent().getParent() == xsdRootNode) {
							JOptionPane.showMessageDialog(MappingFrame.mf, "服务根节点不参与划线");
							return;
						}
					
						// Enforces one-to-one links on this side. A middle node may have only one
						// outgoing link, and a target path may receive only one. Either duplicate
						// aborts the drop.
						for (int i = 0; i < mapList.size(); i++) {
							LinkNode linkNode1 = (LinkNode) mapList.get(i);
							if(linkNode1.isTree_panel_flag())
							{
							if (MyTree.getSourceNode1().getId() == linkNode1.getSourceNode1().getId())
							{
								JOptionPane.showMessageDialog(MappingFrame.mf, "出现一对多，不符合映射规则，目标节点应该唯一！");
								MappingFrame.mf.requestFocus();
								return;
							}
							if (((DataPack) ((DefaultMutableTreeNode) jtree.getTargetNode()).getUserObject()).getAbsolutename().equals(
									linkNode1.getTargetName())) {
								JOptionPane.showMessageDialog(MappingFrame.mf, "出现一对多，不符合映射规则，目标节点应该唯一！");
								MappingFrame.mf.requestFocus();
								return;
							}}
						}
						// After the link is stored, label points at this middle node so that
						// initExpress can build its expression if a source link already exists.
						// addparam1 then refreshes the target index data.
						mapList.add(linkNode);
						label = MyTree.getSourceNode1();
						initExpress(); // 自动形成算法
						addparam1();
					}
					MappingFrame.mf.requestFocus();
				}
					MappingFrame.mf.requestFocus();
					mappedPanel.repaint();
				} catch (Exception e) {
				}

			} else if (tree instanceof MiddleJlabel) {
				
				// Drop on a middle node's connection area. drop() has already copied the dragged
				// left-tree node into MiddleJlabel.getSourceNode.
				MiddleJlabel jtree = (MiddleJlabel) tree;
				
				
				LinkNode linkNode = new LinkNode(((DataPack) MiddleJlabel.getSourceNode().getUserObject()).getAbsolutename(), jtree
						.getTargetNode1(), false);
				// Same depth rule as on the target side, applied to the left tree.
				if (MiddleJlabel.getSourceNode() == dbRootNode || MiddleJlabel.getSourceNode().getParent() == dbRootNode
						|| MiddleJlabel.getSourceNode().getParent().getParent() == dbRootNode) {
					JOptionPane.showMessageDialog(MappingFrame.mf, "服务根节点不参与划线");
					MappingFrame.mf.requestFocus();
					return;
				}
				// Several different source paths may feed one middle node. Only the exact same
				// source path into the same node is refused.
				if (isLinkNodeExist(linkNode)) { // 源节点与目标节点ID值和路径相同，则线节点重复划线
					JOptionPane.showMessageDialog(MappingFrame.mf, "源节点到中间节点不能重复划线");
					MappingFrame.mf.requestFocus();
					return;
				}

				mapList.add(linkNode);
				mappedPanel.repaint();
				// Rebuilds paramMap so that the new source path gets its service, index and inout
				// entry.
				addParam();
				
			}
		    }catch(Exception e)
		    {
		    	
		    }

		}
	}

	/**
	 * True when the node has at least one child.
	 */
	private boolean IsParent(TreeNode node) {
		if (node.getChildCount() > 0) {
			return true;
		}
		return false;
	}

	/**
	 * Compares only links of the same direction. Outgoing links match on middle node id plus
	 * target path; incoming links match on middle node id plus source path.
	 */
	private boolean isLinkNodeExist(LinkNode tn) { // 源节点和目标节点都已确定,判断该路径是否重复
		for (int i = 0; i < mapList.size(); i++) {
			LinkNode sn = (LinkNode) mapList.get(i);
			if (tn.isTree_panel_flag() && sn.isTree_panel_flag()) {
				if (tn.getSourceNode1().getId() == sn.getSourceNode1().getId()) {
					if (tn.getTargetName().equals(sn.getTargetName())) {
						return true;
					}
				}

			} else if (!tn.isTree_panel_flag() && !sn.isTree_panel_flag()) {
				if (tn.getTargetNode1().getId() == sn.getTargetNode1().getId() && tn.getSourceName().equals(sn.getSourceName())) {
					return true;
				}
			}
		}
		return false;

	}

	/**
	 * Order matters. nodeDM must be read from the panel, and buildTreeInOpen must fill both trees,
	 * before initNode runs, because initNode resolves stored target paths against xsdRootNode.
	 */
	public MappedManager(MyTree dbTree, MyTree xsdTree, MappedPanel mappedPanel, DynamicPropertyPanel jp) {
		this.dbTree = dbTree;
		this.xsdTree = xsdTree;
		this.jp = jp;
		wftree=xsdTree;
		this.mappedPanel = mappedPanel;
		nodeDM = this.mappedPanel.getNodeDM();
		// 対左边建立树.
		this.dbTree.setModel(dbTreeModel);
		this.dbTree.setCellRenderer(new XSDTreeCellRenderer());
		this.dbTree.setDragSource(DragSource.getDefaultDragSource());
		// The tree passes itself as the gesture listener and as the drop listener. Its callbacks
		// presumably end in the static dragGestureRecognized and drop methods.
		this.dbTree.getDragSource().createDefaultDragGestureRecognizer(this.dbTree, DnDConstants.ACTION_COPY_OR_MOVE, this.dbTree);
		this.dbTree.setDropTarget(new DropTarget(this.dbTree, DnDConstants.ACTION_COPY_OR_MOVE, this.dbTree));
		this.dbTree.setTreeManager(this);
		// 对右边建立树.
		this.xsdTree.setModel(xsdTreeModel);
		this.xsdTree.setCellRenderer(new XSDTreeCellRenderer());

		this.xsdTree.setDragSource(DragSource.getDefaultDragSource());
		this.xsdTree.getDragSource().createDefaultDragGestureRecognizer(this.xsdTree, DnDConstants.ACTION_COPY_OR_MOVE, this.xsdTree);
		this.xsdTree.setDropTarget(new DropTarget(this.xsdTree, DnDConstants.ACTION_COPY_OR_MOVE, this.xsdTree));
		this.xsdTree.setTreeManager(this);
		// Only the target tree gets a drop action. drop() ignores trees without one.
		this.xsdTree.setDropAction(this.new MapDropAction());

		buildTreeInOpen();
		initNode();
	}

	// 提供为外部操作提供最大容器编号
	public static void setMaxNumber(int maxId) {
		// Sets the counter from which setMap allots middle node ids.
		id = maxId;
	}

	private void initNode() {
		listPDVars = new ArrayList();
		if (ProcessDefinition.getInstance().getM_pdHashMap().containsKey("mapping")) {

			HashMap hash = (HashMap) ProcessDefinition.getInstance().getM_pdHashMap().get("mapping");
			if (hash.containsKey("" + nodeDM.getId())) {
				ObjectContainer obj = (ObjectContainer) hash.get("" + nodeDM.getId());
				mapList.addAll(obj.getTranList());
				listNode.addAll(obj.getNodeList());
			}
		}
		// Without a stored expression, only the nodes and links are restored. The table, paramMap
		// and paramMap1 stay empty.
		ExpressionInfo dmExpress = ProcessDefinition.getInstance().getConTaskExpr("" + nodeDM.getId());
		if (dmExpress == null) {
			return;
		}
		listMaps = new ArrayList();
		String dmConfig = dmExpress.getExpr();
		String[] splitConfig = dmConfig.split("##");
		serviceId = splitConfig[0];
		if (serviceId != null || !serviceId.equals("")) {
			mappedPanel.getJt().setText(serviceId);
		}
		String transformType = splitConfig[1];
		if (transformType != null || !transformType.equals("")) {
			jp.type = transformType;
			int p = jp.addType(transformType);
			jp.getCombo1().setSelectedIndex(p);
		}
		String transformStyle = splitConfig[2];
		if (transformStyle != null || !transformStyle.equals("")) {
			jp.style = transformStyle;
			int p = jp.addContainer(transformStyle);
			jp.getCombo2().setSelectedIndex(p);
		}
		String[] mapInOut = null;
		// Each expression segment is split on "@@@" into expression and target path. Rows are
		// rebuilt with the id of the node at the same position.
		for (int ii = 3; ii < splitConfig.length; ii++) {
			mapInOut = splitConfig[ii].split("@@@");
			String[] mapInOutCopy = new String[3];
			MiddleJlabel mid = (MiddleJlabel) listNode.get(ii - 3);
			mapInOutCopy[0] = "" + mid.getId();
			mapInOutCopy[1] = mapInOut[0];
			mapInOutCopy[2] = mapInOut[1];
			listMaps.add(mapInOutCopy);
			// The trees are freshly built, so the foreach marks of each foreach parent are
			// re-applied to the target nodes.
			if(mid.isForEach()&&mid.isForeachParent())
			{
				setChildForeach(mid.getId(),mid);
			}
			// Recomputes inList and outList from all of listMaps so far; the lists are cleared on
			// each call.
			putIn_Out();
		}
		updateTbService(listMaps);
		addParam();
		addparam1();
		mappedPanel.repaint();
	}

	/**
	 * Clears every per-mapping list and map and removes all service nodes from both trees. label,
	 * the static id counter and the components on the middle panel are left as they are.
	 */
	public void reset() {
		if (listMaps != null) {
			listMaps.clear();
		}
		if (listOutParams != null) {
			listOutParams.clear();
		}

		if (listNode != null) {
			listNode.clear();
		}
		if (inList != null) {
			inList.clear();
		}
		if (outList != null) {
			outList.clear();
		}
		if (childRootList != null) {
			childRootList.clear();
		}
		if (mapList != null) {
			mapList.clear();
		}
		if (recordService != null) {
			recordService.clear();
		}
		if (listPDVars != null) {
			listPDVars.clear();
		}
		if (listNode != null) {
			listNode.clear();
		}
		if (inMap != null) {
			inMap.clear();
		}
		if (outMap != null) {
			outMap.clear();
		}
		if (paramMap != null) {
			paramMap.clear();
		}
		if (paramMap1 != null) {
			paramMap1.clear();
		}
		
		if(rightService!=null)
		{
			rightService.clear();
		}
		dbRootNode.removeAllChildren();

		xsdRootNode.removeAllChildren();
		dbTree.updateUI();
		xsdTree.updateUI();

	}
	
	/**
	 * Indexes every source-to-middle link by its full source path. For "S/body/x" with service
	 * paramtype "in_2", the entry is ["S/", "body/", "2", "in", middleId]. Without a paramtype,
	 * index "0" and inout "out" are used. Paths with fewer than two slashes are skipped. Entries
	 * are only added or overwritten here, never removed.
	 */
	private void addParam(){														//创建paramMap
		if(mapList!= null && mapList.size() >0){									//把工作流中映射关系中源树映射信息装入MAP中
			for(int i=0; i<mapList.size(); i++){
				LinkNode linkNode = (LinkNode) mapList.get(i);
				List list = new ArrayList();
				if(!linkNode.isTree_panel_flag()){
					String name = linkNode.getSourceName();
					String id= ""+linkNode.getTargetNode1().getId();
					String index=selectNumberRoot(name,recordService);
					String indexPosition="0";
					String indexOut="out";
					// The paramtype must contain "_" to be used. The part before it becomes inout
					// and the part after it becomes the index.
					if(index!=null&&!index.equals("")&&index.contains("_"))
					{
						String[] temp=index.split("_");
						if(temp.length>=2)
						{
							indexOut=temp[0];
							indexPosition=temp[1];
						}
					}
					int position = name.indexOf("/");
					String rootName =name;
					String header = "";
					if(position >=0){
						header = name.substring(0, position+1);
						list.add(header);
						name = name.substring(position+1);
					}else{
						continue;
					}
					
					position = name.indexOf("/");
					if(position >=0){
						header = name.substring(0, position+1);
						list.add(header);
						list.add(indexPosition);
						list.add(indexOut);
						list.add(id);
						paramMap.put(rootName, list);
					}else{
						continue;
					}
				}
			}
		}	
	}
	
	/**
	 * Mirror of addParam for middle-to-target links, keyed by target path. It takes the index and
	 * inout from the paramtype on the target tree.
	 */
	private void addparam1(){													//创建paramMap1
		if(mapList!= null && mapList.size() >0){								//把工作流中映射关系中目标树映射信息装入MAP中
			for(int i=0; i<mapList.size(); i++){
				LinkNode linkNode = (LinkNode) mapList.get(i);
				List list = new ArrayList();
				if(linkNode.isTree_panel_flag()){												//判断是左绘制还是右绘制
					String name = linkNode.getTargetName();
					String id= ""+linkNode.getSourceNode1().getId();
					String index=selectNumberRoot1(name,recordService);
					String indexPosition="0";
					String indexOut="out";
					if(index!=null&&!index.equals("")&&index.contains("_"))
					{
						String[] temp=index.split("_");
						if(temp.length>=2)
						{
							indexOut=temp[0];
							indexPosition=temp[1];
						}
					}
					int position = name.indexOf("/");
					String rootName =name;
					String header = "";
					if(position >=0){											//去除名称中第一个斜杠
						header = name.substring(0, position+1);
						list.add(header);
						name = name.substring(position+1);
					}else{
						continue;
					}
					
					position = name.indexOf("/");
					if(position >=0){
						// The second segment is both stored and cut from name, but name is not
						// used afterwards, so the stored list has the same shape as in addParam.
						header = name.substring(0, position+1);		
						name = name.substring(position+1);		
						list.add(header);
						list.add(indexPosition);
						list.add(indexOut);
						list.add(id);
						paramMap1.put(rootName, list);
					}else{
						continue;
					}
				}
			}
		}
	}

	/**
	 * Rebuilds the mapping table from mapParams. Each row is "映射关系"+id and "expression=target", in
	 * list order.
	 */
	public void updateTbService(List mapParams) {
		if (mapParams == null) {
			return;
		}
		DefaultTableModel tbModel = (DefaultTableModel) mappedPanel.getTbMap().getModel();
		int row = tbModel.getRowCount();
		if (row > 0) {
			for (int i = 0; i < row; i++) {
				// Always removes row 0, so the shrinking model never skips a row.
				tbModel.removeRow(0);
			}
		}
		int len = mapParams.size();
		String[] record = new String[2];
		String[] mapInOut = new String[3];
		for (int i = 0; i < len; i++) {
			mapInOut = (String[]) mapParams.get(i);
			record[0] = "映射关系" + mapInOut[0];
			record[1] = mapInOut[1] + "=" + mapInOut[2];
			tbModel.insertRow(i, record);
		}
	}

	private DefaultMutableTreeNode createNode(Object obj) {

		DefaultMutableTreeNode node = new DefaultMutableTreeNode(obj);
		return node;
	}

	/**
	 * Rebuilds both trees from the services selected in getMt (source) and getMt1 (target).
	 * recordService and rightService hold the previous selection. When the user confirms a change
	 * of selection, all nodes, links and expressions are dropped; when the user declines, the
	 * selector is put back to the old selection. A service whose "state" property is not "success"
	 * stops the whole rebuild at that point.
	 */
	public void buildTreeInOpen() {
		try {
			dbRootNode.removeAllChildren();
			xsdRootNode.removeAllChildren();
			dbTree.updateUI();
			xsdTree.updateUI();
			List outServiceIdList=mappedPanel.getMt().getSelectList();
			// A change means a different count, or the same nonzero count with different ids. On
			// first load recordService is empty, so no prompt appears.
			if((recordService.size()!=0&&outServiceIdList.size()!=recordService.size())||((outServiceIdList.size()!=0&&recordService.size()!=0&&outServiceIdList.size()==recordService.size())&&!isSameServiceId(outServiceIdList,recordService))) 
			{
				int result=JOptionPane.showConfirmDialog(MappingFrame.mf, "您已经更换了源service的选择，原设置将丢失", "确认", JOptionPane.YES_NO_OPTION);
				MappingFrame.mf.requestFocus();
				// 0 is JOptionPane.YES_OPTION.
				if(result==0)					//确认
				{
					if (listMaps != null) {
						listMaps.clear();
					}
					if (listOutParams != null) {
						listOutParams.clear();
					}

					if (listNode != null) {
						listNode.clear();
					}
					if (inList != null) {
						inList.clear();
					}
					if (outList != null) {
						outList.clear();
					}
					if (childRootList != null) {
						childRootList.clear();
					}
					if (mapList != null) {
						mapList.clear();
					}
					mappedPanel.getMiddlePanel().removeAll();
					updateTbService(listMaps);
					
				}else
				{
					// Declining restores the old selection, so the trees are rebuilt from the same
					// services as before.
					outServiceIdList.clear();
					outServiceIdList=new ArrayList();
					outServiceIdList.addAll(recordService);
					mappedPanel.getMt().updateTab(outServiceIdList);									//对称树中的数据进行赋值与初始化
				}
			}
			// Records the selection now in use; the next call compares against it.
			recordService.clear();
			recordService.addAll(outServiceIdList);													//为了判断是否更换源Service
			IDataSupplier supplier = MappingFrame.mf.getDsImp();
			List out = new ArrayList();
			for(int i=0;i<recordService.size();i++)
			{
				IMetadataContainer service = null;
				String serviceId=(String)recordService.get(i);
				// isServiceId treats an unexpected answer as an existing service. Only a false
				// Boolean or an exception skips the fetch and shows the failure message below.
				if (isServiceId(serviceId))
				{
					service = supplier.getMessage(serviceId);
				}
				if(service!=null)
				{
					IMetadataContainer data = service;
		            if (data == null)
		                return;
		            if(data.getProperty("state")!=null&&!data.getProperty("state").equals("success"))
					{
		            	JOptionPane.showMessageDialog(mappedPanel, "源数据库连接失败"+serviceId+"查询失败");
						mappedPanel.requestFocus();
						return;
					}
					out.add(data);
				}else
				{
					JOptionPane.showMessageDialog(mappedPanel, "映射源节点serviceId目标映射节点的serviceId=" + serviceId + "查询失败");
					MappingFrame.mf.requestFocus();
				}	
			}
			for(int i=0;i<out.size();i++)
			{
				IMetadata data1=(IMetadata) out.get(i);
				generateLeftTree(data1);
			}
			out.clear();
			List inServiceIdList=mappedPanel.getMt1().getSelectList();
			// Because && binds tighter than ||, this is the same test as for the source side.
			if((rightService.size()!=0&&inServiceIdList.size()!=rightService.size())||(inServiceIdList.size()!=0&&rightService.size()!=0&&inServiceIdList.size()==rightService.size())&&!isSameServiceId(inServiceIdList,rightService)) 
			{
				int result=JOptionPane.showConfirmDialog(MappingFrame.mf, "您已经更换了目标service的选择，原设置将丢失", "确认", JOptionPane.YES_NO_OPTION);
				// YES on this prompt behaves as on the source side. The left tree built above is
				// kept either way.
				if(result==0)					//确认
				{
					if (listMaps != null) {
						listMaps.clear();
					}
					if (listOutParams != null) {
						listOutParams.clear();
					}

					if (listNode != null) {
						listNode.clear();
					}
					if (inList != null) {
						inList.clear();
					}
					if (outList != null) {
						outList.clear();
					}
					if (childRootList != null) {
						childRootList.clear();
					}
					if (mapList != null) {
						mapList.clear();
					}
					mappedPanel.getMiddlePanel().removeAll();
					updateTbService(listMaps);
				}else
				{
					inServiceIdList.clear();
					inServiceIdList=new ArrayList();
					inServiceIdList.addAll(rightService);
					mappedPanel.getMt1().updateTab(inServiceIdList);
				}
			}
			rightService.clear();
			rightService.addAll(inServiceIdList);													//为了判断是否更换目标Service
			for(int i=0;i<rightService.size();i++)
			{
				IMetadataContainer service = null;
				String serviceId=(String)rightService.get(i);
				if (isServiceId(serviceId))
				{
					service = supplier.getMessage(serviceId);
				}
				if(service!=null)
				{
					IMetadataContainer data = service;
		            if (data == null)
		                return;
		            if(data.getProperty("state")!=null&&!data.getProperty("state").equals("success"))
					{
		            	JOptionPane.showMessageDialog(mappedPanel, "目标数据库连接失败"+serviceId+"查询失败");
						mappedPanel.requestFocus();
						return;
					}
					out.add(data);
				}else
				{
					JOptionPane.showMessageDialog(mappedPanel, "映射目标节点serviceId目标映射节点的serviceId=" + serviceId + "查询失败");
					mappedPanel.requestFocus();
				}	
			}
			for(int i=0;i<out.size();i++)
			{
				IMetadata data1=(IMetadata) out.get(i);
				generateRightTree(data1);
			}
			
			// Re-applies the foreach marks to the rebuilt target nodes, for every foreach parent
			// in listNode.
			for (int count = 0; count < listNode.size(); count++) {
				MiddleJlabel mid = (MiddleJlabel) listNode.get(count);
				if(mid.isForEach()&&mid.isForeachParent())
				{
					setChildForeach(mid.getId(),mid);
				}
				}
		} catch (EsbException e) {
			e.printStackTrace();
			JOptionPane.showMessageDialog(MappingFrame.mf, e.toString());
			mappedPanel.requestFocus();
		}
	}

	/**
	 * True when every element of src is in tar; extra elements in tar are ignored. It is only
	 * called with equal sizes, so for lists without duplicates it acts as set equality: [a,b]
	 * against [b,a] gives true.
	 */
	private boolean isSameServiceId(List src, List tar) {											//判断service是否完全相同
		boolean flag = true;
		HashMap hash = new HashMap();
		for (int i = 0; i < tar.size(); i++) {
			hash.put(tar.get(i), tar.get(i));
		}
		for (int i = 0; i < src.size(); i++) {
			flag = true;
			if (!hash.containsKey(src.get(i))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Adds one service node, named by the "serviceid" property, under the left root. Its
	 * attributes come first, then its child elements recursively, and the service node is
	 * expanded.
	 */
	public void generateLeftTree(IMetadata data) {
		if (data instanceof IMetadata) {
			data = (MetadataContainer) data;
			DefaultMutableTreeNode root = null;

			root = createNode(new DataPack(data.getProperty("serviceid"), data));
			dbRootNode.add(root);
			String name = getPathName(root);
			DataPack dp = (DataPack) root.getUserObject();
			dp.setAbsolutename(name);
			addPropertyNode(data, root, dbTree);
			addChildNode(data, root, dbTree);
			TreePath tp = getPathByTreeNode(root);
			dbTree.expandPath(tp);
			dbTree.updateUI();

		}

	}

	/**
	 * Same as generateLeftTree for the target side. It first records the service's "in" and "out"
	 * properties for the XSLT keys.
	 */
	public void generateRightTree(IMetadata data) {
		if (data instanceof IMetadata) {
			saveInOutId(data);
			data = (MetadataContainer) data;
			DefaultMutableTreeNode root = null;
			root = createNode(new DataPack(data.getProperty("serviceid"), data));
			xsdRootNode.add(root);
			String name = getPathName(root);
			DataPack dp = (DataPack) root.getUserObject();
			dp.setAbsolutename(name);
			addPropertyNode(data, root, xsdTree);
			addChildNode(data, root, xsdTree);
			TreePath tp = getPathByTreeNode(root);
			xsdTree.expandPath(tp);
			xsdTree.updateUI();
		}

	}

	/**
	 * Makes the labels among sibling metadata unique by renaming repeated ones in place. For
	 * labels [x, x, y], the set has size 2, which differs from 3, so x is renamed to x1 and x2
	 * when the items carry a non-empty "root" property, or to x[1] and x[2] otherwise. The list
	 * returned is the input list itself.
	 */
	private List dealRepetitive(List list) {
		List listSet=new ArrayList();
		List dataSet=new ArrayList();
		List dataList=new ArrayList();
		for(int i=0;i<list.size();i++)
		{
			IMetadata data=(IMetadata)list.get(i);
			dataSet.add(data.getDataLable());
		}
		dataList.addAll(dataSet);
		// A HashSet collapses equal labels, so a size drop means some label occurs more than once.
		Set set=new HashSet();						//利用set的不可重复性把存在重复值的xmo找出来
		set.addAll(dataSet);
		dataSet.clear();
		dataSet.addAll(set);
		if(dataSet.size()!=list.size())
		{
			List repetList=new ArrayList();
			for(int i=0;i<dataSet.size();i++)
			{
				if(repetive((String)dataSet.get(i),dataList))
				{
					repetList.add(dataSet.get(i));
				}
			}
			for(int i=0;i<repetList.size();i++)
			{
				listSet=reload(list,(String)repetList.get(i));							//将重复的xmo重新赋值
			}
			return listSet;
		}else
		{
			return list;
		}
		
	}
	/**
	 * Renames, in list order, every item labelled name with a running counter starting at 1. An
	 * item with a "root" property gets a bare digit; any other item gets the digit in brackets.
	 * The item is removed and re-inserted at the same index.
	 */
	private List reload(List source,String name)											//通过该函数修改list中的值
	{
		int count=1;
		for(int i=0;i<source.size();i++)
		{
			IMetadata data=(IMetadata) source.get(i);
			if(data.getDataLable().equals(name)&&data.getProperty("root")!=null&&!data.getProperty("root").equals(""))
			{
				data.setDataLable(name+""+(count++)+"");
				source.remove(i);
				source.add(i, data);
			}else
			{
				if(data.getDataLable().equals(name))
				{
					data.setDataLable(name+"["+(count++)+"]"); 
					source.remove(i);
					source.add(i, data);
				}
				
			}
		}
		return source;
	}
	/**
	 * True once name has been seen twice in source. count starts at 1, so the second match pushes
	 * it to 3.
	 */
	private boolean repetive(String name,List source)
	{
		int count=1;
		for(int i=0;i<source.size();i++)
		{
			String nameSource=(String) source.get(i);
			if(name.equals(nameSource))
			{
				if(++count>2)
				{
					return true;
				}
			}
		}
		return false;
		
	}

	/**
	 * Only containers with at least one child update inMap or outMap. An empty service leaves the
	 * previous values in place.
	 */
	private void saveInOutId(IMetadata root) {
		if (root instanceof IMetadataContainer) {
			IMetadataContainer container = (IMetadataContainer) root;
			List dataSet = container.getChild();
			if (dataSet == null || dataSet.size() == 0) {
				return;
			}
			if(root.getProperty("in")!=null)
			{
				inMap.put("in", root.getProperty("in"));
			}
			if(root.getProperty("out")!=null)
			{
				outMap.put("out", root.getProperty("out"));
			}
		}

	}

	/**
	 * Depth-first build. Each child's attribute nodes are added before its own children, and its
	 * absolute name is set after it has been attached, because getPathName walks up through the
	 * parents.
	 */
	private void addChildNode(IMetadata parent, DefaultMutableTreeNode parentTreeNode, JTree jt) {
		if (parent == null) {
			return;
		}
		if (parent instanceof IMetadataContainer) {
			IMetadataContainer container = (IMetadataContainer) parent;
			List dataSet = container.getChild();
			if (dataSet == null || dataSet.size() == 0) {
				return;
			}
			// Repeated labels must be made unique before the nodes are created; otherwise two
			// siblings would share a path and findChildNode would always return the first.
			dataSet=dealRepetitive(dataSet);	//对重复的lable做处理
			for (int i = 0; i < dataSet.size(); i++) {
				IMetadata data = (IMetadata) dataSet.get(i);
				DefaultMutableTreeNode treeNode = null;
				treeNode = createNode(new DataPack(data.getDataLable(), data));
				parentTreeNode.add(treeNode);
				addPropertyNode(data, treeNode, jt);
				String name = getPathName(treeNode);
				DataPack dp = (DataPack) treeNode.getUserObject();
				dp.setAbsolutename(name);
				TreePath tp = getPathByTreeNode(parentTreeNode);
				jt.expandPath(tp);
				addChildNode(data, treeNode, jt);

			}
		}
	}

	private void addPropertyNode(IMetadata metadata, DefaultMutableTreeNode parentTreeNode, JTree jt) {
		if (metadata == null) {
			return;
		}
		String name[] = metadata.getPropertyNames();
		if (name == null || name.length == 0)
			return;
		for (int i = 0; i < name.length; i++) {
			String propertyName = metadata.getProperty(name[i]);
			DefaultMutableTreeNode treeNode = null;
			treeNode = createNode(new DataPack("@" + name[i] + "", propertyName));
			parentTreeNode.add(treeNode);
			String Absolutename = getPathName(treeNode);
			DataPack dp = (DataPack) treeNode.getUserObject();
			dp.setAbsolutename(Absolutename);
			TreePath tp = getPathByTreeNode(parentTreeNode);
			jt.expandPath(tp);
		}
	}

	/**
	 * Walks up to the root, inserting each ancestor at the front, so the TreePath runs root first.
	 */
	public TreePath getPathByTreeNode(TreeNode node) {
		TreePath tp = null;
		try {
			List nodeList = new ArrayList();
			nodeList.add(node);
			TreeNode pnode = node.getParent();
			while (pnode != null) {
				nodeList.add(0, pnode);
				pnode = pnode.getParent();
			}
			tp = new TreePath(nodeList.toArray());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return tp;
	}

	/**
	 * Returns the first child whose DataPack name equals nodeName, or null.
	 */
	private DefaultMutableTreeNode findTreeChildNode(DefaultMutableTreeNode parentNode, String nodeName) {

		int count = parentNode.getChildCount();
		for (int i = 0; i < count; i++) {
			DefaultMutableTreeNode node = (DefaultMutableTreeNode) parentNode.getChildAt(i);
			DataPack dp = (DataPack) node.getUserObject();
			if (dp.getName().equals(nodeName)) {
				return node;
			}
		}

		return null;
	}

	/**
	 * Marks the whole subtree under parent, parent included, and gives every node the same foreach
	 * parent name.
	 */
	private void setForEachTreeNode(boolean flag, DefaultMutableTreeNode parent,String parentName) {
		if (parent != null) {
			DataPack dp = (DataPack) parent.getUserObject();
			if (dp != null) {
				dp.setIsFor(flag);
				dp.setForEacheParent(parentName);
			}
			int count = parent.getChildCount();
			for (int i = 0; i < count; i++) {
				DefaultMutableTreeNode node = (DefaultMutableTreeNode) parent.getChildAt(i);
				if (node != null) {
					setForEachTreeNode(flag, node,parentName);
				}
			}
		}
	}
	/**
	 * Flags only the given node as the foreach parent. Callers run it after setForEachTreeNode on
	 * the same node.
	 */
	private void setForEachParent(boolean flag, DefaultMutableTreeNode parent) {
		if (parent != null) {
			DataPack dp = (DataPack) parent.getUserObject();
			if (dp != null) {
				dp.setIsFor(flag);
				dp.setIsForEachParent(flag);
			}
		}
	}

	/**
	 * 开始拖拽：从左边树拖出时记录源树节点，从中间节点的连线区拖出时记录源中间节点
	 */
	public static void dragGestureRecognized(DragGestureEvent dge, JComponent tree) {
		// Static entry point for every drag. A drag from the left tree stores the node under the
		// pointer through MyTree.setSourceNode. A drag from a connection area stores its middle
		// node through setSourceNode1. These are static fields, so only one drag is tracked at a
		// time.
		try {
		Cursor cursor = DragSource.DefaultCopyDrop;
		java.awt.Point jap = dge.getDragOrigin();
		int x = (int) jap.getX();
		int y = (int) jap.getY();
		if (tree instanceof MyTree) {
			MyTree jtree = (MyTree) tree;
			// Drags that start on the target tree are ignored, because links only run from the
			// left tree or from a middle node.
			if (jtree == wftree) {
				return;
			}
			TreePath tp = jtree.getPathForLocation(x, y);
			if (tp != null) {
				leftTree = true;
				MyTree.setSourceNode((DefaultMutableTreeNode) tp.getLastPathComponent());
			}
			// The transferable is a fixed placeholder string; the real source travels in the
			// static fields set above.
			dge.startDrag(cursor, new StringSelection("drag"), jtree);
		} else if (tree instanceof DragButton) {
			DragButton jp = (DragButton) tree;
			MiddleJlabel label = ((MiddleJlabel) jp.getParent());
			MyTree.setSourceNode1(label);
			dge.startDrag(cursor, new StringSelection("drag"), jp);
			middlepanel = true;
		}
		}catch(Exception e)
		{
			
		}
	}

	/**
	 * Static entry point for every drop. The left-tree check must come first, so a tree-to-tree
	 * drop is refused before any target node is recorded.
	 */
	public static void drop(DropTargetDropEvent dtde, JComponent tree) {
		dtde.acceptDrop(DnDConstants.ACTION_COPY);
		java.awt.Point ap = dtde.getLocation();
		int x = (int) ap.getX();
		int y = (int) ap.getY();
		if (tree instanceof MyTree) {
			if(leftTree==true)
			{
				leftTree=false;
				JOptionPane.showMessageDialog(MappingFrame.mf, "非法操作，不能在两棵树之间直接映射");
				MappingFrame.mf.requestFocus();
				return;
			}
			// Both flags are reset before this drop is processed, so a drag that is never dropped
			// cannot affect the next one.
			leftTree=false;
			middlepanel=false;
			MyTree jtree = (MyTree) tree;
			TreePath tp = jtree.getPathForLocation(x, y);
			if (tp != null) {
				try
				{
				jtree.setTargetNode((DefaultMutableTreeNode) tp.getLastPathComponent());
				// Trees without a drop action (the left tree) are ignored.
				if (jtree.getDropAction() == null) {
					return;
				} else if (MyTree.getSourceNode1() == null || jtree.getTargetNode() == null) {
					JOptionPane.showMessageDialog(MappingFrame.mf, "非法操作，不能在两棵树之间直接映射");
					MappingFrame.mf.requestFocus();
					return;
				}
				else if (MyTree.getSourceNode() != jtree.getTargetNode()) {
					jtree.getDropAction().run(jtree);
				}				
				else {
					JOptionPane.showMessageDialog(MappingFrame.mf, "非法操作，不能直接在同一树节点上进行映射");
					MappingFrame.mf.requestFocus();
					return;
				}
				}catch(Exception e)
				{
					
				}
			}
		} else if (tree instanceof DragButton) {
			// The drag came from either the left tree or another middle node. Only the second case
			// is refused.
			leftTree=false;
			if(middlepanel==true)
			{
				middlepanel=false;
				JOptionPane.showMessageDialog(MappingFrame.mf, "非法操作，不能在两个表达式面板之间直接映射");
				MappingFrame.mf.requestFocus();
				return;
			}
			DragButton jp =  (DragButton) tree;
			MiddleJlabel label = ((MiddleJlabel) jp.getParent());
			// The left-tree node recorded at drag start becomes the link source, and the middle
			// node receiving the drop becomes its own target.
			MiddleJlabel.setSourceNode((DefaultMutableTreeNode) MyTree.getSourceNode());
			label.setTargetNode1(label);
			if (jp.getDropAction() == null) {
				return;
			} else {
				jp.getDropAction().run(label);
			}
		}
	}

	/**
	 * Element nodes match on DataPack name. Attribute nodes match on the tree node's toString,
	 * which for DefaultMutableTreeNode is the payload's toString. Returns null when no child
	 * matches.
	 */
	private TreeNode findChildNode(TreeNode parent, String name) {
		for (int i = 0; i < parent.getChildCount(); i++) {
			DefaultMutableTreeNode node = (DefaultMutableTreeNode) parent.getChildAt(i);
			DataPack dp = (DataPack) node.getUserObject();
			if (dp.getObject() instanceof IMetadata) {
				if (dp.getName().equals(name)) {
					return parent.getChildAt(i);
				}
			} else {
				if (parent.getChildAt(i).toString().equals(name)) {
					return parent.getChildAt(i);
				}
			}
		}
		return null;
	}
	/**
	 * Rebuilds inList and outList from listMaps. For each row it takes the target path of the
	 * middle node's outgoing link and checks that the whole path resolves. It then reads
	 * metadatatype on the node two levels down. For target "S/in/f", node S/in with metadatatype
	 * "in" puts the row in inList. Rows with any other type go to neither list.
	 */
	private void putIn_Out()
	{
		inList.clear();
		outList.clear();
		for(int i=0;i<listMaps.size();i++)
		{
			String[] mapInOut=new String[3];
			mapInOut=(String[]) listMaps.get(i);
			String name=findList1(mapInOut[0]);
			String[] s=name.split("/");
			TreeNode srcnode=xsdRootNode;
			for(int j=0;j<s.length;j++)
			{
				srcnode=findChildNode(srcnode,s[j]);
			}
			// The full path is resolved only to confirm it exists. The walk is then redone for the
			// first two segments, to reach the service's top-level child.
			if(srcnode!=null&&s.length>=2)
			{
				srcnode=xsdRootNode;
				for(int k=0;k<2;k++)
				{
					srcnode=findChildNode(srcnode,s[k]);
				}
				DefaultMutableTreeNode node = (DefaultMutableTreeNode) srcnode;
				DataPack dp = (DataPack) node.getUserObject();
				if(dp.getObject() instanceof IMetadata)
				{
					IMetadata metadata=(IMetadata) dp.getObject();
					if(metadata.getProperty("metadatatype")!=null)
					{
						if(metadata.getProperty("metadatatype").equalsIgnoreCase("in"))
						{
							inList.add(mapInOut);
						}else if(metadata.getProperty("metadatatype").equalsIgnoreCase("out"))
						{
							outList.add(mapInOut);
						}
					}
				}
			}
		}
	}

	/**
	 * Returns two Line2D segments in the coordinates of panel co, obtained by adding up the
	 * offsets of the nested containers. For an outgoing link, the first runs from the middle
	 * label's right-middle point to a bend at the left edge of the target panel, and the second
	 * from the target row to that bend. For an incoming link, the first runs from the source row's
	 * right end horizontally to the middle panel's left edge, and the second on to the label's
	 * left-middle point. If any bound is null, the list stays empty.
	 */
	public List getLineByLinkNode(LinkNode linkNode) {

		List list = new ArrayList();

		if (linkNode.isTree_panel_flag()) {

			Rectangle srcRect = linkNode.getSourceNode1().bounds();
			String name = linkNode.getTargetName(); // 目标节点全路径
			String[] s = name.split("/");
			String[] nodeName = new String[s.length + 1];
			nodeName[0] = "schema";
			TreeNode srcnode = xsdRootNode;
			for (int j = 0; j < s.length; j++) {
				srcnode = findChildNode(srcnode, s[j]);
			}

			// A target inside a collapsed branch has no visible row, so the line ends at the
			// outermost collapsed ancestor instead.
			srcnode = findExpandNode((DefaultMutableTreeNode) srcnode);

			Rectangle tagRect = xsdTree.getPathBounds(getPathByTreeNode(srcnode));

			if (srcRect != null && tagRect != null) {
				JPanel dbSp = (JPanel) linkNode.getSourceNode1().getParent();
				JScrollPane xsdSp = (JScrollPane) xsdTree.getParent().getParent();
				JPanel rp = (JPanel) xsdSp.getParent();
				JPanel sp = (JPanel) rp.getParent();
				JPanel co = (JPanel) sp.getParent();
				JScrollPane js = (JScrollPane) dbSp.getParent().getParent();
				double x1 = srcRect.getX() + srcRect.getWidth() + dbSp.getLocation().getX() + sp.getLocation().getX()
						+ co.getLocation().getX() + js.getLocation().getX();
				double y1 = srcRect.getY() + srcRect.getHeight() / 2 + dbSp.getLocation().getY() + sp.getLocation().getY()
						+ co.getLocation().getY() + js.getLocation().getY();
				double x2 = tagRect.getX() + xsdTree.getLocation().getX() + rp.getLocation().getX() + sp.getLocation().getX()
						+ co.getLocation().getX();
				double y2 = tagRect.getY() + tagRect.getHeight() / 2 + xsdTree.getLocation().getY() + xsdSp.getLocation().getY()
						+ sp.getLocation().getY() + co.getLocation().getY();
				// The line through both endpoints is used to slide an endpoint above the visible
				// top back onto the top edge. For (0,-10) and (100,90), k is 1 and b is -10, so
				// clamping y1 to 0 gives x1 = 10.
				double k = (y1 - y2) / (x1 - x2);
				double b = y1 - k * x1;

				if (y1 < dbSp.getLocation().getY() + sp.getLocation().getY()) {
					y1 = dbSp.getLocation().getY() + sp.getLocation().getY();
					x1 = (y1 - b) / k;
				}
				if (y2 < xsdSp.getLocation().getY() + sp.getLocation().getY()) {
					y2 = xsdSp.getLocation().getY() + sp.getLocation().getY();
					x2 = (y2 - b) / k;
				}
				double x3 = (rp.getLocation().getX() + sp.getLocation().getX() + co.getLocation().getX());
				double y3 = y2;
				// A target row below the height of the label's panel pins the bend to that height
				// and collapses the stub to a point.
				if (y3 >= dbSp.getHeight()) {
					y3 = dbSp.getHeight();
				}
				if (y2 == 0) {
					x2 = x3;
				}
				if (y3 >= dbSp.getHeight()) {
					x2 = x3;
					y2 = y3;
				}
				MiddleJlabel midlabel = linkNode.getSourceNode1();
				// A label that reaches 2 pixels past the panel's right edge, or 10 pixels past its
				// bottom, gets all coordinates zeroed, so both segments shrink to the origin.
				if (midlabel.getX() + midlabel.getWidth() - 2 >= midlabel.getParent().getWidth()) {
					x1 = x2 = x3 = y1 = y2 = y3 = 0;
				}
				if (midlabel.getY() + midlabel.getHeight() - 10 >= midlabel.getParent().getHeight()) {
					x1 = x2 = x3 = y1 = y2 = y3 = 0;
				}

				list.add(new Line2D.Double(x1, y1, x3, y3));
				list.add(new Line2D.Double(x2, y2, x3, y3));
				return list;
			}
		}

		else if (!linkNode.isTree_panel_flag()) {

			String name = linkNode.getSourceName(); // 源节点全路径

			String[] s = name.split("/");

			TreeNode srcnode = dbRootNode;

			int j = 0;

			for (j = 0; j < s.length; j++) {
				srcnode = findChildNode(srcnode, s[j]);
			}

			srcnode = findExpandNode((DefaultMutableTreeNode) srcnode);
			Rectangle srcRect = dbTree.getPathBounds(getPathByTreeNode(srcnode));
			Rectangle tagRect = linkNode.getTargetNode1().bounds();

			if (srcRect != null && tagRect != null) {
				JScrollPane dbSp = (JScrollPane) dbTree.getParent().getParent();
				JPanel xsdSp = (JPanel) linkNode.getTargetNode1().getParent();
				JPanel rp = (JPanel) dbSp.getParent();
				JPanel sp = (JPanel) rp.getParent();
				JPanel co = (JPanel) sp.getParent();
				JScrollPane js = (JScrollPane) xsdSp.getParent().getParent();
				double x1 = srcRect.getX() + srcRect.getWidth() + dbTree.getLocation().getX() + dbSp.getLocation().getX()
						+ sp.getLocation().getX() + co.getLocation().getX();
				double y1 = srcRect.getY() + srcRect.getHeight() / 2 + dbTree.getLocation().getY() + dbSp.getLocation().getY()
						+ sp.getLocation().getY() + co.getLocation().getY();
				double x2 = xsdSp.getLocation().getX() + sp.getLocation().getX() + co.getLocation().getX() + js.getLocation().getX();
				double y2 = y1;
				// A source row scrolled above the top or below the bottom of the middle panel pins
				// the horizontal segment to that edge, at the panel's x.
				if (y2 <= 0) {
					y1 = y2 = 0;
					x1 = x2;
				}
				if (y2 >= xsdSp.getHeight()) {
					y1 = y2 = xsdSp.getHeight();
					x1 = x2;
				}
				double x3 = tagRect.getX() + xsdSp.getLocation().getX() + sp.getLocation().getX() + co.getLocation().getX()
						+ js.getLocation().getX();
				double y3 = tagRect.getY() + tagRect.getHeight() / 2 + xsdSp.getLocation().getY() + sp.getLocation().getY()
						+ co.getLocation().getY() + js.getLocation().getY();
				double k = (y1 - y2) / (x1 - x2);
				double b = y1 - k * x1;
				if (y1 < dbSp.getLocation().getY() + sp.getLocation().getY()) {
					y1 = dbSp.getLocation().getY() + sp.getLocation().getY();
					x1 = (y1 - b) / k;
				}
				if (y2 < xsdSp.getLocation().getY() + sp.getLocation().getY()) {
					y2 = xsdSp.getLocation().getY() + sp.getLocation().getY();
					x2 = (y2 - b) / k;
				}
				// The slope of the second segment, used to bring the label end back to the top
				// edge in the same way.
				k = (y2 - y3) / (x2 - x3);
				b = y2 - k * x2;
				if (y3 < xsdSp.getLocation().getY() + sp.getLocation().getY()) {
					y3 = xsdSp.getLocation().getY() + sp.getLocation().getY();
					x3 = (y3 - b) / k;
				}
				if (y3 >= xsdSp.getHeight()) {
					y3 = xsdSp.getHeight();
				}
				MiddleJlabel midlabel = linkNode.getTargetNode1();
				// A label past the right or bottom edge of its panel gets its lines collapsed to
				// the origin.
				if (midlabel.getX() >= midlabel.getParent().getWidth()) {
					x1 = x2 = x3 = y1 = y2 = y3 = 0;
				}
				if (midlabel.getY() >= midlabel.getParent().getHeight()) {
					x1 = x2 = x3 = y1 = y2 = y3 = 0;
				}
				list.add(new Line2D.Double(x1, y1, x2, y2));
				list.add(new Line2D.Double(x2, y2, x3, y3));
				return list;
			}
		}

		return list;

	}

	/**
	 * Returns the outermost ancestor whose DataPack expand flag is set, or node itself when there
	 * is none. treeCollapsed sets that flag and treeExpand clears it, so the result is the highest
	 * collapsed ancestor, which is the row actually shown.
	 */
	private DefaultMutableTreeNode findExpandNode(DefaultMutableTreeNode node) {

		DefaultMutableTreeNode tempNode = node;

		List list = new ArrayList();

		while (node != null && node.getParent() != null) {
			DefaultMutableTreeNode parentNode = (DefaultMutableTreeNode) node.getParent();

			node = parentNode;

			// 获取关联数据
			DataPack dp = (DataPack) parentNode.getUserObject();
			if (dp.isExpand()) {
				list.add(parentNode);
			}
		}

		// Ancestors are collected nearest first, so the last one collected is the one closest to
		// the root.
		int i = list.size() - 1;

		if (i >= 0) {
			return (DefaultMutableTreeNode) list.get(i);
		}
		return tempNode;
	}

	/**
	 * On the first paint, the middle node components are built from listNode. Each link then draws
	 * its first segment in blue and its second in black.
	 */
	public void drawLine(Graphics g) {
		if (init) {
			drawNode();
			init=false;
		}
		Graphics2D g2 = (Graphics2D) g;
		if (!mapList.isEmpty()) {
			for (int i = 0; i < mapList.size(); i++) {

				LinkNode linkNode = (LinkNode) mapList.get(i);
				List list = getLineByLinkNode(linkNode);

				for (int k = 0; k < list.size(); k++) {
					if (k % 2 == 0) {
						g2.setColor(Color.BLUE);
					} else {
						g2.setColor(Color.BLACK);
					}
					Line2D line2d = (Line2D) list.get(k);
					if (line2d != null) {
						g2.draw(line2d);
					}

				}
			}
		}
	}
	
	
	/**
	 * Deletes the current middle node along with its outgoing link, its incoming links, its
	 * listMaps row and its table row, then recomputes inList and outList. When there are no links
	 * at all, only the node is removed. deleteForeach runs before the link is removed, because it
	 * needs the link's target path.
	 */
	public void cancelMap() {
		if (label != null) {
			if (mapList != null && mapList.size() != 0) {
				for (int i = 0; i < mapList.size(); i++) {
					LinkNode sn = (LinkNode) mapList.get(i);
					if (sn.isTree_panel_flag()) {
						if (label.getId() == sn.getSourceNode1().getId()) {
							deleteForeach(label);
							mapList.remove(i);
						}
					}
				}
				// i is decremented after each removal, so the next link, which shifts into slot i,
				// is still checked.
				for (int i = 0; i < mapList.size(); i++) {
					LinkNode sn = (LinkNode) mapList.get(i);
					if (!sn.isTree_panel_flag()) {
						if (label.getId() == sn.getTargetNode1().getId()) {
							mapList.remove(i);
							i--;
						}
					}
				}
				mappedPanel.repaint();

				// 删除该中间节点
				for (int i = 0; i < listNode.size(); i++) {

					if (label.getId() == ((MiddleJlabel) listNode.get(i)).getId()) {
						listNode.remove(i);
						drawNode();
						break;
					}
				}

				if (listMaps != null && listMaps.size() != 0) {
					int row = 0;
					boolean flag = false;
					for (int i = 0; i < listMaps.size(); i++) {
						String[] map = (String[]) listMaps.get(i);
						// Table rows follow listMaps order, so the same index removes the matching
						// table row.
						if (map[0].equals(new Integer(label.getId()).toString())) {
							flag = true;
							row = i;
							break;
						}
					}
					if (flag) {
						JTable jt = mappedPanel.getTbMap();
						DefaultTableModel dtm = (DefaultTableModel) jt.getModel();
						dtm.removeRow(row);
						listMaps.remove(row);
						putIn_Out();
					}
				}
			} else {

				if (listNode != null && listNode.size() > 0) {
					for (int i = 0; i < listNode.size(); i++) {
						if (label.getId() == ((MiddleJlabel) listNode.get(i)).getId()) {
							deleteForeach(label);
							listNode.remove(i);
							drawNode();
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * For a foreach parent, clears the foreach marks on the target subtree of its first outgoing
	 * link and on the label itself.
	 */
	private void deleteForeach(MiddleJlabel label) {
		boolean leftFlag = false;
		if(label.isForEach()&&label.isForeachParent())
  		{
			for (int j = 0; j < mapList.size(); j++) {
				if (leftFlag)
					break;
				LinkNode sn = (LinkNode) mapList.get(j);
				if (sn.isTree_panel_flag()) {
					if (label.getId() == sn.getSourceNode1().getId()) {
						String pathName = sn.getTargetName();
						String[] s = pathName.split("/");
						String[] nodeName = new String[s.length + 1];
						nodeName[0] = "schema";
						TreeNode srcnode = xsdRootNode;
						for (int m = 0; m < s.length; m++) {
							srcnode = findChildNode(srcnode, s[m]);
						}
						label.setForEach(false);
						label.setIsForeachParentt(false);
						setForEachTreeNode(false, (DefaultMutableTreeNode) srcnode,"");
						setForEachParent(false,(DefaultMutableTreeNode) srcnode);
						leftFlag = true;
					}
				}
			}
  		}
	}

	public String getPathName(DefaultMutableTreeNode sourceNode) {
		String name = "";
		DataPack dp = (DataPack) sourceNode.getUserObject();
		name = name + "/" + dp.getName();
		DefaultMutableTreeNode pnode = (DefaultMutableTreeNode) sourceNode.getParent();
		while (pnode != null) {
			DataPack dp1 = (DataPack) pnode.getUserObject();
			name = "/" + dp1.getName() + name;
			pnode = (DefaultMutableTreeNode) pnode.getParent();
		}
		name = name.substring(1);
		int start = name.indexOf("/");
		name = name.substring(start + 1);
		return name;
	}

	/**
	 * Manual expression entry for the current middle node. It needs an outgoing link, collects the
	 * rewritten source paths of all incoming links for the dialog, and refuses a second row for
	 * the same id. A non-blank dialog result becomes row {id, config, target} and is shown as a
	 * tooltip and in the table.
	 */
	public void setExpress() {
		String pathName = null;
		boolean leftFlag = true;
		boolean rightFlag = false;
		if (label != null) {
			if (mapList != null && mapList.size() != 0) {
				if (listOutParams == null) {
					listOutParams = new ArrayList();
				}
				if (listOutParams.size() > 0) {
					listOutParams.clear();
				}
				for (int i = 0; i < mapList.size(); i++) {
					LinkNode sn = (LinkNode) mapList.get(i);
					if (sn.isTree_panel_flag()) {
						if (label.getId() == sn.getSourceNode1().getId()) {
							pathName = sn.getTargetName();
							// Rewrites a tree path: drops the service segment, takes the next
							// segment as header, and cuts the header's last character when it ends
							// in a digit 1 to 9. For example, "S/body2/x" becomes "/body/x", which
							// undoes the bare-digit suffix that reload adds to repeated labels.
							int position = pathName.indexOf("/");
							if (position >= 0) {
								pathName = pathName.substring(position + 1);
							}
							position = pathName.indexOf("/");
							String header = pathName.substring(0, position);
							if (auto(header)) {
								header = pathName.substring(0, position - 1);
							}
							if (position >= 0) {
								pathName = pathName.substring(position + 1);
							}
							pathName = "/" + header + "/" + pathName;
							rightFlag = true;
						}
					} else {
						if (!sn.isTree_panel_flag()) {
							if (label.getId() == sn.getTargetNode1().getId()) {
								if (sn.getSourceName() == null || sn.getSourceName().equals("")) {
									// 源路径为空时跳过
								} else {
									String name = sn.getSourceName();
									int position = name.indexOf("/");
									if (position >= 0) {
										name = name.substring(position + 1);
									}
									position = name.indexOf("/");
									String header = name.substring(0, position);
									if (auto(header)) {
										header = name.substring(0, position - 1);
									}
									if (position >= 0) {
										name = name.substring(position + 1);
									}
									name = "/" + header + "/" + name;
									listOutParams.add(name);
								}
							}
						}
					}
				}

				if (!rightFlag) {
					JOptionPane.showMessageDialog(MappingFrame.mf, "没有建立映射关系，请建立好映射关系后再进行设置");
					MappingFrame.mf.requestFocus();
					return;
				}
			} else {
				JOptionPane.showMessageDialog(MappingFrame.mf, "没有建立映射关系，请建立好映射关系后再进行设置");
				MappingFrame.mf.requestFocus();
				return;
			}
			if (listMaps != null && listMaps.size() > 0) {
				for (int i = 0; i < listMaps.size(); i++) {
					String[] map = (String[]) listMaps.get(i);
					if (map[0].equals(new Integer(label.getId()).toString())) {
						JOptionPane.showMessageDialog(MappingFrame.mf, "已经建立了映射关系，不允许重复建立表达式");
						MappingFrame.mf.requestFocus();
						return;
					}
				}
			}
			// The dialog's own target, not pathName, becomes the row's target, because pathName is
			// overwritten with getOutConfig below.
			DMConfigDlg edit = new DMConfigDlg(listOutParams, listPDVars, null, pathName);
			edit.setVisible(true);

			String config = edit.getConfig();
			pathName = edit.getOutConfig();
			String id = new Integer(label.getId()).toString();
			if (config != null && config.trim().length() > 0) {
				if (listMaps == null) {
					listMaps = new ArrayList();
				}
				JComponent com1;
				String paramIn=pathName;
					String[] mapInOut = new String[] { id, config, paramIn.trim() };
					listMaps.add(mapInOut);
					putIn_Out();
				label.getComponents();
				if (label != null && label.getComponentCount() >= 0) {
					for (int i = 0; i < label.getComponentCount(); i++) {
						com1 = (JComponent) label.getComponent(i);
						com1.setToolTipText(config+ "="+paramIn.trim());
					}
				}
				updateTbService(listMaps);
			}
		} else {
			JOptionPane.showMessageDialog(MappingFrame.mf, "请在 Schema 树形目录中选择需要取消映射的节点！");
			MappingFrame.mf.requestFocus();
		}
	}

	/**
	 * 中间节点两端都已连线时自动生成映射表达式
	 */
	private void initExpress() {
		// Runs after each drop on the target tree. When the current middle node has both an
		// outgoing link and at least one incoming link, it stores a row whose expression is the
		// first rewritten source path and whose target is the rewritten target path. It also
		// updates the tooltips and the table.
		String pathName = null;
		boolean leftFlag = false;
		boolean rightFlag = false;
		if (label != null) {
			if (listOutParams == null) {
				listOutParams = new ArrayList();
			}
			if (listOutParams.size() > 0) {
				listOutParams.clear();
			}
			for (int i = 0; i < mapList.size(); i++) {
				LinkNode sn = (LinkNode) mapList.get(i);
				if (sn.isTree_panel_flag()) {
					if (label.getId() == sn.getSourceNode1().getId()) {
						pathName = sn.getTargetName();
						int position = pathName.indexOf("/");
						if (position >= 0) {
							pathName = pathName.substring(position + 1);
						}
						position = pathName.indexOf("/");
						String header = pathName.substring(0, position);
						if (auto(header)) {
							header = pathName.substring(0, position - 1);
						}
						if (position >= 0) {
							pathName = pathName.substring(position + 1);
						}
						pathName = "/" + header + "/" + pathName;
						rightFlag = true;
					}
				} else {
					if (!sn.isTree_panel_flag()) {
						if (label.getId() == sn.getTargetNode1().getId()) {
							String name = sn.getSourceName();
							int position = name.indexOf("/");
							if (position >= 0) {
								name = name.substring(position + 1);
							}
							position = name.indexOf("/");
							String header = name.substring(0, position);
							if (auto(header)) {
								header = name.substring(0, position - 1);
							}
							if (position >= 0) {
								name = name.substring(position + 1);
							}
							name = "/" + header + "/" + name;
							listOutParams.add(name);
							leftFlag = true;
						}
					}
				}
			}

			// No row is produced until both sides are linked. A node with only one side linked is
			// left for a later drop or for setExpress.
			if ((leftFlag == true) && (rightFlag == true)) {
				if (listOutParams != null && listOutParams.size() > 0) {
					if (listMaps == null) {
						listMaps = new ArrayList();
					}
					String express = (String) listOutParams.get(0);
					String id = new Integer(label.getId()).toString();
					JComponent com1;
					String paramIn=pathName;
					String[] mapInOut = new String[] { id, express, paramIn.trim() };
					listMaps.add(mapInOut);
					
					putIn_Out();
					label.getComponents();
						
					if (label != null && label.getComponentCount() >= 0) {
						for (int i = 0; i < label.getComponentCount(); i++) {
							com1 = (JComponent) label.getComponent(i);
							com1.setToolTipText(express + "=" + paramIn.trim());
						}
					}
					updateTbService(listMaps);
				}
			}
		} else {
			JOptionPane.showMessageDialog(MappingFrame.mf, "请在 Schema 树形目录中选择需要取消映射的节点！");
			MappingFrame.mf.requestFocus();
		}
	}

	/**
	 * True when the text ends in a digit 1 to 9. "body3" gives true and "body0" gives false.
	 */
	private boolean auto(String param) {
		if (param.endsWith("1")) {
			return true;
		}
		if (param.endsWith("2")) {
			return true;
		}
		if (param.endsWith("3")) {
			return true;
		}
		if (param.endsWith("2")) {
			return true;
		}
		if (param.endsWith("4")) {
			return true;
		}
		if (param.endsWith("5")) {
			return true;
		}
		if (param.endsWith("6")) {
			return true;
		}
		if (param.endsWith("7")) {
			return true;
		}
		if (param.endsWith("8")) {
			return true;
		}
		if (param.endsWith("9")) {
			return true;
		}
		return false;
	}

	private int findIndex(String name) {
		return 0;
	}

	/**
	 * Returns the first link whose source tree path equals srcNode's path or whose target tree
	 * path equals tagNode's path, or null.
	 */
	private LinkNode findLinkNode(TreeNode srcNode, TreeNode tagNode) {
		for (int i = 0; i < mapList.size(); i++) {
			LinkNode sn = (LinkNode) mapList.get(i);
			TreePath ssp = this.getPathByTreeNode(sn.getSourceNode());
			TreePath stp = this.getPathByTreeNode(sn.getTargetNode());
			TreePath tsp = null;
			if (srcNode != null) {
				tsp = this.getPathByTreeNode(srcNode);
			}
			TreePath ttp = null;
			if (tagNode != null) {
				ttp = this.getPathByTreeNode(tagNode);
			}
			if (ssp.equals(tsp) || stp.equals(ttp)) {
				return sn;
			}
		}
		return null;
	}

	public DefaultMutableTreeNode getCurrentNode(MyTree tree) {
		DefaultMutableTreeNode node = (DefaultMutableTreeNode) tree.getLastSelectedPathComponent();
		return node;
	}

	/**
	 * Reopens the dialog for the current node's existing row, with its expression and target
	 * preset, and replaces the row in place when the dialog returns non-null. An empty config is
	 * accepted here. label must be set, because its id is read first.
	 */
	public void modify() {
		int row = 0;
		boolean flag = false;
		String id = new Integer(label.getId()).toString();

		if (listMaps == null || listMaps.size() == 0) {
			JOptionPane.showMessageDialog(MappingFrame.mf, "没有建立映射关系表达式，请建立好映射关系后再进行设置");
			MappingFrame.mf.requestFocus();
			return;
		}

		for (int i = 0; i < listMaps.size(); i++) {
			String[] map = (String[]) listMaps.get(i);
			if (map[0].equals(id)) {
				row = i;
				flag = true;
				break;
			}
		}
		if (!flag) {
			JOptionPane.showMessageDialog(MappingFrame.mf, "没有建立映射关系表达式，请建立好映射关系后再进行设置");
			MappingFrame.mf.requestFocus();
			return;
		}
		if (listOutParams == null) {
			listOutParams = new ArrayList();
		}
		if (listOutParams.size() > 0) {
			listOutParams.clear();
		}
		for (int i = 0; i < mapList.size(); i++) {
			LinkNode sn = (LinkNode) mapList.get(i);
			if (!sn.isTree_panel_flag()) {
				if (label.getId() == sn.getTargetNode1().getId()) {
					String name = sn.getSourceName();
					int position = name.indexOf("/");
					if (position >= 0) {
						name = name.substring(position + 1);
					}
					position = name.indexOf("/");
					String header = name.substring(0, position);
					if (auto(header)) {
						header = name.substring(0, position - 1);
					}
					if (position >= 0) {
						name = name.substring(position + 1);
					}
					name = "/" + header + "/" + name;
					listOutParams.add(name);
				}
			}
		}
		String[] map = (String[]) listMaps.get(row);
		DMConfigDlg edit = new DMConfigDlg(listOutParams, listPDVars, map[1], map[2]);
		edit.setVisible(true);
		String config = edit.getConfig();
		String pathName = edit.getOutConfig();
		if (config != null) {
			String[] mapInOut = new String[] { id, config, pathName };
			listMaps.set(row, mapInOut);
			putIn_Out();
			updateTbService(listMaps);
		}
	}

	/**
	 * Reverse lookup: returns the middle node id of the first row whose expression equals
	 * paramName, or "" when there is none.
	 */
	public String findValueInMap(String paramName) {
		if (listMaps != null && listMaps.size() > 0) {
			int size = listMaps.size();
			String[] mapInOut = null;
			for (int i = 0; i < size; i++) {
				mapInOut = (String[]) listMaps.get(i);
				if (mapInOut[1].equals(paramName))
					return mapInOut[0];
			}
		}
		return "";
	}

	/**
	 * 中间映射节点上的鼠标响应
	 * 
	 * @param e
	 */
	public void mouse_mouseReleased0(MouseEvent e) {
		// A double left-click opens the schema menu. A single click selects the table row of the
		// current node; label was set on press by mouse_MousePressed. A popup trigger also opens
		// the menu. isDraging is reset on every release.
		isDraging = false;
		if (e.getClickCount() == 2) {
			if (SwingUtilities.isLeftMouseButton(e)) {
				if (e.getSource() instanceof MiddleJlabel) {
					JLabel jl = (JLabel) e.getSource();
					jl.setCursor(new Cursor(Cursor.HAND_CURSOR));
					label = (MiddleJlabel) jl.getParent();
				}

				mappedPanel.getSchemaPopupMenu().show(e.getComponent(), e.getX(), e.getY());
			}
		}
		if (e.getClickCount() == 1) {
			if (e.getSource() instanceof MiddleJlabel) {
				JLabel source = (JLabel) e.getSource();
			}
			int row = 0;
			if (label == null) {
				return;
			}
			String id = new Integer(label.getId()).toString();
			if (listMaps != null && listMaps.size() != 0) {
				for (int i = 0; i < listMaps.size(); i++) {
					String[] map = (String[]) listMaps.get(i);
					if (map[0].equals(id)) {
						row = i;
						// The table can be shorter than listMaps, for example while it is being
						// rebuilt, so the selection is only made when the row exists.
						if (mappedPanel.getTbMap().getRowCount() >= i + 1) {
							mappedPanel.getTbMap().setRowSelectionInterval(row, row);
						}
						break;
					}
				}
			}
		}
		if (e.isPopupTrigger()) {
			if (e.getSource() instanceof MiddleJlabel) {
				JLabel jl = (JLabel) e.getSource();
				label = (MiddleJlabel) jl.getParent();
			}
			mappedPanel.getSchemaPopupMenu().show(e.getComponent(), e.getX(), e.getY());
		}

		mappedPanel.repaint();
	}

	/**
	 * 画布上的面板鼠标响应
	 * 
	 * @param e
	 */
	private int positionX;
	/**
	 * Position of the last canvas popup; setMap places a new middle node there.
	 */
	private int positionY;

	/**
	 * Records where the canvas popup opened, so that a node added from its menu appears at that
	 * point.
	 */
	public void mouse_MouseReleased(MouseEvent e) {
		if (e.getClickCount() == 2) {
			if (SwingUtilities.isLeftMouseButton(e)) {

			}
		}
		if (e.isPopupTrigger()) {
			if (e.getSource() instanceof MiddleJlabel) {
				JLabel jl = (JLabel) e.getSource();
				label = (MiddleJlabel) jl.getParent();
			}
			positionX = e.getX();
			positionY = e.getY();
			mappedPanel.getSetMappingMenu().show(e.getComponent(), e.getX(), e.getY());
		}
	}

	public void setMap(MouseEvent e) {
		// Creates a middle node at the popup position, shifted by half its width on both axes and
		// kept at 0 or more. It has two grid rows: a title label that moves the node and opens
		// menus, and a DragButton that both starts drags and accepts drops through MapDropAction.
		final MiddleJlabel jl = new MiddleJlabel();
		jl.setId(id++);
		
		int locX=positionX-jl.getWidth()/2;
		int locY=positionY-jl.getWidth()/2;
		if(locX<0)
		{
			locX=0;
		}
		if(locY<0)
		{
			locY=0;
		}
		jl.setx(locX);
		jl.sety(locY);
		jl.setLocation(locX, locY);
		if (listNode == null) {
			listNode = new ArrayList();
		}
		LineBorder line = new LineBorder(Color.blue, 2, true);
		jl.setBorder(line);
		JLabel label = new JLabel();
		label.setBackground(Color.yellow);
		label.setOpaque(true);
		label.setText("映射" + jl.getId());
		Cursor cur = label.getCursor();
		jl.setLayout(new GridLayout(2, 0));
		jl.add(label);
		DragButton label1 = new DragButton();
		label1.setText("连线区");
		jl.add(label1);
		jl.setSize(55, 30);
		label1.setDragSource(DragSource.getDefaultDragSource());
		label1.getDragSource().createDefaultDragGestureRecognizer(label1, DnDConstants.ACTION_COPY_OR_MOVE, label1);
		// The drop target covers the whole middle node, but events go to the connection button as
		// listener, so drop() sees a DragButton.
		label1.setDropTarget(new DropTarget(jl, DnDConstants.ACTION_COPY_OR_MOVE, label1));
		label1.setDropAction(this.new MapDropAction());
		jl.setVisible(true);
		label.addMouseListener(new java.awt.event.MouseAdapter() {
			public void mouseReleased(MouseEvent e) {
				mouse_mouseReleased0(e);
			}

			public void mousePressed(MouseEvent e) {
				mouse_MousePressed(e);
			}
		});
		label.addMouseMotionListener(new java.awt.event.MouseMotionAdapter() {
			public void mouseDragged(MouseEvent e) {
				mouseMotion_MouseDragged(e);
			}
		});
		
		mappedPanel.getMiddlePanel().add(jl, Boolean.valueOf(true));
		// The node must be in listNode as well as on the panel; drawNode rebuilds the panel only
		// from listNode.
		listNode.add(jl);
		mappedPanel.repaint();
		mappedPanel.setSetMapFlag(false);
		mappedPanel.repaint();
	}
	
	/**
	 * Marks the current node as a foreach parent, using its outgoing link.
	 */
	public void setForEachMap(MouseEvent e)
	{
		if (label != null) {
			setChildForeach(label.getId(),label);
		}
	}
	/**
	 * Finds the first outgoing link of middle node number and marks the label as a foreach parent
	 * with an orange title. The linked target node and its whole subtree get the foreach flag,
	 * with that node's absolute name as parent name, and the node itself is flagged as the parent.
	 * Without an outgoing link, nothing changes.
	 */
	private void setChildForeach(int number,MiddleJlabel label){
		String pathName = null;
		boolean leftFlag = false;
		boolean rightFlag = false;
			for (int i = 0; i < mapList.size(); i++) {
				if (leftFlag)
					break;
				LinkNode sn = (LinkNode) mapList.get(i);
				if (sn.isTree_panel_flag()) {
					if (number == sn.getSourceNode1().getId()) {
						pathName = sn.getTargetName();
						String[] s = pathName.split("/");
						String[] nodeName = new String[s.length + 1];
						TreeNode srcnode = xsdRootNode;
						for (int j = 0; j < s.length; j++) {
							srcnode = findChildNode(srcnode, s[j]);
						}
						label.setForEach(true);
						label.setIsForeachParentt(true);
						if(label.getComponentCount()>0&&label.getComponent(0)!=null&&label.getComponent(0) instanceof JLabel)
						{
							JLabel jlabel=(JLabel)label.getComponent(0);
							jlabel.setBackground(Color.ORANGE);
						}
						DataPack data = (DataPack) ((DefaultMutableTreeNode) srcnode).getUserObject();
						setForEachTreeNode(true, (DefaultMutableTreeNode) srcnode,data.getAbsolutename());
						setForEachParent(true,(DefaultMutableTreeNode) srcnode);
						leftFlag = true;
						break;
					}					
				}
		 }
	}
	/**
	 * Reverse of setChildForeach for the current node: it clears the flags on the target subtree
	 * and turns the title back to yellow.
	 */
	public void cancelForEacheMap(MouseEvent e) {
		String pathName = null;
		boolean leftFlag = false;
		boolean rightFlag = false;
		if (label != null) {

			for (int i = 0; i < mapList.size(); i++) {
				if (leftFlag)
					break;
				LinkNode sn = (LinkNode) mapList.get(i);
				if (sn.isTree_panel_flag()) {
					if (label.getId() == sn.getSourceNode1().getId()) {
						pathName = sn.getTargetName();
						String[] s = pathName.split("/");
						String[] nodeName = new String[s.length + 1];
						nodeName[0] = "schema";
						TreeNode srcnode = xsdRootNode;
						for (int j = 0; j < s.length; j++) {
							srcnode = findChildNode(srcnode, s[j]);
						}
						label.setForEach(false);
						label.setIsForeachParentt(false);
						if(label.getComponentCount()>0&&label.getComponent(0)!=null&&label.getComponent(0) instanceof JLabel)
						{
							JLabel jlabel=(JLabel)label.getComponent(0);
							jlabel.setBackground(Color.YELLOW);
						}
						setForEachTreeNode(false, (DefaultMutableTreeNode) srcnode,"");
						setForEachParent(false,(DefaultMutableTreeNode) srcnode);
						leftFlag = true;
					}
				}
			}

		}
	}

	/**
	 * Rebuilds the components of every middle node from scratch, because removeAll drops the
	 * previous title, button, listeners and drop target. It restores the orange colour of foreach
	 * parents and the tooltip from the node's listMaps row.
	 */
	public void drawNode() {

		
		if (listNode == null || listNode.size() == 0) {
			mappedPanel.getMiddlePanel().removeAll();
			mappedPanel.getMiddlePanel().repaint();
		} else {

			mappedPanel.getMiddlePanel().removeAll();
			for (int i = 0; i < listNode.size(); i++) {
				MiddleJlabel jl = (MiddleJlabel) listNode.get(i);
				jl.removeAll();
				jl.setVisible(true);
				LineBorder line = new LineBorder(Color.blue, 2, true);
				jl.setBorder(line);
				JLabel label = new JLabel();
				label.setBackground(Color.yellow);
				if(jl.isForeachParent())
				{
					label.setBackground(Color.ORANGE);
				}
				label.setOpaque(true);
				label.setText("映射" + jl.getId());
				label.setVisible(true);
				jl.setLayout(new GridLayout(2, 0));
				jl.add(label);
				DragButton label1 = new DragButton();
				label1.setText("连线区");
				label1.setVisible(true);
				jl.add(label1);
				jl.setSize(55, 30);
				label1.setDragSource(DragSource.getDefaultDragSource());
				label1.getDragSource().createDefaultDragGestureRecognizer(label1, DnDConstants.ACTION_COPY_OR_MOVE, label1);
				label1.setDropTarget(new DropTarget(jl, DnDConstants.ACTION_COPY_OR_MOVE, label1));
				label1.setDropAction(this.new MapDropAction());
				jl.setVisible(true);

				if (listMaps != null && listMaps.size() > 0) {
					for (int k = 0; k < listMaps.size(); k++) {
						String[] map = (String[]) listMaps.get(k);
						if (map[0].equals(new Integer(jl.getId()).toString())) {

							label.setToolTipText(map[1] + "=" + map[2]);
							label1.setToolTipText(map[1] + "=" + map[2]);
							break;
						}
					}
				}

				label.addMouseListener(new java.awt.event.MouseAdapter() {
					public void mouseReleased(MouseEvent e) {
						mouse_mouseReleased0(e);
					}

					public void mousePressed(MouseEvent e) {
						mouse_MousePressed(e);
					}
				});
				label.addMouseMotionListener(new java.awt.event.MouseMotionAdapter() {
					public void mouseDragged(MouseEvent e) {
						mouseMotion_MouseDragged(e);
					}
				});
				mappedPanel.getMiddlePanel().add(jl, Boolean.valueOf(true));

			}
			mappedPanel.getMiddlePanel().repaint();
			mappedPanel.repaint();
		}
	}

	/**
	 * Makes the pressed title's middle node current and records the grab offset used by dragging.
	 */
	public void mouse_MousePressed(MouseEvent e) {
		JLabel jl = (JLabel) e.getSource();
		label = (MiddleJlabel) jl.getParent();	//添加对JLabel的支持
		pressX = e.getX();
		pressY = e.getY();
	}

	/**
	 * Moves the current node by the mouse delta from the press point, kept inside the parent
	 * panel. With the node at (100,50), a press at (10,5) and the mouse at (30,5), the node moves
	 * to (120,50). setx and sety keep the stored position in step with the real location.
	 */
	public void mouseMotion_MouseDragged(MouseEvent e) {
		isDraging = true;
		JLabel jl = (JLabel) e.getSource();
		int nMouse_x = e.getX();
		int nMouse_y = e.getY();
		int nPosX = label.getLocation().x;
		int nPosY = label.getLocation().y;
		int x=nPosX + nMouse_x - pressX;
		int y=nPosY + nMouse_y - pressY;
		if(x<0)
		{
			x=0;
		}
		if(y<0)
		{
			y=0;
		}
		if(x+label.getWidth()>=label.getParent().getWidth())
		{
			x=label.getParent().getWidth()-label.getWidth();
		}
		if(y+label.getHeight()>=label.getParent().getHeight())
		{
			y=label.getParent().getHeight()-label.getHeight();
		}
		label.setx(x);
		label.sety(y);
		label.setLocation(x, y);
		
		// Puts the same label object back into listNode at its own index.
		for (int i = 0; i < listNode.size(); i++) {
			
			if (label.getId() == ((MiddleJlabel) listNode.get(i)).getId()) {
				listNode.set(i, label);
				break;
			}
		}
		mappedPanel.repaint();
	}

	/**
	 * Stores the current source and target service selections under the node id, in that order.
	 */
	public void saveTran() {
		List list=new ArrayList();
		list.add(recordService);
		list.add(rightService);
		ProcessDefinition.getInstance().createXmlMapping("" + nodeDM.getId(), list);
	}
	
	/**
	 * Returns the supplier's mapping service list, or an empty list when the supplier throws.
	 */
	private List getAllServiceId()
	{
		List list=new ArrayList();
		IDataSupplier supplier = MappingFrame.mf.getDsImp();
		try {
			list=supplier.getAllMappingService();
		} catch (EsbException e) {
			e.printStackTrace();
		}
		return list;
	}
	/**
	 * Checks every node id stored in "xml_map" and compares the first comma-separated part of its
	 * stored expression with id. A match on a node other than nodeDM shows a message and returns
	 * false.
	 */
	private boolean dirtyDeal(String id)					//判断id不重复
	{
		ProcessDefinition pd=ProcessDefinition.getInstance();
		Map m_pdHashMap = ProcessDefinition.getInstance().getM_pdHashMap();
		HashMap listXmlMapping=null;
		if (m_pdHashMap != null && m_pdHashMap.containsKey("xml_map")) {
			listXmlMapping = (HashMap) m_pdHashMap.get("xml_map");
		}
		if (listXmlMapping != null) {
			Iterator it = (listXmlMapping.keySet()).iterator();
			while(it.hasNext())
			{
				String id2=(String)it.next();
				ExpressionInfo dmExpress = pd.getConTaskExpr("" + id2);
				if(dmExpress==null)
				{
					continue;
				}
				String dmConfig=dmExpress.getExpr();
				String[] splitConfig=dmConfig.split(",");
				String ServiceId=splitConfig[0];
				
				if(ServiceId.equals(id))
				{
					if(!id2.equals(""+nodeDM.getId()))
					{
						JOptionPane.showMessageDialog(MappingFrame.mf, "serviceID已经存在，请另取名字");
						MappingFrame.mf.requestFocus();

						return false;
					}
				}
				
			}
		}
		
		return true;
	}

	/**
	 * 把映射信息保存到流程定义中
	 * 
	 * @return
	 */
	public boolean setGUIDataToServer() {
		// An empty config, or one of the service id, type and style alone (getConfig without
		// expressions), counts as "nothing mapped": the stored mapping for this node is deleted and
		// this reports success.
		if (mappedPanel.getConfig() == null || mappedPanel.getConfig().trim().equals("")
				|| mappedPanel.getConfig().trim().equals(mappedPanel.getJt().getText().trim() + "##" + DynamicPropertyPanel.type + "##" + DynamicPropertyPanel.style)) {
			// Clears every entry of the shared process definition map, not only "mapping", before
			// deleting this node's mapping info.
			Map m_pdHashMap = ProcessDefinition.getInstance().getM_pdHashMap();

			if (m_pdHashMap.containsKey("mapping")) {
				m_pdHashMap.clear();
			}
			ProcessDefinition.getInstance().deleteMappingInfo("" + nodeDM.getId());
			return true;
		}

		// After the empty case, a blank service id prompts the user once. If it is still blank,
		// this returns true and nothing is saved; a duplicate id returns false. Otherwise the
		// expression is replaced, the selections, nodes and links are stored, the old XSLT entries
		// of this node are deleted, and the XSLT documents are regenerated. The deletion must come
		// first, so entries keyed by an earlier service id do not survive.
		String serviceId = mappedPanel.getJt().getText().trim();
		MappingFrame.mf.setMappingName(serviceId);
		if (mappedPanel.getJt().getText().trim() == null || mappedPanel.getJt().getText().trim().equals("")) {
			serviceId = JOptionPane.showInputDialog(mappedPanel, "serviceId不为空,否则将不会保存映射信息");
			mappedPanel.requestFocus();
			if (serviceId != null) {
				mappedPanel.getJt().setText(serviceId.trim());
				MappingFrame.mf.setMappingName(serviceId.trim());
			}

		}

		if (serviceId == null || serviceId.trim().equals("")) {
			return true;
		}
		if(!dirtyDeal(serviceId))									//判断serviceID
		{
			return false;
		}
		ProcessDefinition.getInstance().deleteConTaskExpr("" + nodeDM.getId());

		ProcessDefinition.getInstance().setConTaskExpr("" + nodeDM.getId(), getExpressInfo());

		saveTran();
		ObjectContainer obj = new ObjectContainer(getListNode(), getMapList());
		ProcessDefinition.getInstance().setMapping(nodeDM.getId(), obj);
		deleteMappingInfo("" + nodeDM.getId());
		dealMappingInfo();
		return true;
	}

	private String getExpressInfo() {
		StringBuffer sbConfig = new StringBuffer();
		sbConfig.append(mappedPanel.getJt().getText().trim() + "##" + jp.type + "##" + jp.style + "##");
		String express = "";
		for (int i = 0; i < listMaps.size(); i++) {
			String[] mapInOut = (String[]) listMaps.get(i);
			express = mapInOut[1] + "@@@" + mapInOut[2];
			sbConfig.append(express.toString() + "##");
		}
		String strConfig = express;
		strConfig = sbConfig.toString();
		if (sbConfig.length() > 1) {
			strConfig = strConfig.substring(0, strConfig.length() - 2);
		}
		return strConfig;
	}
	
	/**
	 * Formatted XML of every generated document, appended on each run and never reset here.
	 */
	private String mappingText="";
	public String getMappingText() {
		return mappingText;
	}

	public void setMappingText(String mappingText) {
		this.mappingText = mappingText;
	}

	/**
	 * Builds the XSLT documents. creatMapList groups the rows of inList or outList by source
	 * service into inMapInfo or outMapInfo, createForEach regroups rows under foreach parents, and
	 * generateMappingInfo builds one document per group. Each document is stored under
	 * "nodeId@serviceText@inOrOutValue@group". A side is written only when inMap or outMap holds
	 * its key.
	 */
	public void dealMappingInfo()
	{
		String express=mappedPanel.getJt().getText();
		// The four maps are shared working state, so they are emptied before each run.
		inMapInfo.clear();
		outMapInfo.clear();
		inExpressMap.clear();
		outExpressMap.clear();
		if(!(inList==null||inList.size()==0))						//对mapList进行生成映射关系的转换数据
		{
			creatMapList(inList);							//把inList进行处理
			createForEach(inMapInfo);						//把foreach类型的数据做处理
			if(!inMapInfo.isEmpty())
			{
				generateMappingInfo(inMapInfo);
			}
			if(!inExpressMap.isEmpty()&&inMap.containsKey("in"))
			{
				Iterator ito=inExpressMap.keySet().iterator();
				while(ito.hasNext())
				{
					String serviceName=(String) ito.next();
					ProcessDefinition.getInstance().setMappingXslt(
							""+ nodeDM.getId() +"@"+express+"@"+(String)inMap.get("in")+"@"+serviceName, (String) inExpressMap.get(serviceName));
					try {
							mappingText=mappingText+format((String) inExpressMap.get(serviceName))+"\r\n";
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						} catch (DocumentException e) {
							e.printStackTrace();
						}
				}
				
			}
			
		}
		if (!(outList==null||outList.size()==0))						//对mapList进行生成映射关系的转换数据
		{
			creatMapList(outList);							//把outList进行处理
			createForEach(outMapInfo);						//把foreach类型的数据做处理
			if(!outMapInfo.isEmpty())
			{
				generateMappingInfo(outMapInfo);
			}
			if(!outExpressMap.isEmpty()&&outMap.containsKey("out"))
			{
				Iterator ito=outExpressMap.keySet().iterator();
				while(ito.hasNext())
				{
					String serviceName=(String) ito.next();
					ProcessDefinition.getInstance().setMappingXslt(
							""+ nodeDM.getId() +"@"+express+"@"+(String)outMap.get("out")+"@"+serviceName, (String) outExpressMap.get(serviceName));
					try {
						mappingText=mappingText+format((String) outExpressMap.get(serviceName))+"\r\n";
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					} catch (DocumentException e) {
						e.printStackTrace();
					}
				}
				
			}
			
		}
	
	}
	/**
	 * Same pipeline as dealMappingInfo, but builds the documents through generateMappingInfo1 and
	 * generateMapping1.
	 */
	public void dealMappingInfo1()
	{
		String express=mappedPanel.getJt().getText();
		inMapInfo.clear();
		outMapInfo.clear();
		inExpressMap.clear();
		outExpressMap.clear();
		if(!(inList==null||inList.size()==0))						//对mapList进行生成映射关系的转换数据
		{
			creatMapList(inList);							//把inList进行处理
			createForEach(inMapInfo);						//把foreach类型的数据做处理
			if(!inMapInfo.isEmpty())
			{
				generateMappingInfo1(inMapInfo);
			}
			if(!inExpressMap.isEmpty()&&inMap.containsKey("in"))
			{
				Iterator ito=inExpressMap.keySet().iterator();
				while(ito.hasNext())
				{
					String serviceName=(String) ito.next();
					ProcessDefinition.getInstance().setMappingXslt(
							""+ nodeDM.getId() +"@"+express+"@"+(String)inMap.get("in")+"@"+serviceName, (String) inExpressMap.get(serviceName));
					try {
							mappingText=mappingText+format((String) inExpressMap.get(serviceName))+"\r\n";
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						} catch (DocumentException e) {
							e.printStackTrace();
						}
				}
				
			}
			
		}
		if (!(outList==null||outList.size()==0))						//对mapList进行生成映射关系的转换数据
		{
			creatMapList(outList);							//把outList进行处理
			createForEach(outMapInfo);						//把foreach类型的数据做处理
			if(!outMapInfo.isEmpty())
			{
				generateMappingInfo1(outMapInfo);
			}
			if(!outExpressMap.isEmpty()&&outMap.containsKey("out"))
			{
				Iterator ito=outExpressMap.keySet().iterator();
				while(ito.hasNext())
				{
					String serviceName=(String) ito.next();
					ProcessDefinition.getInstance().setMappingXslt(
							""+ nodeDM.getId() +"@"+express+"@"+(String)outMap.get("out")+"@"+serviceName, (String) outExpressMap.get(serviceName));
					try {
						mappingText=mappingText+format((String) outExpressMap.get(serviceName))+"\r\n";
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					} catch (DocumentException e) {
						e.printStackTrace();
					}
				}
				
			}
			
		}
	
	}
	private HashMap inMapInfo=new HashMap();			//用于映射关系中in的分类
	private HashMap outMapInfo=new HashMap();			//用于映射关系中out的分类
	private HashMap inExpressMap=new HashMap();			//key:service value:映射关系in的文件
	private HashMap outExpressMap=new HashMap();			//key:service value:映射关系out的文件
	
	/**
	 * Appends the row to the group of name, creating the group when needed. The HashSet pass
	 * compares String[] by identity, so it only removes the same array object added twice, and it
	 * may change the order of the group.
	 */
	private void creatMapXpath(String name, String[] inOut, HashMap map) {
		if(map.containsKey(name))
		{
			List list=(List)map.get(name);
			list.add(inOut);
			Set set=new HashSet();						//利用set去除重复的映射
			set.addAll(list);
			list.clear();
			list.addAll(set);
		}else
		{
			List list=new ArrayList();
			list.add(inOut);
			map.put(name, list);
		}
	}
	/**
	 * Regroups each service group. Rows whose target node has no foreach flag stay as plain
	 * String[] entries. Flagged rows are collected into one inner list per foreach parent name,
	 * with the parent's own row at index 0. createTransformFile1 relies on that position when it
	 * reads the loop points from element 0.
	 */
	private void createForEach(Map map) {
		String pathName=null;
		Iterator ite=map.keySet().iterator();
		Map father_children=new HashMap();
		List nowSortList=new ArrayList();
		
		while(ite.hasNext())
		{
			String key=(String) ite.next();
			List serviceList=(List)map.get(key);
			//父子关系的foreach
			father_children.clear();
			nowSortList.clear();
			for(int i=0;i<serviceList.size();i++)
			{
				String[] express=(String[]) serviceList.get(i);
				String id=express[0];
					int m=0;
					while(i<mapList.size()) {
						LinkNode sn = (LinkNode) mapList.get(m);
						if (sn.isTree_panel_flag()) {
							if (new Integer(id).intValue() == sn.getSourceNode1().getId()) {
								pathName = sn.getTargetName();
								findForEach(pathName,father_children,express,nowSortList);
								break;
							}
						} 
						m++;
					}
			}
			Iterator iterator=father_children.keySet().iterator();
			while(iterator.hasNext())
			{
				nowSortList.add(father_children.get(iterator.next()));
			}
			map.put(key, nowSortList);
			}
	
	}
	/**
	 * Resolves the row's target node. A flagged child goes to the end of its parent's list, a
	 * flagged parent goes to the front of it, and an unflagged row goes to the plain list.
	 */
	private void findForEach(String pathName,Map map,String[] express,List list){
	
		TreeNode srcnode = xsdRootNode;
		String[] s=pathName.split("/");
		for (int j = 0; j < s.length; j++) {
			srcnode = findChildNode(srcnode, s[j]);
		}
		DataPack data = (DataPack) ((DefaultMutableTreeNode) srcnode).getUserObject();
		if(data.getIsFor()&&!data.getIsForEachParent())
		{
			if(map.containsKey(data.getForEacheParent()))
			{
				List childList=(List) map.get(data.getForEacheParent());
				childList.add(express);
			}else
			{
			List childList=new ArrayList();						//存储工作流中operator的集合
			childList.add(express);
			map.put(data.getForEacheParent(), childList);
			}
		}else if(data.getIsFor()&&data.getIsForEachParent())
		{
			if(map.containsKey(data.getForEacheParent()))
			{
				List childList=(List) map.get(data.getForEacheParent());
				childList.add(0,express);
			}else
			{
				List childList=new ArrayList();
				map.put(data.getForEacheParent(), childList);
				childList.add(0,express);
			}
		}else
		{
			list.add(express);
		}
			
	}
	/**
	 * For each row, takes the source path of the middle node's first incoming link and uses the
	 * first paramMap key that it contains. The slash-free service segment of that key becomes the
	 * group name. For source "S/body/a" the group is "S". Rows without a match go to "diy".
	 */
	private void creatMapList(List list)
	{
		if(!(list==null||list.size()<=0))
		{
			for(int i=0;i<list.size();i++)
			{
				String[] mapInOut=new String[3];
				mapInOut=(String[]) list.get(i);
				Iterator ite=paramMap.keySet().iterator();
				List list1 = new ArrayList();
				while(ite.hasNext())
				{
					String str1=(String)ite.next();
					String name=findList(mapInOut[0]);
					if(name!=null&&(name.contains(str1)))
					{
						list1=(List)paramMap.get(str1);
						break;
					}
				}
				
					if(list1.size()>0)
					{
						String name=(String)list1.get(0);
						name=name.replaceAll("/", "");
						if(list==inList)
						{
							creatMapXpath(name,mapInOut,inMapInfo);	
						}
						if(list==outList)
						{
							creatMapXpath(name,mapInOut,outMapInfo);
						}
					}else
					{
						if(list==inList)
						{
							creatMapXpath("diy",mapInOut,inMapInfo);	
						}
						if(list==outList)
						{
							creatMapXpath("diy",mapInOut,outMapInfo);
						}
					}
				
			}
		}
	}

	/**
	 * Source path of the first incoming link of the middle node with this id, or null.
	 */
	private String findList(String id) {
		for (int i = 0; i < mapList.size(); i++) {
			LinkNode linkNode1 = (LinkNode) mapList.get(i);
			if (!linkNode1.isTree_panel_flag()) {
				String mappId = "" + linkNode1.getTargetNode1().getId();
				if (id.equals(mappId)) {
					String name = linkNode1.getSourceName();
					return name;
				}
			}
		}
		return null;
	}

	/**
	 * Target path of the outgoing link of the middle node with this id, or null.
	 */
	private String findList1(String id) {
		for (int i = 0; i < mapList.size(); i++) {
			LinkNode linkNode1 = (LinkNode) mapList.get(i);
			if (linkNode1.isTree_panel_flag()) {
				String mappId = "" + linkNode1.getSourceNode1().getId();
				if (id.equals(mappId)) {
					String name = linkNode1.getTargetName();
					return name;
				}
			}
		}
		return null;
	}
	
	/**
	 * When other groups exist, the "diy" rows are merged into one of them first. Then one document
	 * is generated per remaining group, for the in side or the out side depending on which map was
	 * passed.
	 */
	private void generateMappingInfo(HashMap map)
	{
		if(!map.isEmpty())
		{
			if(map.containsKey("diy")&&map.size()!=1)
			{
				dealDiyMapping(map);
			}
			Iterator ite=map.keySet().iterator();
			while(ite.hasNext())
			{
				String service=(String)ite.next();
				List list0=(List)map.get(service);
				if(map==inMapInfo)
				{
					generateMapping(service,list0,"in");
				}
				if(map==outMapInfo)
				{
					generateMapping(service,list0,"out");
				}
			}
		}
	}
	
	/**
	 * The map is changed during the key iteration, but the loop breaks right away, so the iterator
	 * is never used after the removal.
	 */
	private void dealDiyMapping(HashMap map) {					//把diy的映射并入第一个其他service的映射中
		List list=(List)map.get("diy");
		Iterator ite=map.keySet().iterator();
		while(ite.hasNext())
		{
			String service=(String)ite.next();
			List list0=(List)map.get(service);
			if(!service.equals("diy"))
			{
				list0.addAll(list);
				map.remove("diy");
				break;
			}
		}
	}

	private void generateMappingInfo1(HashMap map)
	{
		if(!map.isEmpty())
		{
			if(map.containsKey("diy")&&map.size()!=1)
			{
				dealDiyMapping(map);
			}
			Iterator ite=map.keySet().iterator();
			while(ite.hasNext())
			{
				String service=(String)ite.next();
				List list0=(List)map.get(service);
				if(map==inMapInfo)
				{
					generateMapping1(service,list0,"in");
				}
				if(map==outMapInfo)
				{
					generateMapping1(service,list0,"out");
				}
			}
		}
	}
	/**
	 * Builds the same document as generateMapping, row by row, and stores it under serviceId for
	 * the in or out side.
	 */
	private void generateMapping1(String serviceId,List list,String IN_OUT)
	{
		String str="";
		Document document=DocumentHelper.createDocument();
		Element root=document.addElement("sdoMappings","http://com/dc/esb/sdo/sdomapping");
		Element rootElement=root.addElement("sdoMapping");//创建sdoMapping节点
		rootElement.addAttribute("serviceid", serviceId);
		
		if(!(list==null||list.size()<=0))
		{
				/*
				 * List{mapInOut(2个)、list(mapInOut、mapInOut) }
				 */
				for(int i=0;i<list.size();i++)
				{
					if(list.get(i) instanceof String[])                  //说明虽是普通的list数组集合
					{
						this.createTransformFile0(rootElement,list,i);
					}
					else if(list.get(i) instanceof List)
					{
						this.createTransformFile1(rootElement,(List)list.get(i),i);
					}
				}
		}
		root.addAttribute("xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
		str=document.asXML();                                              //创建xml文件，string类型的
		if(IN_OUT.trim().equalsIgnoreCase("in"))
		{
			inExpressMap.put(serviceId, str);
		}else if(IN_OUT.trim().equalsIgnoreCase("out"))
		{
			outExpressMap.put(serviceId, str);
		}
		
	}
	
	/**
	 * Writes one mapping element: sourceXpath holds the expression and targetXpath the target
	 * path, each with index and inout attributes from the paramMap or paramMap1 entry whose id
	 * matches the row. list1 and list2 stay null only when their map is empty; without a matching
	 * id, the last entry visited supplies the attributes. For an empty map the defaults are index
	 * 0 with inout "out" for the source and "in" for the target.
	 */
	private void createTransformFile0(Element rootElement,List list,int i) {
		Element ele = rootElement.addElement("mapping");
		String[] mapInOut=new String[3];
		List list1=null;
		mapInOut=(String[]) list.get(i);
		Iterator ite=paramMap.keySet().iterator();
		while(ite.hasNext())				//按中间节点ID查找源树映射信息
		{
			String str1=(String)ite.next();
			list1=(List)paramMap.get(str1);
			String name0=(String)list1.get(0);
			String name1=(String)list1.get(1);
			String id=(String)list1.get(4);
			if(mapInOut[0].equals(id))
			{
				break;
			}
		}
		if(list1!=null)
		{
			Element src=ele.addElement("sourceXpath");
			src.setText(mapInOut[1]);
			src.addAttribute("index", ""+(String)list1.get(2));
			src.addAttribute("inout", (String)list1.get(3));
		}else
		{
			Element src=ele.addElement("sourceXpath");
			src.setText(mapInOut[1]);
			src.addAttribute("index", "0");
			src.addAttribute("inout", "out");
		}
		List list2=null;
		mapInOut=(String[]) list.get(i);
		Iterator ite1=paramMap1.keySet().iterator();
		while(ite1.hasNext())				//按中间节点ID查找目标树映射信息
		{
			String str1=(String)ite1.next();
			list2=(List)paramMap1.get(str1);
			String name0=(String)list2.get(0);
			String name1=(String)list2.get(1);
			String id=(String)list2.get(4);
			if(mapInOut[0].equals(id))
			{
				break;
			}
		}
		if(list2!=null)
		{
			Element tar=ele.addElement("targetXpath");
			tar.setText(mapInOut[2]);
			tar.addAttribute("index", ""+(String)list2.get(2));
			tar.addAttribute("inout", (String)list2.get(3));
		}else
		{
			Element tar=ele.addElement("targetXpath");
			tar.setText(mapInOut[2]);
			tar.addAttribute("index", "0");
			tar.addAttribute("inout", "in");
		}
	}
	/**
	 * Writes a for-each element. Its sourceLoopPoint and targetLoopPoint come from the parent row
	 * at index 0, and every later row of the group becomes a nested mapping element. The attribute
	 * lookup works as in createTransformFile0.
	 */
	private void createTransformFile1(Element rootElement,List nodeList,int i) {
		Element ele=rootElement.addElement("for-each");
		String[] mapInOut=new String[3];
		List list1=null;
		mapInOut=(String[]) nodeList.get(0);
		Iterator ite=paramMap.keySet().iterator();
		while(ite.hasNext())				//按中间节点ID查找源树映射信息
		{
			String str1=(String)ite.next();
			list1=(List)paramMap.get(str1);
			String name0=(String)list1.get(0);
			String name1=(String)list1.get(1);
			String id=(String)list1.get(4);
			if(mapInOut[0].equals(id))
			{
				break;
			}
		}
		if(list1!=null)
		{
			
			ele.addAttribute("sourceLoopPoint", mapInOut[1]);
			ele.addAttribute("index", ""+(String)list1.get(2));
			ele.addAttribute("inout", (String)list1.get(3));
		}else
		{
			ele.addAttribute("sourceLoopPoint", mapInOut[1]);
			ele.addAttribute("index", "0");
			ele.addAttribute("inout", "out");
		}
		List list2=null;
		mapInOut=(String[]) nodeList.get(0);
		Iterator ite1=paramMap1.keySet().iterator();
		while(ite1.hasNext())				//按中间节点ID查找目标树映射信息
		{
			String str1=(String)ite1.next();
			list2=(List)paramMap1.get(str1);
			String name0=(String)list2.get(0);
			String name1=(String)list2.get(1);
			String id=(String)list2.get(4);
			if(mapInOut[0].equals(id))
			{
				break;
			}
		}
		if(list2!=null)
		{
			ele.addAttribute("targetLoopPoint", mapInOut[2]);
			Element tar=ele.addElement("targetXpath");
		}else
		{
			ele.addAttribute("targetLoopPoint", mapInOut[2]);
		}
		// The parameter i is reused as the loop index, starting at 1 to skip the parent row.
		for(i=1;i<nodeList.size();i++)
		{
			createTransformFile0(ele,nodeList,i);
		}
	}
	/**
	 * The document shape is sdoMappings, in its namespace, holding one sdoMapping with the
	 * serviceid attribute. It contains mapping and for-each children in group order. The xsi
	 * namespace attribute is added to the root after the children.
	 */
	private void generateMapping(String serviceId,List list,String IN_OUT)
	{
		String str="";
		Document document=DocumentHelper.createDocument();
		Element root=document.addElement("sdoMappings","http://com/dc/esb/sdo/sdomapping");
		Element rootElement=root.addElement("sdoMapping");//创建sdoMapping节点
		rootElement.addAttribute("serviceid", serviceId);
		
		if(!(list==null||list.size()<=0))
		{
				/*
				 * List{mapInOut(2个)、list(mapInOut、mapInOut) }
				 */
				for(int i=0;i<list.size();i++)
				{
					if(list.get(i) instanceof String[])                  //说明虽是普通的list数组集合
					{
						this.createTransformFile0(rootElement,list,i);
					}
					else if(list.get(i) instanceof List)
					{
						this.createTransformFile1(rootElement,(List)list.get(i),i);
					}
				}
		}
		root.addAttribute("xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
		str=document.asXML();                                              //创建xml文件，string类型的
		if(IN_OUT.trim().equalsIgnoreCase("in"))
		{
			inExpressMap.put(serviceId, str);
		}else if(IN_OUT.trim().equalsIgnoreCase("out"))
		{
			outExpressMap.put(serviceId, str);
		}
	}
	public List getListNode() {
		return listNode;
	}

	public void setListNode(List listNode) {
		this.listNode = listNode;
	}

	public List getListMaps() {
		return listMaps;
	}

	public List getMapList() {
		return mapList;
	}
	/**
	 * Reads the paramtype property of the second-level node of a source path, so "S/body/x" reads
	 * S/body. It returns "" when the path is shorter or the property is absent.
	 */
	private String selectNumberRoot(String name,List list)							//源树
	{
		String[] indexName = name.split("/");
		String paramType="";
		if(indexName.length>=2)
		{
			TreeNode dbnode = dbRootNode;
			for (int j = 0; j < 2; j++) {
				dbnode = findChildNode(dbnode, indexName[j]);
			}
			DefaultMutableTreeNode srcNode = (DefaultMutableTreeNode) dbnode;
			// 获取关联数据
			DataPack dp = (DataPack) srcNode.getUserObject();
			if (dp.getObject() instanceof IMetadata) {
				IMetadata metadata = (IMetadata) dp.getObject();
				if(metadata.getProperty("paramtype")!=null)
				{
					paramType=metadata.getProperty("paramtype");
				}
			}
		}
		return paramType;
	}
	/**
	 * Target-tree counterpart of selectNumberRoot, resolved under xsdRootNode.
	 */
	private String selectNumberRoot1(String name,List list)							//目标树
	{
		String[] indexName = name.split("/");
		String paramType="";
		if(indexName.length>=2)
		{
			TreeNode dbnode = xsdRootNode;
			for (int j = 0; j < 2; j++) {
				dbnode = findChildNode(dbnode, indexName[j]);
			}
			DefaultMutableTreeNode srcNode = (DefaultMutableTreeNode) dbnode;
			// 获取关联数据
			DataPack dp = (DataPack) srcNode.getUserObject();
			if (dp.getObject() instanceof IMetadata) {
				IMetadata metadata = (IMetadata) dp.getObject();
				if(metadata.getProperty("paramtype")!=null)
				{
					paramType=metadata.getProperty("paramtype");
				}
			}
		}
		return paramType;
	}
	/**
	 * Returns the message to show when the service id field is blank, or null when it has text.
	 */
	public String check() {
		if (mappedPanel.getJt().getText().trim() == null || mappedPanel.getJt().getText().trim().equals("")) {
			return "服务id不能为空";
		} else {
			return null;
		}
	}

	/**
	 * A String answer from the supplier is shown as a message and counts as an existing service. A
	 * Boolean answer is returned as it is, any other answer counts as true, and exceptions count
	 * as false.
	 */
	private boolean isServiceId(String serviceId) {
		IDataSupplier supplier = MappingFrame.mf.getDsImp();
		try {
			Object obj = supplier.isExsitMetadataServiceId(serviceId);
			if (obj instanceof String) {
				String str = (String) obj;
				JOptionPane.showMessageDialog(MappingFrame.mf, str);
				MappingFrame.mf.requestFocus();
				return true;
			} else if (obj instanceof Boolean) {
				Boolean flag = (Boolean) obj;
				return flag.booleanValue();
			}
		} catch (HeadlessException e1) {
			e1.printStackTrace();
			return false;
		} catch (EsbException e1) {
			e1.printStackTrace();
			return false;
		}
		return true;

	}
	public String format(String str) throws UnsupportedEncodingException, IOException, DocumentException {//格式化xml
		// Re-parses the XML and writes it back pretty-printed with a utf-8 declaration; malformed
		// input throws DocumentException.
		SAXReader reader=new SAXReader();
		StringReader in=new StringReader(str);
		Document doc=reader.read(in);
		OutputFormat formater=OutputFormat.createPrettyPrint();
		formater.setEncoding("utf-8"); 
		StringWriter out=new StringWriter();
		XMLWriter writer=new XMLWriter(out,formater);
		writer.write(doc);
		return out.toString();
	}
	/**
	 * 递归展开或折叠所有节点
	 */
	private void expandAll(final JTree tree, final TreePath parent, final boolean expand) {
		// Traverse children
		TreeNode node = (TreeNode) parent.getLastPathComponent();
		// Children are visited before their parent, so on expand the deepest paths open first.
		if (node.getChildCount() >= 0) {
			for (Enumeration e = node.children(); e.hasMoreElements();) {
				TreeNode n = (TreeNode) e.nextElement();
				TreePath path = parent.pathByAddingChild(n);
				expandAll(tree, path, expand);
			}
		}
		// Expansion or collapse must be done bottom-up
		if (expand) {
			tree.expandPath(parent);
		} else {
			tree.collapsePath(parent);
		}
	}
	private void deleteMappingInfo(String id) {
		// Removes every "mappingXslt" entry whose key starts with this id before "@". The iterator
		// is recreated after each removal, so a key-set iterator is never used after the map has
		// changed.
		Map m_pdHashMap = ProcessDefinition.getInstance().getM_pdHashMap();
		if (m_pdHashMap.containsKey("mappingXslt")) {
			Map hash = (Map) m_pdHashMap.get("mappingXslt");
			Iterator ite = hash.keySet().iterator();
			while ((ite != null) && ite.hasNext()) {
				String str = (String) ite.next();
				String[] s = str.split("@");
				if (s.length > 0&&s[0].equals(id)) {
					hash.remove(str);
					ite=hash.keySet().iterator();
				}
			}
		}
	}
	public String getPath() {
		return path;
	}

	/**
	 * Sets the DataPack expand flag on collapse; findExpandNode reads that flag to find the
	 * visible row for hidden targets.
	 */
	public void treeCollapsed(DefaultMutableTreeNode node) {
		DataPack dp = (DataPack) node.getUserObject();
		dp.setExpand(true);
	}

	/**
	 * Clears the flag when the node is expanded again, so lines return to the node's own row.
	 */
	public void treeExpand(DefaultMutableTreeNode node) {
		DataPack dp = (DataPack) node.getUserObject();
		dp.setExpand(false);
	}
}
