/*
 * Runs the main Swing window of a process-definition editor: a horizontal toolbar of file actions,
 * a vertical palette of drawing tools, and a tabbed drawing area whose per-definition tab holds a
 * design canvas and a source editor. main builds the frame, stores it in the static mf, fills in
 * offline login values, then loops calling init_Data to attach buttons, setButtonState to enable
 * them, and a two-second poll of the logoff and exit flags. Palette clicks reach actionPerformed,
 * which turns the selected toggle into an integer type code for the Team canvas. The open
 * definition lives in static fields (pd, m_strCurrPDID, m_strCurrPDName, m_nCurrWSRight) shared
 * through mf. openProcessDefinition sets them and then calls loadAndShow, which needs a numeric
 * m_strCurrPDID, while the save and clear methods read or reset them.
 */
package com.zalneno.dcflexwork.teststudio;

import com.zalneno.dcflexwork.client.gui.swing.WfBasicSplitPaneUI;
import com.zalneno.dcflexwork.client.gui.swing.WfButton;
import com.zalneno.dcflexwork.client.gui.swing.WfJtoolBar;
import com.zalneno.dcflexwork.client.gui.swing.WfScrollPanel;
import com.zalneno.dcflexwork.client.gui.swing.WfTabPanel;
import com.zalneno.dcflexwork.client.gui.swing.WftabPanelUI;
import com.zalneno.dcflexwork.common.ConfigFileReader;
import com.zalneno.dcflexwork.common.GlobalConfig;
import com.zalneno.dcflexwork.common.Util;
import com.zalneno.dcflexwork.offline.LocalModelManager;
import com.zalneno.dcflexwork.offline.engineInfo.NodeInfo;
import com.zalneno.dcflexwork.offline.engineInfo.ProcessDefinitionInfo;
import com.zalneno.dcflexwork.studio.camel.CamelSourceEdit;
import com.zalneno.dcflexwork.studio.definition.JOptionDlg;
import com.zalneno.dcflexwork.studio.definition.XMLFileFilter;
import com.zalneno.dcflexwork.studio.node.Node;
import com.zalneno.dcflexwork.studio.processdefinition.ProcessDefinition;
import com.zalneno.dcflexwork.studio.team.Team;
import com.zalneno.dcflexwork.studio.team.TeamInfo;
import com.zalneno.dcflexwork.teststudio.esb.DataSupplierImp;
import com.zalneno.dcflexwork.teststudio.esb.EsbException;
import com.zalneno.dcflexwork.teststudio.esb.IDataSupplier;
import com.zalneno.dcflexwork.working.WorkingProcessDlg;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Acts as the single ActionListener for every toolbar and palette button wired in initButton and
 * initNodeButtons, and as a KeyListener only on the transition button, for its Escape handling.
 */
public class MainFrame extends JFrame implements ActionListener,KeyListener {
    /**
     * Title prefix; main appends the login user's display name to it twice, once at construction
     * and again after the offline login values are set.
     */
    public static final String TITLE = "示例公司 sm@rt workflow 流程定制工具";
    private JSplitPane splitPane = null;
    /**
     * Name of the open definition, used as the outer tab title and in save prompts; clear_CurrData
     * and clear_Data reset it to null.
     */
    public static String m_strCurrPDName = null;
    /**
     * ID of the open definition as a string; loadAndShow passes it to Long.parseLong, so it must
     * hold digits when a definition is loaded, and the save button does nothing while it is null.
     */
    public static String m_strCurrPDID = null;
    /**
     * Access level for the open definition: saveConfirm refuses to save when it is 1,
     * newProcessDefinition and loadAndShow set it to 0, and openProcessDefinition sets it to 2.
     */
    public static int m_nCurrWSRight = 1;
    public static String m_strCurrWSID = null;
    public static int m_nCurrOpen = 1;
    public static long instanceID = 0;

    JToolBar toolBar = new WfJtoolBar(JToolBar.HORIZONTAL, true);
    JToolBar nodeBar = new WfJtoolBar(JToolBar.VERTICAL, true);
    /**
     * File-action buttons; they get their listener and tooltip only in initButton, so until
     * init_Data runs with the menu bar enabled, clicking them has no effect.
     */
    JButton newButton = new WfButton(Util.getImageIcon("new.gif"), true);
    JButton saveButton = new WfButton(Util.getImageIcon("save.gif"), true);
    JButton saveAsNVButton = new WfButton(Util.getImageIcon("saveAsNV.gif"), true);
    JButton openButton = new WfButton(Util.getImageIcon("open.gif"), true);
    JButton cutButton = new WfButton(Util.getImageIcon("cut.gif"), true);
    JButton copyButton = new WfButton(Util.getImageIcon("copy.gif"), true);
    JButton pasteButton = new WfButton(Util.getImageIcon("paste.gif"), true);
    JButton deleteButton = new WfButton(Util.getImageIcon("delete.gif"), true);
    JButton refreshButton = new WfButton(Util.getImageIcon("refresh.gif"), true);
    JButton exitButton = new WfButton(Util.getImageIcon("exit.gif"), true);

    /**
     * Pick tool; it shares nodeButtonGroup with the node tools, so selecting it clears whichever
     * node or line tool was active.
     */
    private JToggleButton arrowButton;

    /**
     * Node tools; actionPerformed maps whichever one is selected to an integer type code for the
     * canvas.
     */
    private JToggleButton startButton;
    private JToggleButton endButton;
    private JToggleButton andJoinButton;
    private JToggleButton andSplitButton;
    private JToggleButton orJoinButton;
    private JToggleButton orSplitButton;
    private JToggleButton transiButton;
    private JToggleButton taskgroupButton;
    private JToggleButton automaticButton;
    private JToggleButton joinTaskButton;
    private JToggleButton conMultiButton;
    private JToggleButton subSysButton;
    private JToggleButton groupButton;
    private JToggleButton mappingButton;
    private JToggleButton filterButton;
    
    /**
     * Shared frame reference set in main before init; several methods go through mf instead of
     * this, so it must be assigned before they run.
     */
    public static MainFrame mf;
    private JScrollPane drawScrollpane;
    /**
     * Outer tabs on the right of the split pane; loadAndShow adds one tab per loaded definition,
     * holding m_tabPDDraw.
     */
    private WfTabPanel m_tabDraw = null;
    /**
     * Inner tabs: index 0 is the design canvas and index 1 is the source editor, which is the
     * order the change listener relies on.
     */
    private WfTabPanel m_tabPDDraw = null;
    private JScrollPane textScrollpane;
    /**
     * Definition currently open, shared statically; null means nothing is loaded, and most save
     * and edit paths check for that first.
     */
    public static ProcessDefinition pd;
    /**
     * Created in loadAndShow; while it is null, refresh returns at once for both tabs.
     */
    CamelSourceEdit sourceEdit = null;

    /**
     * Keeps at most one palette tool selected; setButtonState walks its members to enable or
     * disable them all together.
     */
    private ButtonGroup nodeButtonGroup = new ButtonGroup();
    /**
     * Data supplier; main sets its server URL from the "dataserver" system property, defaulting to
     * an empty string, and refresh uses it to build the source editor's two documents.
     */
    private DataSupplierImp dsImp = new DataSupplierImp();
    /**
     * Read by initPanel to choose between reopening the current definition and creating a new one.
     */
    private boolean update_flag = false;
    private String server_url = "";
    private boolean save_flag = false;
    /**
     * Drawing canvas, created in loadAndShow; it is null before the first load, so the tool
     * handlers check it before forwarding selections.
     */
    private Team m_panDraw = null;

    private boolean modifyFlag = false;
    private String expr = "";

    /**
     * Volatile because main reads these flags in a sleep loop on its own thread, not on the Swing
     * event thread.
     */
    private volatile boolean logoff = false;
    private volatile boolean isExit = false;
    private boolean isNewPD = false;

    /**
     * Builds the components only; listeners are attached later by init_Data, so a frame that is
     * constructed but never initialised shows buttons that do nothing.
     */
    public MainFrame(String title) {
        super(title);
        // Most palette icons come from file names given by ConfigFileReader, and the rest use
        // fixed gif names.
        arrowButton = new JToggleButton(Util.getImageIcon(ConfigFileReader.getInstance().getICONArrow()));
        startButton = new JToggleButton(Util.getImageIcon(ConfigFileReader.getInstance().getICONStart()));
        endButton = new JToggleButton(Util.getImageIcon(ConfigFileReader.getInstance().getICONEnd()));
        andJoinButton = new JToggleButton(Util.getImageIcon(ConfigFileReader.getInstance().getICONAndJoin()));
        andSplitButton = new JToggleButton(Util.getImageIcon(ConfigFileReader.getInstance().getICONAndSplit()));
        orJoinButton = new JToggleButton(Util.getImageIcon("orJoin.gif"));
        orSplitButton = new JToggleButton(Util.getImageIcon("orSplit.gif"));
        transiButton = new JToggleButton(Util.getImageIcon("transition.gif"));
        taskgroupButton = new JToggleButton(Util.getImageIcon(ConfigFileReader.getInstance().getICONManualTaskGroup()));
        automaticButton = new JToggleButton(Util.getImageIcon(ConfigFileReader.getInstance().getICONAutoTask()));
        joinTaskButton = new JToggleButton(Util.getImageIcon("jointask.gif"));
        conMultiButton = new JToggleButton(Util.getImageIcon(ConfigFileReader.getInstance().getICONConditionMulti()));
        subSysButton = new JToggleButton(Util.getImageIcon("subsys.gif"));
        groupButton = new JToggleButton(Util.getImageIcon(ConfigFileReader.getInstance().getICONGroup()));
        mappingButton = new JToggleButton(Util.getImageIcon(ConfigFileReader.getInstance().getICON_Mapping()));
        filterButton = new JToggleButton(Util.getImageIcon(ConfigFileReader.getInstance().getICON_Filter()));
        drawScrollpane = new WfScrollPanel();
        textScrollpane = new WfScrollPanel();
        m_tabDraw = new WfTabPanel();
        m_tabDraw.setUI(new WftabPanelUI());
        m_tabPDDraw = new WfTabPanel(3);
        m_tabPDDraw.setUI(new WftabPanelUI());
        
        m_tabPDDraw.addMouseListener(new MouseAdapter() {
            public void mouseReleased(MouseEvent e) {
            }
        
            public void mousePressed(MouseEvent e) {
            }

        });
        
        // switching between the design and source tabs syncs the views
        m_tabPDDraw.addChangeListener(new ChangeListener() {
            // The first addTab in loadAndShow sets the selection to 0 before sourceEdit exists, so
            // on the first load refresh(0) stops at its null check.
            public void stateChanged(ChangeEvent e) {
               if(m_tabPDDraw.getSelectedIndex()==0){
            	refresh(0);
               }else if(m_tabPDDraw.getSelectedIndex()==1){
            	refresh(1);
               }
            }
         });

        drawScrollpane.addMouseListener(new MouseAdapter() {
            public void mouseReleased(MouseEvent e) {
            }

        });

        // The left component is null and the divider size is 0, so only the drawing tabs fill the
        // centre.
        splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, true, null, m_tabDraw);
        splitPane.setUI(new WfBasicSplitPaneUI());
        splitPane.setOneTouchExpandable(true);
        splitPane.setDividerSize(0);
        splitPane.setBackground(new Color(202, 228, 248));
        getContentPane().add(toolBar, BorderLayout.NORTH);
        getContentPane().add(splitPane, BorderLayout.CENTER);

        getContentPane().add(nodeBar, BorderLayout.EAST);

        // The frame is 50 pixels smaller than the screen in each dimension, e.g. a 1920x1080
        // screen gives 1870x1030, and it is then centred.
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        this.setSize(screenSize.width - 50, screenSize.height - 50);
        Util.centerWindowOnDeskTop(this);
    }
    
    /**
     * Keeps the design view and the source editor in step when the inner tab changes; the argument
     * is the newly selected tab index.
     */
    private void refresh(int i){
    	if(i == 0){
    		if(sourceEdit==null){
                return;
            }
    		// Design tab selected: records in modifyFlag whether the source editor was edited.
    		modifyFlag = sourceEdit.isModify();
            if(modifyFlag){
            	String [] camels = new String[2];
            	camels[0] = sourceEdit.getCamelDOM();
            	camels[1] = sourceEdit.getCamelVarDOM();
            }
    	}else if(i == 1){
    		if(sourceEdit==null){
                return;
            }else{
            	String pdDOM = pd.getProcessDefinitionToXML();
            	sourceEdit.setPdDOM(pdDOM);
            	String [] camels = dsImp.getCamelDOM(m_strCurrPDName, pdDOM);
            	sourceEdit.setCamelDOM(camels[0]);
    			sourceEdit.setCamelVarDOM(camels[1]);
            }
    	}
    }
    
    /**
     * If the line tool is active, the palette switches back to the pick tool. setSelected fires no
     * ActionEvent, so the canvas's own line flag is left unchanged by this call.
     */
    public void refreshView(){
    	if (transiButton.isSelected()) {
    		arrowButton.setSelected(true);
        }
    }

    /**
     * Registers this frame as listener, sets the tooltips (save, new, open, save as new version,
     * delete, refresh) and lays out the toolbar. Each call adds the listener again, so it must run
     * only once per clearToolButton.
     */
    private void initButton() {
        saveButton.addActionListener(this);
        saveButton.setToolTipText("保存");
        newButton.addActionListener(this);
        newButton.setToolTipText("新建");
        openButton.addActionListener(this);
        openButton.setToolTipText("打开");
        saveAsNVButton.addActionListener(this);
        saveAsNVButton.setToolTipText("保存为新版本");
        deleteButton.addActionListener(this);
        deleteButton.setToolTipText("删除");
        refreshButton.addActionListener(this);
        refreshButton.setToolTipText("刷新");
        
        // The exit button is wired and shown only when not running inside a browser; the 110x30
        // separator pushes it away from the other buttons.
        if (!FunctionConfig.isInBrowser()) {
        	exitButton.addActionListener(this);
        	exitButton.setToolTipText("退出");
        }
        toolBar.add(saveButton);
        toolBar.add(newButton);
        toolBar.add(openButton);
        toolBar.add(saveAsNVButton);
        toolBar.addSeparator();
        toolBar.add(deleteButton);
        toolBar.addSeparator();
        toolBar.add(refreshButton);
        toolBar.addSeparator();
        if (!FunctionConfig.isInBrowser()) {
        	toolBar.addSeparator(new Dimension(110, 30));
        	toolBar.add(exitButton);
        }
    }

    /**
     * Adds each tool only when its FunctionConfig switch is on, so the call order sets the
     * top-to-bottom palette order. The line tool also gets the key listener used for Escape.
     */
    private void initNodeButtons() {

        if (FunctionConfig.isArrowButtonOpen()) {
            arrowButton.addActionListener(this);
            nodeButtonGroup.add(arrowButton);
            nodeBar.add(arrowButton);
            arrowButton.setToolTipText("拾取");
        }
        if (FunctionConfig.isTransiButtonOpen()) {
            transiButton.addActionListener(this);
            transiButton.addKeyListener(this);
            nodeButtonGroup.add(transiButton);
            nodeBar.add(transiButton);
            transiButton.setToolTipText("画线");
        }
        if (FunctionConfig.isStartButtonOpen()) {

            startButton.addActionListener(this);
            nodeButtonGroup.add(startButton);
            nodeBar.add(startButton);
            startButton.setToolTipText("开始节点");

        }
        if (FunctionConfig.isEndButtonOpen()) {

            endButton.addActionListener(this);
            nodeButtonGroup.add(endButton);
            nodeBar.add(endButton);
            endButton.setToolTipText("结束节点");
        }
        if (FunctionConfig.isAndButtonOpen()) {

            andJoinButton.addActionListener(this);
            andSplitButton.addActionListener(this);
            nodeButtonGroup.add(andJoinButton);
            nodeBar.add(andJoinButton);
            andJoinButton.setToolTipText("与汇合");
            nodeButtonGroup.add(andSplitButton);
            nodeBar.add(andSplitButton);
            andSplitButton.setToolTipText("与分支");
        }
        if (FunctionConfig.isMappingButtonOpen()) {
            mappingButton.addActionListener(this);
            nodeButtonGroup.add(mappingButton);
            nodeBar.add(mappingButton);
            mappingButton.setToolTipText("映射节点");
        }
        if (FunctionConfig.isFilterButtonOpen()) {
            filterButton.addActionListener(this);
            nodeButtonGroup.add(filterButton);
            nodeBar.add(filterButton);
            filterButton.setToolTipText("映射节点");
        }
        if (FunctionConfig.isOrButtonOpen()) {

            orJoinButton.addActionListener(this);
            orSplitButton.addActionListener(this);
            nodeButtonGroup.add(orJoinButton);
            nodeBar.add(orJoinButton);
            orJoinButton.setToolTipText("或汇合");
            nodeButtonGroup.add(orSplitButton);
            nodeBar.add(orSplitButton);
            orSplitButton.setToolTipText("或分支");

        }
        if (FunctionConfig.isAutomaticButtonOpen()) {
            automaticButton.addActionListener(this);
            nodeButtonGroup.add(automaticButton);
            nodeBar.add(automaticButton);
            automaticButton.setToolTipText("服务节点");
        }
        if (FunctionConfig.isTaskgroupButtonOpen()) {

            taskgroupButton.addActionListener(this);
            nodeButtonGroup.add(taskgroupButton);
            nodeBar.add(taskgroupButton);
            taskgroupButton.setToolTipText("任务组");
        }
        if (FunctionConfig.isJoinTaskButtonOpen()) {
            joinTaskButton.addActionListener(this);
            nodeButtonGroup.add(joinTaskButton);
            nodeBar.add(joinTaskButton);
            joinTaskButton.setToolTipText("会签任务节点");
        }
        if (FunctionConfig.isConMultiButtonOpen()) {
            conMultiButton.addActionListener(this);
            nodeButtonGroup.add(conMultiButton);
            nodeBar.add(conMultiButton);
            conMultiButton.setToolTipText("条件节点");
        }
        if (FunctionConfig.isSubSysButtonOpen()) {
            subSysButton.addActionListener(this);
            nodeButtonGroup.add(subSysButton);
            nodeBar.add(subSysButton);
            subSysButton.setToolTipText("子系统节点");
        }
        if (FunctionConfig.isGroupButtonOpen()) {
            groupButton.addActionListener(this);
            nodeButtonGroup.add(groupButton);
            nodeBar.add(groupButton);
            groupButton.setToolTipText("组节点");
        }
        // A 3x110 spacer ends the palette, then the pick tool is preselected when it exists, so
        // drawing starts in pick mode.
        nodeBar.addSeparator(new Dimension(3, 110));
        if (FunctionConfig.isArrowButtonOpen()){
		arrowButton.setSelected(true);}
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // The branches are independent ifs, but each button is a distinct object, so one event
        // matches at most one branch.
        Object obj = e.getSource();
        if (obj == newButton) {
            newProcessDefinition();
            clear_CurrDrawStae();
        }
        if (obj == openButton) {
            importDefinition();
            clear_CurrDrawStae();
        }
        // Save runs only while a definition ID is set; after saving, the definition is loaded and
        // shown again through mf.
        if (obj == saveButton && m_strCurrPDID!=null) {
            savePDOffline();
            mf.loadAndShow();
        }
        if (obj == exitButton) {
        }
        // Passes the pick tool state to the canvas and repaints it.
        if (obj == arrowButton) {
            if (m_panDraw != null) {
                m_panDraw.setArrowSelected(arrowButton.isSelected());
                m_panDraw.repaint();
            }
        }
        if (obj == transiButton) {
            if (m_panDraw != null) {
            	m_panDraw.setTranSelected(transiButton.isSelected());
            }
        }
        // For any node tool, the code is read back from whichever group member is selected, not
        // from the event source; e.g. selecting andSplitButton yields 4, and with none selected
        // the canvas receives -1.
        if (obj == startButton || obj == endButton || obj == andJoinButton
                || obj == andSplitButton || obj == orJoinButton || obj == orSplitButton
                || obj == taskgroupButton || obj == automaticButton || obj == joinTaskButton
                || obj == conMultiButton || obj == subSysButton || obj == groupButton || obj == mappingButton || obj == filterButton) {
            int nodeType = -1;
            if (startButton.isSelected()) {
                nodeType = 1;
            } else if (endButton.isSelected()) {
                nodeType = 2;
            } else if (taskgroupButton.isSelected()) {
                nodeType = 9;
            } else if (andJoinButton.isSelected()) {
                nodeType = 5;
            } else if (andSplitButton.isSelected()) {
                nodeType = 4;
            } else if (orJoinButton.isSelected()) {
                nodeType = 7;
            } else if (orSplitButton.isSelected()) {
                nodeType = 6;
            } else if (automaticButton.isSelected()) {
                nodeType = 10;
            } else if (joinTaskButton.isSelected()) {
                nodeType = 11;
            } else if (conMultiButton.isSelected()) {
                nodeType = 12;
            } else if (subSysButton.isSelected()) {
                nodeType = 13;
            } else if (groupButton.isSelected()) {
                nodeType = 23;
            } else if (mappingButton.isSelected()) {
                nodeType = 14;
            } else if (filterButton.isSelected()) {
                nodeType = 16;
            }
            if (m_panDraw != null) {
            	m_panDraw.setNodeSelectType(nodeType);
            }
        }
        // Calls refreshView, which only resets the line tool; it does not run refresh(int).
        if(obj == refreshButton){
        	this.refreshView();
        }
    }

    /**
     * 导入流程定义（仅离线模式）
     */
    public void importDefinition() {
    	// Importing works only in offline mode (LOGIN_TYPE false); in online mode nothing happens.
    	if (!GlobalConfig.LOGIN_TYPE) {
        	importDefinitionTest();
        }
    }

    public void exportDefinition(String strPDName) {
    	// Offline mode delegates the export to the local model manager; any exception is printed
    	// and swallowed, so the caller gets no sign of failure.
    	try {
    		if (!GlobalConfig.LOGIN_TYPE) {
    			LocalModelManager model=LocalModelManager.getStudioServer();
    			model.exportDefinition();
                //导出流程定义 离线导出流程
    		}
    	}catch (Exception e) {
            e.printStackTrace();
        }
    }

  
    /**
     * 新建流程定义
     */
    public void newProcessDefinition() {
        // Setting the access level to 0 before creating the definition means saveConfirm will not
        // treat the new definition as read-only.
        MainFrame mf = MainFrame.mf;
        m_nCurrWSRight = 0;
        try {
        	if (!GlobalConfig.LOGIN_TYPE) {
        		LocalModelManager model=LocalModelManager.getStudioServer();
        		model.newProcessDefinition();
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * @param args the command line arguments
     */
    public static void main(String[] args) {
        try {
            // If the Windows look and feel cannot be loaded, only a message is printed and the
            // default look and feel stays.
            UIManager.setLookAndFeel("com.sun.java.swing.plaf.windows.WindowsLookAndFeel");
        } catch (Exception e) {
            System.out.println("error    systel");
        }

        try {
            GlobalConfig global = null;
            boolean continueDo = true;
            MainFrame mainFrame1 = new MainFrame(TITLE + " - " + GlobalConfig.LOGIN_USER_TNAME);
            URL pathurl = Util.class.getResource("/images/logo.gif");
            Image logo = Toolkit.getDefaultToolkit().getImage(pathurl);
            mainFrame1.setIconImage(logo);
            mainFrame1.getContentPane().setBackground(new Color(255, 255, 255));
            // mf must be set here, before init_Data and setButtonState, because other methods
            // reach the frame through it.
            MainFrame.mf = mainFrame1;
            mainFrame1.getDataSupplier().setServerURL(System.getProperty("dataserver", ""));
            mainFrame1.setVisible(true);
            // DISPOSE_ON_CLOSE has no effect in practice, because processWindowEvent drops
            // WINDOW_CLOSING before JFrame can act on it.
            mainFrame1.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);

            // offline mode logs in as the built-in admin user
            if(!ConfigFileReader.getInstance().isOnline()){
            	GlobalConfig.LOGIN_USER_TYPE = 0;
            	GlobalConfig.LOGIN_USER_ID = "00000000000";
            	GlobalConfig.LOGIN_USER_NAME = "admin";
            	GlobalConfig.LOGIN_USER_TNAME = "admin";
            	GlobalConfig.LOGIN_USER_ORGID = "00000000000";
            	GlobalConfig.LOGIN_TYPE = false;
            }
            // Each pass is a login session: it shows the progress dialog, initialises the buttons,
            // enables them, then waits. Only a logoff starts another pass.
            while (continueDo) {
                global = new GlobalConfig();
                System.out.println("********************************************************");
                System.out.println("smart workflow : 登录验证" );
                System.out.println("********************************************************");
                WorkingProcessDlg pp = new WorkingProcessDlg(mainFrame1, "", 3);
                mf.setTitle(TITLE + " - " + GlobalConfig.LOGIN_USER_TNAME);

                System.out.println("smart workflow : 初始化工作流数据..." );
                mf.init_Data();
                // During initialisation, (false, 0) takes the last branch of setButtonState and
                // disables the tools and the save buttons; (true, 500) then enables them.
                mf.setButtonState(false,0);
                pp.finished("");
                System.out.println("smart workflow ：初始化工作流数据结束*******************" );
                System.out.println("********************************************************");
                System.out.println("smart workflow ：启动成功*******************" );
                System.out.println("********************************************************");
                System.out.println("********************************************************");
                mf.setButtonState(true,500);
                // wait until the user logs off or exits
                try {
                    while (!mainFrame1.isLogoff() && !mainFrame1.isExit()) {
                        Thread.sleep(2000);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // An exit with no logoff ends the loop; a logoff clears the flag so the next pass
                // can wait for it again.
                if (!mainFrame1.isLogoff())
                {
                    continueDo = false;
                } else {
                    mainFrame1.logoff = false;
                }
            }
            // Exits the JVM, which also stops the Swing event thread still running the window.
            System.exit(0);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public ProcessDefinition getCurrentProDef() {
        return pd;
    }

    public boolean isLogoff() {
        return logoff;
    }

    public boolean isExit() {
        return isExit;
    }
   
    /**
     * 保存确认
     * @return 0:保存 1：保存为新版本 -1：取消
     */
    public int saveConfirm() {
        // When there is no definition or it has no unsaved changes, the method returns 0 without
        // any dialog.
        if(pd!=null && pd.isDirty()) {
            int int_save = JOptionPane.showConfirmDialog(this, "流程定义[" + m_strCurrPDName + "]已经修改，是否保存？", "保存流程定义", JOptionPane.YES_NO_OPTION);
            if (int_save != JOptionPane.YES_OPTION) {
                if(int_save==JOptionPane.CLOSED_OPTION){
                    return -1;
                }
                return -1;
            } else if (m_nCurrWSRight == 1) {
                JOptionPane.showMessageDialog(this, "只读权限，不能保存流程定义[" + m_strCurrPDName + "]修改内容！");
                return 0;
            } else {
                try {
                    // When running instances exist, the method returns before the parent-flow
                    // check; if counting fails, the error is shown and the ordinary save path
                    // continues.
                    if (ProcessDefinition.getInstance().getInstanceCount(m_strCurrPDID) > 0) {
                        int nvOption = JOptionPane.showConfirmDialog(this, "已有流程定义 [" + m_strCurrPDName + "] 的实例在运行，是否保存为新版本", "保存流程定义", JOptionPane.YES_NO_OPTION);
                        if (JOptionPane.YES_OPTION == nvOption) {
                            return 1;//保存为新版本
                        }  else {
                            return 0;//取消
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    JOptionPane.showMessageDialog(this,ex.getMessage());
                }
                
                // Parent definitions that call this one as a subflow are joined with commas for
                // the overwrite prompt, e.g. ["A第1版", "B第2版"] gives "A第1版,B第2版". Null entries are
                // skipped, so a null last entry leaves a trailing comma.
                ArrayList subList = saveSubFlow();
                String str = "";
                int num = 0;
                if (subList.size() > 0) {
                    for (int i = 0; i < subList.size(); i++) {
                        if (subList.get(i) != null && i < subList.size() - 1) {
                            str = str + subList.get(i).toString() + ",";
                        }
                        if (subList.get(i) != null && i == subList.size() - 1) {
                            str = str + subList.get(i).toString();
                        }
                    }
                    JOptionDlg dlg = new JOptionDlg(mf, "确定是否覆盖原有版本？该流程被以下流程调用:" + str);
                    dlg.show();
                    // num stays 0 when no parent uses this definition, which leads straight to an
                    // in-place save.
                    num = dlg.getTypes();

                }
                
                // A non-empty message from checkSubflow blocks saving even after the user has
                // agreed to overwrite.
                String check = pd.checkSubflow();
    			if(check!=null && check.length()>0){
    				JOptionPane.showMessageDialog(this, "子流程不能为空，请确认全部子流程都已经赋值！");
    				return 2;
    			}
                // Any num other than 0, 1, 2 or 10 falls through to return 0 without saving.
                if(num==0){
                	try{
                        pd.save();
                    }catch(Exception ex){
                    	ex.printStackTrace();
                    	JOptionPane.showMessageDialog(this, "保存流程定义["+m_strCurrPDName+"]当前版本出现异常错误！");
                    	return 2;
                    }
                	clear_CurrDrawStae();
                }else if(num==1){
                    return 1;
                }else if(num==2){
                	return 10;
                }else if(num ==10){
                	return 10;
                }
            }
        }
        return 0;
    }

    /**
     * Returns an empty string when no definition is open; otherwise it clears the line mode and
     * returns the result of pd.edit().
     */
    private String editPD() {
    	if(m_strCurrPDID!=null && pd!=null){
    	    clear_CurrDrawStae();
    	    return pd.edit();
    	}
        return "";
    }

    /**
     * Checks the start properties and then the filter properties; the first non-empty message is
     * shown and save is aborted with false. Exceptions are printed and also give false.
     */
    public boolean savePDOffline(){
    	try{
    	   if(m_strCurrPDID==null || pd==null){
    		  return false;
    	   }
           String checkstart = pd.checkPdStartProperty();
           if (checkstart != null && checkstart.length() > 0) {
        	   JOptionPane.showMessageDialog(this, checkstart);
        	   requestFocus();
        	   return false;
           }
           checkstart = pd.checkPDFilterProperty();
           if (checkstart != null && checkstart.length() > 0) {
        	   JOptionPane.showMessageDialog(this, checkstart);
        	   requestFocus();
        	   return false;
           }
           boolean flag = pd.save();
           clear_CurrDrawStae();
           return flag;
    	}catch(Exception ex){
    		ex.printStackTrace();
    	}
    	return false;
    }
    
    /**
     * Same checks as savePDOffline but calls pd.update; here an exception is reported to the user
     * in a dialog rather than only printed.
     */
    public boolean updatePDOffline(){
    	if(m_strCurrPDID==null || pd==null){
    	   return false;
    	}
        try{
            String checkstart = pd.checkPdStartProperty();
            if (checkstart != null && checkstart.length() > 0) {
         	   JOptionPane.showMessageDialog(this, checkstart);
         	   requestFocus();
         	   return false;
            }
            checkstart = pd.checkPDFilterProperty();
            if (checkstart != null && checkstart.length() > 0) {
         	   JOptionPane.showMessageDialog(this, checkstart);
         	   requestFocus();
         	   return false;
            }
        	boolean flag = pd.update();
            Util.emptyCatch();
            clear_CurrDrawStae();
            return flag;
        }catch(Exception ex){
        	JOptionPane.showMessageDialog(this, "保存流程定义["+m_strCurrPDName+"]当前版本出现异常错误！");
        	requestFocus();
        }
        return false;
    }

    /**
     * Returns true as soon as a canvas node of type 0 has a name starting with the literal prefix
     * "子流程". m_panDraw must be loaded, and a node with a null name would throw.
     */
    boolean nodeIsEmpty(){
        boolean flag=false;
        Node sub_node=null;
        String str_name=null;
        List list = m_panDraw.getNodeCompList();
        for(int i =0;i<list.size();i++){
            sub_node=(Node)list.get(i);
            int type = sub_node.getType();
            if(type == 0){
                str_name=sub_node.getName();
                if(str_name.startsWith("子流程")){
                    flag=true;
                    break;
                }
            }
        }
        return flag;
    }
    
	public boolean disposeFrame() {
		return false;
	}
    
    /**
     * Three cases: 500 makes the palette, save, save-as and delete follow blnEnable, with new
     * always enabled; 6 or 50 makes only new follow blnEnable and disables the rest; any other
     * code enables new and disables the rest. Open and refresh are never changed here.
     */
    public void setButtonState(boolean blnEnable,int nodeType){
    	if(nodeType==500){
    		Enumeration e = nodeButtonGroup.getElements();
	    	JToggleButton nodeTool = null;
	    	while(e.hasMoreElements()){
	    		nodeTool = (JToggleButton)e.nextElement();
	    		nodeTool.setEnabled(blnEnable);
	    	}
		    saveButton.setEnabled(blnEnable);
		    saveAsNVButton.setEnabled(blnEnable);
		    deleteButton.setEnabled(blnEnable);
		    newButton.setEnabled(true);
    	}else if(nodeType == 6 || nodeType == 50){
	   		newButton.setEnabled(blnEnable);
	   		Enumeration e = nodeButtonGroup.getElements();
	    	JToggleButton nodeTool = null;
	    	while(e.hasMoreElements()){
	    		nodeTool = (JToggleButton)e.nextElement();
	    		nodeTool.setEnabled(false);
	    	}
		    saveButton.setEnabled(false);
		    saveAsNVButton.setEnabled(false);
		    deleteButton.setEnabled(false);
    	}else{
    		newButton.setEnabled(true);
	    	Enumeration e = nodeButtonGroup.getElements();
	    	JToggleButton nodeTool = null;
	    	while(e.hasMoreElements()){
	    		nodeTool = (JToggleButton)e.nextElement();
	    		nodeTool.setEnabled(false);
	    	}
		    saveButton.setEnabled(false);
		    saveAsNVButton.setEnabled(false);
		    deleteButton.setEnabled(false);
    	}
    }
    
 	@Override
 	protected void processWindowEvent(WindowEvent e) {
 		// Window listeners and JFrame's close handling never see WINDOW_CLOSING, so the title-bar
 		// close button leaves the frame open.
 		if (e.getID() != WindowEvent.WINDOW_CLOSING) {
            // Allow all other events
            super.processWindowEvent(e);
        }
    }

 	/**
 	 * Wires the toolbar only when the menu bar is enabled, and the palette in every case; main
 	 * calls this once per login pass.
 	 */
 	public void init_Data() {
        if(FunctionConfig.isMenuBarOpen()){
        	initButton();
        }
        initNodeButtons();
    }

    /**
     * Detaching the listeners lets a later initButton register them again without double-firing;
     * removeAll also clears the separators.
     */
    private void clearToolButton() {
        toolBar.remove(newButton);
        toolBar.remove(openButton);
        toolBar.remove(saveButton);
        toolBar.remove(saveAsNVButton);
        toolBar.remove(deleteButton);//删除
        toolBar.remove(refreshButton);
        toolBar.remove(exitButton);
      
        toolBar.removeAll();
        newButton.removeActionListener(this);
        openButton.removeActionListener(this);
        saveButton.removeActionListener(this);
        saveAsNVButton.removeActionListener(this);
        deleteButton.removeActionListener(this);
        refreshButton.removeActionListener(this);
        exitButton.removeActionListener(this);
    }

    /**
     * Mirrors initNodeButtons with the same FunctionConfig switches, then removeAll clears
     * anything left, including the trailing spacer.
     */
    private void clearNodeToolButton() {
        if (FunctionConfig.isArrowButtonOpen()) {
            nodeButtonGroup.remove(arrowButton);
            nodeBar.remove(arrowButton);
        }
        if (FunctionConfig.isTransiButtonOpen()) {
            nodeButtonGroup.remove(transiButton);
            nodeBar.remove(transiButton);
        }
        if (FunctionConfig.isStartButtonOpen()) {
            nodeButtonGroup.remove(startButton);
            nodeBar.remove(startButton);
        }
        if (FunctionConfig.isEndButtonOpen()) {
            nodeButtonGroup.remove(endButton);
            nodeBar.remove(endButton);
        }
        if (FunctionConfig.isAndButtonOpen()) {
            nodeButtonGroup.remove(andJoinButton);
            nodeBar.remove(andJoinButton);

            nodeButtonGroup.remove(andSplitButton);
            nodeBar.remove(andSplitButton);
        }
        if (FunctionConfig.isOrButtonOpen()) {
            nodeButtonGroup.remove(orJoinButton);
            nodeBar.remove(orJoinButton);

            nodeButtonGroup.remove(orSplitButton);
            nodeBar.remove(orSplitButton);
        }
        if (FunctionConfig.isMappingButtonOpen()) {
            nodeButtonGroup.remove(mappingButton);
            nodeBar.remove(mappingButton);
        }
        if (FunctionConfig.isFilterButtonOpen()) {
            nodeButtonGroup.remove(filterButton);
            nodeBar.remove(filterButton);
        }
        if (FunctionConfig.isAutomaticButtonOpen()) {
            nodeButtonGroup.remove(automaticButton);
            nodeBar.remove(automaticButton);
        }
        if (FunctionConfig.isTaskgroupButtonOpen()) {
            nodeButtonGroup.remove(taskgroupButton);
            nodeBar.remove(taskgroupButton);
        }
        if (FunctionConfig.isJoinTaskButtonOpen()) {
            nodeButtonGroup.remove(joinTaskButton);
            nodeBar.remove(joinTaskButton);
        }
        if (FunctionConfig.isConMultiButtonOpen()) {
            nodeButtonGroup.remove(conMultiButton);
            nodeBar.remove(conMultiButton);
        }
        if (FunctionConfig.isSubSysButtonOpen()) {
            nodeButtonGroup.remove(subSysButton);
            nodeBar.remove(subSysButton);
        }
        nodeBar.removeAll();
        clear_CurrDrawStae();

    }

    private void clearRightData() {
        // The count is taken before the loop because removing a tab shifts the rest left; e.g. 3
        // tabs means removing index 0 three times.
        int cnt = this.m_tabDraw.getTabCount();
        for (int i = 0; i<cnt;i++){
        	// the tabs shift left after each removal
        	m_tabDraw.removeTabAt(0);
        }
    }

    /**
     * Resets the open-definition fields and the line mode but leaves the tabs and the canvas on
     * screen.
     */
    public void clear_CurrData() {
        MainFrame mf = MainFrame.mf;
        m_strCurrWSID = null;
        m_strCurrPDID = null;
        MainFrame mf2 = MainFrame.mf;
        m_strCurrPDName = null;
        pd = null;
        m_nCurrOpen = 1;
        this.clear_CurrDrawStae();
    }


    /**
     * Turns off line drawing on the canvas and in the palette, so a half-drawn transition does not
     * survive a new, open or save.
     */
    public void clear_CurrDrawStae() {
        if (m_panDraw != null) {
            m_panDraw.setTranSelected(false);
        }
        if (transiButton.isSelected()) {
            arrowButton.setSelected(true);
        }
    }

    /**
     * Full teardown: tabs, palette and toolbar are removed before the definition fields are
     * cleared; m_nCurrWSRight and m_nCurrOpen are left as they were.
     */
    public void clear_Data() {
        clearRightData();
        clearNodeToolButton();
        clearToolButton();
        pd = null;
        m_strCurrWSID = null;
        m_strCurrPDID = null;
        m_strCurrPDName = null;
        this.repaint();
    }
    
    public ProcessDefinition getProcessDefinition(String pdid){
    	try{
    	    // Reuses the cached pd when its ID equals pdid; otherwise it loads by ID. A null pdid
    	    // never matches, so it is loaded. It returns null on any exception.
    	    if(MainFrame.pd == null || !MainFrame.pd.getProcessDefinitionID().equals(pdid)){
            	return ProcessDefinition.getIntance(pdid);
            }else{
            	return MainFrame.pd;
            }
    	}catch(Exception ex){
    		ex.printStackTrace();
    	}
    	return null;
    }
    

    public WfTabPanel getTabPaneDraw() {
        return m_tabDraw;
    }

    public Team getPaneDraw() {
        return m_panDraw;
    }
    
    public ProcessDefinition getCurrProcessDefinition(){
    	return pd;
    }

    /**
     * Creates the view for m_strCurrPDID. A null definition returns before any tab is added. A
     * non-numeric ID fails at parseLong after the tabs exist, so the tabs appear with no canvas.
     */
    public void loadAndShow() {
        try {
	   	    MainFrame mf = MainFrame.mf;
	        m_nCurrWSRight = 0;
	        if(GlobalConfig.LOGIN_TYPE){
	         pd = ProcessDefinition.getIntance(m_strCurrPDID);
        }
           // The definition is fetched again here whatever the login type, so the branch above has
           // no effect on the result.
           pd = ProcessDefinition.getIntance(m_strCurrPDID);
            if(pd==null){
                return ;
            }
	
             m_tabDraw.requestFocus();
             Util.getImageIcon("close.gif");
             m_tabDraw.addTab(m_strCurrPDName, null, m_tabPDDraw, m_strCurrPDName);

             // Design must be added first and source second, since the inner tab listener maps
             // index 0 to design and index 1 to source.
             m_tabPDDraw.addTab("design", null, drawScrollpane, "design");
             m_tabPDDraw.addTab("source", null, textScrollpane,"source");
             // A new editor is made on each load; adding it to the viewport replaces any earlier
             // view, because a JViewport holds a single child.
             sourceEdit = new CamelSourceEdit();
             textScrollpane.getViewport().add(sourceEdit);

            // get all nodes from the ProcessDefinition
             TeamInfo teaminfo = new TeamInfo(Long.parseLong(this.m_strCurrPDID));
              if(pd.getNodeInfoList() != null){
                 teaminfo.addSubNodes(pd.getNodeInfoList());
             }

             // add the transition info
             if(pd.getTranInfoList() != null){
                 teaminfo.addSubTrans(pd.getTranInfoList());
             }
             m_panDraw = new Team(pd, teaminfo, null, null);
             drawScrollpane.getViewport().add(m_panDraw);
             m_panDraw.setBackground(Color.white);
             m_panDraw.setPDName(this.m_strCurrPDName);
             m_panDraw.setDefinitionID(this.m_strCurrPDID);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 查找调用当前流程作为子流程的父流程（名称与版本）
     */
    public ArrayList saveSubFlow(){
		ArrayList list = new ArrayList();
		try{
			HashMap versionMap = new HashMap();
		    ProcessDefinition process = getCurrProcessDefinition();     
		    String strName = process.getProcessDefinitionID();
		    List listSubNodes = ProcessDefinition.getInstance().getAllSubflowNodes();
		    String strFir="";
		    int j=0;
		    if(listSubNodes!=null && listSubNodes.size()>0){
		   	    NodeInfo info = null;
                String fatherId = null;
                int size = listSubNodes.size();
		        for(int i=0;i<size;i++){
			        info = (NodeInfo)listSubNodes.get(i);
			        strFir = info.getFirstproperty();
			        // If the current definition is null, getProcessDefinitionID throws and the
			        // catch returns the empty list.
			        if(strFir!=null && strName.equals(strFir.trim())){
				        fatherId = info.getProcessdefinitionname();
                        ProcessDefinitionInfo pInfo = ProcessDefinition.getInstance().getDefinitionInfoByPdID(fatherId);
				        // Parents with no name or no version are left out of the list.
				        if(pInfo.getProcessDefinitionName()!=null && pInfo.getVersion()!=null){
				            String definitionName = pInfo.getProcessDefinitionName();
				            String definitionVersion = pInfo.getVersion();
				            String strAll = definitionName+"第"+definitionVersion+"版";
				            if(versionMap.isEmpty()){
				         	    versionMap.put(strAll, strAll);
				        	    list.add(j,strAll);
				        	    j++;
				            }else if(versionMap.get(strAll)==null){
				        	    versionMap.put(strAll, strAll);
				        	    list.add(j,strAll);
				        	    j++;
				            }
				        }
			        }
		        }
		      }
		      return list;
		   }catch(Exception ex){
			   // On an exception, the entries collected so far are still returned.
			   ex.printStackTrace();
		   }
		return list;
	}

    private void importDefinitionTest(){
    	JFileChooser fileChooser = new JFileChooser();
        fileChooser.setFont(new Font("宋体", Font.PLAIN, 12));
        // Only the XML filter is offered, with no all-files option.
        fileChooser.setAcceptAllFileFilterUsed(false);
        fileChooser.setSize(400, 400);
        XMLFileFilter filter = new XMLFileFilter();
        fileChooser.setFileFilter(filter);
        int returnVal = fileChooser.showOpenDialog(this);
        try {
            if (returnVal == JFileChooser.APPROVE_OPTION) {
               File file = fileChooser.getSelectedFile();
               String strname = file.getName();
               // A name with no ".xml" in it gets the extension added for the existence check,
               // e.g. "order" is checked as "order.xml", but the import still receives the name as
               // typed.
               if(strname.indexOf(".xml")<0){
                  file = new File(file.getAbsolutePath()+".xml");
               }
               if(file.exists()){
            	   LocalModelManager.getStudioServer().ImportProcessDefinition(strname,file.getAbsolutePath());
               }else{
                  JOptionPane.showMessageDialog(this, "文件 [" + file.getName() + "] 不存在,请重新选择？");
               }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean isNewPD() {
        return isNewPD;
    }

	public void setIsNewPD(boolean m_flag) {
		isNewPD = m_flag;
	}
    
    public void setDataSupplier(IDataSupplier m_ds){
    	// The cast means only a DataSupplierImp can be stored; any other IDataSupplier throws
    	// ClassCastException.
    	dsImp = (DataSupplierImp)m_ds;
    }
    
    public DataSupplierImp getDataSupplier(){
    	return dsImp;
    }
    
    public void setUpdateFlag(boolean m_flag){
    	update_flag = m_flag;
    }

    public boolean getUpdateFlag() {
        return update_flag;
    }
    
    public void setSaveFlag(boolean m_flag){
    	save_flag = m_flag;
    }
    
    public boolean getSaveFlag(){
    	return save_flag;
    }
    
    /**
     * Clears the caches, then allocates a fresh ID from the workflow server for the opened
     * definition. m_pdName is only checked for being non-empty; the shown name comes from the
     * parsed content. It ends by enabling the tools and calling loadAndShow.
     */
    public void openProcessDefinition(String m_pdName,String m_conent){
        try{
        	MainFrame mf = MainFrame.mf;
        	if(pd!=null){
                 mf.pd.clearCatche();
            }
            ProcessDefinition.getInstance().clearCatche();
            // Level 2 is not 1, so saveConfirm will allow this definition to be saved.
            m_nCurrWSRight = 2;
        	String strDefID = ""+Util.getWorkFlowServer().getNewNodeId();
        	if(m_pdName!=null && !"".equals(m_pdName)){
        		pd = ProcessDefinition.getIntance(strDefID,true);
 	           	pd.setM_pdID(strDefID);
 	           	m_strCurrPDID = strDefID;
        	    if(!GlobalConfig.LOGIN_TYPE){
        		m_strCurrPDID = strDefID;
        	    }
        	    pd.openPDOffline(m_conent);
        	    ProcessDefinitionInfo info = pd.getProcessDefinitionInfo();
            	m_strCurrPDName = info.getProcessDefinitionName();
            	m_nCurrOpen = 1;
            	mf.setButtonState(true,500);
            	mf.loadAndShow();
        	}
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    public void initPanel() throws EsbException{
        IDataSupplier ds = this.getDataSupplier();
        // With the update flag set, the definition for the current ID is fetched from the data
        // supplier and reopened; otherwise a new one is created.
        if(update_flag){
            mf.setUpdateFlag(true);
            mf.openProcessDefinition(m_strCurrPDID,ds.getWorkFlowDOM(m_strCurrPDID));
            System.out.println("jdoe test 3870 open");
        }else{
        	mf.newProcessDefinition();
        	System.out.println("jdoe test 3873 new");
        }
    }

	public void setPDName(String pdNewName) {
		m_strCurrPDName = pdNewName;
		// Only the first outer tab is renamed, whichever tab holds the open definition.
		if(m_tabDraw.getTabCount()>0){
		    m_tabDraw.setTitleAt(0, pdNewName);
		}
	}

	public void clearSelectedNodes() {
		// m_panDraw must already exist, i.e. loadAndShow must have run.
		this.m_panDraw.clearSelectedNodes();
	}

	/**
	 * Unlike refreshView, this also informs the canvas and repaints it, since setSelected fires no
	 * action event; m_panDraw must be non-null.
	 */
	public void setArrowSelected() {
		arrowButton.setSelected(true);
        m_panDraw.setArrowSelected(true);
        m_panDraw.repaint();
	}

	@Override
	public void keyTyped(KeyEvent e) {
		
	}

	@Override
	public void keyPressed(KeyEvent e) {
		
	}

	@Override
	public void keyReleased(KeyEvent e) {
		Object obj = e.getSource();
		// The listener is registered only on the line tool, so Escape returns to the pick tool
		// only while that button has keyboard focus.
		if(obj ==transiButton && e.getKeyCode()==KeyEvent.VK_ESCAPE){
			mf.setArrowSelected();
        }
	}
}
