package com.zalneno.dcflexwork.studio.node.mapping;

import com.zalneno.dcflexwork.client.gui.swing.WfButton;
import com.zalneno.dcflexwork.client.gui.swing.WfPanel;
import com.zalneno.dcflexwork.offline.engineInfo.ExpressionInfo;
import com.zalneno.dcflexwork.studio.node.Node;
import com.zalneno.dcflexwork.studio.processdefinition.ProcessDefinition;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

/**
 * 数据映射页: 左为源服务树, 右为目的服务树, 中间为已建立的映射。保存为节点的条件表达式
 * "映射服务ID##源路径@@@目的路径,..." 与 xml_map 中的源/目的服务ID
 */
public class MappedPanel extends WfPanel {
	private Node node;
	private MappingLeftTable mt;
	private MappingRightTable mt1;
	private JTextField mapTxt;
	private MappedManager mapm;
	private JList lineList;

	public MappedPanel(Node node, MappingLeftTable mt, MappingRightTable mt1, JTextField mapTxt) {
		super(2);
		this.node = node;
		this.mt = mt;
		this.mt1 = mt1;
		this.mapTxt = mapTxt;
		MyTree srcTree = new MyTree();
		MyTree tgtTree = new MyTree();
		// Built before lineList so the list shows the manager's shared line model, and before
		// loadExpr, which fills that model.
		mapm = new MappedManager(srcTree, tgtTree, mt, mt1);
		lineList = new JList(mapm.getLines());
		loadExpr();

		JButton remove = new WfButton("删除映射");
		remove.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Removes only the first selected line; with nothing selected nothing happens.
				int idx = lineList.getSelectedIndex();
				if (idx >= 0) {
					mapm.getLines().remove(idx);
				}
			}
		});
		WfPanel middle = new WfPanel(new BorderLayout());
		middle.add(new JScrollPane(lineList), BorderLayout.CENTER);
		middle.add(remove, BorderLayout.SOUTH);
		// Three equal columns: source tree, mapping list, target tree.
		WfPanel center = new WfPanel(new GridLayout(1, 3));
		center.add(new JScrollPane(srcTree));
		center.add(middle);
		center.add(new JScrollPane(tgtTree));
		setLayout(new BorderLayout());
		add(center, BorderLayout.CENTER);
	}

	private void loadExpr() {
		ExpressionInfo info = node.getProcessDefinition().getConTaskExpr("" + node.getId());
		String expr = info == null ? null : info.getExpr();
		// An expression without "##" is not a mapping, and nothing is loaded.
		if (expr == null || expr.indexOf("##") < 0) {
			return;
		}
		// An ID already typed into the field is kept; only an empty field takes the saved one.
		if (mapTxt != null && mapTxt.getText().trim().length() == 0) {
			mapTxt.setText(expr.substring(0, expr.indexOf("##")));
		}
		// Example: "M1##a/x@@@b/y,a/z@@@b/w" gives ID "M1" and two lines.
		String[] lines = expr.substring(expr.indexOf("##") + 2).split(",");
		for (int i = 0; i < lines.length; i++) {
			// Pieces without the separator, or starting with it, are dropped.
			if (lines[i].indexOf(MappedManager.LINE_SEPARATOR) > 0) {
				mapm.getLines().addElement(lines[i]);
			}
		}
	}

	public MappedManager getMapm() {
		return mapm;
	}

	/**
	 * 把映射写回流程定义; 映射服务ID为空时提示并返回 false
	 */
	public boolean setGUIDataToServer() {
		// A missing field counts as empty, so saving is refused.
		String mapId = mapTxt == null ? "" : mapTxt.getText().trim();
		if (mapId.length() == 0) {
			JOptionPane.showMessageDialog(this, "请填写映射服务Id！");
			return false;
		}
		ProcessDefinition pd = node.getProcessDefinition();
		// Index 0 holds the source IDs and index 1 the target IDs; the two selection tables read
		// them back by these positions.
		List lists = new ArrayList();
		lists.add(mt.getSelectList());
		lists.add(mt1.getSelectList());
		pd.createXmlMapping("" + node.getId(), lists);
		// Lines are joined with commas in list order; with no lines the expression is just "ID##".
		StringBuffer expr = new StringBuffer(mapId).append("##");
		for (int i = 0; i < mapm.getLines().size(); i++) {
			if (i > 0) {
				expr.append(',');
			}
			expr.append(mapm.getLines().get(i));
		}
		pd.setConTaskExpr("" + node.getId(), expr.toString());
		return true;
	}
}
