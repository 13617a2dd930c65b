package com.dc.esb.monitor.mapping.gui;

import static org.junit.Assert.assertEquals;

import com.dc.esb.monitor.impls.DBProcessHelper;
import com.dc.esb.monitor.impls.service.GlobalParam;
import com.dc.esb.monitor.mapping.applet.Mappingapplet;
import com.dc.esb.monitor.mapping.dynamic.DynamicPropertyPanel;
import com.dc.esb.monitor.mapping.server.LocalModelManager;
import com.dc.esb.monitor.mapping.server.ProcessDefinition;
import com.dc.esb.monitor.mapping.web.DataSupplierImp;
import com.dc.esb.monitor.view.ConsoleTomcatTest;
import com.dc.esb.monitor.view.dataMng.formatmng.MappingServlet;
import com.renribex.impls.esb.ESBConfig;
import com.renribex.impls.esb.admin.dbprocess.DBConnection;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;
import javax.swing.tree.DefaultMutableTreeNode;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.junit.Test;

/**
 * A mapping drawn in the mapping tool (Mappingapplet's frame, in a JVM of its own on an Xvfb display)
 * between a service's in and out fields and another's, saved through its manager to the console's
 * MappingServlet (embedded Tomcat, the console's templates, its current out location): the console
 * keeps a row per target with the mapping data, and the tool's supplier opens the mapping again.
 */
public class MappedManagerSaveTest {

	@Test
	public void aDrawnMappingIsKeptByTheConsoleAndOpensAgain() throws Exception {
		ESBConfig.setRoot("deploy/configs/console");
		DBConnection.init();
		String src = "src" + System.nanoTime(), tgt = "tgt" + System.nanoTime(), id = "MAP" + System.nanoTime();
		for (String[] s : new String[][] { { src, "custName", "retCode" }, { tgt, "customerName", "returnCode" } }) {
			ConsoleTomcatTest.db("insert into metadata_manager (service_id, description) values (?, '')", s[0]);
			ConsoleTomcatTest.db("insert into metadata_type (service_id, metadata_name, type, filetype, isorder, operation)"
					+ " values (?, 'req', 'in', 'xml', '0', ''), ('" + s[0] + "', 'rsp', 'out', 'xml', '0', '')", s[0]);
			ConsoleTomcatTest.db("insert into metadata_node (service_id, metadata_name, node_path, node_lable, metadata_value) values"
					+ " (?, 'req', '/', 'request', ''), ('" + s[0] + "', 'req', '/" + s[1] + "/', '" + s[1] + "', 'string'),"
					+ " ('" + s[0] + "', 'rsp', '/', 'response', ''), ('" + s[0] + "', 'rsp', '/" + s[2] + "/', '" + s[2] + "', 'string')", s[0]);
		}
		GlobalParam.getInstance().setCurInLoc(id + "_in");
		GlobalParam.getInstance().setCurOutLoc(id + "_out");
		Tomcat tomcat = new Tomcat();
		tomcat.setBaseDir(new File("target/mapping-save-tomcat").getAbsolutePath());
		tomcat.setHostname("127.0.0.1");
		tomcat.setPort(0);
		tomcat.getConnector().setProperty("address", "127.0.0.1");
		Context ctx = tomcat.addContext("/esbconsole", new File(".").getAbsolutePath());
		Tomcat.addServlet(ctx, "MappingServlet", new MappingServlet());
		ctx.addServletMappingDecoded("/mappingServlet", "MappingServlet");
		tomcat.start();
		Process xvfb = new ProcessBuilder("Xvfb", "-displayfd", "1", "-nolisten", "tcp", "-screen", "0", "1024x768x24").start();
		try {
			String url = "http://127.0.0.1:" + tomcat.getConnector().getLocalPort() + "/esbconsole/mappingServlet";
			String display = new BufferedReader(new InputStreamReader(xvfb.getInputStream())).readLine();
			ProcessBuilder tool = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
					MappedManagerSaveTest.class.getName(), url, id, src, tgt).redirectErrorStream(true).redirectOutput(new File("target/mapping-save-tool.log"));
			tool.environment().put("DISPLAY", ":" + display);
			Process p = tool.start();
			p.waitFor(120, TimeUnit.SECONDS);
			assertEquals("the tool's save, see target/mapping-save-tool.log", 0, p.exitValue());

			List<String> rows = new ArrayList<String>();
			for (Map<String, String> row : DBProcessHelper.query("select m.targetid, m.sourceid, m.location, c.mappingdata from mapping m, mappingconfig c"
					+ " where c.id = m.mappingid and m.serviceid = '" + id + "' order by m.targetid"))
				rows.add(row.get("targetid") + " " + row.get("sourceid") + " " + row.get("location") + " "
						+ row.get("mappingdata").replaceAll("(?s).*<sourceXpath[^>]*>(.*)</sourceXpath><targetXpath[^>]*>(.*)</targetXpath>.*", "$1=$2"));
			assertEquals(Arrays.asList(tgt + "_in " + src + " " + id + "_out /in/in/custName=/in/in/customerName",
					tgt + "_out " + src + " " + id + "_out /out/out/retCode=/out/out/returnCode"), rows);

			DataSupplierImp ds = new DataSupplierImp();
			ds.setServerURL(url);
			HashMap opened = LocalModelManager.getInstance().openPD(ds.getMappingStr(id));
			assertEquals(Arrays.asList(Collections.singletonList(src), Collections.singletonList(tgt)),
					((Map) opened.get("xml_map")).get(MappingFrame.m_nodeData.getId()));

			// opened again by its id, the tool bar's save updates it and new opens the id field again
			tool.command().add("update");
			p = tool.start();
			p.waitFor(120, TimeUnit.SECONDS);
			assertEquals("the tool's update, see target/mapping-save-tool.log", 0, p.exitValue());

			// a save without mappings is refused
			HttpURLConnection empty = (HttpURLConnection) new URL(url + "?actionType=saveMapping&servivceId=" + id).openConnection();
			assertEquals(500, empty.getResponseCode());
		} finally {
			xvfb.destroy();
			tomcat.stop();
			tomcat.destroy();
			for (Map<String, String> row : DBProcessHelper.query("select mappingid from mapping where serviceid = '" + id + "'"))
				ConsoleTomcatTest.db("delete from mappingconfig where id = ?", row.get("mappingid"));
			for (String table : new String[] { "mapping where serviceid", "serviceinfo where serviceid", "baseservices where serviceid" })
				ConsoleTomcatTest.db("delete from " + table + " = ?", id);
			for (String s : new String[] { src, tgt })
				for (String table : new String[] { "metadata_node", "metadata_type", "metadata_manager" })
					ConsoleTomcatTest.db("delete from " + table + " where service_id = ?", s);
		}
	}

	/**
	 * The tool (args: the servlet's URL, the mapping's id, the source and target services) as
	 * Mappingapplet starts it: both services picked, the data-mapping tab's trees, a label between
	 * their in fields and one between their out fields as the drops make them, then the manager's
	 * save as MappingFrame.saveMap runs it past its confirmation; with a fifth argument, the saved
	 * mapping opened again, saved with the tool bar's button, then a new one begun.
	 */
	public static void main(String[] a) throws Exception {
		if (a.length > 4) {
			update(a[0], a[1]);
			return;
		}
		Mappingapplet.main(new String[] { a[0] });
		SwingUtilities.invokeAndWait(() -> {
			Container c = MappingFrame.mf.getContentPane();
			pick(find(c, MappingLeftTable.class).get(0), a[2]);
			pick(find(c, MappingRightTable.class).get(0), a[3]);
			find(c, DynamicPropertyPanel.class).get(0).getMapTxt().setText(a[1]);
			MappedPanel panel = find(c, MappedPanel.class).get(0);
			find(c, JTabbedPane.class).get(0).setSelectedComponent(panel);
			List<MyTree> trees = find(panel, MyTree.class);
			link(panel, trees.get(0), a[2] + "/in/in/custName", trees.get(1), a[3] + "/in/in/customerName");
			link(panel, trees.get(0), a[2] + "/out/out/retCode", trees.get(1), a[3] + "/out/out/returnCode");
			// an expression edited in the table without "=" leaves its mapping as it was
			panel.getTbMap().getModel().setValueAt("custName", 0, 1);
			panel.getMappedManager().setGUIDataToServer();
			System.exit(LocalModelManager.getInstance().generateMapXml(a[1], ProcessDefinition.getM_pdHashMap()) ? 0 : 1);
		});
	}

	/**
	 * The mapping opened in update mode and saved with the tool bar's button, each dialog answered
	 * with its first button, then the tool bar's new, whose mapping takes an id again.
	 */
	private static void update(String url, String id) throws Exception {
		Mappingapplet.main(new String[] { url, id });
		SwingUtilities.invokeLater(() -> MappingFrame.mf.saveButton.doClick());
		for (int i = 0; i < 600; i++, Thread.sleep(100))
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isShowing() && !find((JDialog) w, JOptionPane.class).isEmpty()) {
					String message = String.valueOf(find((JDialog) w, JOptionPane.class).get(0).getMessage());
					System.out.println(message);
					SwingUtilities.invokeAndWait(() -> find((JDialog) w, JButton.class).get(0).doClick());
					if (message.contains("当前版本") || message.contains("已经存在")) {
						SwingUtilities.invokeAndWait(() -> MappingFrame.mf.newButton.doClick());
						boolean open = find(MappingFrame.mf.getContentPane(), DynamicPropertyPanel.class).get(0).getMapTxt().isEnabled();
						System.exit(message.equals("更新映射" + id + "当前版本成功！") && open ? 0 : 1);
					}
				}
		System.exit(1);
	}

	private static void pick(Container table, String service) {
		DefaultTableModel m = (DefaultTableModel) find(table, JTable.class).get(0).getModel();
		for (int i = 0; i < m.getRowCount(); i++)
			if (service.equals(m.getValueAt(i, 0)))
				m.setValueAt(Boolean.TRUE, i, 1);
	}

	/** A new label, a source node dropped on it and it dropped on a target node, as MappedManager.drop hands them on. */
	private static void link(MappedPanel panel, MyTree source, String from, MyTree target, String to) {
		panel.getMappedManager().setMap(null);
		List<MiddleJlabel> labels = find(panel.getMiddlePanel(), MiddleJlabel.class);
		MiddleJlabel label = labels.get(labels.size() - 1);
		DefaultMutableTreeNode node = node(source, from);
		MyTree.setSourceNode(node);
		MiddleJlabel.setSourceNode(node);
		label.setTargetNode1(label);
		find(label, DragButton.class).get(0).getDropAction().run(label);
		MyTree.setSourceNode1(label);
		target.setTargetNode(node(target, to));
		target.getDropAction().run(target);
	}

	private static DefaultMutableTreeNode node(MyTree tree, String path) {
		Enumeration<?> e = ((DefaultMutableTreeNode) tree.getModel().getRoot()).depthFirstEnumeration();
		while (e.hasMoreElements()) {
			DefaultMutableTreeNode n = (DefaultMutableTreeNode) e.nextElement();
			if (path.equals(((DataPack) n.getUserObject()).getAbsolutename()))
				return n;
		}
		throw new IllegalStateException("no node " + path);
	}

	private static <T> List<T> find(Container c, Class<T> type) {
		List<T> found = new ArrayList<T>();
		for (Component k : c.getComponents()) {
			if (type.isInstance(k))
				found.add(type.cast(k));
			if (k instanceof Container)
				found.addAll(find((Container) k, type));
		}
		return found;
	}
}
