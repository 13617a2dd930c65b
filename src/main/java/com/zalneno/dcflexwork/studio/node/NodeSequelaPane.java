/*
 * Builds a tabbed panel of successor tables (SeqTabPane) for one node and keeps those tables in a
 * list for saving and for collecting expressions. myInit chooses the tabs from the node's type
 * and, for types 8 and 12, from the type of the parent container. Each tab added is also appended
 * to panes, so tab order and list order match. For a type 12 node whose container has type 28,
 * choosing the second tab reloads that tab's model with the false flag.
 */
package com.zalneno.dcflexwork.studio.node;

import com.zalneno.dcflexwork.client.gui.swing.WfPanel;
import com.zalneno.dcflexwork.client.gui.swing.WfTabPanel;
import com.zalneno.dcflexwork.studio.processdefinition.ProcessDefinition;
import com.zalneno.dcflexwork.studio.team.Team;
import com.zalneno.dcflexwork.studio.transition.TransitionExtendInfo;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.List;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class NodeSequelaPane extends WfPanel {

	private Node node = null;
	private ProcessDefinition pd = null;
	/**
	 * Holds the SeqTabPanes in creation order; setGUIDataToServer and getAllExpr walk it from the
	 * end, so the last tab is handled first.
	 */
	private List panes = new ArrayList(2);

	private WfTabPanel_Listen jTabbedPane1 = new WfTabPanel_Listen();
	GridBagLayout gridBagLayout1 = new GridBagLayout();

	/**
	 * 切换到第二个页签时重新加载其后继数据
	 */
	class WfTabPanel_Listen extends WfTabPanel implements ChangeListener {

		/**
		 * Fires on every tab change, but only a type 12 node at tab index 1 reloads. myInit
		 * registers this listener only in the two-tab branch, so index 1 exists there.
		 */
		public void stateChanged(ChangeEvent e) {
			int type = node.getType();
			if (type == 12) {
				SeqTabPane stp = (SeqTabPane) getSelectedComponent();
				int i = this.getSelectedIndex();
				if (i == 1) { //false时
					// The model is built again with the false flag and then bound to the table.
					// listData is then called with the model's own items to fill the rows.
					stp.setModel(NodeTranTableModel.getModel(pd, node, false));
					NodeTranTableModel model = stp.getModel();
					stp.getTb().setModel(model);
					model.listData(model.getItems());
				}
			}
		}

	}

	/**
	 * An exception thrown by either init step is printed and swallowed, so the panel can be left
	 * with fewer tabs than intended.
	 */
	public NodeSequelaPane(ProcessDefinition pd, Node node) {
		super(2);
		try {
			this.pd = pd;
			this.node = node;
			jbInit();
			myInit();
		}
		catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	/**
	 * Type 2 gets no tab. Types 8 and 12 get two tabs (true and default) under a container of type
	 * 28 and one true tab under type 21. With any other container, or none, they get no tab. Every
	 * other type gets a single true tab.
	 */
	private void myInit() {
		int type = node.getType();
		if (type == 2) {
			return ;
		} else if (type == 8 || type == 12) {
			Team pteam = node.getParentContainer();
			if (pteam != null && (pteam.getType() == 28 || pteam.getType() == 21)) {
				if (pteam.getType() == 28) {
					SeqTabPane stp = new SeqTabPane(pd, node, true);
					jTabbedPane1.addTab("true后继", stp);
					panes.add(stp);
					stp = new SeqTabPane(pd, node, false);
					jTabbedPane1.addTab("default后继", stp);
					jTabbedPane1.addChangeListener(jTabbedPane1);
					panes.add(stp);
				} else {
					SeqTabPane stp = new SeqTabPane(pd, node, true);
					jTabbedPane1.addTab("true后继", stp);
					panes.add(stp);
				}
			}
		} else {
			SeqTabPane stp = new SeqTabPane(pd, node, true);
			jTabbedPane1.addTab("后继", stp);
			panes.add(stp);
		}
	}

	private void jbInit() throws Exception {
		this.setLayout(gridBagLayout1);
		// In GridBagConstraints, 10 is CENTER and 1 is BOTH. The last two arguments pad the tab
		// pane by 329 by 285 pixels.
		this.add(jTabbedPane1, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0,
				10, 1, new Insets(9, 9, 0, 11), 329, 285));
	}

	/**
	 * Casts every tab to SeqTabPane, which holds because myInit adds no other kind of tab.
	 */
	public void setComponentEnableState(boolean enableState) {
		int cnt = jTabbedPane1.getTabCount();
		for(int i=0; i<cnt; i++){
			SeqTabPane pane = (SeqTabPane)jTabbedPane1.getComponentAt(i);
			pane.setComponentEnableState(enableState);
		}
	}

	/**
	 * Saves each model, last tab first. The first exception stops the loop and returns false, and
	 * models already saved stay saved.
	 */
	public boolean setGUIDataToServer() {
		try {
			int size = panes.size();
			for (int i = size - 1; i >= 0; i--) {
				SeqTabPane stp = (SeqTabPane) panes.get(i);
				stp.getModel().save();
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * For each pane, last first, appends "caption：expression\n" for every checked item whose
	 * expression is not blank. For example, a checked item "A" with "x>1" gives "A：x>1\n". Any
	 * exception discards the partial text and returns "".
	 */
	public String getAllExpr() {
		try {
			StringBuffer buffer = new StringBuffer(1000);
			int size = panes.size();
			for (int i = size - 1; i >= 0; i--) {
				SeqTabPane stp = (SeqTabPane) panes.get(i);
				List lis_item = stp.getModel().getItems();
				int num = lis_item.size();
				TransitionExtendInfo info = null;
				String sub_exp = "";
				String sub_nodeName = "";
				String sub_str = "";
				for (int it = 0; it < num; it++) {
					ListModelItem1 t = (ListModelItem1) lis_item.get(it);
					if (t.hasChecked()) {
						sub_exp = t.getExpress();
						sub_nodeName = t.getCaption();
						sub_str = sub_nodeName + "：" + sub_exp + "\n";
						if (sub_exp != null && !sub_exp.trim().equals(""))
							buffer.append(sub_str);
					}
				}
			}

			return buffer.toString();
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

}
