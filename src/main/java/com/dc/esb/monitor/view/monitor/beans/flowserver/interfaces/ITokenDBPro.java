/*
 * Declares the reads and writes for flow-control and fault-provider records. Bulk reads come back
 * as Properties, List or Map, and each insert, update and delete call reports its outcome as a
 * boolean.
 */
package com.dc.esb.monitor.view.monitor.beans.flowserver.interfaces;

import java.util.List;
import java.util.Map;
import java.util.Properties;

public interface ITokenDBPro {

	public Properties selectAllESBTransCtrl();

	public List selectAllESBFlowCtrl();

	public List selectAllESBFaultProvList();

	public Map selectAllESBFaultProvMap();

	public boolean insertESBFlowCtrl(String curdate, String fulldate,
			String servicenames);

	public boolean updateESBFlowCtrl(String curdate, String fulldate,
			String servicenames);

	public boolean delESBFlowCtrl(String curdate, String fulldate);

	public boolean insertESBFaultProv(String servicenames, String addrport,
			String category);

	public boolean updateESBFaultProv(String servicenames, String addrport,
			String elems);

	public boolean delESBFaultProv(String servicenames, String addrport);

	/**
	 * Unlike the other reads, this one declares its element type as maps of strings; the raw List
	 * and Map results elsewhere must be cast by the caller.
	 */
	public List<Map<String, String>> selectFlowCtrolPriority();

	public boolean insertDimension(String fullis, String necessary,
			String available);

}
