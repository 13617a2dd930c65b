/*
 * Turns pending metadata edits into lists of SQL statement strings but does not run them. Each
 * public method gets the MetadataModifyManager instance and asks it for the node or attribute
 * modification record of one metadata element. It then walks that record's add, remove or update
 * list. Each entry becomes a parameter map that DBGhost turns into SQL under one of the template
 * keys held in the fields; subtree deletes are instead written as literal SQL. When the manager
 * has no record for the element, every method returns an empty list, and callers run the returned
 * statements in list order.
 */
package com.dc.esb.monitor.impls.metadata.daoprocess;

import com.dc.esb.monitor.impls.DBGhost;
import com.dc.esb.monitor.impls.metadata.manager.MetadataModifyManager;
import com.dc.esb.monitor.interfaces.metadata.daoprocess.IMetadataModifyDAOProcess;
import com.dc.esb.monitor.interfaces.metadata.manager.IMetadataModifyManager;
import com.dc.esb.monitor.interfaces.metadata.manager.IModifyObject;
import com.dc.esb.monitor.interfaces.metadata.model.IMetadataNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MetadataModifyDAOProcess implements IMetadataModifyDAOProcess {

	/**
	 * 添加元素节点
	 */
	private final String addElementNode = "add_metadata_node";
	/**
	 * 添加元素节点属性
	 */
	private final String addNodeAttri = "add_metadata_attribure";
	/**
	 * 删除元素节点
	 */
	private final String removeNode = "remove_metadata_node";
	/**
	 * 删除元素节点属性
	 */
	private final String removeModeAttri = "remove_metadata_attribure";
	/**
	 * 更新元素节点属性
	 */
	private final String updateNodeAttri = "update_metadata_attribure";

	private IMetadataModifyManager getModifyManager() {

		// The instance is fetched on every call; this class keeps no reference of its own.
		IMetadataModifyManager MMmanager = MetadataModifyManager.getInstance();
		return MMmanager;
	}

	/**
	 * 转义SQL字符串中的单引号
	 */
	private static String escapeSql(String value) {
		// Doubles each single quote so a value can sit inside a quoted SQL literal, e.g. O'Neil
		// becomes O''Neil. A null passes through, and string concatenation then writes the text
		// null.
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * 获取新增节点属性的业务
	 * 
	 * @param metadataEleName
	 *            元素名称
	 * @return
	 */
	public List<String> addModifyNodeAttriProcess(String metadataEleName,
			String fileType) {

		List<String> list = new ArrayList<String>();
		IMetadataModifyManager manager = getModifyManager();

		// Attribute edits come from the attribute record, not from the node record that
		// addModifyNodeProcess reads.
		IModifyObject modify = manager.getModifyNodeAttri(metadataEleName);

		if (modify == null) {
			return list;
		}

		// The casts below require each entry to be a Map from node path to a Map of attribute name
		// to value. One statement is made per attribute, so a path with three attributes yields
		// three statements.
		List add = modify.getAddModifyObject();

		/*
		 * 从此可得到要新增的node/attribute名称和其值
		 */
		for (int i = 0; i < add.size(); i++) {

			Map nodeMap = (Map) add.get(i);

			Iterator iter = nodeMap.keySet().iterator();

			while (iter.hasNext()) {

				// Paths, attribute names and values are trimmed before use, so surrounding spaces
				// never reach the parameter map.
				String nodePath = iter.next().toString().trim();

				Map attriMap = (Map) nodeMap.get(nodePath);

				Iterator Aiter = attriMap.keySet().iterator();

				while (Aiter.hasNext()) {

					String key = Aiter.next().toString().trim();
					String value = attriMap.get(key).toString().trim();

					Map<String, Object> map = new HashMap<String, Object>();
					// The element name column and the metadata name column both receive the same
					// element name.
					map.put("metadata_element_name", metadataEleName);
					map.put("metadata_name", metadataEleName);
					map.put("node_attr_name", key);
					map.put("node_attr_value", value);
					map.put("node_path", nodePath);
					map.put("filetype", fileType);

					// DBGhost builds the statement from the template key and this map; only its
					// SQL text is kept.
					DBGhost ghost = new DBGhost(addNodeAttri, map);

					list.add(ghost.getSql());

				}

			}

		}

		return list;

	}

	/**
	 * 获取新增节点的业务
	 * 
	 * @param metadataEleName
	 *            元素名称
	 * @return
	 */
	public List<String> addModifyNodeProcess(String metadataEleName,
			String fileType) {

		List<String> list = new ArrayList<String>();
		IMetadataModifyManager manager = getModifyManager();

		// Whole-node additions come from the node record, whose add list holds IMetadataNode
		// objects.
		IModifyObject modify = manager.getModifyNode(metadataEleName);

		if (modify == null) {
			return list;
		}

		List add = modify.getAddModifyObject();

		/*
		 * 从此可得到要新增的node
		 */
		for (int i = 0; i < add.size(); i++) {

			IMetadataNode node = (IMetadataNode) add.get(i);

			Map<String, Object> map = new HashMap<String, Object>();
			map.put("metadata_element_name", metadataEleName);
			map.put("metadata_name", metadataEleName);
			// New nodes start with an empty value and cursor 0. The label is the node's own name
			// and the path is its full current path.
			map.put("metadata_value", "");
			map.put("node_lable", node.getNodeName());
			map.put("node_path", node.getCurrentNodePath());
			map.put("filetype", fileType);
			map.put("cursor", "0");

			DBGhost ghost = new DBGhost(addElementNode, map);

			list.add(ghost.getSql());

		}

		return list;
	}

	/**
	 * 获取删除节点属性的业务
	 * 
	 * @param metadataEleName
	 *            元素名称
	 * @return
	 */
	public List<String> removeModifyNodeAttriProcess(String metadataEleName,
			String fileType) {

		List<String> list = new ArrayList<String>();
		IMetadataModifyManager manager = getModifyManager();

		IModifyObject modify = manager.getModifyNodeAttri(metadataEleName);

		if (modify == null) {
			return list;
		}

		// In the remove list each path maps to a List of attribute names rather than a Map, since
		// no values are needed to delete. One statement is made per name.
		List add = modify.getRemoveModifyObject();

		/*
		 * 从此可得到要删除的node/attribute名称
		 */
		for (int i = 0; i < add.size(); i++) {

			Map nodeMap = (Map) add.get(i);

			Iterator iter = nodeMap.keySet().iterator();

			while (iter.hasNext()) {

				String nodePath = iter.next().toString().trim();

				List attriList = (List) nodeMap.get(nodePath);

				Iterator Aiter = attriList.iterator();

				while (Aiter.hasNext()) {

					String key = Aiter.next().toString().trim();

					Map<String, Object> map = new HashMap<String, Object>();
					map.put("metadata_element_name", metadataEleName);
					map.put("node_attr_name", key);
					map.put("node_path", nodePath);
					map.put("filetype", fileType);

					DBGhost ghost = new DBGhost(removeModeAttri, map);

					list.add(ghost.getSql());

				}

			}

		}

		return list;

	}

	/**
	 * 获取删除节点的业务
	 * 
	 * @param metadataEleName
	 *            元素名称
	 * @return
	 */
	public List<String> removeModifyNodeProcess(String metadataEleName,
			String fileType) {

		List<String> list = new ArrayList<String>();
		IMetadataModifyManager manager = getModifyManager();

		IModifyObject modify = manager.getModifyNode(metadataEleName);

		if (modify == null) {
			return list;
		}

		List add = modify.getRemoveModifyObject();

		/*
		 * 从此可得到要删除的node
		 */
		for (int i = 0; i < add.size(); i++) {

			// For each removed node the attribute delete is queued before the node delete, so
			// running the list in order clears node_attribute rows under the path before
			// metadata_node rows.
			IMetadataNode node = (IMetadataNode) add.get(i);
			/*
			 * 先执行node_attribute表
			 */
			if (node.hasLimits()) {

				// The LIKE 'path%' pattern matches any stored path that starts with this one, which
				// includes descendants. Paths that only contain the same text further in are not
				// matched.
				String sql = "delete  from node_attribute where metadata_element_name='"
						+ escapeSql(metadataEleName) + "' and filetype='" + escapeSql(fileType)
						+ "' and node_path like '" + escapeSql(node.getCurrentNodePath())
						+ "%'";
				// Only nodes reporting limits get this attribute delete; other nodes produce no
				// node_attribute statement.
				list.add(sql);

			}

			/*
			 * 再执行metadata_node表
			 */

			if (node.hasChildNodes()) {

				// A node with children is removed together with its subtree in one statement
				// instead of one statement per descendant.
				String sql = "delete  from metadata_node where metadata_element_name='"
						+ escapeSql(metadataEleName)
						+ "' and filetype='"
						+ escapeSql(fileType)
						+ "' and node_path like '"
						+ escapeSql(node.getCurrentNodePath()) + "%'";

				list.add(sql);

			} else {

				// A leaf node is removed by exact path through the removeNode template.
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("metadata_element_name", metadataEleName);
				map.put("node_path", node.getCurrentNodePath());
				map.put("filetype", fileType);

				DBGhost ghost = new DBGhost(removeNode, map);

				list.add(ghost.getSql());

			}
		}

		return list;

	}

	/********************************************
	 * 
	 * 更新node和attribute
	 * 
	 * @param metadataEleName
	 *            元素名称
	 * @return
	 */
	public List<String> updateModifyNodeAttriProcess(String metadataEleName,
			String fileType) {

		List<String> list = new ArrayList<String>();
		IMetadataModifyManager manager = getModifyManager();

		IModifyObject modify = manager.getModifyNodeAttri(metadataEleName);

		if (modify == null) {
			return list;
		}

		// The update list has the same shape as the add list: a path mapped to a Map of attribute
		// name to new value.
		List add = modify.getUpdateModifyObject();

		/*
		 * 从此可得到要更新的node/attribute名称和其值
		 */
		for (int i = 0; i < add.size(); i++) {

			Map nodeMap = (Map) add.get(i);

			Iterator iter = nodeMap.keySet().iterator();

			while (iter.hasNext()) {

				String nodePath = iter.next().toString().trim();

				Map attriMap = (Map) nodeMap.get(nodePath);

				Iterator Aiter = attriMap.keySet().iterator();

				while (Aiter.hasNext()) {

					String key = Aiter.next().toString().trim();
					String value = attriMap.get(key).toString().trim();

					// Unlike the add case, no metadata_name key is set, so the update template
					// receives only element name, attribute, value, path and file type.
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("metadata_element_name", metadataEleName);
					map.put("node_attr_name", key);
					map.put("node_attr_value", value);
					map.put("node_path", nodePath);
					map.put("filetype", fileType);

					DBGhost ghost = new DBGhost(updateNodeAttri, map);

					list.add(ghost.getSql());

				}

			}

		}

		return list;
	}

}
