/*
 * Builds and runs a tabbed Swing editor for one service mapping: a property tab, source and target
 * service-ID tables, and a data-mapping panel, all sharing the static node m_nodeData. initData
 * must run after construction; it loads the stored definition when update is true, builds the tabs
 * and wires the toolbar. The ID tables read the static frame reference mf, so mf has to be
 * assigned before initData runs. Toolbar clicks reach newMap, openMap and saveMap through
 * actionPerformed. These clear or import the LocalModelManager model and save the
 * ProcessDefinition hash map.
 */
package com.dc.esb.monitor.mapping.gui;

import com.dc.esb.monitor.mapping.data_info.Node;
import com.dc.esb.monitor.mapping.dynamic.DynamicPropertyPanel;
import com.dc.esb.monitor.mapping.server.LocalModelManager;
import com.dc.esb.monitor.mapping.server.ProcessDefinition;
import com.dc.esb.monitor.mapping.util.Util;
import com.dc.esb.monitor.mapping.web.DataSupplierImp;
import com.dc.esb.monitor.mapping.web.IDataSupplier;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.regex.Pattern;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class MappingFrame extends JFrame implements ActionListener {
    /**
     * Used with matches(), so the whole ID text must be one or more letters, digits or
     * underscores: "svc_01" passes, while "svc-01", " svc" or an empty field is rejected.
     */
    private static final Pattern pattern_serviceId = Pattern.compile("[a-zA-Z_0-9]+");
    private MappedPanel mappPanel = null;
    private JTabbedPane tab = null;
    private DynamicPropertyPanel dyproPanel = null;
    private JTextField mapTxt = null;
    private IDataSupplier dsImp = new DataSupplierImp();
    MappingLeftTable mt0 = null;
    MappingRightTable mt1 = null;

    private boolean isAdapter = false;

    public boolean isAdapter() {
        return isAdapter;
    }

    public void setAdapter(boolean adapter) {
        isAdapter = adapter;
    }

    JButton newButton = new JButton(Util.getImageIcon("new.gif"));
    JButton saveButton = new JButton(Util.getImageIcon("save.gif"));
    JButton openButton = new JButton(Util.getImageIcon("open.gif"));
    JButton deleteButton = new JButton(Util.getImageIcon("delete.gif"));
    JToolBar toolBar = new JToolBar(JToolBar.HORIZONTAL);

    //《=====================数据 node==============================================》
    public static Node m_nodeData = new Node("1234567890");
    /**
     * Static frame used as the parent of dialogs in saveMap and actionPerformed, and read by
     * MappingLeftTable to reach the data supplier.
     */
    public static MappingFrame mf = null;
    /**
     * True when an existing mapping is being edited. In that case initData loads it, the ID field
     * is disabled, reset keeps the ID text, and the duplicate-ID check before saving is skipped.
     */
    private boolean update = false;

    /**
     * Name passed to getMappingStr when loading and to save when storing.
     */
    private String mappingName = "mapping";

    public String getMappingName() {
        return mappingName;
    }

    public void setMappingName(String mappingName) {
        this.mappingName = mappingName;
    }

    public IDataSupplier getDsImp() {
        return dsImp;
    }

    public void setDsImp(IDataSupplier dsImp) {
        this.dsImp = dsImp;
    }


    public void initData() {
        // Clearing first keeps data from an earlier mapping out of the tabs built below.
        reset1();
        if (update) {
            String mappingStr = null;
            try {
                // The loaded definition goes into ProcessDefinition before the tables are built,
                // because MappingLeftTable's constructor reads its "xml_map" entry for the node. A
                // failed load is only printed, so the tabs still open with whatever the model
                // holds.
                mappingStr = dsImp.getMappingStr(mappingName);
                ProcessDefinition.getInstance();
                ProcessDefinition.setM_pdHashMap(LocalModelManager.getInstance().openPD(mappingStr));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        this.getContentPane().setLayout(new BorderLayout());
        tab = new JTabbedPane();
        getContentPane().add(tab, BorderLayout.CENTER);
        // The tool bar's buttons are handled by actionPerformed.
        for (JButton b : new JButton[] { newButton, openButton, saveButton, deleteButton }) {
            b.addActionListener(this);
            toolBar.add(b);
        }
        getContentPane().add(toolBar, BorderLayout.NORTH);
        dyproPanel = new DynamicPropertyPanel();//《==完成动态属性面板的管理==》
        tab.addTab("属性", dyproPanel);

        // In update mode the ID field is disabled, so an existing mapping keeps its ID.
        if (dyproPanel.getMapTxt() != null) {
            mapTxt = dyproPanel.getMapTxt();
            if (update) {
                mapTxt.setEnabled(false);
            }
        }

        mt0 = new MappingLeftTable(m_nodeData);//《==完成源映射服务id树结点面板的管理==》
        tab.addTab("源映射服务id", mt0);

        mt1 = new MappingRightTable(m_nodeData);//《==完成目的映射服务id树结点面板的管理==》
        tab.addTab("目的映射服务id", mt1);

        // The mapping panel gets both ID tables, the ID field and the property panel, so it works
        // from their current contents.
        mappPanel = new MappedPanel(m_nodeData, mt0, mt1, mapTxt, dyproPanel);
        tab.addTab("数据映射", mappPanel);

        // Each time the data-mapping tab becomes selected, its tree is rebuilt from the open
        // model, so choices made in the ID tabs show there.
        tab.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                changeState(e);
            }
        });


    }

    public MappingFrame(String str) {
        super(str);
    }

    /**
     * 新建一个Map的初始化
     */
    public void newMap() {
        // Leaving update mode first lets reset clear the ID field. The field is then re-enabled,
        // since update mode had disabled it.
        update = false;
        reset();
        if (mapTxt != null) {
            mapTxt.setEnabled(true);
        }
        LocalModelManager.getInstance().resetMap();

    }

    /**
     * 清空数据，表格，等
     */
    public void reset1() {
        // Unlike newMap, this keeps the update flag and the ID field's enabled state.
        this.reset();

        LocalModelManager.getInstance().resetMap();
    }

    /**
     * 打开一个映射模型
     */
    public void openMap() {
        importDefinitionTest();
    }


    //导入结点定义
    private void importDefinitionTest() {
        // 文件选择器
        JFileChooser fileChooser = new JFileChooser();
        fileChooser.setFont(new java.awt.Font("宋体", Font.PLAIN, 12));
        fileChooser.setAcceptAllFileFilterUsed(false);
        fileChooser.setSize(400, 400);

        // 文件过滤器（只选择xml文件）
        XMLFileFilter filter = new XMLFileFilter();
        fileChooser.setFileFilter(filter);
        // Canceling the dialog returns without touching the loaded model.
        int returnVal = fileChooser.showOpenDialog(MappingFrame.this);

        try {
            if (returnVal != JFileChooser.APPROVE_OPTION) {
                return;
            }

            File file = fileChooser.getSelectedFile();

            String strname = file.getName();
            // A name without ".xml" anywhere in it gets the suffix: "orders" opens "orders.xml",
            // while "orders.xml.bak" is kept as is.
            if (strname.indexOf(".xml") < 0) {
                file = new File(file.getAbsolutePath() + ".xml");
            }

            if (file.exists()) {
            	// The current model map is cleared only once the file is known to exist, so a
            	// wrong choice leaves the open mapping as it was.
            	LocalModelManager.getInstance().resetMap();
            	LocalModelManager.getInstance().importPD(file.getAbsolutePath());
            } else {
                JOptionPane.showMessageDialog(MappingFrame.this, "文件 [" + (file.getName()) + "] 不存在,请重新选择？");
                return;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void deleteMap() {
    }

    /**
     * 保存映射当前版本
     */
    public boolean saveMap() {
        boolean saveFlag = false;
        try {

            // The regex runs on the untrimmed text while the duplicate check below trims it, so
            // surrounding spaces fail here first.
            if (!pattern_serviceId.matcher(mapTxt.getText()).matches()) {
                JOptionPane.showMessageDialog(mf, "映射服务ID不合法,只允许字母、数字和下划线");
                mf.requestFocus();
                return false;
            }

            if (!update && dsImp.IsExsitServiceId(mapTxt.getText().trim())) {
                JOptionPane.showMessageDialog(mf, "已经存在了相同映射，请您重新更换名字");
                mf.requestFocus();
                return false;
            }

            // GUI edits are pushed into the model before saving, so the save writes what is on
            // screen.
            mappPanel.getMappedManager().setGUIDataToServer();

            // The definition is stored under mappingName, not under the ID typed into the field.
            // Any exception turns the result into false without showing a dialog.
            saveFlag = LocalModelManager.getInstance().save(mappingName, ProcessDefinition.getInstance().getM_pdHashMap());

            if (saveFlag == true && update) {
                JOptionPane.showMessageDialog(mf, "更新映射" + mappingName + "当前版本成功！");
                mf.requestFocus();
            } else if (saveFlag == true && !update) {
                JOptionPane.showMessageDialog(mf, "保存映射" + mappingName + "当前版本成功！");
                mf.requestFocus();
                update = false;
            } else {
                JOptionPane.showMessageDialog(mf, "保存映射" + mappingName + "当前版本失败！");
                mf.requestFocus();
            }

        } catch (Exception e) {
            saveFlag = false;
            e.printStackTrace();
        }
        return saveFlag;
    }

    /**
     * 清空内存中的数据，等待新数据的输入
     */
    public void reset() {

        // Before initData has built the panels, only the dynamic type and container are cleared.
        if (mappPanel == null || mappPanel.getMappedManager() == null) {
        	DynamicPropertyPanel.addType("");
        	DynamicPropertyPanel.addContainer("");
        	return;
        }
        mappPanel.getMappedManager().reset();

        // An empty list empties the manager's service table.
        mappPanel.getMappedManager().updateTbService(new ArrayList<>());

        (mappPanel.getMiddlePanel()).removeAll();

        if (mt0 != null) {
            mt0.clearSelectData();
        }

        if (mt0 != null) {
            mt1.clearSelectData();
        }
        // In update mode the field keeps the ID of the mapping being edited.
        if (mapTxt.getText() != null && !update) {
            mapTxt.setText("");
        }

        DynamicPropertyPanel.addType("");
        DynamicPropertyPanel.addContainer("");
        mappPanel.repaint();

    }

    public void updateFlag(boolean flag) {
        update = flag;
    }

    public boolean getUpdateFlag() {
        return update;
    }

    public void changeState(ChangeEvent e) {
        if (tab != null) {

            // Only the data-mapping tab triggers a rebuild; selecting other tabs changes nothing.
            if (tab.getSelectedComponent() instanceof MappedPanel) {
                if (mappPanel != null) {
                    (mappPanel.getMapm()).buildTreeInOpen();
                }
            }
        }
    }

    public void actionPerformed(ActionEvent e) {
        Object obj = e.getSource();
        // Each button is matched by its own separate if; the delete button does nothing.
        if (obj == newButton) {
            System.out.println("new a Mapping ");
            newMap();

        }
        if (obj == openButton) {
            openMap();
        }
        if (obj == saveButton) {
            // This duplicate check uses the untrimmed text. saveMap then validates the ID again,
            // pushes the GUI data again and saves.
            try {
                //1)判断 mapping 是否重复，如果重复那么不保存
                if (!update && dsImp.IsExsitServiceId(mapTxt.getText())) {
                    JOptionPane.showMessageDialog(mf, "已经存在了相同映射，请您重新更换名字");
                    mf.requestFocus();
                    return;
                }

                mappPanel.getMappedManager().setGUIDataToServer();

                //2)保存映射
                saveMap();

            } catch (Exception ex) {
                ex.printStackTrace();
            }

        }
        if (obj == deleteButton) {
        }
    }

    public String getXmlTest() {
        String xml = "";
        try {
            //读取mapping.xml
            BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(new File("c:/mapping.xml"))));
            String temp = "";
            // Lines are joined with no separator, so line breaks are dropped. On a read error, the
            // text read so far is returned, or "" if nothing was read.
            while ((temp = in.readLine()) != null) {
                xml += temp;
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return xml;
    }

}
