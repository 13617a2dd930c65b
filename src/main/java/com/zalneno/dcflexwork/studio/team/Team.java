/*
 * Draws and edits one layer of a workflow diagram. A Team panel is the top-level canvas when it
 * has no parent container, and a collapsible group node when it is nested inside another Team.
 * Each layer keeps two sets of lists: the info records (listNodes, listTrans) taken from its
 * TeamInfo, and the live components that loadNodes and loadTrans build from them. The notify
 * methods push the editing mode (arrow selection, transition drawing, or a node type to create)
 * down to every nested Team, so the whole tree switches mode together. Mouse events on a nested
 * Team mostly work on its parent's selection and connection state, while an expanded Team handles
 * rubber-band selection and node creation itself.
 */
package com.zalneno.dcflexwork.studio.team;

import com.zalneno.dcflexwork.client.gui.swing.WfLabel;
import com.zalneno.dcflexwork.client.gui.swing.WfPanel;
import com.zalneno.dcflexwork.client.gui.swing.WfTextArea;
import com.zalneno.dcflexwork.client.gui.swing.WfTitledBorder;
import com.zalneno.dcflexwork.common.ConfigFileReader;
import com.zalneno.dcflexwork.common.Util;
import com.zalneno.dcflexwork.offline.ActivityMetaExtendInfo;
import com.zalneno.dcflexwork.offline.engineInfo.ExpressionInfo;
import com.zalneno.dcflexwork.offline.engineInfo.NodeInfo;
import com.zalneno.dcflexwork.offline.engineInfo.TransitionInfo;
import com.zalneno.dcflexwork.studio.component.CurveLine2;
import com.zalneno.dcflexwork.studio.node.Node;
import com.zalneno.dcflexwork.studio.node.NodeExtendInfo;
import com.zalneno.dcflexwork.studio.node.NodePopupMenu;
import com.zalneno.dcflexwork.studio.node.NodeSingle;
import com.zalneno.dcflexwork.studio.node.TaskNodePropertyDlg;
import com.zalneno.dcflexwork.studio.processdefinition.ProcessDefinition;
import com.zalneno.dcflexwork.studio.transition.Transition;
import com.zalneno.dcflexwork.teststudio.MainFrame;

import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

public class Team extends WfPanel implements Node {
    /**
     * Only wires up the listeners: there is no ProcessDefinition, nodeInfo, label or name area, so
     * getType returns 20 and getName returns "".
     */
    public Team()
    {
        try
        {
            jbInit();
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Written by setProcessdefinitionname and setPDName and returned by getPDName;
     * getProcessdefinitionname reads nodeInfo instead.
     */
    private String pdName = null;

    private String pdId = null;

    private ProcessDefinition processDefinition = null;

    /**
     * Null marks the top-level canvas. Many branches depend on it: nested Teams start minimized,
     * only nested Teams get a name area, and a nested Team routes mouse events to its parent's
     * selection and connection state.
     */
    private Team parentContainer = null;

    /**
     * Live Node components of this layer in insertion order; endSelect hit-tests them and
     * createNode counts types in them. Their labels and name areas are not in this list.
     */
    private List listNodeComp = new ArrayList();

    /**
     * Transition components of this layer. They are not Swing children: drawTranStatic paints them
     * and selectOrAdd4MouseRelease hit-tests them for the popup.
     */
    private List listTransComp = new ArrayList();

    /**
     * Nodes selected in this layer. A nested node adds itself to its parent's list on press or
     * click, and drags move every entry of that list.
     */
    private List listSelected = new ArrayList();

	/**
	 * Index into listTrans; -1 means no transition gets endpoint markers from selectLine.
	 */
	private int selectedLine = -1;

    /**
     * Border shown while a nested group is expanded; borderSel replaces it while the expanded
     * group is selected, and clearSelectedNodes restores this one.
     */
    private WfTitledBorder border = new WfTitledBorder("");

    private WfTitledBorder borderSel = new WfTitledBorder("", 3);

    /**
     * Info records of the children, read from the TeamInfo sub-node and sub-transition lists. add,
     * remove, addTran and removeTran update them together with the component lists when asked to.
     */
    private List listNodes = new ArrayList();

    private List listTrans = new ArrayList();

    /**
     * Backing record for most getters and setters. Several of them (setId, setPriority, getId and
     * others) dereference it without a null check, so they need a Team built with info.
     */
    private NodeExtendInfo nodeInfo = null;

    /**
     * Name shown under a nested group. It is positioned in the parent's coordinates because the
     * parent's add puts it beside the node.
     */
    private WfTextArea teamName = null;

    /**
     * True shows the group as its backImg icon with its children hidden; false shows the titled
     * border and the children. myInit sets it for every nested Team.
     */
    private boolean isMinimize = false;

    /**
     * Toggle label at the bottom centre of the panel. Its click handler switches between minimized
     * and expanded.
     */
    private WfLabel labelMini = null;

    private final String minIconPath = "normal/minus.png";

    private final String maxIconPath = "normal/plus.png";

    private Icon minIcon = null;

    private Icon maxIcon = null;

    /**
     * Shows the group type's icon to the right of labelMini; it is visible only while minimized.
     */
    private WfLabel labelType = null;

    private final String iconPathPre = "images/normal/";

    /**
     * Lower bounds enforced by setSize while expanded, so an expanded group is never smaller than
     * 200 by 200.
     */
    private int defaultMinWidth = 200;

    private int defaultMinHeight = 200;

    /**
     * Expanded size remembered when a group is minimized. resetPrerredSize falls back to it when
     * the group holds nothing but its two labels; the initial 150 is raised to 200 by the setSize
     * minimum.
     */
    private int maxWidth = 150;

    private int maxHeight = 150;

    private final int defaultLabelWidth = 16;

    private final int defaultLabelHeight = 16;

    /**
     * Size and offsets used to place the name area. borderWidth and borderHeight are also the
     * padding that resetPrerredSize adds to the children's extent.
     */
    private final int textBoundWidth = 40;

    private final int textBoundHeight = 25;

    private final int textBoundYOff = 10;

    private final int textBoundXOff = 20;

    private final int borderWidth = 25;

    private final int borderHeight = 25;

    /**
     * True while a rubber-band drag is in progress: mouseDragging sets it, endSelect and
     * createNode clear it, and paint draws the rectangle while it is set.
     */
    private boolean isSelect = false;

    /**
     * Rubber-band corners: the start is recorded by startSelect on press, the select point by
     * mouseDragging. endSelect sets the select point back to the start.
     */
    private int mouseStartX;

    private int mouseStartY;

    private int mouseSelectX;

    private int mouseSelectY;

    /**
     * Free end of the pending connection line, in this panel's coordinates. preDrawTran sets it,
     * and a nested node's first click starts it at that node's centre.
     */
    private int mouseMoveX;

    private int mouseMoveY;

    /**
     * Pointer position converted to the parent's coordinates (event point plus the component's
     * origin) while a minimized node is hovered in transition mode.
     */
    private int nodemouseMoveX;

    private int nodemouseMoveY;

    /**
     * Press point inside a nested node. Drag events subtract it so that selected nodes follow the
     * pointer's offset from where it grabbed.
     */
    private int pressSpaceX;

    private int pressSpaceY;

    /**
     * True while the pointer is inside this node in transition mode; maintained by
     * mouse_MouseEntered and mouse_MouseExited.
     */
    private boolean isEnterNode = false;

    private boolean isDragging = false;

    /**
     * One of three editing modes, together with isTranSelected and a non-zero nodeSelectType. The
     * notify methods keep them mutually exclusive through the whole tree.
     */
    private boolean isArrowSelected = true;

    private boolean isTranSelected = false;

    /**
     * Node type the next release in an expanded Team will create; 0 while arrow or transition mode
     * is on.
     */
    private int nodeSelectType = 0;

    /**
     * Step of drawing a connection: 1 waits for a source node, 2 has nodeFrom and waits for a
     * target node.
     */
    private int mouseClickNo = 1;

    private Node nodeFrom = null;

    private Node nodeTo = null;

    /**
     * Image drawn while minimized. Its dimensions also decide the minimized size in setSize.
     */
    private Image backImg = null;

    private String backImagePath =null;

    /**
     * Static, so every Team instance shares this single list.
     */
    public static List listCopyNodeComps = new ArrayList();

    /**
     * The order matters. setLocation copies the stored position back into nodeInfo. myInit must
     * run before loading so isMinimize is already set. loadNodes passes this Team as parent to
     * child Teams, so nested groups load recursively.
     */
    public Team(ProcessDefinition _pd, NodeExtendInfo nodeinfo, Image _image,
        Team _pContainer)
    {
        super(_image);
        try
        {
            // Calls the superclass directly, so the 200 by 200 minimum in the overridden setSize
            // does not apply to this initial size.
            super.setSize(55, 38);
            processDefinition = _pd;
            nodeInfo = nodeinfo;
            backImg = _image;
            parentContainer = _pContainer;

            if(nodeInfo != null)
            {
                setLocation(nodeInfo.getX(), nodeInfo.getY());
            }

            jbInit();

            myInit();

            // Only group records carry sub-nodes and sub-transitions; other NodeExtendInfo types
            // build an empty layer.
            if(nodeInfo != null && nodeInfo instanceof TeamInfo)
            {
                listNodes = ( (TeamInfo) nodeInfo).getAllSubNodes();
                listTrans = ( (TeamInfo) nodeInfo).getAllSubTrans();

                loadNodes();

                loadTrans();

                if(parentContainer != null)
                {
                    // myInit's setIsMinimize(true) ran before any children existed, so this second
                    // pass is what hides the freshly loaded children of a nested group.
                    if(isMinimize)
                    {
                        setComponentVisible( false);
                    }
                }
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * With a null layout, children keep the absolute coordinates stored in their info. Each
     * listener only forwards to the matching handler method below, and only key release is acted
     * on.
     */
    private void jbInit() throws Exception
    {
        this.setLayout( null);
        this.setBackground(java.awt.Color.white);
        addMouseMotionListener(new java.awt.event.MouseMotionAdapter()
            {
                public void mouseDragged(MouseEvent e)
                {
                    mouseMotion_MouseDragged(e);
                }

                public void mouseMoved(MouseEvent e)
                {
                    mouseMotion_MouseMoved(e);
                }
            });
        this.addMouseListener(new java.awt.event.MouseAdapter()
            {
                public void mouseReleased(MouseEvent e)
                {
                    mouse_MouseReleased(e);
                }

                public void mousePressed(MouseEvent e)
                {
                    mouse_MousePressed(e);
                }

                public void mouseClicked(MouseEvent e)
                {
                    mouse_MouseClicked(e);
                }

                public void mouseExited(MouseEvent e)
                {
                    mouse_MouseExited(e);
                }

                public void mouseEntered(MouseEvent e)
                {
                    mouse_MouseEntered(e);
                }
        });
        addKeyListener(new java.awt.event.KeyListener() {
               public void keyTyped(KeyEvent e) {

               }

               public void keyPressed(KeyEvent e) {

               }

               public void keyReleased(KeyEvent e) {
                   team_keyReleased(e);
               }
            });
     }

    /**
     * Nested Teams start minimized before their labels exist, so initLabel4MaxMin gives the toggle
     * the plus icon directly. The top-level canvas keeps both labels but hides them and gets no
     * name area.
     */
    private void myInit()
    {
        if(parentContainer != null)
        {
            setIsMinimize(true);
        }

        minIcon = Util.getImageIcon(minIconPath);
        maxIcon = Util.getImageIcon(maxIconPath);
        initLabel4MaxMin();
        resetLabelInMidBottom();

        labelMini.addMouseListener(new MouseAdapter()
        {
            public void mouseReleased(MouseEvent e)
            {
            }

            public void mouseClicked(MouseEvent e)
            {
                label_mouseClicked(e);
            }

            public void mouseExited(MouseEvent e)
            {
            }

            public void mouseEntered(MouseEvent e)
            {
            }
        });

        initLabel4Type();
        resetLabel4Type();

        if(parentContainer != null)
        {
            initArea4TeamName();
            resetArea4TeamName();
        }
        else
        {
            labelMini.setVisible( false);
            labelType.setVisible( false);
        }
    }

    /**
     * The text area is not added here; the parent's add(Node, boolean) adds it through
     * getNodeName. That is why its bounds use this node's location rather than 0,0.
     */
    private void initArea4TeamName()
    {
        teamName = new WfTextArea(getName());

        teamName.setBackground(java.awt.Color.white);
        teamName.setEditable(false);

        teamName.getCaret().setVisible(false);

        teamName.setBounds(new Rectangle(getX() + getWidth() / 2 -
                                         textBoundXOff, getY() + textBoundYOff +
                                         borderHeight, textBoundWidth,
                                         textBoundHeight));
    }

    /**
     * Centres the name under the node. For example, with the node at x 100, width 55 and a name 30
     * pixels wide: centerX is 100 + 27 = 127 (integer division), the left edge is 112, and the top
     * is the node's bottom plus one font height. Without a name, width and height stay 0.
     */
    private void resetArea4TeamName()
    {
        if(teamName == null)
        {
            return;
        }

        FontMetrics fonm = null;
        Font ft = this.getFont();
        fonm = this.getFontMetrics(ft);
        int width = 0;
        int height = 0;

        if(this.getName()!=null)
        {
            width = fonm.stringWidth(this.getName());
            height = fonm.getHeight();
        }

        double centerX = getLocation().x + getWidth() / 2;

        teamName.setText(getName());
        teamName.setSize(width + textBoundXOff,textBoundHeight);

        teamName.setLocation((int)centerX - width/2, getLocation().y +
                             getHeight() + height);
    }

    /**
     * Starts with the plus icon because a nested group begins minimized; setIsMinimize and
     * label_mouseClicked swap it later.
     */
    private void initLabel4MaxMin()
    {
        labelMini = new WfLabel();

        labelMini.setIcon(maxIcon);
        labelMini.setSize(16, 16);
        add(labelMini, null);
    }

    /**
     * Coordinates are relative to this panel. For example, at 55 by 38 the 16 by 16 label lands at
     * x 27 - 8 = 19 and y 38 - 16 - 5 = 17.
     */
    private void resetLabelInMidBottom()
    {
        if(labelMini == null)
        {
            return;
        }

        int bottomMidX = getWidth() / 2;
        int bottomMidY = getHeight();

        int labelLocY = bottomMidY - labelMini.getHeight() - 5;
        int labelLocX = bottomMidX - labelMini.getWidth() / 2;
        labelMini.setLocation(labelLocX, labelLocY);
    }

    /**
     * The icon depends on getType, so a type without an entry in getTypeIcon gets a label with no
     * icon.
     */
    private void initLabel4Type()
    {
        labelType = new WfLabel();

        labelType.setIcon(getTypeIcon(getType()));
        labelType.setSize(16, 16);
        add(labelType, null);
    }

    /**
     * Placed just right of labelMini using labelMini's size. It relies on myInit having created
     * labelMini first. For example, at 55 by 38 it lands at x 27 + 8 = 35 and y 17.
     */
    private void resetLabel4Type()
    {
        if(labelType == null)
        {
            return;
        }

        int bottomMidX = getWidth() / 2;
        int bottomMidY = getHeight();

        int labelLocY = bottomMidY - labelMini.getHeight() - 5;
        int labelLocX = bottomMidX + labelMini.getWidth() / 2;
        labelType.setLocation(labelLocX, labelLocY);
    }

    public ProcessDefinition getProcessDefinition()
    {
        return processDefinition;
    }

    public JTextArea getNodeName()
    {
        return teamName;
    }

    /**
     * A minimized Team draws only what the superclass paints (its image). Otherwise the layers are
     * drawn in order: transitions, the rubber band, selection highlights, the pending connection
     * line, then endpoint markers.
     */
    public void paint(Graphics g)
    {
        super.paint(g);

        if(!isMinimize)
        {
            //paint for transitions
            drawTranStatic(g);

            if(isSelect)
            {
                drawSelectRect(g);
            }

            if(!listSelected.isEmpty())
            {
                drawSelectNode(g);
            }

            //paint the datum line
            if(getTranSelected())
            {
                drawTran(g);
            }

			//paint for select
			selectLine(g);
            g.dispose();
        }
    }

    /**
     * Orders the two corners so width and height come out positive. For example, start (50,40) and
     * current (20,90) hit the second branch and draw at (20,40) with size 30 by 50. Corners
     * sharing an x or y match no branch, so nothing is drawn.
     */
    private void drawSelectRect(Graphics g)
    {
        g.setColor(java.awt.Color.green);

        if(mouseStartX < mouseSelectX && mouseStartY < mouseSelectY)
        {
            g.drawRect(mouseStartX, mouseStartY, mouseSelectX - mouseStartX,
                       mouseSelectY - mouseStartY);
        }
        else if(mouseStartX > mouseSelectX && mouseStartY < mouseSelectY)
        {
            g.drawRect(mouseSelectX, mouseStartY, mouseStartX - mouseSelectX,
                       mouseSelectY - mouseStartY);
        }
        else if(mouseStartX < mouseSelectX && mouseStartY > mouseSelectY)
        {
            g.drawRect(mouseStartX, mouseSelectY, mouseSelectX - mouseStartX,
                       mouseStartY - mouseSelectY);
        }
        else if(mouseStartX > mouseSelectX && mouseStartY > mouseSelectY)
        {
            g.drawRect(mouseSelectX, mouseSelectY, mouseStartX - mouseSelectX,
                       mouseStartY - mouseSelectY);
        }
    }

    /**
     * Selected leaves and minimized groups get a translucent fill (alpha 40). An expanded group
     * gets borderSel instead, because a fill would cover its own children.
     */
    private void drawSelectNode(Graphics g)
    {
        if(!listSelected.isEmpty())
        {
            g.setColor(new java.awt.Color( 0, 0, 130, 40));

            int selectCnt = listSelected.size();

            for(int i = 0; i < selectCnt; i++)
            {
                Component c = (Component) listSelected.get(i);
                if(c instanceof Team)
                {
                    if(((Team) c).getIsMinimize())
                    {
						g.fillRect(c.getX(), c.getY(), c.getWidth(),
                                   c.getHeight());
                    }
                    else
                    {
                        ( (Team) c).setBorder(( (Team) c).getSelectBorder());
                    }
                }
                else
                {
                    g.fillRect(c.getX(), c.getY(), c.getWidth(),
                               c.getHeight());
                }
            }
        }
    }

    /**
     * The line always starts at nodeFrom's centre. The end is the translated nodemouseMove point
     * only when this Team reports the pointer inside and is minimized; otherwise it is mouseMoveX
     * and mouseMoveY.
     */
    private void drawTran(Graphics g)
    {
        g.setColor(java.awt.Color.cyan);

        if(getIsEnterNode() && isMinimize)
        {
            if(nodeFrom != null)
            {
                g.drawLine(nodeFrom.getX() + nodeFrom.getWidth() / 2,
                           nodeFrom.getY() + nodeFrom.getHeight() / 2,
                           nodemouseMoveX,
                           nodemouseMoveY);
            }
        }
        else
        {
            if(nodeFrom != null)
            {
                g.drawLine(nodeFrom.getX() + nodeFrom.getWidth() / 2,
                           nodeFrom.getY() + nodeFrom.getHeight() / 2,
                           mouseMoveX,
                           mouseMoveY);
            }
        }
    }

    /**
     * The first pass seeds a counter "0" for every source node of type 8. The second pass draws at
     * most two transitions per such source. For example, with three outgoing transitions the
     * counter goes "1", "2", and the third transition is not drawn.
     */
    private void drawTranStatic(Graphics g)
    {
        List listTrans = listTransComp;
        int count = 0;

        if(!listTrans.isEmpty())
        {
            int size = listTrans.size();

            HashMap splitMap = new HashMap();
            String fromNodeId = null;

            Node compFrom = null;
            Node compTo = null;

            for(int i = 0; i < size; i++)
            {
                Transition tran = (Transition) listTrans.get(i);

                compFrom = tran.getFromNode();

                if(compFrom != null && compFrom.getType() == 8)
                {
                    fromNodeId = Long.toString(compFrom.getId());

                    if(splitMap.get(fromNodeId) == null)
                    {
                        splitMap.put(fromNodeId, "0");
                    }
                }
            }

            for(int i = 0; i < size; i++)
            {
                boolean flag = true;
                g.setColor(java.awt.Color.blue);
                Transition tran = (Transition) listTrans.get(i);

                compFrom = tran.getFromNode();

                if(compFrom != null && compFrom.getType() == 8)
                {
                    fromNodeId = Long.toString(compFrom.getId());

                    // Counters are kept as strings in the map, so each use parses them back with
                    // Integer.parseInt.
                    String str = splitMap.get(fromNodeId).toString();
                    count = Integer.parseInt(str);
                    if(count >= 2)
                    {
                        flag = false;
                        this.listTrans.remove(tran);
                    }
                    else
                    {
                        count++;
                        splitMap.put(fromNodeId, Integer.toString(count));
                        flag = true;
                    }
                }

                if(flag)
                {

                    compFrom = tran.getFromNode();
                    compTo = tran.getToNode();

                    if(compFrom != null && compTo != null)
                    {
                        // p1 and p2 are the centres of the two nodes. getPaintPoint clips each end
                        // against the size of the node at that end, and the line and arrow run
                        // from p4 at the source to p3 at the target.
                        Point p1 = new Point(compFrom.getX() +
                                             compFrom.getWidth() / 2,
                                             compFrom.getY() +
                                             compFrom.getHeight() / 2);

                        Point p2 = new Point(compTo.getX() +
                                             compTo.getWidth() / 2,
                                             compTo.getY() +
                                             compTo.getHeight() / 2);

                        Point p3 = Transition.getPaintPoint(p1, p2,
                            compTo.getWidth(), compTo.getHeight());

                        Point p4 = Transition.getPaintPoint(p2, p1,
                            compFrom.getWidth(), compFrom.getHeight());

                        // A condition value of 0 draws the line black instead of blue; an
                        // exception from getCondition leaves it blue.
                        try{
                            if(tran.getCondition() == 0L)
                            {
                                g.setColor(java.awt.Color.black);
                            }
                        }catch(Exception e){

                        }
                        g.drawLine(p4.x, p4.y, p3.x,p3.y);

                        // A transition leaving a type 12 node with condition 0 is labelled
                        // "Default" near its midpoint.
                        if(compFrom.getType() == 12 &&
                           tran.getCondition() == 0L)
                        {
                            Point p = Transition.getMidPoint(p4, p3, 50, 30);
                            g.drawString("Default", p.x, p.y);
                        }

                        // For type 12 sources, the expression that processDefinition stores for
                        // the source and target ids is drawn at the midpoint. The inner loop
                        // matches every transition with the same id pair, this one included.
                        try
                        {
                            if(compFrom != null
                               && compFrom.getType() == 12)
                            {
                                long fromId = compFrom.getId();
                                long toId = tran.getToNode().getId();
                                for(int j = 0; j < size; j++)
                                {
                                    Transition tan =
                                        (Transition) listTrans.get(j);

                                    if(tan.getFromNode().getId() == fromId
                                       && tan.getToNode().getId() == toId)
                                    {
                                        Point p =
                                            Transition.getMidPoint(p4, p3,
                                            50, 30);
                                        ExpressionInfo info =
                                            processDefinition.
                                            getMulConTaskExpr("" + fromId,
                                            "" + toId);
                                        if(info != null)
                                        {
                                            String strExp = info.getExpr();
                                            String str = "";
                                            // Only expressions longer than 11 characters are cut:
                                            // the first 10 characters plus "...". An expression of
                                            // exactly 11 characters is shown whole.
                                            if(strExp != null
                                               && strExp.length() > 11)
                                            {
                                                str = strExp.substring(0, 10) +
                                                    "...";
                                            }
                                            else
                                            {
                                                str = strExp;
                                            }

                                            g.drawString(str, p.x, p.y);
                                        }
                                    }
                                }
                            }
                        }
                        catch(Exception ex)
                        {
                            ex.printStackTrace();
                        }

                        CurveLine2.drawArrow(g, p4, p3);
                    }
                }
            }
        }
    }

    /**
     * Fits an expanded group to its content. The two labels are the first two children, so more
     * than two children means real content. Name areas of child nodes are children too (add puts
     * them here), so they count toward the extent. A minimized group returns early and keeps its
     * image size.
     */
    public void resetPrerredSize(){
        if(isMinimize)
        {
            return;
        }

        Component c = null;
        Component[] components = getComponents();
        int nCount = getComponentCount();

        if(nCount > 2)
        {
            int maxWidth = 0;
            int maxHeight = 0;

            int currentWidth = 0;
            int currentHeight = 0;

            for(int i = 0; i < nCount; i++)
            {
                c = components[i];

                if(c.equals(labelMini) || c.equals(labelType))
                {
                    continue;
                }

                // The extent is the farthest right and bottom edge. For example, children ending
                // at x 310 and y 180 give a preferred size of 335 by 205 after the 25-pixel
                // padding.
                currentWidth = (int) (c.getLocation().getX() + c.getWidth());
                currentHeight = (int) (c.getLocation().getY() + c.getHeight());

                if(currentWidth > maxWidth)
                {
                    maxWidth = currentWidth;
                }

                if(currentHeight > maxHeight)
                {
                    maxHeight = currentHeight;
                }

            }

            setPreferredSize(new Dimension(maxWidth + borderWidth,
                maxHeight + borderHeight));

            if(parentContainer != null)
            {
                // Goes through the overridden setSize, so the 200 by 200 minimum still applies to
                // a nested group.
                setSize(maxWidth + borderWidth, maxHeight + borderHeight);
                parentContainer.repaint();
            }
        }
        else
        {
            if(parentContainer != null)
            {
                // With only the labels left, the group takes the remembered maxWidth and
                // maxHeight, and setSize raises them to at least 200.
                setSize(maxWidth, maxHeight);
                parentContainer.repaint();
            }
        }

        // The labels and name area are positioned from the size, so they are moved after every
        // resize of a nested group.
        if(parentContainer != null)
        {
            resetLabelInMidBottom();
            resetArea4TeamName();
            resetLabel4Type();
        }

        // Propagates upward while the parent is itself nested, so each enclosing group refits
        // around the one that grew. The recursion stops below the top-level canvas.
        if(parentContainer!=null && parentContainer.parentContainer !=null){
            Team parentteam = parentContainer;
            parentteam.resetPrerredSize();
        }
    }

	/**
	 * Marks both endpoints of the chosen transition with 4 by 4 squares centred on them.
	 */
	private void selectLine(Graphics g)
	{
		if(selectedLine != -1)
		{
			Transition tran = (Transition)listTrans.get(selectedLine);
			Point p1 = tran.getFromNodeLocation();
			Point p2 = tran.getToNodeLocation();
			g.drawRect(p1.x - 2, p1.y - 2,4,4);
			g.drawRect(p2.x - 2, p2.y - 2,4,4);
		}
	}

    /**
     * Only arrow mode starts a rubber band. Recording the corner and setting isSelect makes the
     * next paint draw the rectangle.
     */
    private void mouseDragging(MouseEvent e)
    {
        System.out.println("正在拖动");
        if(isArrowSelected)
        {
            setCursor(Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR));
            isSelect = true;
            mouseSelectX = e.getX();
            mouseSelectY = e.getY();
            repaint();
        }
    }

    //Move Node
    public void mouseMotion_MouseDragged(MouseEvent e)
    {
        // A nested node inside an expanded parent moves the whole selection. This relies on
        // mouse_MousePressed having put this node into the parent's selection, so selNodes has at
        // least one entry.
        if(parentContainer != null && !parentContainer.getIsMinimize())
        {
            isDragging = true;
            setCursor(new java.awt.Cursor( Cursor.MOVE_CURSOR));

            int nMouse_x =e.getX();
            int nMouse_y =e.getY();
            List selNodes = parentContainer.getSelectedNodes();
            int sizesel = selNodes.size();
            Node nodeSource = null;

            //find the top-left corner of the selection
            int nMixX = ((Node)selNodes.get(0)).getLocation().x;
            int nMixY = ((Node)selNodes.get(0)).getLocation().y;

            for(int i=0;i<sizesel;i++){
                nodeSource = (Node)selNodes.get(i);
                if(nodeSource.getLocation().x < nMixX)
                {
                    nMixX = nodeSource.getLocation().x;
                }
                if(nodeSource.getLocation().y < nMixY)
                {
                    nMixY = nodeSource.getLocation().y;
                }
            }

            // Each event shifts every selected node by the pointer's offset from the press point.
            // Because the node moves along, the offset stays relative: with a press at (10,10) and
            // an event at (14,7), every selected node moves by +4, -3. When the selection's
            // top-left is negative, only moves back toward positive pass the guard.
            for(int i=0;i<sizesel; i++)
            {
                if((nMixX >= 0 || nMouse_x >= pressSpaceX) &&
                   (nMixY >= 0 || nMouse_y >= pressSpaceY))
                {
                    nodeSource = (Node)selNodes.get(i);

                    //计算坐标是不是合理
                    int x = nodeSource.getLocation().x + nMouse_x - pressSpaceX;
                    int y = nodeSource.getLocation().y + nMouse_y - pressSpaceY;

                    if(x < 0 && x > -1)
                    {
                        x = 0;
                    }

                    if(y < 0 && y > -1)
                    {
                        y = 0;
                    }

                    nodeSource.setLocation(x, y);
                }
            }

            // The parent refits around the moved nodes, and that call climbs to enclosing groups
            // as well.
            parentContainer.resetPrerredSize();
            parentContainer.repaint();
        }
        else if(SwingUtilities.isLeftMouseButton(e))
        {
            mouseDragging(e);
        }
    }

    //draw transition
    public void mouseMotion_MouseMoved(MouseEvent e)
    {
        // While a minimized node is hovered in transition mode, the pointer is converted to the
        // parent's coordinates by adding the node's origin to the event point.
        if(getTranSelected() && isMinimize)
        {
            //switch cursor
            setCursor(Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR));

            //mouse move location
            nodemouseMoveX = e.getX() + e.getComponent().getX();
            nodemouseMoveY = e.getY() + e.getComponent().getY();
        }
        else
        {
            //switch cursor
            setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        }

        preDrawTran(e);
    }

    //draw transition
    private void preDrawTran(MouseEvent e)
    {
        if(!getTranSelected())
        {
            //switch cursor
            setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        }

        // Step 2 is reached when a nested node's first click has set nodeFrom on this Team. The
        // line then follows the pointer on every move.
        if(mouseClickNo == 2 && nodeFrom != null && getTranSelected())
        {
            //mouse move location
            mouseMoveX = e.getX();
            mouseMoveY = e.getY();

            //switch cursor
            setCursor(Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR));

            repaint();
        }
    }

    //mouse Release
    public void mouse_MouseReleased(MouseEvent e)
    {
        System.out.println("mouseReleased");
        if(parentContainer != null)
        {
            if(isDragging)
            {
                isDragging = false;
                setCursor(new java.awt.Cursor(Cursor.DEFAULT_CURSOR));
                parentContainer.repaint();
            }
            else
            {
                //check to see is need to select node or add node
                selectOrAdd4MouseRelease(e);
            }
        }
        else
        {
            //check to see is need to select node or add node
            selectOrAdd4MouseRelease(e);
        }
    }

    /**
     * The minimized branch works on the parent's selection, so it is meant for nested nodes; in
     * transition mode it does nothing, leaving connections to mouse_MouseClicked.
     */
    private void selectOrAdd4MouseRelease(MouseEvent e)
    {
        if(isMinimize)
        {
            setCursor(new java.awt.Cursor(Cursor.DEFAULT_CURSOR));

            if(!parentContainer.getTranSelected())
            {
                isDragging = false;

                List selNodes = parentContainer.getSelectedNodes();
                if(selNodes != null)
                {
                    //select node
                    Node nodeSource = (Node)e.getComponent();
                    if(e.getClickCount() == 2 && SwingUtilities.isLeftMouseButton(e))
                    {
                    }

                    // Every node in the parent is reset to its normal icon first, so only the
                    // clicked node shows its selected icon. Icons come from the config map keyed
                    // by the type as a string.
                    if(e.getClickCount() == 1)
                    {
                        //change node display icon firstly
                        parentContainer.changeDrawNormalIcon();

                        //change selected image icon
                        nodeSource = (Node)e.getSource();
                        int type = nodeSource.getType();
                        HashMap map = ConfigFileReader.getNodesMap();
                        // Type codes above 100 are shifted down by 91 before the icon lookup, so
                        // type 112 reads the entry for 21; a type without an entry keeps its icon.
                        if(type>100)
                        {
                            type= type-91;
                        }

                        ActivityMetaExtendInfo info = (ActivityMetaExtendInfo) map.get("" + type);
                        if(info != null)
                        {
                            String str_selectIcon = info.getSelectedIcon();
                            nodeSource.changeImageIcon(str_selectIcon);
                        }
                    }
                    // Menu variant 1 is used for type 0 nodes and variant 2 for all others.
                    if(e.isPopupTrigger())
                    {
                        if(nodeSource.getType()== 0)
                        {
                            new NodePopupMenu(e, 1).show();
                        }else{
                            new NodePopupMenu(e, 2).show();
                        }
                    }
                }
                parentContainer.repaint();
            }
        }
        else
        {
            // In an expanded Team in arrow mode, a popup is offered for the first transition in
            // list order whose path contains the point, and the generic menu otherwise. A plain
            // release finishes the rubber band.
            if(isArrowSelected)
            {
                if(e.isPopupTrigger())
                {
                    boolean bFind = false;
                    Transition selTran = null;
                    List listTran = listTransComp;
                    for(int k=0; k<listTran.size(); k++)
                    {
                        Transition tran = (Transition)listTran.get(k);
                        if(tran.isOnPath(e.getPoint()))
                        {
                            selTran = tran;
                            bFind   = true;
                            break;
                        }
                    }


                    if(bFind)
                    {
                        selTran.showPopup(e.getPoint(),this);
                        return;
                    }
                    new NodePopupMenu(e, 2).show();
                }
                else
                {
                    //Just draw selected rectangle
                    endSelect(e);
                }
            }
            else if(!isTranSelected && !isMinimize)
            {
                //Just draw node
                createNode(e);
            }
        }
    }

    //add node to team
    public void createNode(MouseEvent e)
    {
        isSelect = false;

        // Type 12 nodes are allowed only in containers of type 21 or 28, which getTypeIcon shows
        // as filter and choice groups, and at most one per container.
        if(nodeSelectType == 12)
        {
            if(getType() != 21 && getType() != 28)// 1 过滤器(Filter)  2十字路口（choice）
            {
                Team teamP = findTopContainer( this);
                teamP.setArrowSelected(true);

                JOptionPane.showMessageDialog(this,
                    "只有 Filter 和 Choice 组才能添加条件节点！");
                requestFocus();
                return;
            }
            else
            {
                List listComps = getNodeCompList();
                int size = listComps.size();

                Node node = null;
                for(int i = 0; i < size; i++)
                {
                    node = (Node) listComps.get(i);
                    if(node.getType() == 12)
                    {
                        Team teamP = findTopContainer( this);
                        teamP.setArrowSelected(true);
                        JOptionPane.showMessageDialog(this,
                            "Filter 和 Choice 组内只能添加一个条件节点！");
                        requestFocus();
                        return;
                    }
                }
            }
        }

        // The dialogs call types 1 and 2 the start and end nodes. They are refused in any nested
        // group, and in the canvas a second one of either type is refused, because one existing
        // match gives cntFind 1.
        if(nodeSelectType == 1 || nodeSelectType == 2)
        {
            if(parentContainer != null)
            {
                Team teamP = findTopContainer( this);
                teamP.setArrowSelected(true); //置回到默认设计状态
                JOptionPane.showMessageDialog( this,
                                              "每个流程只能添加一个开始节点,一个结束节点, 组节点内不允许添加！");
                requestFocus();
                return;
            }
            else
            {
                int cntFind = 0;
                int size = listNodeComp.size();

                Node node = null;
                for(int i = 0; i < size; i++)
                {
                    node = (Node) listNodeComp.get(i);
                    if(nodeSelectType == node.getType())
                    {
                        cntFind++;
                    }
                }

                if(cntFind == 1)
                {
                    Team teamP = findTopContainer( this);
                    teamP.setArrowSelected(true); //置回到默认设计状态
                    JOptionPane.showMessageDialog(this,
                        "每个流程只能添加一个开始节点,一个结束节点！");
                    requestFocus();
                    return;
                }
            }
        }

        isTranSelected = false;
        // processDefinition builds the node from the type, the release event and this container.
        // Afterwards the tree returns to arrow mode, so each creation needs a fresh palette
        // choice.
        processDefinition.createNode(nodeSelectType, e, this);

        Team teamP = findTopContainer( this);
        teamP.setArrowSelected(true); //置回到默认设计状态
        repaint();
    }

    /**
     * Follows parentContainer links up to the canvas; recursion depth equals the nesting depth.
     */
    private Team findTopContainer(Team team)
    {
        Team teamRet = team;
        Team teamP = team.parentContainer;

        if(team.parentContainer != null)
        {
            teamRet = findTopContainer(teamP);
        }

        return teamRet;
    }

    /**
     * A type 12 node inside a type 28 group skips the check, so it may have several outgoing
     * transitions. Every other source is refused when this layer already holds a transition from
     * the same id.
     */
    public void createTransition(Node compFrom, Node compTo,boolean condition,Container con,String condtype,String condvalue)
    {
        try
        {
            int type = compFrom.getType();
            if(type == 12 && getType() == 28)
            {
                processDefinition.createTransition(compFrom, compTo,condition,con,condtype,condvalue);
                return ;
            }

            List list = getTranCompList();
            if(list.size()>0)
            {
                int size = list.size();

                for(int i1 = size - 1; i1 >= 0; i1--)
                {
                     Transition transi = (Transition) list.get(i1);
                     if(transi.getFromNode().getId() == compFrom.getId())
                     {
                        JOptionPane.showMessageDialog(MainFrame.mf,
                            "不允许添加多条出连线！");
                        requestFocus();
                        return;
                     }
                }
            }

            processDefinition.createTransition(compFrom, compTo,condition,con,condtype,condvalue);
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Defaults to condition true, this Team as container, and empty condition type and value.
     */
    public void createTransition(Node compFrom, Node compTo)
    {
        createTransition(compFrom, compTo,true,this,"","");
    }

    /**
     * Pressing an unselected nested node clears every selection in the frame and selects only that
     * node. Pressing an already selected node keeps the group selection, so a following drag moves
     * all of it. Requesting focus lets the key release reach this node.
     */
    public void mouse_MousePressed(MouseEvent e)
    {
        if(parentContainer != null)
        {
            pressSpaceX = e.getX();
            pressSpaceY = e.getY();

            List selNodes = parentContainer.getSelectedNodes();
            if((selNodes.size() > 0 &&
                !selNodes.contains(e.getComponent())) || selNodes.isEmpty())
            {
                MainFrame.mf.clearSelectedNodes();
                parentContainer.addSelectedNode((Node) e.getComponent());
                parentContainer.repaint();
            }

            e.getComponent().requestFocus();
        }
        else
        {
            if(SwingUtilities.isLeftMouseButton(e))
            {
                startSelect(e);
            }

            if(isTranSelected)
            {
            }
        }
    }

    //select node
    private void startSelect(MouseEvent e)
    {
        if(isArrowSelected)
        {
            mouseStartX = e.getX();
            mouseStartY = e.getY();

            listSelected.clear();
        }
        else if(isTranSelected)
        {
            mouseClickNo = 1;
            nodeFrom = null;
        }

        repaint();
    }

    /**
     * Only nodes from listNodeComp that lie wholly inside the rectangle are selected, so labels
     * and name areas are never picked. A zero-width or zero-height drag matches no branch, leaves
     * rect null, and selects nothing.
     */
    private void endSelect(MouseEvent e)
    {
        if(isSelect)
        {
            //switch cursor
            setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));

            Rectangle rect = null;

            if(mouseStartX < mouseSelectX && mouseStartY < mouseSelectY)
            {
                rect = new Rectangle(mouseStartX,mouseStartY,mouseSelectX-mouseStartX,mouseSelectY-mouseStartY);
            }
            else if(mouseStartX>mouseSelectX && mouseStartY<mouseSelectY)
            {
				rect = new Rectangle(mouseSelectX,mouseStartY,mouseStartX-mouseSelectX,mouseSelectY-mouseStartY);
            }
            else if(mouseStartX<mouseSelectX && mouseStartY>mouseSelectY)
            {
				rect = new Rectangle(mouseStartX,mouseSelectY,mouseSelectX-mouseStartX,mouseStartY-mouseSelectY);
            }
            else if(mouseStartX>mouseSelectX && mouseStartY>mouseSelectY)
            {
				rect = new Rectangle(mouseSelectX,mouseSelectY,mouseStartX-mouseSelectX,mouseStartY-mouseSelectY);
            }

            Component c = null;
            List components = listNodeComp;
            int nCount = components.size();

            if(rect != null)
            {
                for(int i = 0; i < nCount; i++)
                {
                    c = (JComponent) components.get(i);

                    //Just for Node no include label
                    if(rect.contains(c.getLocation().x, c.getLocation().y,
                                     c.getWidth(), c.getHeight()))
                    {
                        listSelected.add(c);
                    }
                }
            }

            // Collapsing the select corner onto the start makes later repaints of the rectangle
            // draw nothing.
            mouseSelectX = mouseStartX;
            mouseSelectY = mouseStartY;
            isSelect = false;

            repaint();
        }
    }

    public void addSelectedNode(Node selectComp)
    {
        listSelected.add(selectComp);
    }

    /**
     * Restores the normal border of expanded selected groups, then recurses into every nested
     * Team, so selections at all depths are cleared.
     */
    public void clearSelectedNodes()
    {
        int size = listSelected.size();
        Node comp = null;

        for(int i = 0; i < size; i++)
        {
            comp = (Node) listSelected.get(i);
            if(comp instanceof Team)
            {
                if(! ((Team) comp).getIsMinimize())
                {
			        ((Team)comp).setBorder(((Team)comp).getNormalBorder());
                }
            }
        }

        Component[] comps = getComponents();
        size = comps.length;
        for(int i = 0; i < size; i++)
        {
            if(comps[i] instanceof Node)
            {
                comp = (Node)comps[i];
                if(comp instanceof Team)
                {
                    ((Team)comp).clearSelectedNodes();

                    if(! ((Team) comp).getIsMinimize())
                    {
                        ((Team) comp).setBorder(((Team) comp).getNormalBorder());
                    }
                }
            }
        }
        listSelected.clear();
    }

    public List getSelectedNodes()
    {
        return listSelected;
    }

    /**
     * Acts only for nested nodes. In transition mode, the first click makes this node the parent's
     * source and starts the line at its centre. A second click on a different node checks the
     * target and creates the transition.
     */
    public void mouse_MouseClicked(MouseEvent e)
    {
        System.out.println("mouseClicked");
        if(parentContainer == null)
        {
            return;
        }

        if(parentContainer.getTranSelected() && SwingUtilities.isLeftMouseButton(e))
        {
            //draw datum line
            if(parentContainer.getMouseClickNo() == 1 &&
               e.getComponent() != null)
            {
                parentContainer.nodeFrom = (Node)e.getComponent();

                parentContainer.setMouseClickNo(2);
                parentContainer.setMouseMoveX(parentContainer.nodeFrom.getX() +
                                              parentContainer.nodeFrom.
                                              getWidth() / 2);
                parentContainer.setMouseMoveY(parentContainer.nodeFrom.getY() +
                                              parentContainer.nodeFrom.
                                              getHeight() / 2);
            }
            else if(parentContainer.getMouseClickNo() == 2 &&
                    e.getComponent() != null &&
                    parentContainer.nodeFrom != null)
            {
                parentContainer.nodeTo = (Node)e.getComponent();
                Node tonode = parentContainer.getNodeTo();
                Node fromnode = parentContainer.getNodeFrom();

                if(tonode != null && !fromnode.equals(tonode))
                {
                    //add transition
                    if(fromnode.getType() == 11 && tonode.getType()==5)
                    {
                        JOptionPane.showMessageDialog((Team)tonode,"会签任务后继节点不能是与汇合节点类型！");
                        requestFocus();

                    }else if(tonode.getType()==1){
                        JOptionPane.showMessageDialog((Team)tonode,"开始任务节点不能作为连线的终止节点！");
                        requestFocus();
                    }else{
                        // Only a successful connection resets the parent to step 1 and clears the
                        // source.
                        parentContainer.createTransition(fromnode, tonode);
                        parentContainer.setMouseClickNo(1);
                        parentContainer.nodeFrom = null;
                    }
                }
            }

            parentContainer.clearSelectedNodes();
            parentContainer.repaint();
        }
        else if(SwingUtilities.isLeftMouseButton(e) && e.getClickCount() == 2)
        {
            //show property dialog
            System.out.println("左键双击");
            TaskNodePropertyDlg dlg = new TaskNodePropertyDlg(MainFrame.mf,this);
            dlg.setVisible(true);
            requestFocus();
        }
        else if(SwingUtilities.isLeftMouseButton(e) && e.getClickCount() == 1)
        {
            //select node
            parentContainer.clearSelectedNodes();
            parentContainer.addSelectedNode((Node)e.getComponent());
            parentContainer.repaint();
        }
    }

    /**
     * isEnterNode is updated only in transition mode; in other modes it keeps its last value.
     */
    public void mouse_MouseExited(MouseEvent e)
    {
        //switch cursor
        setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));

        if(getTranSelected())
        {
            setIsEnterNode(false);
        }
    }

    public void mouse_MouseEntered(MouseEvent e)
    {
        if(getTranSelected())
        {
            setIsEnterNode(true);
        }
    }

    /**
     * Minimizing saves the current expanded size into maxWidth and maxHeight before setImage
     * resizes the panel to the image. Expanding clears the image, which sets the size to at least
     * 200 by 200, and resetPrerredSize then grows it to fit the children. In both cases the parent
     * refits afterwards.
     */
    public void label_mouseClicked(MouseEvent e)
    {
        if(SwingUtilities.isLeftMouseButton(e) && e.getClickCount() == 1 &&
           parentContainer != null)
        {
            setIsMinimize(!isMinimize);

            if(isMinimize)
            {
                maxWidth = getSize().width;
                maxHeight = getSize().height;

                labelMini.setIcon(maxIcon);

                setImage(backImg);
                setBorder(null);
                labelType.setVisible(true);
            }
            else
            {
                labelMini.setIcon(minIcon);

                setImage(null);
                setBorder(border);
                labelType.setVisible(false);

                resetPrerredSize();
                repaint();
            }

            parentContainer.resetPrerredSize();
            parentContainer.repaint();
        }
    }

    /**
     * Skips both labels so they stay visible; with no more than the two labels present it changes
     * nothing.
     */
    private void setComponentVisible(boolean isVisible)
    {
        Component c = null;
        Component[] components = getComponents();
        int nCount = getComponentCount();

        if(nCount > 2)
        {
            for(int i = 0; i < nCount; i++)
            {
                c = components[i];

                if(c.equals(labelMini) || c.equals(labelType))
                {
                    continue;
                }

                c.setVisible(isVisible);
            }
        }
    }

    /**
     * While expanded, the requested size is raised to the minimum: (120, 340) becomes (200, 340).
     * While minimized, the arguments are ignored and the image's size is used. A missing image, or
     * one whose size is not known yet (-1), leaves the size unchanged.
     */
    public void setSize(int _width, int _height)
    {
        if(!isMinimize)
        {
            int width = _width;
            int height = _height;

            if(width < defaultMinWidth)
            {
                width = defaultMinWidth;
            }
            if(height < defaultMinHeight)
            {
                height = defaultMinHeight;
            }

            super.setSize(width, height);
        }
        else
        {
            if(backImg != null)
            {
                if(backImg.getWidth(null) >= 0 && backImg.getHeight(null) >= 0)
                {
                    super.setSize(backImg.getWidth(null),
                                  backImg.getHeight(null));
                }
                else
                {
                    System.out.println("================" +
                                       backImg.getWidth(null) + "====" +
                                       backImg.getHeight(null));
                }
            }
        }

        resetLabelInMidBottom();
        resetArea4TeamName();
        resetLabel4Type();
    }

    /**
     * Also writes the position into nodeInfo, so the stored position follows every move, including
     * drags.
     */
    public void setLocation(int x, int y)
    {
        super.setLocation(x, y);

        resetLabelInMidBottom();
        resetArea4TeamName();
        resetLabel4Type();

        if(nodeInfo != null)
        {
            nodeInfo.setX(x);
            nodeInfo.setY(y);
        }
    }

    public void setArrowSelected(boolean isSelected)
    {
        notifyArrowSelected(isSelected);
    }

    public boolean getArrowSelected()
    {
        return isArrowSelected;
    }

    /**
     * Recurses only through direct Team children; NodeSingle children hold no mode state here.
     */
    public void notifyArrowSelected(boolean isSelected)
    {
        isArrowSelected = isSelected;
        if(isSelected)
        {
            isTranSelected = false;
            nodeSelectType = 0;
        }

        Component comp = null;
        Component[] comps = getComponents();
        if(comps != null && comps.length > 0)
        {
            int len = comps.length;
            for(int i=0; i<len; i++)
            {
                comp = comps[i];
                if(comp instanceof Team)
                {
                    ((Team) comp).notifyArrowSelected(isSelected);
                }
            }
        }
    }

    public void setTranSelected(boolean isSelected)
    {
        notifyTranSelected(isSelected);
    }

    public boolean getTranSelected()
    {
        return isTranSelected;
    }

    /**
     * Resets the connection step and source on every level even when switching off, so no stale
     * half-drawn connection survives a mode change.
     */
    public void notifyTranSelected(boolean isSelected)
    {
        isTranSelected = isSelected;
        if(isSelected)
        {
            isArrowSelected = false;
            nodeSelectType = 0;
        }

        mouseClickNo = 1;
        nodeFrom = null;

        Component comp = null;
        Component[] comps = getComponents();
        if(comps != null && comps.length > 0)
        {
            int len = comps.length;
            for(int i=0; i<len; i++)
            {
                comp = comps[i];
                if(comp instanceof Team)
                {
                    ((Team)comp).notifyTranSelected(isSelected);
                }
            }
        }
    }

    public void setNodeSelectType(int _nodeType)
    {
        notifyNodeSelectedType(_nodeType);
    }

    /**
     * Turns off arrow and transition modes together, so the next release in an expanded Team
     * creates a node of this type.
     */
    public void notifyNodeSelectedType(int _nodeType)
    {
        nodeSelectType = _nodeType;
        isArrowSelected = false;
        isTranSelected = false;

        Component comp = null;
        Component[] comps = getComponents();
        if(comps != null && comps.length > 0)
        {
            int len = comps.length;
            for(int i=0; i<len; i++)
            {
                comp = comps[i];
                if(comp instanceof Team)
                {
                    ((Team)comp).notifyNodeSelectedType(_nodeType);
                }
            }
        }
    }

    public void setIsEnterNode(boolean status)
    {
        isEnterNode = status;
    }

    public boolean getIsEnterNode()
    {
        return isEnterNode;
    }

    public Node getNodeFrom()
    {
        return nodeFrom;
    }

    public void setNodeFrom(Node _nodeFrom)
    {
        nodeFrom = _nodeFrom;
    }

    public Node getNodeTo()
    {
        return nodeTo;
    }

    public void setNodeTo(Node _nodeTo)
    {
        nodeTo = _nodeTo;
    }

    public void setMouseClickNo(int _clickNo)
    {
        mouseClickNo = _clickNo;
    }

    public int getMouseClickNo()
    {
        return mouseClickNo;
    }

    public void setMouseMoveX(int _mouseMoveX)
    {
        mouseMoveX = _mouseMoveX;
    }

    public int getMouseMoveX()
    {
        return mouseMoveX;
    }

    public void setMouseMoveY(int _mouseMoveY)
    {
        mouseMoveY = _mouseMoveY;
    }

    public int getMouseMoveY()
    {
        return mouseMoveY;
    }

    public NodeInfo getNodeInfo()
    {
        return nodeInfo;
    }

    public void setNodeInfo(NodeExtendInfo info)
    {
        nodeInfo = info;
    }

    public boolean getIsMinimize()
    {
        return isMinimize;
    }

    /**
     * Swaps the toggle icon and the border and shows or hides the children. The image and size are
     * changed separately by label_mouseClicked and setImage.
     */
    public void setIsMinimize(boolean isMin)
    {
        isMinimize = isMin;

        if(isMinimize)
        {
            if(labelMini != null)
            {
                labelMini.setIcon(maxIcon);
            }
            setBorder(null);
        }
        else
        {
            if(labelMini != null)
            {
                labelMini.setIcon(minIcon);
            }
            setBorder(border);
        }

        setComponentVisible( !isMinimize);
    }

    public void setId(long id)
    {
        nodeInfo.setID(id);
    }

    /**
     * Needs labelType, which myInit creates; nodeInfo may be null here.
     */
    public void setType(int type)
    {
        if(nodeInfo != null)
        {
            nodeInfo.setType(type);
        }

        labelType.setIcon(getTypeIcon(type));
        resetArea4TeamName();
    }

    /**
     * Types 21, 22, 24, 26 and 28 have icon files; any other type returns null, leaving the type
     * label blank.
     */
    private Icon getTypeIcon(int type)
    {
        ImageIcon icon = null;
        String prePath = "normal/";
        switch (type)
        {
            case 21:
                icon = Util.getImageIcon(prePath + "filter1.png");
                break;
            case 22:
                icon = Util.getImageIcon(prePath + "loop.png");
                break;
            case 24:
                icon = Util.getImageIcon(prePath + "mutilcast.png");
                break;

            case 26:
                icon = Util.getImageIcon(prePath + "exception.png");
                break;
            case 28:
                icon = Util.getImageIcon(prePath + "choice.png");
                break;

            default:
                break;
        }

        return icon;
    }

    /**
     * Unlike setLocation, setX and setY leave the labels and name area where they were.
     */
    public void setX(int x)
    {
        super.setLocation(x,super.getY());

        if(nodeInfo != null)
        {
            nodeInfo.setX(x);
        }
    }

    public void setY(int y)
    {
        super.setLocation(super.getX(),y);

        if(nodeInfo != null)
        {
            nodeInfo.setY(y);
        }
    }

    public void setPriority(int priority)
    {
        nodeInfo.setPriority(priority);
    }

    /**
     * getName reads nodeInfo, so updating nodeInfo first is what makes resetArea4TeamName show the
     * new name.
     */
    public void setName(String _name)
    {
        if(nodeInfo != null)
        {
            nodeInfo.setName(_name);
        }

        resetArea4TeamName();

        setToolTipText(_name);
        nodeInfo.setToolTip(_name);
    }

    public void setProcessdefinitionname(String _pdName)
    {
        pdName = _pdName;
        nodeInfo.setProcessdefinitionname(_pdName);
    }

    public void setTimeLimit(String timeLimit)
    {
        //timelimit saving in NodeInfo.icon
        nodeInfo.setIcon(timeLimit);
    }

    public String getTimeLimit(){
        return nodeInfo.getIcon();
    }

    public void setNodecomment(String nodecomment)
    {
        nodeInfo.setNodeComment(nodecomment);
    }

    public void setCondition(String nodeCondition)
    {
        nodeInfo.setCondition(nodeCondition);
    }

    public void setFirstProperty(String strFirstPro)
    {
        nodeInfo.setFirstproperty(strFirstPro);
    }

    public void setSecondProperty(String strSecondPro)
    {
        nodeInfo.setSecondproperty(strSecondPro);
    }

    /**
     * Timestamp.valueOf expects the JDBC escape form yyyy-[m]m-[d]d hh:mm:ss[.f...] and throws
     * IllegalArgumentException for any other text.
     */
    public void setStartTime(String strTime)
    {
        nodeInfo.setStartTime(Timestamp.valueOf(strTime));
    }

    public void setEndTime(String strTime)
    {
        nodeInfo.setEndTime(Timestamp.valueOf(strTime));
    }

    public void setFormName(String ext)
    {
        nodeInfo.setFormName(ext);
    }

    public String getFormName()
    {
        return nodeInfo.getFormName();
    }

    /**
     * Narrows the long id to int by a cast; callers compare ids in this int form.
     */
    public int getId()
    {
        return (int) nodeInfo.getID();
    }

    /**
     * Without info a Team reports 20, which falls in the 20 to 28 range that loadNodes builds as
     * Team.
     */
    public int getType()
    {
        if(nodeInfo != null)
        {
            return nodeInfo.getType();
        }

        return 20;
    }

    public int getX()
    {
        return super.getLocation().x;
    }

    public int getY()
    {
        return super.getLocation().y;
    }

    public int getPriority()
    {
        return nodeInfo.getPriority();
    }

    public String getName()
    {
        if(nodeInfo != null)
        {
            return nodeInfo.getName();
        }

        return "";
    }

    public String getProcessdefinitionname()
    {
        return nodeInfo.getProcessdefinitionname();
    }

    public String getNodecomment()
    {
        return nodeInfo.getNodeComment();
    }

    public String getCondition()
    {
        return nodeInfo.getCondition();
    }

    public String getFirstProperty()
    {
        return nodeInfo.getFirstproperty();
    }

    public String getSecondProperty()
    {
        return nodeInfo.getSecondproperty();
    }

    public String getStartTime(){
    	if(nodeInfo.getStartTime()!=null)
    		return nodeInfo.getStartTime().toString();
    	return "";
    }

    public String getEndTime(){
    	if(nodeInfo.getEndTime()!=null)
    		return nodeInfo.getEndTime().toString();
    	return "";
    }

    public void setIcon(Icon _icon)
    {

    }

    /**
     * setSize(0, 0) relies on the override: a minimized Team takes the image's size, and an
     * expanded one goes to the 200 by 200 minimum.
     */
    public void setImage(Image _img)
    {
        super.setImage(_img);
        setSize(0, 0);
    }

    /**
     * The new image is shown at once only while minimized; an expanded group keeps it for the next
     * minimize. A null path clears backImagePath but keeps the previous image.
     */
    public void changeImageIcon(String _striconorimg)
    {
        backImagePath = _striconorimg;

        if(_striconorimg != null)
        {
            backImg = Util.getImage(_striconorimg);
            if(isMinimize )
            {
                setImage(backImg);
            }
        }
    }

    public String getIamgeIcomPath(){
        return backImagePath;
    }

    public void setToolTipText(String _tip)
    {
        super.setToolTipText(_tip);
    }

    public Team getParentContainer()
    {
        return parentContainer;
    }

    public void setParentContainer(Team _pcontainer)
    {
        parentContainer = _pcontainer;
    }

    public void setPDName(String _pdName)
    {
        pdName = _pdName;
    }

    public String getPDName()
    {
        return pdName;
    }

    public String getDefinitionID()
    {
        return pdId;
    }

    public void setDefinitionID(String _pdId)
    {
        pdId = _pdId;
    }

    /**
     * Removes every trace of the node: its name area, its info record, its component list entry,
     * its Swing child, and its selection entry. The group then refits.
     */
    public void remove(Node _delNode)
    {
        if(_delNode == null)
        {
            return;
        }

        if(_delNode.getNodeName() != null)
        {
            remove(_delNode.getNodeName());
        }
        if(_delNode.getNodeInfo() != null)
        {
            listNodes.remove(_delNode.getNodeInfo());
        }
        listNodeComp.remove(_delNode);
        if(_delNode instanceof NodeSingle)
        {
            super.remove((NodeSingle) _delNode);
        }
        else
        {
            super.remove((Team)_delNode);
        }
        listSelected.remove(_delNode);
        resetPrerredSize();
    }

    /**
     * Pass isAddInfo false when the info record is already in listNodes, as loadNodes does, so
     * records are not duplicated. The name area is added to this panel next to the node.
     */
    public void add(Node _addNode, boolean isAddInfo)
    {
        listNodeComp.add(_addNode);
        if(isAddInfo && _addNode.getNodeInfo() != null)
        {
            listNodes.add(_addNode.getNodeInfo());
        }
        if(_addNode instanceof NodeSingle)
        {
            super.add( (NodeSingle) _addNode, null);
        }
        else
        {
            super.add( (Team) _addNode, null);
        }
        if(_addNode.getNodeName() != null)
        {
            super.add( _addNode.getNodeName(), null);
        }
        resetPrerredSize();
    }

    /**
     * Transitions only join the lists; they are painted by drawTranStatic rather than added as
     * Swing children.
     */
    public void addTran(Transition _tran, boolean isAddInfo)
    {
        if(isAddInfo && _tran.getTransitionInfo() != null)
        {
            listTrans.add(_tran.getTransitionInfo());
        }
        listTransComp.add(_tran);
    }

    public void removeTran(Transition _tran)
    {
        listTrans.remove(_tran.getTransitionInfo());
        listTransComp.remove(_tran);
    }

    /**
     * Gives every child node the normal icon that the config map holds for its type. If a type has
     * no entry, the node receives the icon path left over from the previous child.
     */
    public void changeDrawNormalIcon()
    {
        Component[] objs = getComponents();
        int num = objs.length;
        Component c = null;
        Node sub_node = null;
        String str_icon = "";
        ActivityMetaExtendInfo info = null;

        for(int i = 0;i < num; i++)
        {
            c = getComponent(i);
            if(c != null && c instanceof Node)
            {
                sub_node = (Node) c;
                int sub_type = sub_node.getType();
                ConfigFileReader.getInstance();
                info = (ActivityMetaExtendInfo) ConfigFileReader.getNodesMap().
                    get("" + sub_type);
                if(info != null)
                {
                    str_icon = info.getNormalIcon();
                }
                sub_node.changeImageIcon(str_icon);
                c = (Component) sub_node;
            }
            objs[i] = c;
        }
        repaint();
    }

    public List getNodeCompList()
    {
        return listNodeComp;
    }

    public List getTranCompList()
    {
        return listTransComp;
    }

    /**
     * Rebuilds the components from listNodes. Records of types 20 to 28 become nested Teams with
     * this Team as parent, which load their own children recursively; other types become
     * NodeSingle with the config's normal icon. A type with no config entry gets a null icon path.
     */
    public void loadNodes()
    {
        try
        {
            if(listNodes == null)
            {
                return;
            }

            int recorder = listNodes.size();
            if(!listNodeComp.isEmpty())
            {
                listNodeComp.clear();
            }

            if(recorder > 0)
            {
                TeamInfo info = null;
                String img = null;
                ActivityMetaExtendInfo metainfo = null;
                ConfigFileReader.getInstance();
                Map mapMeta = ConfigFileReader.getNodesMap();

                for(int i = 0; i < recorder; i++)
                {
                    info = (TeamInfo) listNodes.get(i);
                    int int_type = info.getType();
                    metainfo = (ActivityMetaExtendInfo) mapMeta.
                        get("" + int_type);
                    img = metainfo != null ? metainfo.getNormalIcon() : null;
                    Node node = null;

                    if(info.getType() >= 20 && info.getType() <= 28)
                    {
                        node = new Team(processDefinition, info, null,
                                        this);
                    }
                    else
                    {
                        ImageIcon nodeIcon = Util.getImageIcon(img);
                        node = new NodeSingle(processDefinition, info,nodeIcon,this);
                    }

                    node.changeImageIcon(img);
                    node.setName(info.getName());
                    node.setToolTipText(info.getToolTip());
                    add(node, false);
                }
            }
        }
        catch(IndexOutOfBoundsException e)
        {
            e.printStackTrace();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Builds one Transition per info record with this Team as container; addTran(false) avoids
     * adding the record to listTrans again.
     */
    public void loadTrans()
    {
        try
        {
            if(listTrans == null)
            {
                return;
            }

            int recorder = listTrans.size();
            if(!listTransComp.isEmpty())
            {
                listTransComp.clear();
            }

            if(recorder > 0)
            {
                TransitionInfo info = null;
                for(int i = 0; i < recorder; i++)
                {
                    info = (TransitionInfo) listTrans.get(i);
                    Transition tran = new Transition(info, processDefinition,
                                                     this);
                    addTran(tran, false);
                }
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Copies the info through TeamInfo.clone and keeps the same parent and image. Setting arrow
     * mode before transition mode reproduces either state: arrow on ends with arrow, and
     * transition on ends with transition. A node-creation mode is not carried over.
     */
    public Node clone()
    {
        TeamInfo newinfo = ((TeamInfo)nodeInfo).clone();

        Team team = new Team(processDefinition,
                                 newinfo,
                                 this.getImage(),
                                 parentContainer);
        team.setIsMinimize(this.getIsMinimize());
        team.setLocation(this.getLocation());
        team.setSize(this.getSize());
        team.setArrowSelected(this.getArrowSelected());
        team.setTranSelected(this.getTranSelected());

        team.changeImageIcon(this.getIamgeIcomPath());
        return team;
    }

    /*
     *tansform camel xml to the workflow design tree
     */
    public void refreshWorkflowDesign(String[] canelsource,boolean ismodify)
    {
        if(!ismodify)
            return;

        processDefinition.updatePDFromCamelXML(canelsource);

        //clear the existing node and transition components
        this.removeAll();

        Object objremove = null;
        // Removing index 0 once per original entry empties each list.
        int transize = listTransComp.size();
        for(int i=0;i<transize;i++){
            objremove = listTransComp.get(0);
            listTransComp.remove(0);
            objremove = null;
        }

        int nodesize = listNodeComp.size();
        for(int i=0;i<nodesize;i++){
            objremove = listNodeComp.get(0);
            listNodeComp.remove(0);
            objremove = null;
        }
        //clear end

        //get the new node and transition info from processdefinition
        ((TeamInfo)nodeInfo).removeAllSubNodes();
        ((TeamInfo)nodeInfo).removeAllSubTrans();

        if(processDefinition.getNodeInfoList()!=null){
            ((TeamInfo)nodeInfo).addSubNodes(processDefinition.getNodeInfoList());
        }

        if(processDefinition.getTranInfoList()!=null){
            ((TeamInfo)nodeInfo).addSubTrans(processDefinition.getTranInfoList());
        }

        // Both lists are re-read from the TeamInfo before loading, so loadNodes and loadTrans
        // build from the records just added.
        listNodes = ((TeamInfo)nodeInfo).getAllSubNodes();
        listTrans = ((TeamInfo)nodeInfo).getAllSubTrans();

        //create new design UI components
        loadNodes();
        loadTrans();
    }

    public WfTitledBorder getNormalBorder()
    {
        return border;
    }

    public WfTitledBorder getSelectBorder()
    {
        return borderSel;
    }

    /**
     * Joins the name and the extra text with a newline: name "Review" and text "due" give
     * "Review\ndue". With an empty name the tooltip becomes "" whatever the extra text is.
     */
    public void setToolTipContent(String m_str)
    {
        String str = "";
        if(getName()!=null && !getName().equals(""))
        {
            if((m_str==null ||m_str.trim().equals("")))
                str = getName();
            else
                str = getName()+"\n"+m_str;
        }

        this.setToolTipText(str);
        nodeInfo.setToolTip(str);
        nodeInfo.setTip(str);

    }

    /**
     * Escape during transition drawing puts the whole frame back into arrow mode through
     * MainFrame.
     */
    private void team_keyReleased(KeyEvent e) {
        if(e.getKeyCode()==KeyEvent.VK_ESCAPE && this.isTranSelected)
            MainFrame.mf.setArrowSelected();
    }
}
