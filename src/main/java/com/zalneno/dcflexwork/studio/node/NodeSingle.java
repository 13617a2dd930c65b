/*
 * Draws one node of a process diagram as an icon label with a separate read-only name area below
 * it. Almost every property is stored in a NodeExtendInfo record, while X and Y are read from the
 * component location and copied into the record whenever the node moves. Mouse handlers drive
 * state held by the parent Team container. In transition mode, two left clicks pick a source and a
 * target node and create a transition between them. Outside that mode, presses and drags select
 * and move every selected node together, a double click opens the property dialog, and a release
 * can change the icon or show a popup menu.
 */
package com.zalneno.dcflexwork.studio.node;

import com.zalneno.dcflexwork.client.gui.swing.WfTextArea;
import com.zalneno.dcflexwork.client.gui.swing.tooltip.WfMultiLineToolTip;
import com.zalneno.dcflexwork.common.ConfigFileReader;
import com.zalneno.dcflexwork.common.GlobalConfig;
import com.zalneno.dcflexwork.common.Util;
import com.zalneno.dcflexwork.offline.ActivityMetaExtendInfo;
import com.zalneno.dcflexwork.studio.processdefinition.ProcessDefinition;
import com.zalneno.dcflexwork.studio.team.Team;
import com.zalneno.dcflexwork.studio.team.TeamInfo;
import com.zalneno.dcflexwork.teststudio.MainFrame;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.JToolTip;
import javax.swing.SwingUtilities;

public class NodeSingle
	extends JLabel
	implements Node {

	//----parameters begin-----------------------------------
	public NodeSingle() {}

	private NodeExtendInfo m_infoNode = null;
	private ProcessDefinition pd = null;
	private JTextArea nodeName;
	private boolean isEnterNode = false;
	private boolean isDraging = false;
	private ImageIcon nodeicon = null;
	/**
	 * The pointer offset inside the node at mouse press; each drag event subtracts it from the
	 * current pointer position to get the move distance.
	 */
	private int nSpace_x, nSpace_y;
	private Team pContainer = null;
	/**
	 * These constants are used only for the first bounds of the name area; resizeNameArea replaces
	 * those bounds.
	 */
	private final int textBoundWidth = 40, textBoundHeight = 25, textBoundYOff = 10,
			textBoundXOff = 20;
	/**
	 * The pointer position in parent coordinates, recorded while transition mode is on.
	 */
	private int nodeMouseMoveX, nodeMouseMoveY;
	/**
	 * Created on first use and then reused for every tooltip this node shows.
	 */
	private JToolTip exprTip;
	//----parameters end-----------------------------------

	/**
	 * 构造方法
	 * @param node NodeExtendInfo
	 */
	public NodeSingle(ProcessDefinition _pd, NodeExtendInfo node,
					  ImageIcon icon,
					  Team _pContainer) {
		super(icon);
		// nodeicon and m_infoNode must be set before initNode, which reads the record's position
		// and the icon's size.
		nodeicon = icon;
		pd = _pd;
		pContainer = _pContainer;
		m_infoNode = node;

		initNode();
		this.setFocusable(true);
	}

	private void initNode() {
		// This goes through the overridden setLocation, which writes the same values back to the
		// record. resizeNameArea returns at once here because nodeName is not built yet.
		setLocation( m_infoNode.getX(), m_infoNode.getY());
		setSize(nodeicon.getIconWidth(), nodeicon.getIconHeight());

		addMouseMotionListener(new MouseMotionAdapter() {
			public void mouseDragged(MouseEvent e) {
				mouseMotion_mouseDragged(e);
			}

			public void mouseMoved(MouseEvent e) {
				mouseMotion_mouseMoved(e);
			}
		});
		this.addMouseListener(new MouseAdapter() {
			public void mouseReleased(MouseEvent e) {
				mouse_mouseReleased(e);
			}

			public void mousePressed(MouseEvent e) {
				mouse_mousePressed(e);
			}

			public void mouseClicked(MouseEvent e) {
				mouse_mouseClicked(e);
			}

			public void mouseExited(MouseEvent e) {
				mouse_mouseExited(e);
			}

			public void mouseEntered(MouseEvent e) {
				mouse_mouseEntered(e);
			}
		});

		addKeyListener(new KeyListener() {
			public void keyTyped(KeyEvent e) {}

			public void keyPressed(KeyEvent e) {}

			public void keyReleased(KeyEvent e) {
				node_keyReleased(e);
			}
		});

		// The name area is first created with fixed bounds and then resized to fit the width of
		// the actual name.
		initArea4NodeName();
	    resizeNameArea();
	}

	public void setImage(Image _img) {}

	public Team getParentContainer() {
		return pContainer;
	}

	public void setParentContainer(Team _pcontainer) {
		this.pContainer = _pcontainer;
	}

	public NodeExtendInfo getNodeInfo() {
		return m_infoNode;
	}

	public ProcessDefinition getProcessDefinition() {
		return pd;
	}

	public JTextArea getNodeName() {
		return nodeName;
	}

	public void setIsEnterNode(boolean status) {
		isEnterNode = status;
	}

	/**
	 * getIsEnterNode
	 *
	 * @return boolean
	 */
	public boolean getIsEnterNode() {
		return isEnterNode;
	}

	public void setIsDragingNode(boolean status) {
		isDraging = status;
	}

	/**
	 * getIsDragingNode
	 *
	 * @return boolean
	 */
	public boolean getIsDragingNode() {
		return isDraging;
	}

	//----节点属性set begin-----------------------------------
	/**
	 * 设置节点id
	 *
	 * @param id id
	 */
	public void setId(long id) {
		m_infoNode.setID(id);
	}

	/**
	 * 设置节点类型
	 *
	 * @param type 类型
	 */
	public void setType(int type) {
		m_infoNode.setType(type);
	}

	/**
	 * 设置节点X坐标
	 *
	 * @param x X坐标
	 */
	public void setX(int x) {
		// Calls super.setLocation, which skips the override, so the name area does not move here;
		// only the record's X is updated.
		super.setLocation(x, super.getY());
		if (m_infoNode != null) {
			m_infoNode.setX(x);
		}
	}

	/**
	 * 设置节点Y坐标
	 *
	 * @param y Y坐标
	 */
	public void setY(int y) {
		super.setLocation(super.getX(), y);
		if (m_infoNode != null) {
			m_infoNode.setY(y);
		}
	}

	/**
	 * 设置节点优先级
	 *
	 * @param priority 优先级
	 */
	public void setPriority(int priority) {
		m_infoNode.setPriority(priority);
	}

	/**
	 * 设置节点名称
	 *
	 * @param name 名称
	 */
	public void setName(String name) {
		// The record is updated first so that resizeNameArea measures the new name. The tooltip is
		// set to the name alone.
		m_infoNode.setName(name);
        resizeNameArea();
	    setToolTipText(name);
	}


	public void setProcessdefinitionname(String processdefinitionname) {
		m_infoNode.setProcessdefinitionname(processdefinitionname);
	}

	public void setTimeLimit(String timeLimit) {
		m_infoNode.setIcon(timeLimit);
	}

	public String getTimeLimit() {
		return m_infoNode.getIcon();
	}

	public void setNodecomment(String nodecomment) {
		m_infoNode.setNodeComment(nodecomment);
	}

	public void setCondition(String nodeCondition) {
		m_infoNode.setCondition(nodeCondition);
	}

	public void setFirstProperty(String strFirstPro) {
		m_infoNode.setFirstproperty(strFirstPro);
	}

	public void setSecondProperty(String strSecondPro) {
		m_infoNode.setSecondproperty(strSecondPro);
	}

	public void setStartTime(String strTime) {
		// Timestamp.valueOf needs the form yyyy-[m]m-[d]d hh:mm:ss[.f...] and throws
		// IllegalArgumentException for any other text.
		m_infoNode.setStartTime(Timestamp.valueOf(strTime));
	}

	public void setEndTime(String strTime) {
		m_infoNode.setEndTime(Timestamp.valueOf(strTime));
	}

	public void setFormName(String ext) {
		m_infoNode.setFormName(ext);
	}

	public String getFormName() {
		return m_infoNode.getFormName();
	}

	//----节点属性set end-----------------------------------

	//----节点属性get begin-----------------------------------
	/**
	 * 返回节点ID
	 *
	 * @return 节点ID
	 */
	public int getId() {
		// Narrows the long ID to int, so values outside the int range wrap around.
		return (int) m_infoNode.getID();
	}

	/**
	 * 返回节点类型
	 *
	 * @return 类型
	 */
	public int getType() {
		return m_infoNode.getType();
	}

	/**
	 * 返回节点X坐标
	 *
	 * @return X坐标
	 */
	public int getX() {
		// Reads the component location, not the record; the overridden setLocation keeps the two
		// equal.
		return super.getLocation().x;
	}

	/**
	 * 返回节点Y坐标
	 *
	 * @return Y坐标
	 */
	public int getY() {
		return super.getLocation().y;
	}

	/**
	 * 返回节点优先级
	 *
	 * @return 优先级
	 */
	public int getPriority() {
		return m_infoNode.getPriority();
	}

	/**
	 * 返回节点名称
	 *
	 * @return 名称
	 */
	public String getName() {
		return m_infoNode.getName();
	}

	public String getProcessdefinitionname() {
		return m_infoNode.getProcessdefinitionname();
	}

	public String getNodecomment() {
		return m_infoNode.getNodeComment();
	}

	public String getCondition() {
		return m_infoNode.getCondition();
	}

	public String getFirstProperty() {
		return m_infoNode.getFirstproperty();
	}

	public String getSecondProperty() {
		return m_infoNode.getSecondproperty();
	}

	public String getStartTime() {
		if (m_infoNode.getStartTime() != null) {
			return m_infoNode.getStartTime().toString();
		} else {
			return "";
		}
	}

	public String getEndTime() {
		if (m_infoNode.getEndTime() != null) {
			return m_infoNode.getEndTime().toString();
		} else {
			return "";
		}
	}

	//----节点属性get end-----------------------------------

	private void initArea4NodeName() {
		nodeName = new WfTextArea(getName());
		nodeName.setBackground(Color.white);
		nodeName.setEditable(false);
		nodeName.getCaret().setVisible(false);
		// For a node at (100,50) with a 32-pixel icon, this gives x=100+16-20=96, y=50+10+25=85,
		// and a size of 40 by 25.
		nodeName.setBounds(new Rectangle(getX() + nodeicon.getIconWidth() / 2 -
										 textBoundXOff,
										 getY() + textBoundYOff + textBoundHeight,
										 textBoundWidth,
										 textBoundHeight));
	}

    /**
     * Centers the name under the icon. The area is the string width plus 20 wide and 25 high, and
     * sits one font height below the label. For a label at (100,50), 32 by 32, with a 40-pixel
     * name and a 16-pixel font height: centerX=116, x=96, y=98, and the size is 60 by 25. A null
     * name gives a width of 20 placed directly under the label.
     */
    private void resizeNameArea() {

        if (nodeName == null)
            return;
        String strName = getName();

        FontMetrics fonm = null;
        Font ft = this.getFont();
        fonm = getFontMetrics(ft);
        int width = 0;
        int height = 0;
        if (strName != null) {
            width = fonm.stringWidth(strName);
            height = fonm.getHeight();
        }

        double centerX = getLocation().x + getWidth() / 2;
        nodeName.setText(strName);
        nodeName.setSize(width + 20, 25);
        nodeName.setLocation(((int) centerX - width / 2) ,
                             getLocation().y + getHeight() + height );
    }

	public void changeImageIcon(String m_strIcon) {
		// A null or empty path keeps the current icon.
		if (m_strIcon != null && !m_strIcon.equals("")) {
			ImageIcon normal_icon = Util.getImageIcon(m_strIcon);
			this.setIcon(normal_icon);
		}
	}

	/**
	 * mouse_mouseClicked
	 *
	 * @param e MouseEvent
	 */
	public void mouse_mouseClicked(MouseEvent e) {
		// With transition mode on, a left click is one step of picking the two ends. With it off,
		// a left double click opens the property dialog.
		if (pContainer.getTranSelected() &&
			SwingUtilities.isLeftMouseButton(e)) {
			// The first click stores the source node and puts the rubber-band point at its center.
			// The second click picks the target.
			if (pContainer.getMouseClickNo() == 1) {
				if (e.getComponent() != null) {
					pContainer.setNodeFrom(
							(Node) e.getComponent());
					pContainer.setMouseClickNo(2);
					pContainer.setMouseMoveX(pContainer.getNodeFrom().
							getX() + pContainer.getNodeFrom().getWidth() / 2);
					pContainer.setMouseMoveY(pContainer.getNodeFrom().
							getY() + pContainer.getNodeFrom().getHeight() / 2);
				}
			}
			else if (pContainer.getMouseClickNo() == 2) {
				if (e.getComponent() != null &&
					pContainer.getNodeFrom() != null) {
					pContainer.setNodeTo(
							(Node) e.getComponent());

					Node tonode = pContainer.getNodeTo();
					Node fromnode = pContainer.getNodeFrom();
					// Clicking the source node again does nothing; the counter stays at 2 and
					// waits for a different target.
					if (tonode != null &&
						!fromnode.equals(tonode)) {
						// A type 11 source may not link to a type 5 target, and a type 1 node may
						// never be a target. Both cases show a message and create nothing. The
						// counter and source are reset in every case where the target differs from
						// the source.
						if (fromnode.getType() == 11 &&
							tonode.getType() == 5) { //会签任务结点后继不能是与汇合类型
							JOptionPane.
									showMessageDialog( (NodeSingle) tonode,
													  "会签任务后继节点不能是与汇合节点类型！");
							requestFocus();
						}
						else if (tonode.getType() == 1) {
							JOptionPane.
									showMessageDialog( (NodeSingle) tonode,
													  "开始任务节点不能作为连线的终止节点！");
							requestFocus();
						}
						else {
							pContainer.createTransition(
									fromnode, tonode);
						}

						pContainer.setMouseClickNo(1);
						pContainer.setNodeFrom(null);
						pContainer.repaint();
					}
				}
			}
			// The selection is cleared after every left click in transition mode.
			pContainer.clearSelectedNodes();
			pContainer.repaint();
		}
		else if (! (pContainer.getTranSelected())) {
			//节点属性
			if (SwingUtilities.isLeftMouseButton(e) &&
				e.getClickCount() == 2) {
				System.out.println("左键双击");
				TaskNodePropertyDlg dlg = new TaskNodePropertyDlg(MainFrame.mf,
						this);
				dlg.setVisible(true);

				requestFocus();
			}
		}
		else {
			if (SwingUtilities.isLeftMouseButton(e) &&
				e.getClickCount() == 1) {
				pContainer.clearSelectedNodes();
				pContainer.addSelectedNode((Node) e.getComponent());
				pContainer.repaint();
			}
		}

	}

	/**
	 * mouse_mousePressed
	 *
	 * @param e MouseEvent
	 */
	public void mouse_mousePressed(MouseEvent e) {
		//先判断被选择组是否包含当前节点
		List selNodes = pContainer.getSelectedNodes();
		// In effect this tests "the pressed node is not selected". Pressing a node that is already
		// selected keeps the whole group selected, so a drag that follows moves all of it.
		if ( (selNodes.size() > 0 && !selNodes.contains(e.getComponent())) ||
			selNodes.isEmpty()) {
			// The selection is cleared through the global MainFrame rather than through this
			// node's container.
			MainFrame.mf.clearSelectedNodes();
			pContainer.addSelectedNode((Node) e.getComponent());
		}
		e.getComponent().requestFocus();
		nSpace_x = e.getX();
		nSpace_y = e.getY();
		pContainer.repaint();
	}

	/**
	 * mouse_mouseEntered
	 *
	 * @param e MouseEvent
	 */
	public void mouse_mouseEntered(MouseEvent e) {
		if (pContainer.getTranSelected()) {
			setIsEnterNode(true);
		}
	}

	/**
	 * mouse_mouseExited
	 *
	 * @param e MouseEvent
	 */
	public void mouse_mouseExited(MouseEvent e) {
		if (pContainer.getTranSelected()) {
			setIsEnterNode(false);
		}
	}

	/**
	 * Runs only outside transition mode. A single click resets every node to its normal icon and
	 * then sets this node's selected icon, looked up in ConfigFileReader.getNodesMap() with the
	 * type as a string key. A missing entry keeps the current icon.
	 */
	public void mouse_mouseReleased(MouseEvent e) {
		setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
		if (!pContainer.getTranSelected()) {
			//结束Drag操作，设置Drag隐患
			isDraging = false;
			List selNodes = pContainer.getSelectedNodes();
			if (selNodes != null) {
				Node nodeSource = (Node) e.getComponent();
				if (e.getClickCount() == 2 &&
					SwingUtilities.isLeftMouseButton(e)) {
				}
				if (e.getClickCount() == 1) {
					pContainer.changeDrawNormalIcon();
					nodeSource = (Node) e.getSource();
					int type = nodeSource.getType();
					HashMap map = ConfigFileReader.getNodesMap();
					ActivityMetaExtendInfo info = (ActivityMetaExtendInfo)map.get(type+"");
					if (info != null) {
						//修改当前选择 的结点图片
						String str_selectIcon = info.getSelectedIcon();
						ImageIcon select_icon = Util.getImageIcon(
								str_selectIcon);
						nodeSource.setIcon(select_icon);
					}
				}
				//Popup
				if (e.isPopupTrigger()) {
					if (nodeSource.getType() == 0) {
						new NodePopupMenu(e, 1).
								show();
					}
					else if (nodeSource.getType() != 1 &&
							 nodeSource.getType() != 12 &&
							 nodeSource.getType() != 2) {
						new NodePopupMenu(e, 2).
							   show();
					}
					else {
						new NodePopupMenu(e, 3).
								show();
					}
				}
			}
			pContainer.repaint();
		}
	}

	public void mouseMotion_mouseMoved(MouseEvent e) {
		if (pContainer.getTranSelected()) {
			setCursor(Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR));
			// Adds the component's origin to turn node-relative coordinates into parent
			// coordinates.
			nodeMouseMoveX = e.getX() + e.getComponent().getX();
			nodeMouseMoveY = e.getY() + e.getComponent().getY();
			pContainer.repaint();
		}
		else {
			setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		}
	}

	/**
	 * Dragging is ignored in transition mode and while the container is minimized. When LOGIN_TYPE
	 * is set, rights 1 and 3 block it.
	 */
	public void mouseMotion_mouseDragged(MouseEvent e) {
		if (! (pContainer.getTranSelected()) &&
			!pContainer.getIsMinimize()) {
			//当前权限为1或3时不允许拖动
			if(GlobalConfig.LOGIN_TYPE){
				if(MainFrame.m_nCurrWSRight == 1) return;
				if(MainFrame.m_nCurrWSRight == 3) return;
			}
			//设置Drag隐患
			isDraging = true;
			//记录鼠标位置
			int nMouse_x = e.getX();
			int nMouse_y = e.getY();
            //设置鼠标光标图标
            setCursor(new Cursor(Cursor.MOVE_CURSOR));
			//波形线框绘图(注：此处不用调用requestFocus()方法，否则在回调repaint()会有问题)
			List selNodes = pContainer.getSelectedNodes();
			int sizesel = selNodes.size();
			if (!selNodes.isEmpty()) {
				// Finds the smallest x and y of all selected nodes to test whether the group
				// already lies past the left or top edge.
				int nMixX = ((Node) selNodes.get(0)).getLocation().x,
						nMixY = ((Node) selNodes.get(0)).getLocation().y;
				for (int i = 0; i < sizesel; i++) {
					Node nodeSource = (Node) selNodes.get(i);
					if (nodeSource.getLocation().x < nMixX) {
						nMixX = nodeSource.getLocation().x;
					}
					if (nodeSource.getLocation().y < nMixY) {
						nMixY = nodeSource.getLocation().y;
					}
				}
				// The loop condition does not change during the loop, so either every node moves
				// or none does. The move is skipped when the group is already at a negative x and
				// the pointer moves further left, and likewise for y. For example, a press at
				// (10,10) followed by a drag event at (15,8) moves every node by +5,-2. Event
				// coordinates are relative to this node, which moves too, so each event gives only
				// the new step.
				for (int i = 0;
					 i < sizesel && (!((nMixX < 0) && (nMouse_x < nSpace_x)) &&
									 !((nMixY < 0) && (nMouse_y < nSpace_y))); i++) {
					Node nodeSource = (Node) selNodes.get(i);

					int x = nodeSource.getLocation().x + nMouse_x - nSpace_x;
					int y = nodeSource.getLocation().y + nMouse_y - nSpace_y;

					if (x < 0 && x >-1) {
						x = 0;
					}
					if (y < 0 && y >-1) {
						y = 0;
					}

					nodeSource.setLocation(x, y);
				}
			}
			pContainer.resetPrerredSize();
			pContainer.repaint();
		}
	}

	/**
	 * Every move goes through here, including Component.setLocation(Point), so the name area and
	 * the record follow the node. The null check covers instances built without a record.
	 */
	public void setLocation(int x, int y) {
		super.setLocation(x, y);
		resizeNameArea();
		if (m_infoNode != null) {
			m_infoNode.setX(x);
			m_infoNode.setY(y);
		}
	}
	/**
	 * Throws ClassCastException unless the record is a TeamInfo. The copy shares the definition,
	 * container and current icon, and takes the same location and size, but it is not added to any
	 * container here.
	 */
	public Node clone()
	{
		TeamInfo newinfo = ((TeamInfo)m_infoNode).clone();
		NodeSingle node = new NodeSingle(pd,newinfo,(ImageIcon)super.getIcon(),pContainer);
		node.setLocation(getLocation());
		node.setSize(getSize());
		return node;
	}
	public JToolTip createToolTip() {
		if (exprTip == null) {
			WfMultiLineToolTip tip = new WfMultiLineToolTip();
			exprTip = tip;
		}

		// The shared tooltip is pointed at this node again on every call.
		exprTip.setComponent(this);

		return exprTip;
	}

	/**
	 * The text is the name, a newline and the extra text; it is only the name when the extra text
	 * is blank, and "" when the name is null or empty. The same string goes to the tooltip and to
	 * both tip fields of the record.
	 */
	public void setToolTipContent(String m_str) {
		String str = "";
		if (getName() != null && !getName().equals("")) {
			if (m_str != null && !m_str.trim().equals("")) {
				str = getName() + "\n" + m_str;
			}
			else {
				str = getName();
			}
		}
		setToolTipText(str);
		m_infoNode.setToolTip(str);
		m_infoNode.setTip(str);
	}

	private void node_keyReleased(KeyEvent e) {
		// 27 is KeyEvent.VK_ESCAPE. Releasing Escape in transition mode calls MainFrame's
		// setArrowSelected.
		if (e.getKeyCode() == 27) {
			if (pContainer.getTranSelected()) { //如果转移连线被选中
				MainFrame.mf.setArrowSelected();
			}
		}
	}


}
