/*
 * Models one monitored dual-async node: its location, address, JMX endpoint, parameters and
 * input/output queues, and it backs the UI tables that list them. getStatus probes the node with
 * ping and then telnet while RunState reports started, and transStatus maps the result to an icon
 * file name and a title. Queues and parameters come from DualAsynNodeSvc and DualAsynPAddressSvc.
 * Each DataTable field is created lazily on first access and loads its rows in init. toConfigXML
 * joins the checked rows of the selected-in and selected-out tables into a dualasynchronous
 * document. validate checks the node fields and any newly added parameter rows.
 */
package com.dc.esb.monitor.view.dualAsyn.util.beans;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.util.common.CommonUtil;
import com.dc.esb.monitor.impls.util.DetectorTool;
import com.dc.esb.monitor.view.DataObject;
import com.dc.esb.monitor.view.DataTable;
import com.dc.esb.monitor.view.Util;
import com.dc.esb.monitor.view.dualAsyn.util.DualAsynDetectorTool;
import com.dc.esb.monitor.view.dualAsyn.util.RunState;
import com.dc.esb.monitor.view.dualAsyn.util.service.DualAsynNodeSvc;
import com.dc.esb.monitor.view.dualAsyn.util.service.DualAsynPAddressSvc;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class NodeInfo extends DataObject {
	
	public static final MyLog log = MyLogHelper.getFactory().getLog(NodeInfo.class);
	
	private String location;
	private String ip;
	private String port;
	private List<ParamInfo> nodeParams = new ArrayList<ParamInfo>();
	// queue
	private List<DualAsynPAddress> inQueues;
	private List<DualAsynPAddress> outQueues;
	
	private String sendType;
	/**
	 * The node starts as unreachable until getStatus runs a probe.
	 */
	private String status = "notreachable.png";
	private String statusTitle = "无法连接";
	
	private DualAsynNodeSvc nodeSvc = new DualAsynNodeSvc();
	private static String IN = "in";
	private static String OUT = "out";
	
	private DataTable dataQueues;
	/**
	 * 用于存放 左面Queues列表中已被选中的队列
	 */
	private DataTable selectedInQueues;
	/**
	 * Output-queue counterpart of selectedInQueues: same queue list, with only "out" queues of
	 * this location checked.
	 */
	private DataTable selectedOutQueues;
	/**
	 * 这个变量主要用在节点位置的修改时。节点位置修改过之后就无法通过id判断执行修改还是新增了
	 */
	private String oldLocation;

	/**
	 * @return the location
	 */
	@Override
	public String getLocation() {
		return location;
	}

	/**
	 * @param location
	 *            the location to set
	 */
	@Override
	public void setLocation(String location) {
		// Also sets the inherited name, so the DataObject name always tracks the location.
		this.location = location;
		name = location;
	}

	/**
	 * @return the ip
	 */
	public String getIp() {
		return ip;
	}

	/**
	 * @param ip
	 *            the ip to set
	 */
	public void setIp(String ip) {
		this.ip = ip;
	}

	/**
	 * @return the port
	 */
	public String getPort() {
		return port;
	}

	/**
	 * @param port
	 *            the port to set
	 */
	public void setPort(String port) {
		this.port = port;
	}

	/**
	 * @return the nodeParams
	 */
	public List<ParamInfo> getNodeParams() {
		// Refetches from the service on every call, overwriting any list given to setNodeParams.
		nodeParams = nodeSvc.getNodeParams(this);
		return nodeParams;
	}

	/**
	 * @param nodeParams
	 *            the nodeParams to set
	 */
	public void setNodeParams(List<ParamInfo> nodeParams) {
		this.nodeParams = nodeParams;
	}

	/**
	 * @return the inQueues
	 */
	public List<DualAsynPAddress> getInQueues() {
		// Loaded once and cached, so later service-side changes are not seen until
		// setInQueues(null) clears the cache; getOutQueues works the same way.
		if (inQueues == null) {
			inQueues = nodeSvc.getNodeQueuesByType(this, IN);
		}
		return inQueues;
	}

	/**
	 * @param inQueues
	 *            the inQueues to set
	 */
	public void setInQueues(List<DualAsynPAddress> inQueues) {
		this.inQueues = inQueues;
	}

	/**
	 * @return the outQueues
	 */
	public List<DualAsynPAddress> getOutQueues() {
		if (outQueues == null) {
			outQueues = nodeSvc.getNodeQueuesByType(this, OUT);
		}
		return outQueues;
	}

	/**
	 * @param outQueues
	 *            the outQueues to set
	 */
	public void setOutQueues(List<DualAsynPAddress> outQueues) {
		this.outQueues = outQueues;
	}

	/**
	 * @return the sendType
	 */
	public String getSendType() {
		return sendType;
	}

	/**
	 * @param sendType
	 *            the sendType to set
	 */
	public void setSendType(String sendType) {
		this.sendType = sendType;
	}

	/**
	 * @return the currentTime yyyy-MM-dd HH:mm:ss.string
	 */
	public String getCurrentTime() {
		// A new SimpleDateFormat per call, since that class must not be shared across threads.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return sdf.format(new Date());
	}

	/**
	 * 缺省 3 times
	 * 
	 * @return
	 */
	private boolean _doTelnet() {
		DualAsynDetectorTool dt = new DualAsynDetectorTool();
		// Integer.parseInt throws NumberFormatException for a non-numeric port; validate rejects
		// such ports.
		return dt.telnet(getIp(), Integer.parseInt(getPort()), 3);
	}

	/**
	 * 缺省 3 times
	 * 
	 * @return
	 */
	private boolean _doPing() {
		DetectorTool dt = new DetectorTool();
		return dt.ping(getIp(), 3);
	}

	/**
	 * Telnet runs only after a successful ping. Ping fails → NODE_STATUS_UNREACHABLE (0); ping ok,
	 * telnet fails → NODE_STATUS_STOP (1); both ok → NODE_STATUS_RUNNING (2).
	 */
	private int obtainStatus() {
		if (_doPing()) {
			if (_doTelnet()) {
				return this.NODE_STATUS_RUNNING;
			} else {
				return this.NODE_STATUS_STOP;
			}
		} 

		return this.NODE_STATUS_UNREACHABLE;
	}

	/***
	 * 获取status, running/stoped/notreachable
	 * 
	 * @return
	 */
	public String getStatus() {
		// When the monitor is not started, no network probe runs and the node is reset to
		// unreachable.
		if(RunState.getInstance().isStart()){
			transStatus(obtainStatus());
		}else{
			status = "notreachable.png";
			statusTitle = "无法连接";
		}
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	/**
	 * @return the statusTitle
	 */
	public String getStatusTitle() {
		return statusTitle;
	}

	/**
	 * @return the oldLocation
	 */
	public String getOldLocation() {
		return oldLocation;
	}

	/**
	 * @param oldLocation
	 *            the oldLocation to set
	 */
	public void setOldLocation(String oldLocation) {
		this.oldLocation = oldLocation;
	}

	public void setStatusTitle(String statusTitle) {
		this.statusTitle = statusTitle;
	}

	/**
	 * A state other than 0, 1 or 2 leaves status and statusTitle unchanged, apart from the debug
	 * log.
	 */
	public void transStatus(int state) {
		if (state == this.NODE_STATUS_UNREACHABLE) {
			status = "notreachable.png";
			statusTitle = "无法连接";
		} else if (state == this.NODE_STATUS_RUNNING) {
			status = "running.png";
			statusTitle = "运行中";
		} else if (state == this.NODE_STATUS_STOP) {
			status = "stoped.png";
			statusTitle = "已停止";
		}

		if (log.isDebugEnabled()){
			log.debug("status:[" + status +"]"
					+ "\nstatusTitlestatusTitle:[" + statusTitle + "]");
		}
	}
	
	/**
	 * Matches by name alone; an empty list gives false, and an entry with a null name throws
	 * NullPointerException.
	 */
	public boolean isContains(List<DualAsynPAddress> queues, DualAsynPAddress curr){
		for(DualAsynPAddress queue : queues){
			if(queue.getName().equals(curr.getName())){
				return true;
			}
		}
		return false;
	}

	private DataTable dataTableNodeParams;
	
	public DataTable getDataTableNodeParams() {
		if(dataTableNodeParams == null){
			// init reloads the parameters through the service and sorts them by ParamInfo's
			// natural order.
			dataTableNodeParams = new DataTable(){
				@Override
				protected void init() {
					super.init();
					data = getNodeParams();					
					Collections.sort((List<ParamInfo>)data);
				}
			};
		}
		return dataTableNodeParams;
	}

	/**
	 * Fixed page size used by the parameter table view.
	 */
	public int getNodeParamsPageSize(){
		return 20;
	}

	private DualAsynPAddressSvc pAddressSvc = new DualAsynPAddressSvc();

	public DataTable getDataQueues() {
		if (dataQueues == null) {
			dataQueues = new DataTable() {
				@Override
				protected void init() {
					super.init();
					// Lists every queue address of this node's location, sorted by
					// DualAsynPAddress's natural order.
					data = pAddressSvc.getPAddressList(getLocation());
					Collections.sort((List<DualAsynPAddress>) data);
				}
			};
		}
		return dataQueues;
	}

	public DataTable getSelectedInQueues() {
		if (selectedInQueues == null) {
			selectedInQueues = new DataTable() {
				@Override
				protected void init() {
					super.init();
					// Every queue of the location is listed, but only those whose dualAsynId
					// equals this location and whose type is "in" get marked checked.
					List<DualAsynPAddress> rs = pAddressSvc.getPAddressList(getLocation());
					for (DualAsynPAddress queue : rs) {
						if (queue.getDualAsynId() != null && queue.getDualAsynId().equals(getLocation()))
							if ("in".equals(queue.getQueueType()))
								queue.setCheck(true);
					}
					data = rs;
					Collections.sort((List<DualAsynPAddress>)data);
				}
			};
		}
		return selectedInQueues;
	}

	public DataTable getSelectedOutQueues() {
		if (selectedOutQueues == null) {
			selectedOutQueues = new DataTable() {
				@Override
				protected void init() {
					super.init();
					List<DualAsynPAddress> rs = pAddressSvc.getPAddressList(getLocation());
					for (DualAsynPAddress queue : rs) {
						if (queue.getDualAsynId() != null && queue.getDualAsynId().equals(getLocation()))
							if ("out".equals(queue.getQueueType()))
								queue.setCheck(true);
					}
					data = rs;
					Collections.sort((List<DualAsynPAddress>)data);
				}
			};
		}
		return selectedOutQueues;
	}
	
	@Override
	public String validate() {
		if(Util.isNull(getLocation()))
			return "节点名称不能为空 ";
		if(Util.isNull(getIp()))
			return "IP不能为空 ";
		if(Util.isNull(getPort()))
			return "端口号不能为空 ";	
		if(!CommonUtil.isInteger(getPort())){
			return "端口号必须为数字 ";	
		}
		// Only rows flagged as new are checked. The first empty field returns its message, and
		// null means the node is valid.
		List<ParamInfo> rs = getDataTableNodeParams().getData();
		for(ParamInfo param : rs){
			if(param.isNewguy()){
				if(Util.isNull(param.getParamName()))
					return "ParamName不能为空 ";
				if(Util.isNull(param.getParamValue()))
					return "ParamValue不能为空 ";
				if(Util.isNull(param.getDescription()))
					return "Description不能为空 ";
			}
		}
		return null;
	}
	
	/**
	 * Copies the current location onto every parameter row, so rows follow a changed node
	 * location.
	 */
	public void setNodeParamLocation(){
		List<ParamInfo> ps = getDataTableNodeParams().getData();
		for(ParamInfo p : ps){
			p.setLocation(getLocation());
		}
	}
	
	/**
	 * jmx主机
	 */
	protected String jmxHost;
	
	/**
	 * jmx端口号
	 */
	protected String jmxPort;

	public String getJmxHost() {
		return jmxHost;
	}

	public void setJmxHost(String jmxHost) {
		this.jmxHost = jmxHost;
	}

	public String getJmxPort() {
		return jmxPort;
	}

	public void setJmxPort(String jmxPort) {
		this.jmxPort = jmxPort;
	}
	
	/**
	 * The jmxcontext host is the node IP, not jmxHost, and the domain name is fixed to "dual".
	 * Rows from both selection tables are scanned, and a queue is written only where it is
	 * checked.
	 */
	public String toConfigXML(){
		StringBuffer sb = new StringBuffer();
		sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		sb.append("<dualasynchronous>\n");
		sb.append("\t<jmxcontext protocol=\"rmi\" host=\"")
			.append(getIp()).append("\" port=\"")
			.append(getJmxPort()).append("\" jmxdomainname=\"")
			.append("dual").append("\" usejmx=\"true\" />\n");
		
		sb.append("\t<queue>");
		
		List<DualAsynPAddress> queueus = new ArrayList<DualAsynPAddress>();
		queueus.addAll(getSelectedInQueues().getData());
		queueus.addAll(getSelectedOutQueues().getData());
		
		for(DualAsynPAddress queue : queueus){
			if(queue.isCheck())
				sb.append(queue.toConfigXML());
		}
		sb.append("\t</queue>\n");
		sb.append("</dualasynchronous>");
		return sb.toString();
	}
	
	public boolean isFlowCtrNode() {
		return flowCtrNode;
	}

	public void setFlowCtrNode(boolean flowCtrNode) {
		this.flowCtrNode = flowCtrNode;
	}
	
	private boolean flowCtrNode;
	
	/**
	 * Codes returned by obtainStatus and decoded by transStatus: 0 unreachable, 1 stopped, 2
	 * running.
	 */
	public static final int NODE_STATUS_UNREACHABLE = 0;
	public static final int NODE_STATUS_RUNNING = 2;
	public static final int NODE_STATUS_STOP = 1;

}
