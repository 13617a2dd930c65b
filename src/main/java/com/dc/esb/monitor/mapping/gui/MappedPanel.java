/*
 * Swing panel for editing mappings between two trees, a left one and a right one, with a
 * free-layout drawing panel between them. A MappedManager built from both trees, this panel and
 * the property panel does the actual mapping work: mouse events on the middle panel, popup-menu
 * actions and repaints all pass to it. The bottom tab strip holds three tabs: the drawing canvas,
 * a table of configured expressions whose edits are written back into the manager's mapping list,
 * and a read-only text view regenerated by the manager. Tree expansion, selection and scroll
 * changes all trigger a repaint, so that paint can redraw the mapping lines through the manager,
 * but only while the canvas tab is selected. getConfig turns the service id, the
 * DynamicPropertyPanel type and style, and the table's expressions into one "##"-separated string.
 */
package com.dc.esb.monitor.mapping.gui;

import com.dc.esb.monitor.mapping.data_info.ExpressionInfo;
import com.dc.esb.monitor.mapping.data_info.Node;
import com.dc.esb.monitor.mapping.dynamic.DynamicPropertyPanel;
import com.dc.esb.monitor.mapping.server.ProcessDefinition;
import com.dc.esb.monitor.mapping.util.Util;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.ComponentOrientation;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

public class MappedPanel extends JPanel implements TreeSelectionListener,
		TreeExpansionListener, AdjustmentListener, ActionListener {

	/**
	 * Its id is the key getServiceId uses to look up the stored expression in the
	 * ProcessDefinition singleton.
	 */
	private Node nodeDM = null; // 数据模型节点对象
	private JPanel jPanel = null;

	private JToolBar jToolBar = null;

	private JButton setMap = null;

	private JLabel label = new JLabel("请输入服务id");

	private JTextField jt = null;

	/**
	 * Set to true by actionPerformed when the setMap button fires. It is read through isSetMapFlag
	 * and reset only through setSetMapFlag.
	 */
	private boolean setMapFlag = false;

	private JPanel container = new JPanel();
	private JPanel middlePanel = new JPanel();
	private JSplitPane jSplitPane = null;

	// 左侧即数据模型界面
	private JPanel leftPanel = null;
	private JScrollPane dbScrollPane = null;
	private MyTree leftTree = null;

	// 右侧即schema界面
	private JPanel rightPanel = null;
	private JScrollPane xsdScrollPane = null;
	private MyTree rightTree = null;

	// 管理关联关系的管道
	private MappedManager mappedManager;

	private JPopupMenu schemaPopupMenu = null;
	private JMenuItem cancelMapMenuItem = null;
	private JMenuItem expressMenuItem = null;
	private JMenuItem modifyMenuItem = null;

	// 循环映射右键菜单
	private JMenu forEachMenuItem = null;
	private JMenuItem setForEache = null;
	private JMenuItem cancelForeach = null;

	private ProcessDefinition pd = null;

	// 保存映射关联关系信息
	private JPanel southPanel = null;
	private JScrollPane jScrollPane5 = new JScrollPane();
	/**
	 * Its model has the two columns named by tableColumMap. Edits to column 1 are copied back into
	 * the manager's mapping list by the listener installed in getSouthPanle.
	 */
	private JTable tbMap = new JTable();
	
	private JTabbedPane tab = new JTabbedPane(JTabbedPane.BOTTOM);

	private JScrollPane jsCentre = new JScrollPane();

	/**
	 * Column 0 holds a key whose first four characters are dropped to get the mapping id, and
	 * column 1 holds a "left=right" expression.
	 */
	private final String[] tableColumMap = { "映射表达式节点", "映射表达式" };
	
	
	private String serviceId;

	private boolean start_end = false;

	private static MiddleJlabel source;

	private DropAction dropAction;

	private MappingLeftTable mt = null;
	private MappingRightTable mt1;

	private JTabbedPane tab1 = new JTabbedPane();

	/**
	 * True only while tab 0 (the canvas) is selected. paint draws the mapping lines only when it
	 * is true.
	 */
	private boolean stateChangeFlag = true;
	
	// 右键菜单：建立映射
	private JPopupMenu setMappingMenu = null;
	private JMenuItem setMappingItem = null;
	
	/**
	 * Read-only text shown on the "view" tab and refilled each time that tab is selected.
	 */
	private JTextArea jtext=new JTextArea();

    private DynamicPropertyPanel jp = null;
	public MappedPanel() {
		super();
		initialize();
	}

	/**
	 * jt supplies the service id read by getConfig and checked by confirmEvoke. dp is handed to
	 * the MappedManager created in initialize. mt and mt1 are only kept for their getters.
	 */
	public MappedPanel(Node node, MappingLeftTable mt,
			MappingRightTable mt1,JTextField jt, DynamicPropertyPanel dp) {
		super();
		this.nodeDM = node;
		this.mt = mt;
		this.mt1 = mt1;
		this.jt = jt;
		this.jp = dp;
		initialize();
	}

	/**
	 * jt and jp stay null with this constructor, so getConfig and confirmEvoke, which read jt,
	 * need the five-argument constructor.
	 */
	public MappedPanel(Node node, ProcessDefinition pd) {
		super();
		this.nodeDM = node;
		this.pd = pd;
		initialize();
	}

	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == setMap && middlePanel != null) {
			setMapFlag = true;
		}

	}

	private void initialize() {

		// getJPanel must run first because it creates leftTree and rightTree through their lazy
		// getters. The listener registrations below dereference those fields directly and would
		// throw NullPointerException otherwise.
		tab.add("mapping画板", getJPanel());
		this.setLayout(new BorderLayout());
		leftTree.addTreeSelectionListener(this);
		leftTree.addTreeExpansionListener(this);
		rightTree.addTreeSelectionListener(this);
		rightTree.addTreeExpansionListener(this);
		getXsdScrollPane().getHorizontalScrollBar().addAdjustmentListener(this);
		getXsdScrollPane().getVerticalScrollBar().addAdjustmentListener(this);

		getXsdScrollPane().getHorizontalScrollBar().addAdjustmentListener(this);
		getXsdScrollPane().getVerticalScrollBar().addAdjustmentListener(this);
		this.add(tab, BorderLayout.CENTER);
		tab.add("xpath表达式", getSouthPanle());
		JScrollPane jscText=new JScrollPane();
		jscText.getViewport().add(jtext);
		jtext.setEditable(false);
		tab.add("view", jscText);

		// Created only after both trees exist, because the manager is built from them. jp is null
		// here unless the five-argument constructor was used.
		mappedManager = new MappedManager(leftTree, rightTree, this,jp);

		middlePanel.addMouseListener(new MouseAdapter() {
			public void mouseReleased(MouseEvent e) {
				mouse_MouseReleased(e);
			}

			// The popup trigger comes with the press on X11, with the release on Windows.
			public void mousePressed(MouseEvent e) {
				mouse_MouseReleased(e);
			}
		});
		tab.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {

				// Index 0 is the canvas, 1 the xpath table and 2 the text view, matching the order
				// of the tab.add calls above.
				if (tab.getSelectedIndex() == 0) {
					stateChangeFlag = true;
				} else if (tab.getSelectedIndex() == 1) {
					stateChangeFlag = false;

				} else if (tab.getSelectedIndex() == 2) {
                    stateChangeFlag = false;
                    
                    // The text is cleared before dealMappingInfo1 runs, so the view shows only
                    // what that call produces. A null or blank result is shown as an empty area.
                    mappedManager.setMappingText("");
                    mappedManager.dealMappingInfo1();
                    String str="";
					if ( mappedManager.getMappingText()!=null && !mappedManager.getMappingText().trim().equals("")) {
						str = mappedManager.getMappingText();
					}
					jtext.setText(str);
				}

			}

		});
	}

	/**
	 * get mapping_map[0]
	 * 
	 * @return
	 */
	private String getServiceId() {

		 // Returns "" when no expression is stored for the node's id. Otherwise it returns the
		 // first comma-separated field of the expression and also stores it in serviceId, so
		 // "S01,a,b" yields "S01".
		 ExpressionInfo  dmExpress  = ProcessDefinition.getInstance().getConTaskExpr("" + nodeDM.getId());

		if (dmExpress == null) {
			return "";
		}
		String dmConfig = dmExpress.getExpr();
		String[] splitConfig = dmConfig.split(",");
		serviceId = splitConfig[0];
		return serviceId;
	}

	public void mouse_MouseReleased(MouseEvent e) {

		// All popup-trigger and drag handling for the middle panel lives in the manager. This
		// panel only forwards the event.
		mappedManager.mouse_MouseReleased(e);
	}

	/**
	 * create the panel holding the table of configured mappings
	 * 
	 * @return
	 */

	private JPanel getSouthPanle() {
		if (southPanel == null) {
			southPanel = new JPanel();
			TitledBorder border4 = new TitledBorder("已配置映射关系");
			southPanel.setBorder(border4);
			southPanel.setMinimumSize(new Dimension(20, 110));
			southPanel.setPreferredSize(new Dimension(530, 100));
			southPanel.setLayout(new BorderLayout());
			southPanel.add(jScrollPane5, BorderLayout.CENTER);
			jScrollPane5.getViewport().add(tbMap);
			tbMap.getTableHeader().setReorderingAllowed(false);
			DefaultTableModel modelMap = new DefaultTableModel(tableColumMap, 0);
			tbMap.setModel(modelMap);
			
			tbMap.setSelectionBackground(Color.BLUE);

			tbMap.getColumnModel().getColumn(0).setPreferredWidth(50);
			tbMap.getColumnModel().getColumn(1).setPreferredWidth(150);
			tbMap.getModel().addTableModelListener(new TableModelListener() {

				public void tableChanged(TableModelEvent e) {
					// Only edits to column 1 are handled. The row comes from getLastRow, so an
					// edit event that covers several rows handles just the last one.
					int col = e.getColumn();
					int row = e.getLastRow();

					if(col == 1) { // xpath表达式列改变时
						DefaultTableModel defModel = (DefaultTableModel) tbMap
							.getModel();
						String mapKey = (String) defModel.getValueAt(row, 0);
						String mapValue = (String) defModel.getValueAt(row, 1);
						// Drops the first four characters of the key, so a six-character key
						// yields its last two characters as the id compared against val[0].
						String mapId = mapKey.substring(4, mapKey.length());

						if (mappedManager != null) {
							List map = mappedManager.getListMaps();
							// Each list entry is a String[] whose [0] is the mapping id. Only the
							// first entry with a matching id is updated.
							for (int i = 0; i < map.size(); i++) {
								String val[] = (String[]) map.get(i);
								if (val[0].equals(mapId)) {
									// The edited expression must have the form "left=right".
									// "a/b=c/d" stores "a/b" in val[1] and "c/d" in val[2]. A
									// value without "=" leaves the entry as it was.
									String[] splitValue = mapValue.split("=");
									if (splitValue.length > 1) {
										val[1] = splitValue[0];
										val[2] = splitValue[1];
									}
									break;
								}
							}
							return;
						}

					}// endif of if(col
				
				}
			});
		}

		return southPanel;
	}

	/**
	 * Puts the same jPanel instance built by getJPanel into the jsCentre viewport each time it is
	 * called.
	 */
	private JScrollPane getJsCentre() {
		jsCentre.getViewport().add(getJPanel());
		return jsCentre;
	}

	public JPanel getJPanel() {
		// Built once. The container lays out the left tree panel WEST, the scrollable middle panel
		// CENTER and the right tree panel EAST, so the line-drawing area sits between the two
		// trees.
		if (jPanel == null) {
			jPanel = new JPanel();
			jPanel.setLayout(new java.awt.BorderLayout());
			container.setBackground(Color.WHITE);
			jPanel.add(container, BorderLayout.CENTER);
			container.setLayout(new java.awt.BorderLayout());
			container.add(getJPanel1(), java.awt.BorderLayout.WEST);

			JScrollPane js = new JScrollPane();

			js.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
			// This call overrides the previous one, so the horizontal scroll bar of the middle
			// area is never shown.
			js.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
			js.getViewport().add(middlePanel);
			container.add(js, java.awt.BorderLayout.CENTER);
			// The null layout means components added to the middle panel keep whatever bounds they
			// are given instead of being arranged by a layout manager.
			middlePanel.setLayout(null);
			middlePanel.setBackground(new Color(244, 244, 244));

			container.add(getJPanel2(), java.awt.BorderLayout.EAST);
		}
		return jPanel;
	}

	


	public void confirmEvoke(ActionEvent e) {
		// Returns silently when the service id field holds non-blank text. Otherwise it shows an
		// error dialog and gives focus back to MappingFrame.mf. It requires jt to be non-null.
		if (jt.getText().trim() != null && !jt.getText().trim().equals("")) {
			return;
		}
		JOptionPane.showMessageDialog(MappingFrame.mf, "serviceID不能为空");
		MappingFrame.mf.requestFocus();
	}

	public JTextField getJt() {
		return jt;
	}

	

	private JButton getSetMap() {
		if (setMap == null) {
			setMap = new JButton();
			// The panel itself handles the click in actionPerformed, which only raises setMapFlag.
			setMap.addActionListener(this);
			setMap.setBackground(new java.awt.Color(244, 244, 244));
			setMap.setFont(new java.awt.Font("宋体", java.awt.Font.PLAIN, 12));
			setMap.setIcon(Util.getImageIcon("map/newRelation.gif"));
			setMap.setText("建立映射节点");
			setMap.setToolTipText("取消选择节点的映射关系");
		}
		return setMap;
	}

	private JPanel getJPanel1() {
		if (leftPanel == null) {
			leftPanel = new JPanel();
			leftPanel.setBackground(Color.white);
			leftPanel.setLayout(new java.awt.BorderLayout());
			leftPanel.add(getLeftScrollPane(), java.awt.BorderLayout.CENTER);

		}
		return leftPanel;

	}

	private JScrollPane getLeftScrollPane() {
		if (dbScrollPane == null) {
			// The scroll pane receives this panel. RIGHT_TO_LEFT orientation puts its vertical
			// scroll bar on the left, so the tree's right edge faces the middle panel.
			dbScrollPane = new MappingScrollPanel(this);
			dbScrollPane.setViewportView(getLeftTree());
			dbScrollPane.setComponentOrientation(ComponentOrientation.RIGHT_TO_LEFT);
		}
		return dbScrollPane;
	}

	private JPanel getJPanel2() {
		if (rightPanel == null) {
			rightPanel = new JPanel();
			rightPanel.setBackground(Color.white);
			rightPanel.setLayout(new java.awt.BorderLayout());
			rightPanel.add(getXsdScrollPane(), java.awt.BorderLayout.CENTER);

		}
		return rightPanel;

	}

	private JScrollPane getXsdScrollPane() {
		if (xsdScrollPane == null) {
			xsdScrollPane = new JScrollPane();
			// Both scroll bars of this pane are registered in initialize so that scrolling
			// repaints the mapping lines.
			xsdScrollPane.setViewportView(getXsdTree());
		}
		return xsdScrollPane;
	}

	private MyTree getLeftTree() {
		if (leftTree == null) {
			System.out.println("create schema tree here !!");
			leftTree = new MyTree();
			leftTree.addMouseListener(new MouseAdapter() {
				public void mouseClicked(MouseEvent e) {
					// Any click on the left tree re-enables the cancel-mapping menu item, whatever
					// node is selected.
					getCancelMapMenuItem().setEnabled(true);

					DefaultMutableTreeNode node = (DefaultMutableTreeNode) leftTree
							.getLastSelectedPathComponent();
					if (node != null
							&& node.getUserObject() instanceof DataPack) {
						DataPack userObject = (DataPack) node.getUserObject();
					}
				}

			});
		}
		return leftTree;
	}

	private MyTree getXsdTree() {
		if (rightTree == null) {
			System.out.println("create schema tree here !!");
			
			rightTree = new MyTree();
			rightTree.addMouseListener(new MouseAdapter() {
				public void mouseClicked(MouseEvent e) {
					DefaultMutableTreeNode node = (DefaultMutableTreeNode) rightTree
							.getLastSelectedPathComponent();
					if (node != null
							&& node.getUserObject() instanceof DataPack) {
						DataPack userObject = (DataPack) node.getUserObject();
					}
				}

			});
		}
		return rightTree;
	}

	private void resize() {

		if (jSplitPane != null) {
			// Puts the divider at half the split pane's width minus 10, so a width of 600 gives
			// 290. It is moved only when it differs, which avoids needless relayouts.
			int d = (int) jSplitPane.getSize().getWidth() / 2 - 10;
			if (jSplitPane.getDividerLocation() != d) {
				jSplitPane.setDividerLocation(d);
			}
		}
	}

	public void paint(Graphics g) {
		// Children are painted first so the mapping lines the manager draws end up on top of the
		// trees. The lines are skipped while the xpath or view tab is shown.
		super.paint(g);
		if (mappedManager != null) {
			if (stateChangeFlag == true)
				mappedManager.drawLine(g);
		}
	}

	public void treeCollapsed(TreeExpansionEvent event) {
		TreePath path = event.getPath();
		DefaultMutableTreeNode node = (DefaultMutableTreeNode) path
				.getLastPathComponent();
		// Leaf nodes are ignored. The repaint below still always runs so the lines follow the
		// rows' new positions.
		if (node != null && !node.isLeaf() && mappedManager != null) {
			mappedManager.treeCollapsed(node);
		}
		this.repaint();
	}

	public void treeExpanded(TreeExpansionEvent event) {
		TreePath path = event.getPath();
		DefaultMutableTreeNode node = (DefaultMutableTreeNode) path
				.getLastPathComponent();
		if (node != null && !node.isLeaf() && mappedManager != null) {
			mappedManager.treeExpand(node);
		}
		this.repaint();
	}

	public void valueChanged(TreeSelectionEvent event) {
		// Selection changes only need a repaint, so the lines can be redrawn for the new
		// selection.
		this.repaint();

	}

	public void adjustmentValueChanged(AdjustmentEvent e) {
		// Scrolling moves the tree rows, so the lines are redrawn to match.
		this.repaint();
	}

	public JPopupMenu getSetMappingMenu() {
		if (setMappingMenu == null) {
			// Popup holding the single "set mapping" item. It is created once and reused.
			setMappingMenu = new JPopupMenu();
			setMappingMenu
					.setFont(new java.awt.Font("宋体", java.awt.Font.PLAIN, 12));
			setMappingMenu.add(getSetMappingItem());
		}
		return setMappingMenu;
	}

	/**
	 * create the "set mapping" menu item
	 * 
	 * @return
	 */
	private JMenuItem getSetMappingItem() {
		if (setMappingItem == null) {
			setMappingItem = new JMenuItem();
			setMappingItem.setText("建立映射");
			setMappingItem.setFont(new java.awt.Font("宋体",
					java.awt.Font.PLAIN, 12));
			// Uses mousePressed rather than an action listener so that the MouseEvent can be
			// passed to MappedManager.setMap.
			setMappingItem.addMouseListener(new MouseAdapter() {

				public void mousePressed(MouseEvent e) {
					mappedManager.setMap(e);
				}

			});
		}
		return setMappingItem;
	}

	private JMenu getSetForEachMenu() {
		if (forEachMenuItem == null) {
			forEachMenuItem = new JMenu();
			forEachMenuItem.setText("循环映射");
			forEachMenuItem.setFont(new java.awt.Font("宋体", java.awt.Font.PLAIN,
					12));
		}
		return forEachMenuItem;
	}

	private JMenuItem getSetForEachMenuItem() {
		if (setForEache == null) {
			setForEache = new JMenuItem();
			setForEache.setText("建立循环映射");
			setForEache.setFont(new java.awt.Font("宋体", java.awt.Font.PLAIN, 12));
			// The press event is handed to the manager, as with the set-mapping item.
			setForEache.addMouseListener(new MouseAdapter() {

				public void mousePressed(MouseEvent e) {
					mappedManager.setForEachMap(e);
				}

			});
		}
		return setForEache;
	}

	private JMenuItem getCancelForEachMenuItem() {
		if (cancelForeach == null) {
			cancelForeach = new JMenuItem();
			cancelForeach.setText("取消循环映射");
			cancelForeach.setFont(new java.awt.Font("宋体", java.awt.Font.PLAIN,
					12));
			cancelForeach.addMouseListener(new MouseAdapter() {

				public void mousePressed(MouseEvent e) {

					mappedManager.cancelForEacheMap(e);

				}

			});

		}
		return cancelForeach;
	}

	/**
	 * create popmenu for node of schema
	 * 
	 * @return
	 */
	public JPopupMenu getSchemaPopupMenu() {
		// Item order is: add expression, modify expression, cancel mapping, then the loop-mapping
		// submenu. The submenu's two items are added through the forEachMenuItem field, which
		// getSetForEachMenu has just created.
		if (schemaPopupMenu == null) {
			schemaPopupMenu = new JPopupMenu();
			schemaPopupMenu
					.setFont(new java.awt.Font("宋体", java.awt.Font.PLAIN, 12));
			schemaPopupMenu.add(getExpressMenuItem());

			schemaPopupMenu.addSeparator();

			schemaPopupMenu.add(getModifyMenuItem());
			schemaPopupMenu.addSeparator();
			schemaPopupMenu.add(getCancelMapMenuItem());
			schemaPopupMenu.addSeparator();
			// add set foreach menu

			schemaPopupMenu.add(getSetForEachMenu());
			forEachMenuItem.add(getSetForEachMenuItem());
			forEachMenuItem.addSeparator();
			forEachMenuItem.add(getCancelForEachMenuItem());
		}
		return schemaPopupMenu;
	}

	private JMenuItem getCancelMapMenuItem() {
		if (cancelMapMenuItem == null) {
			cancelMapMenuItem = new JMenuItem();
			cancelMapMenuItem.setText("取消映射");
			cancelMapMenuItem.setFont(new java.awt.Font("宋体",
					java.awt.Font.PLAIN, 12));
			cancelMapMenuItem.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					mappedManager.cancelMap();
				}

			});

		}
		return cancelMapMenuItem;
	}

	private JMenuItem getExpressMenuItem() {
		if (expressMenuItem == null) {
			expressMenuItem = new JMenuItem();
			expressMenuItem.setText("添加映射表达式关系");
			expressMenuItem.setFont(new java.awt.Font("宋体",
					java.awt.Font.PLAIN, 12));
			expressMenuItem.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					mappedManager.setExpress();
				}

			});

		}
		return expressMenuItem;
	}

	private JMenuItem getModifyMenuItem() {
		if (modifyMenuItem == null) {
			modifyMenuItem = new JMenuItem();

			modifyMenuItem.setText("修改映射表达式关系");
			modifyMenuItem.setFont(new java.awt.Font("宋体",
					java.awt.Font.PLAIN, 12));
			modifyMenuItem.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					mappedManager.modify();
				}
			});

		}
		return modifyMenuItem;
	}

	/**
	 * modify button of expression
	 * 
	 * @param e
	 */
	public void btnMod_actionPerformed(ActionEvent e) {
		// A result of -1 means no row is selected. In that case the user is told to select one and
		// nothing is modified. modify itself is not given the row index.
		int index = tbMap.getSelectedRow();
		if (index < 0) {
			tbMap.grabFocus();
			JOptionPane.showMessageDialog(this, "请选择要修改的映射关系！");
			MappingFrame.mf.requestFocus();
			return;
		}
		mappedManager.modify();
	}

	/**
	 * return the mapping manager
	 * 
	 * @return
	 */
	public MappedManager getMapm() {
		return mappedManager;
	}

	/**
	 * get the path information from the mapping manager
	 */
	public String getPath() {

		return mappedManager.getPath();
	}
	
	public Node getNodeDM() {
		return nodeDM;
	}
	
	public JTable getTbMap() {
		return tbMap;
	}

	public String getConfig() {
		StringBuffer sbConfig = new StringBuffer();
		// The output always starts with service id, type and style, each followed by "##". Each
		// non-empty column-1 value adds itself plus "##". The final "##" is then cut off, so "S1",
		// "A", "B" and one row "x=y" give "S1##A##B##x=y".
		sbConfig.append(jt.getText().trim()+"##"+DynamicPropertyPanel.type+"##"+DynamicPropertyPanel.style+"##");
		DefaultTableModel tbModel = (DefaultTableModel) tbMap.getModel();
		int row = tbModel.getRowCount();
		if (row > 0) {
			Object objMap = null;
			for (int i = 0; i < row; i++) {
				objMap = tbModel.getValueAt(i, 1);
				if (objMap != null && !"".equals(objMap)) {
					sbConfig.append(objMap.toString()+"##");
				}
			}
		}
		String strConfig = null;
		strConfig = sbConfig.toString();
		// The prefix alone is at least six characters long, so this check always passes and the
		// trailing "##" is always removed.
		if (sbConfig.length() > 1 )
			strConfig = strConfig.substring(0, strConfig.length() - 2);
		
		return strConfig;
	}

	/**
	 * retrieve value by paramName from the mapping manager
	 * @param paramName - key
	 * @return String - value
	 */
	private String findValueInMap(String paramName) { 
		String value = "";
		// Pure delegation. The value is whatever the manager returns for the key.
		value = mappedManager.findValueInMap(paramName);
		return value;
	}

	public MappedManager getMappedManager() {
		return this.mappedManager;
	}

	

	public boolean isSetMapFlag() {
		return setMapFlag;
	}

	public void setSetMapFlag(boolean setMapFlag) {
		this.setMapFlag = setMapFlag;
	}

	public JPanel getMiddlePanel() {
		return middlePanel;
	}

	public boolean setGUIDataToServer() {
		if (mappedManager != null) {
			// Without a manager there is nothing to save, so the method reports success.
			return mappedManager.setGUIDataToServer();
		}
		return true;
	}

	public MappingLeftTable getMt() {
		return mt;
	}

	public MappingRightTable getMt1() {
		return mt1;
	}

}
