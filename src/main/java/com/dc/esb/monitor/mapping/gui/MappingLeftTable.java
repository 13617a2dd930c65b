/*
 * Shows every mapping service ID from the frame's data supplier in a sorted table whose rows carry
 * a checkbox column. Below it sits a one-column table of the IDs taking part in the mapping. The
 * constructor fills the upper table and, when ProcessDefinition holds an "xml_map" entry for the
 * node's ID, passes that saved service list to the model. A search box steps through
 * case-insensitive substring matches one click at a time. Picking a row in the lower table selects
 * the same ID in the upper one, and updateTab and updateTab1 refill these lists.
 */
package com.dc.esb.monitor.mapping.gui;

import com.dc.esb.monitor.mapping.data_info.Node;
import com.dc.esb.monitor.mapping.server.ProcessDefinition;
import com.dc.esb.monitor.mapping.web.IDataSupplier;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableModel;

public class MappingLeftTable extends JPanel {

    private JScrollPane jf = new JScrollPane();

    private JTable tb = null;

    /**
     * Sorted IDs loaded at construction; the upper table's rows follow this order.
     */
    private List list = new ArrayList();

    private TableModel model = null;

    /**
     * Last list taken from the model, returned as is when no model exists.
     */
    private List selectList = new ArrayList();

    private Node node = null;

    /**
     * Matches for the keyword held in key; index counts search clicks so that repeated clicks
     * cycle through them.
     */
    private List findList = new ArrayList();

    JPanel jPanel1 = new JPanel();
    JLabel jLabel1 = new JLabel("元数据查询");
    JTextField jTextField1 = new JTextField();
    JButton jButton2 = new JButton("查询");
    JPanel jPanel2 = new JPanel();
    BorderLayout borderLayout1 = new BorderLayout();
    JScrollPane jScrollPane1 = new JScrollPane();
    JTable jTable1 = new JTable();
    JPanel jPanel3 = new JPanel();
    JScrollPane jScrollPane2 = new JScrollPane();
    GridBagLayout gridBagLayout1 = new GridBagLayout();
    GridBagLayout gridBagLayout2 = new GridBagLayout();
    GridBagLayout gridBagLayout3 = new GridBagLayout();
    TitledBorder titledBorder1 = new TitledBorder("");
    TitledBorder titledBorder2 = new TitledBorder("");
    TitledBorder titledBorder3 = new TitledBorder("");

    private String key = "";
    private int index = 0;
    private final String[] tableColumSelect = {"参与映射的serviceid"};
    /**
     * Lower table of the service IDs taking part in the mapping, filled by updateTab and
     * updateTab1.
     */
    JTable jTable2 = new JTable(new DefaultTableModel(tableColumSelect, 0));

    public MappingLeftTable(Node node) {

        this.node = node;
        this.setLayout(gridBagLayout3);
        // getAllServiceId reads MappingFrame.mf outside its try block, so that frame must be
        // assigned before this panel is built.
        list = getAllServiceId();
        model = new TableModel(list, this);
        tb = new JTable(model);
        jf.getViewport().add(tb);
        jf.getViewport().setBackground(Color.white);

        jPanel2.setLayout(borderLayout1);
        jPanel2.add(jf, BorderLayout.CENTER);
        jPanel2.setBorder(titledBorder2);
        jPanel3.setLayout(new BorderLayout());
        jScrollPane2.getViewport().add(jTable2);
        jPanel3.add(jScrollPane2);
        jPanel3.setBorder(titledBorder3);


        //查询时候的条件框
        jPanel1.setLayout(gridBagLayout1);
        jPanel1.add(jTextField1, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                new Insets(0, 7, 10, 0), 225, 11));
        jPanel1.setBorder(titledBorder1);

        jPanel1.add(jButton2, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0
                , GridBagConstraints.CENTER, GridBagConstraints.NONE,
                new Insets(0, 25, 10, 43), 0, 0));

        jPanel1.add(jLabel1, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, -10, 10, 0), 44, 14));


        // Three stacked rows: search bar, full ID table and participating-ID table; the two tables
        // share any extra height.
        add(jPanel1, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(0, 0, 2, 0), 0, 0));
        add(jPanel2, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(0, 0, 0, 25), 524, 136));
        add(jPanel3, new GridBagConstraints(0, 2, 1, 1, 1.0, 1.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(0, 0, 0, 0), 64, 64));
        ListSelectionModel selectionMode = jTable2.getSelectionModel();
        selectionMode.addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                table_valueChanged();
            }
        });

        tb.setSelectionBackground(Color.BLUE);

        jButton2.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                btnFind_actionPerformed(e);
            }
        });
        jButton2.setMnemonic(114);

        // With no IDs, the saved selection is not loaded either.
        if (list.size() == 0)
            return;

        for (int i = 0; i < list.size(); i++) {
            // Every row starts unchecked; the saved service list is passed to the model
            // afterwards.
            model.addRow(new Object[]{list.get(i), new Boolean(false)});
        }

        List service = new ArrayList();

        HashMap map = ProcessDefinition.getInstance().getM_pdHashMap();

        if (map.containsKey("xml_map")) {
            HashMap hash = (HashMap) map.get("xml_map");
            // The saved entry is keyed by the node ID as a string, and its first element is the
            // service list. If xml_map exists but has no entry for this node, an empty list is
            // passed.
            if (hash.containsKey("" + node.getId())) {
                List list = (List) hash.get("" + node.getId());
                service = (List) list.get(0);
            }

            model.listData(service);

        }

    }

    public void table_valueChanged() {

        // With no selection the row is -1 and nothing happens.
        int row = jTable2.getSelectedRow();
        String selectName = null;
        if (row >= 0) {
            selectName = (String) jTable2.getValueAt(row, 0);
            String serviceId = null;
            // Matching is by exact ID, and only the first equal row is selected and scrolled into
            // view.
            for (int i = 0; i < model.getRowCount(); i++) {
                serviceId = (String) tb.getValueAt(i, 0);
                if (serviceId.equals(selectName)) {
                    tb.setRowSelectionInterval(i, i);
                    tb.scrollRectToVisible(tb.getCellRect(i, 0, true));
                    return;
                }
            }
        } else {
            return;
        }

    }


    /**
     * 按照名称查询模糊匹配数据，返回查询得到的数据值
     */
    private List find(String keyword) {

        // An empty keyword shows a prompt and returns the previous matches, so the click still
        // moves through them.
        if (keyword == null || keyword.equals("")) {
            JOptionPane.showMessageDialog(MappingFrame.mf, "请输入要查询的关键字");
            return findList;
        }

        // The match list is rebuilt only when the keyword changes, ignoring case, so repeating
        // "Ord" after "ord" keeps the same list and position. A rebuild fetches the IDs again:
        // keyword "ord" over ORDER_A, payOrd and x gives [ORDER_A, payOrd].
        if (!keyword.equalsIgnoreCase(key)) {
            findList.clear();
            key = keyword;
            index = 0;
            List list = getAllServiceId();
            String name = null;

            for (int i = 0; i < list.size(); i++) {
                name = (String) list.get(i);
                if (name.toLowerCase().contains(keyword.toLowerCase())) {
                    findList.add(name);
                }
            }
            if (findList.size() == 0) {
                JOptionPane.showMessageDialog(MappingFrame.mf, "没有可以匹配的可选项");
                return findList;
            }

        }
        return findList;
    }


    /**
     * 对数据模糊查询
     */
    public void btnFind_actionPerformed(ActionEvent e) {
        String selectName = null;
        List tempList = find(jTextField1.getText());
        if (tempList == null || tempList.size() == 0) {
            return;
        }
        int i = 0;
        String serviceId = null;
        // index grows by one per click and wraps by modulo, so with two matches the clicks pick
        // entries 0, 1, 0, 1 and so on. It advances even when the chosen ID has no row in the
        // table.
        selectName = (String) tempList.get(index++ % tempList.size());
        for (i = 0; i < model.getRowCount(); i++) {
            serviceId = (String) tb.getValueAt(i, 0);
            if (serviceId.equals(selectName)) {
                tb.setRowSelectionInterval(i, i);
                tb.scrollRectToVisible(tb.getCellRect(i, 0, true));
                return;
            }
        }

    }

    private List getAllServiceId() {
        List list = new ArrayList();
        IDataSupplier supplier = MappingFrame.mf.getDsImp();
        try {
            // The supplier's list is sorted in place; any exception yields a new empty list.
            list = supplier.getAllMappingService();
            Collections.sort(list);
            return list;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return new ArrayList();
    }

    public void updateTab(List list) {
        // The upper model gets the same list. The lower table is then emptied by removing row 0
        // until none remain (i stays 0 while the count shrinks) and refilled in list order.
        model.listData(list);
        DefaultTableModel ml = (DefaultTableModel) jTable2.getModel();
        int i = 0;
        while (i < ml.getRowCount()) {
            ml.removeRow(0);
        }

        for (int j = 0; j < list.size(); j++) {
            ml.addRow(new Object[]{list.get(j)});
        }

    }

    /**
     * Same refill of the lower table as updateTab, but the upper model is not given the list.
     */
    public void updateTab1(List list) {
        DefaultTableModel ml = (DefaultTableModel) jTable2.getModel();
        int i = 0;
        while (i < ml.getRowCount()) {
            ml.removeRow(0);
        }

        for (int j = 0; j < list.size(); j++) {
            ml.addRow(new Object[]{list.get(j)});
        }

    }

    public List getSelectList() {
        if (model == null) return selectList;
        selectList = model.getSelecList();
        return selectList;
    }

    public TableModel getModel() {
        return model;
    }

    public void clearSelectData() {
       List list = new ArrayList();
        // Same model call the constructor makes with the saved services, here with an empty list.
        model.listData(list);

    }

}
