package com.zalneno.dcflexwork.studio.node.mapping;

import com.zalneno.dcflexwork.client.gui.swing.WfPanel;
import com.zalneno.dcflexwork.client.gui.swing.WfScrollPanel;
import com.zalneno.dcflexwork.client.gui.swing.table.WfTable;
import com.zalneno.dcflexwork.studio.node.Node;
import com.zalneno.dcflexwork.studio.processdefinition.ProcessDefinition;
import com.zalneno.dcflexwork.teststudio.MainFrame;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.JScrollPane;

/**
 * 目的映射服务ID的选择页(单选): 可选的服务ID来自数据提供者, 已保存的选择来自流程定义的 xml_map
 */
public class MappingRightTable extends WfPanel {
	private List serviceIds = new ArrayList();
	private List selectList = new ArrayList();
	private TableModel1 model;

	public MappingRightTable(Node node) {
		super(2);
		setLayout(new BorderLayout());
		try {
			if (MainFrame.mf != null) {
				// With no main frame or a failing supplier the table stays empty, and the saved
				// selection is then not restored.
				serviceIds.addAll(MainFrame.mf.getDataSupplier().getAllMappingService());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		model = new TableModel1(serviceIds, this);
		for (int i = 0; i < serviceIds.size(); i++) {
			// Every row starts unchecked; listData below checks the saved ones.
			model.addRow(new Object[] { serviceIds.get(i), Boolean.FALSE });
		}
		JScrollPane scroll = new WfScrollPanel();
		scroll.getViewport().add(new WfTable(model));
		add(scroll, BorderLayout.CENTER);
		Map xmlMap = ProcessDefinition.getM_pdHashMap() == null ? null : (Map) ProcessDefinition.getM_pdHashMap().get("xml_map");
		List saved = xmlMap == null ? null : (List) xmlMap.get("" + node.getId());
		// Element 1 is the target selection; a saved entry with one element leaves every row
		// unchecked.
		if (saved != null && saved.size() > 1 && serviceIds.size() > 0) {
			model.listData((List) saved.get(1));
		}
	}

	public void updateTab1(List list) {
		// Copied, so later changes to the caller's list do not reach the selection.
		selectList = new ArrayList(list);
	}

	public List getSelectList() {
		return selectList;
	}
}
