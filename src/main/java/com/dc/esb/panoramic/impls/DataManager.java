/*
 * Reads the cluster list through the SqlSession of the current transaction and renders it as a
 * Graph XML string of Node and Edge elements. Node ids come from one running counter. Id 1 is the
 * central ESB node, then each cluster is numbered in list order, followed by its params. Edges
 * link the centre to each cluster and each cluster to its params.
 */
package com.dc.esb.panoramic.impls;

import com.dc.esb.monitor.transaction.TransactionManagerFactory;
import com.dc.esb.panoramic.bean.ClusterBean;
import com.dc.esb.panoramic.bean.ClusterParam;

import java.util.List;

import org.apache.ibatis.session.SqlSession;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class DataManager {
	public List<ClusterBean> getClusterData() {
		SqlSession session = null;
		// The session belongs to the current transaction and is not closed here.
		session = (SqlSession) TransactionManagerFactory.getInstance()
				.getTransactionManager().currentTransaction().getSession();
		// This is a mapped statement id that the MyBatis configuration resolves to a query.
		String sqlTemplate = "selectClusterList";
		return session.selectList(sqlTemplate);
	}

	public String getCluster() {
		List<ClusterBean> list = this.getClusterData();
		Document document = DocumentHelper.createDocument();
		Element graph = document.addElement("Graph");
		int index = 1;
		graph.addElement("Node").addAttribute("id", String.valueOf(index++))
				.addAttribute("name", "ESB")
				.addAttribute("nodeClass", "earth")
				.addAttribute("nodeIcon", "center");
		for (ClusterBean bean : list) {
			// Every bean needs a non-null status and params list, because both are dereferenced. A
			// status ending in "running" gives icon "7", any other gives "4". The "\\n" in the
			// source puts a backslash and an n into desc, not a line break.
			graph.addElement("Node").addAttribute("id", String.valueOf(index++))
					.addAttribute("name", bean.getClustername())
					.addAttribute("nodeClass", "tree")
					.addAttribute("nodeIcon",bean.getStatus().endsWith("running")?"7":"4")
					.addAttribute("desc", "Name:"+bean.getClustername()+"\\nStatus:"+bean.getStatus());
			graph.addElement("Edge").addAttribute("fromID", "1").addAttribute("toID", String.valueOf(index-1));
			// cindex keeps the cluster's id before index moves on through its params. For example,
			// one cluster with two params gives nodes 1 (ESB), 2 (cluster), 3 and 4, with edges 1
			// to 2, 2 to 3 and 2 to 4.
			int cindex = index-1;
			for(ClusterParam param : bean.getParams()){
				graph.addElement("Node").addAttribute("id", String.valueOf(index++))
				.addAttribute("name", param.getLocation())
				.addAttribute("nodeClass", "leaf")
				.addAttribute("nodeIcon","33")
				.addAttribute("desc", "Name:"+param.getLocation()+"\\nIP:"+param.getIp()+"\\nPort:"+param.getPort());
				graph.addElement("Edge").addAttribute("fromID", String.valueOf(cindex)).addAttribute("toID", String.valueOf(index-1));
			}
		}
		return document.asXML();
	}
}
