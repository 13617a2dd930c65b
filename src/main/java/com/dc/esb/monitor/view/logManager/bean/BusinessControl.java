/*
 * Backs the business-log page: it resolves the tree node a user clicks, then fetches that node's
 * platform log, first from the local backup store and, through a separate action, from every
 * configured log location via admin messages. State lives in the shared BusinessLogBean, whose
 * selected node receives the fetched text. The outcomes listPage and infoPage pick the page shown
 * next. logBean must be injected before any action runs, since every action reads it without a
 * null check.
 */
package com.dc.esb.monitor.view.logManager.bean;

import com.dc.eai.data.CompositeData;
import com.dc.eai.data.Field;
import com.dc.eai.data.FieldAttr;
import com.dc.eai.data.FieldType;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.log.analysis.ILogAnalyst;
import com.dc.esb.log.analysis.LocalLogAnalyst;
import com.dc.esb.monitor.impls.util.NewConvertUtil;
import com.dc.esb.monitor.interfaces.ICommonAction;
import com.dc.esb.monitor.view.Util;
import com.dc.esb.monitor.view.beans.ConfirmBean;
import com.dc.esb.monitor.view.logManager.invoker.LogSystemLocationConfig;
import com.dc.esb.monitor.view.util.FacesUtils;
import com.renribex.impls.esb.admin.ManagerFactory;
import com.renribex.interfaces.esb.admin.IManageComponent;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.faces.event.ActionEvent;

public class BusinessControl implements ICommonAction {
	private BusinessLogBean logBean = null; // 日志查询结果Bean
	public static final String LIST_PAGE = "listPage"; // 列表页面，内容页面的返回按钮返回到页面
	public static final String INFO_PAGE = "infoPage"; // 内容页面

	private static MyLog log = MyLogHelper.getFactory().getLog(
			BusinessControl.class);
	/**
	 * Shared by calls to relaseQuery and emptied before each join, so lines from an earlier result
	 * never carry into the next one.
	 */
	private StringBuilder builder = new StringBuilder();

	private ILogAnalyst localLogQuery = null;

	public BusinessControl() {

		localLogQuery = LocalLogAnalyst.getInstance();

	}

	public BusinessLogBean getLogBean() {
		return logBean;
	}

	public void setLogBean(BusinessLogBean logBean) {
		this.logBean = logBean;
	}

	/**
	 * 选中树的某个节点*
	 */
	public void selectedNode(ActionEvent event) throws IOException {
		String nodePath = FacesUtils.getRequestParameter("selectedNodePath");
		FlowNode node = logBean.getFlowNode();
		// The request parameter holds a path in the form built by FlowNode.getPath, e.g.
		// "/F1[0]/IN[0]/A[1]", walked from the tree root; the bean's serial number is then copied
		// onto the resolved node so later queries can use it.
		FlowNode selectedNode = node.getNode(node, nodePath);
		selectedNode.setSerialNo(logBean.getSerialNo());
		logBean.setSelectedNode(selectedNode);
	}

	/**
	 * 创建管理消息
	 * 
	 * @param location
	 * @return
	 */
	private Properties crateProp(String location) {
		// Builds the routing headers of an admin message: its type, the single location it goes
		// to, the log-query subtype and no cluster notification.
		Properties prop = new Properties();
		prop.setProperty("MXSD_MSG_TYPE", "ADMIN_MESSAGE");
		prop.setProperty("MXSD_DISTINCT_TO", location);
		prop.setProperty("MXSD_ADMIN_SUB_TYPE", "loginfoquery");
		prop.setProperty("MXSD_ADMIN_CLUSTER_NOTIFY", "false");
		return prop;
	}

	/**
	 * 创建消息体 
	 * @return
	 */
	private byte[] createSendBody(BusinessLogBean node) {
		// The body carries the bean's serial number under UniqueFlowNo and a fixed query type,
		// packed to bytes by NewConvertUtil for the admin manager.
		CompositeData body = new CompositeData();
		Field seriolnoF = new Field(new FieldAttr(FieldType.FIELD_STRING, 10));
		Field querytypeF = new Field(new FieldAttr(FieldType.FIELD_STRING, 10));
		
		seriolnoF.setValue(node.getSerialNo());
		querytypeF.setValue("platformquery");
		
		body.addField("UniqueFlowNo", seriolnoF);
		body.addField("querytype", querytypeF);
		node.getSelectedNode().getTimestamp_begin();
		NewConvertUtil cutil = new NewConvertUtil();
		return cutil.pack(body);
	}

	/**
	 * 点击了查询按钮
	 * 
	 * @return
	 */
	public String relaseQuery() {

		FlowNode node = logBean.getSelectedNode();
		// Only adaptor leaves carry the isFlowNode flag, so flow-number and IN/OUT nodes fall
		// through to the warning and stay on the list page.
		if (node != null && node.isFlowNode()) {
			Map where = new HashMap();
			where.put("startdate", 0L);
			where.put("enddate", 0L);
			where.put("UniqueFlowNo", node.getSerialNo());
			// the node's platform log lines in the local backup library
			List<String> result = localLogQuery.relaseQuery(where);
			if (null != result && result.size() != 0) {
				// Each line is followed by a newline, e.g. lines a and b give "a\nb\n".
				builder.delete(0, builder.length());
				for (String line : result) {
					builder.append(line).append("\n");
				}
				node.setPlatformLogContent(builder.toString());
			} else {
				// With no local data this bean is registered with ConfirmBean together with a
				// prompt; the info page is still returned.
				ConfirmBean.setExecutor(this,
						"本地备份库没有数据，是否到各路查找?");
			}
			return INFO_PAGE;
		} else {
			Util.showUiMessage("请选中服务适配节点！");
		}
		return LIST_PAGE;
	}

	/**
	 * 根据选择的SERIAL_NO和时间戳获取平台日志内容
	 */
	@Override
	public void delete(ActionEvent event) {
		FlowNode node = logBean.getSelectedNode();
		// 如果是平台日志采用了分布式采集，需要遍历所有地点查询
		IManageComponent manager = ManagerFactory.getManager();
		LogSystemLocationConfig config = LogSystemLocationConfig.getInstance();
		// With no configured locations nothing is queried and the node keeps its current content.
		if (config.getLocationCount() > 0) {
			int count = 0;
			List<String> locationList = config.getLocationList();
			List<String> allList = new ArrayList<String>();
			for(String location:locationList){
				byte[] ret = manager.process(createSendBody(this.logBean),
						this.crateProp(location));
				// A missing reply, or one of six bytes or fewer, counts as an empty location;
				// count tallies these so the all-empty case can be told apart below.
				if (ret == null || ret.length <= 6) {
					count++;
					continue;
				}
				try {
					String content = new String(ret,"utf-8");
					if (log.isDebugEnabled()) {
						log.debug("[" +location+"]"+content);
					}
					allList.add(content);
				} catch (UnsupportedEncodingException e) {
					if (log.isErrorEnabled()) {
						log.error(e);
					}
					Util.showUiMessage("查询数据异常！");
				}
			}
			// The message is shown only when every location came back empty; otherwise the replies
			// are merged, a single reply passing through unchanged and several being interleaved
			// by the first 23 characters of each line.
			if (count == locationList.size()) {
				Util.showUiMessage("该适配节点无平台日志！");
			}else{
				DataProcessUtil util = new DataProcessUtil();
				node.setPlatformLogContent(util.plateformLogCompositor(allList));
			}
			
		}
	}

	/**
	 * 返回列表页面
	 * @return
	 */
	public String back() {
		return LIST_PAGE;
	}

	public void allLog(ActionEvent event) {
		logBean.loadAllLog(logBean.getFlowNode());
	}

}
