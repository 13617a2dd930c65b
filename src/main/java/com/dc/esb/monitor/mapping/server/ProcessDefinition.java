/*
 * Keeps a process definition's editing data in one static map shared by every instance. The map
 * holds per-node XML mapping lists under "xml_map", node mapping objects under "mapping", XSLT
 * strings under "mappingXslt", and an "expr" submap whose "conexpr" and "mulconexpr" lists hold
 * ExpressionInfo entries. Setters create the map and any missing submap or list on demand, while
 * getters and deleters return early when a level is absent. generateMapXml passes m_pdID and the
 * whole map to LocalModelManager, getInstance hands out one lazily built instance, and
 * setM_pdHashMap can replace the map wholesale.
 */
package com.dc.esb.monitor.mapping.server;

import com.dc.esb.monitor.mapping.data_info.ExpressionInfo;
import com.dc.esb.monitor.mapping.gui.ObjectContainer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class ProcessDefinition {
	/**
	 * Static, so every ProcessDefinition and every caller of getM_pdHashMap works on the same map;
	 * a null value is tolerated and rebuilt by the setters.
	 */
	private static HashMap m_pdHashMap = new HashMap();
	private ArrayList m_nodeList = new ArrayList();

	private ArrayList m_tranList = new ArrayList();
	/**
	 * Identifier passed with the map to LocalModelManager in generateMapXml.
	 */
	private String m_pdID = null;

	private String m_pdName = null;
	private boolean m_flagNew = false;

	private static final String ACTIVITY_VAR = "activity-var";
	private static final String INSTANCE_VAR = "instance-var";
	/**
	 * Key of the "expr" list whose entries are matched by activity ID alone.
	 */
	private static final String CON_EXPRESSION = "conexpr";
	/**
	 * Key of the "expr" list whose entries are matched by a from ID and a to ID pair.
	 */
	private static final String MULCON_EXPRESSION = "mulconexpr";
	private static final String ACTIVITYID_PREP = "activityid-";

	/**
	 * Prefix for new single-condition expression IDs, e.g. task "t1" gets "expt1".
	 */
	private static final String ACTIVITYID_PREP_EXPR = "exp";
	/**
	 * Prefix for new transition expression IDs, e.g. from "a" to "b" gives "tranactivityid-a-b".
	 */
	private static final String TRAN_ACTIVITYID_PREP = "tranactivityid-";

	/**
	 * Stores the list under nodeId in the "xml_map" submap, replacing any earlier list for that
	 * node, and creates the top map or submap when it is missing.
	 */
	public void createXmlMapping(String nodeId, List list) {
		if (m_pdHashMap != null) {
			HashMap listXmlMapping = null;
			if (m_pdHashMap.containsKey("xml_map"))
				listXmlMapping = (HashMap) m_pdHashMap.get("xml_map");
			else {
				listXmlMapping = new HashMap();
				m_pdHashMap.put("xml_map", listXmlMapping);
			}
			listXmlMapping.put(nodeId, list);
		} else {
			m_pdHashMap = new HashMap();
			HashMap listXmlMapping = new HashMap();
			m_pdHashMap.put("xml_map", listXmlMapping);
			listXmlMapping.put(nodeId, list);
		}
	}

	public void generateMapXml() {
		try {
			LocalModelManager.getInstance().generateMapXml(m_pdID, m_pdHashMap);
		} catch (Exception ex) {
			// The exception is printed and swallowed, so the caller gets no signal that generation
			// failed.
			ex.printStackTrace();
		}
	}

	/*
	 * get list which contains ExpressionInfo(s), fetch the expression, and
	 * delete it
	 */
	public void deleteConTaskExpr(String taskid) {
		if (null == m_pdHashMap)
			return;

		if (!m_pdHashMap.containsKey("expr"))
			return;

		HashMap map = (HashMap) m_pdHashMap.get("expr");

		if (!map.containsKey(CON_EXPRESSION))
			return;

		ArrayList listConexprs = (ArrayList) map.get(CON_EXPRESSION);

		int size = listConexprs.size();

		ExpressionInfo info = null;
		// Only the first entry whose activity ID equals taskid is removed; returning right after
		// the removal means the shifted indexes are never read.
		for (int i = 0; i < size; i++) {
			info = (ExpressionInfo) listConexprs.get(i);
			if (taskid.equals(info.getActivityID())) {
				listConexprs.remove(i);
				return;
			}
		}
	}

	/*
	 * get list which contains ExpressionInfo(s), fetch the expression, and
	 * delete it
	 */
	public void deleteMulConTaskExpr(String taskid, String toID) {
		if (null == m_pdHashMap)
			return;

		if (!m_pdHashMap.containsKey("expr"))
			return;

		HashMap map = (HashMap) m_pdHashMap.get("expr");

		if (!map.containsKey(MULCON_EXPRESSION))
			return;

		ArrayList listMulConexprs = (ArrayList) map.get(MULCON_EXPRESSION);

		int size = listMulConexprs.size();

		ExpressionInfo info = null;
		// Scans from the end, so when several entries share the same from and to IDs, only the
		// last one is removed.
		for (int i = size - 1; i >= 0; i--) {
			info = (ExpressionInfo) listMulConexprs.get(i);
			if (taskid.equals(info.getFromID())
					&& toID.equals(info.getToID())) {
				listMulConexprs.remove(i);
				return;
			}
		}
	}

	public void deleteMappingInfo(String id) {
		if (null == id) {
			return;
		}

		if (m_pdHashMap != null && m_pdHashMap.containsKey("mapping")) {
			HashMap map = (HashMap) m_pdHashMap.get("mapping");

			if (null != map && map.containsKey(id))
				map.remove(id);
		}

		// The mapping object, the XML mapping list and every XSLT entry for the node are all
		// cleared, so a deleted node leaves nothing behind for generateMapXml.
		if (m_pdHashMap != null) {
			HashMap listXmlMapping = null;
			if (m_pdHashMap.containsKey("xml_map")) {
				listXmlMapping = (HashMap) m_pdHashMap.get("xml_map");
				listXmlMapping.remove(id);
			}

			if (m_pdHashMap.containsKey("mappingXslt")) {
				HashMap nodeMap = null;
				nodeMap = (HashMap) m_pdHashMap.get("mappingXslt");
				Iterator iterator = nodeMap.keySet().iterator();
				String[] name;
				while (iterator != null && iterator.hasNext()) {
					String str = (String) iterator.next();
					// Keys are split on "@" and only the part before the first "@" is compared, so
					// for id "n1" both "n1" and "n1@out" are removed.
					name = str.split("@");
					if (id.equals(name[0])) {
						nodeMap.remove(str);
						// Removing through the map while an old keySet iterator is live would make
						// that iterator throw ConcurrentModificationException, so the scan
						// restarts with a fresh iterator after each removal.
						iterator = nodeMap.keySet().iterator();
					}
				}
			}
		}
	}

	public ExpressionInfo getConTaskExpr(String taskID) {
		if (null == m_pdHashMap)
			return null;

		/*
		 * get list which contains ExpressionInfo(s) and fetch the expression
		 */
		if (!m_pdHashMap.containsKey("expr"))
			return null;
		// An ID that contains "_" is cut to its part before the first underscore, e.g. "task3_2"
		// looks up "task3". setConTaskExpr does no such cut and stores the ID exactly as given.
		if (taskID.contains("_")) {
			String[] servic = taskID.split("_");
			taskID = servic[0];
		}
		HashMap map = (HashMap) m_pdHashMap.get("expr");

		if (!map.containsKey(CON_EXPRESSION))
			return null;

		ArrayList listConexprs = (ArrayList) map.get(CON_EXPRESSION);

		int size = listConexprs.size();

		ExpressionInfo info = null;
		for (int i = 0; i < size; i++) {
			info = (ExpressionInfo) listConexprs.get(i);
			if (taskID.equals(info.getActivityID())) {
				return info;
			}
		}

		return null;
	}

	public ExpressionInfo getMulConTaskExpr(String fromID, String toID) {
		if (null == m_pdHashMap)
			return null;

		/*
		 * get list which contains ExpressionInfo(s) and fetch the expression
		 */
		if (!m_pdHashMap.containsKey("expr"))
			return null;

		HashMap map = (HashMap) m_pdHashMap.get("expr");

		if (!map.containsKey(MULCON_EXPRESSION))
			return null;

		ArrayList listMulConexprs = (ArrayList) map.get(MULCON_EXPRESSION);

		int size = listMulConexprs.size();

		ExpressionInfo info = null;
		for (int i = 0; i < size; i++) {
			info = (ExpressionInfo) listMulConexprs.get(i);
			if (fromID.equals(info.getFromID())
					&& toID.equals(info.getToID())) {
				return info;
			}
		}

		return null;
	}

	public void setConTaskExpr(String taskid, String expr) {
		if (null == m_pdHashMap) {
			m_pdHashMap = new HashMap();
		}

		/* prepare the expression list from hashmap */
		HashMap map = null;
		if (m_pdHashMap.containsKey("expr")) {
			map = (HashMap) m_pdHashMap.get("expr");
		} else {
			map = new HashMap();
			m_pdHashMap.put("expr", map);
		}

		ArrayList listConexprs = null;
		if (!map.containsKey(CON_EXPRESSION)) {
			listConexprs = new ArrayList();
			map.put(CON_EXPRESSION, listConexprs);
		} else {
			listConexprs = (ArrayList) map.get(CON_EXPRESSION);
		}


		int size = listConexprs.size();
		ExpressionInfo info = null;

		for (int i = 0; i < size; i++) {
			info = (ExpressionInfo) listConexprs.get(i);
			if (taskid.equals(info.getActivityID())) {

			// A non-blank expression replaces the stored text. A null or blank one deletes the
			// entry, so passing "" clears the condition.
			if (null != expr && !"".equals(expr.trim())) {
				info.setExpr(expr);
						return;
					} else {
						listConexprs.remove(i);
						return;
					}
				}
			}


		/*
		 * if the taskID can not be found, then create a new ExpressionInfo
		 * object And add it to the list
		 */
		info = new ExpressionInfo(ACTIVITYID_PREP_EXPR + taskid, taskid,
				expr);
		// This point is reached only when no entry matched, and the new entry is added even when
		// expr is null or blank.
		listConexprs.add(info);
	}

	public void setMulConTaskExpr(String taskid, String toID, String expr) {
		if (null == m_pdHashMap) {
			m_pdHashMap = new HashMap();
		}

		/* prepare the expression list from hashmap */
		HashMap map = null;
		if (m_pdHashMap.containsKey("expr")) {
			map = (HashMap) m_pdHashMap.get("expr");
		} else {
			map = new HashMap();
			m_pdHashMap.put("expr", map);
		}

		ArrayList listMulConexprs = null;

		if (!map.containsKey(MULCON_EXPRESSION)) {
			listMulConexprs = new ArrayList();
			map.put(MULCON_EXPRESSION, listMulConexprs);
		} else {
			listMulConexprs = (ArrayList) map.get(MULCON_EXPRESSION);
		}

		int size = listMulConexprs.size();
		ExpressionInfo info = null;
		for (int i = 0; i < size; i++) {
			info = (ExpressionInfo) listMulConexprs.get(i);
			if (taskid.equals(info.getFromID()) && toID.equals(info.getToID())) {
				// Same update-or-delete rule as the single-condition list, applied to the first
				// entry that matches both IDs.
				if (null != expr && !"".equals(expr.trim())) {
					info.setExpr(expr);
					return;
				} else {
					listMulConexprs.remove(i);
					return;
				}
			}
		}

		/*
		 * if the taskID can not be found, then create a new ExpressionInfo
		 * object And add it to the list
		 */
		info = new ExpressionInfo(TRAN_ACTIVITYID_PREP + taskid + "-"
				+ toID, taskid, toID, expr);
		// Appended only when no entry had this from and to pair.
		listMulConexprs.add(info);
	}

	public void setMapping(String id, ObjectContainer obj) {
		HashMap nodeMap = null;
		if (null == obj)
			return;

		if (null == m_pdHashMap) {
			m_pdHashMap = new HashMap();
		}

		if (!m_pdHashMap.containsKey("mapping")) {
			nodeMap = new HashMap();
			m_pdHashMap.put("mapping", nodeMap);
		}

		nodeMap = (HashMap) m_pdHashMap.get("mapping");
		// The concatenation turns a null id into the key "null"; an existing object for the same
		// id is replaced.
		nodeMap.put("" + id, obj);
	}

	public void setMappingXslt(String id, String exp) {
		// A blank id or expression is ignored rather than stored, so this method cannot clear an
		// entry; removal goes through deleteMappingInfo.
		if (null == id || id.trim().equals("")) {
			return;
		}
		HashMap nodeMap = null;
		if (null == exp || exp.trim().equals("")) {
			return;
		}

		if (null == m_pdHashMap) {
			m_pdHashMap = new HashMap();
		}
		if (!m_pdHashMap.containsKey("mappingXslt")) {
			nodeMap = new HashMap();
			m_pdHashMap.put("mappingXslt", nodeMap);
		}
		nodeMap = (HashMap) m_pdHashMap.get("mappingXslt");
		nodeMap.put(id, exp);
	}

    private static ProcessDefinition m_processDefinition = null;

    /**
     * Builds the single instance on the first call and makes sure the static map exists, since it
     * may have been set to null through setM_pdHashMap.
     */
    public static ProcessDefinition getInstance() {
        if (m_processDefinition == null) {
            m_processDefinition = new ProcessDefinition();
            if (m_pdHashMap == null) {
                m_pdHashMap = new HashMap();
            }
        }
        return m_processDefinition;
    }

	/**
	 * @param hashMap the m_pdHashMap to set
	 */
	public static void setM_pdHashMap(HashMap hashMap) {
		// Swaps the map seen by every instance; null is accepted because the setters recreate it
		// on their next call.
		m_pdHashMap = hashMap;
	}

	/**
	 * @return the m_pdHashMap
	 */
	public static HashMap getM_pdHashMap() {
		return m_pdHashMap;
	}
}
