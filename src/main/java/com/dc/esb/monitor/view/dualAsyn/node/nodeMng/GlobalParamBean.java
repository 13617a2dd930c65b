/*
 * Backs the global-parameter management page. curpage names the JSPX include to render, and the
 * action handlers switch it between the list page and the add page. paramList is a DataTable whose
 * init fills it with a fixed set of parameter rows. add creates a fresh Param flagged as new, and
 * edit reuses the first selected row. save puts only new entries into the list and then shows the
 * list again. deleteSvc treats the inherited curObject as a Group and removes its checked
 * services.
 */
package com.dc.esb.monitor.view.dualAsyn.node.nodeMng;

import com.dc.esb.monitor.view.DataTable;
import com.dc.esb.monitor.view.Pages;
import com.dc.esb.monitor.view.groupMng.Group;
import com.dc.esb.monitor.view.serviceMng.Service;
import com.icesoft.faces.component.datapaginator.DataPaginator;

import java.util.ArrayList;
import java.util.List;

import javax.faces.event.ActionEvent;

public class GlobalParamBean extends Pages {

	public static final String DIRECTORY = "/WEB-INF/includes/esbconsole/configMng/globalParam/";
	public static final String INDEX = "/WEB-INF/includes/esbconsole/configMng/globalParam/paramMng.jspx";
	public static final String ADD = "/WEB-INF/includes/esbconsole/configMng/globalParam/newpara.jspx";
	public static final String DELETE = "/WEB-INF/includes/esbconsole/configMng/globalParam/delete.jspx";
	public static final String PAGE_EDIT = "/WEB-INF/includes/esbconsole/configMng/globalParam/edit.jspx";

	private Param newParam;

	public Param getNewParam() {
		return newParam;
	}

	public void setNewParam(Param newParam) {
		this.newParam = newParam;
	}

	/**
	 * Starts on the list page; add and edit switch it to ADD, while save and exit switch it back.
	 */
	private String curpage = INDEX;

	public void add(ActionEvent e) {
		newParam = new Param();
		// The newguy flag is how save tells a freshly added entry from an edited row that is
		// already in the table.
		newParam.setNewguy(true);
		curpage = ADD;
	}

	public void deleteSvc(ActionEvent e) {

		// Requires curObject to be a Group; any other type fails with a ClassCastException.
		List destList = ((Group) curObject).getSvcList();
		for (int i = 0; i < destList.size(); i++) {
			Service s = (Service) destList.get(i);
			if (s.isCheck()) {
				destList.remove(i);
				// Stepping back after a removal re-examines the element that shifted into index i.
				// Example: with [a✓, b✓], removing a moves b to index 0, i goes back to -1 and
				// then 0, so b is removed too.
				i--;
			}
		}

	}

	public void edit(ActionEvent e) {
		// The first checked row is edited in place on the add page; with none checked the list stays.
		List checked = paramList.getSelectedItem();
		if (checked.isEmpty())
			return;
		newParam = (Param) checked.get(0);
		curpage = ADD;

	}

	@Override
	public void save(ActionEvent e) {
		System.out.println(newParam.getName());
		// A new entry from add goes in at the front so it shows first; an edited row is already
		// in the list.
		if (newParam.isNewguy())
			paramList.getData().add(0, newParam);
		// Clearing the flag stops a later edit-and-save of the same object from inserting it a
		// second time.
		newParam.setNewguy(false);
		curpage = INDEX;
	}

	public void exit(ActionEvent e) {
		curpage = INDEX;
	}

	public String getCurpage() {
		return curpage;
	}

	public void query(ActionEvent e) {
		// Throws if neither add nor edit was called, since newParam starts null.
		System.out.println(newParam.getName());
	}

	public void setCurpage(String curpage) {
		this.curpage = curpage;
	}

	/**
	 * Anonymous subclass whose only job is to supply the initial rows through init; the last
	 * argument of each row is either "N" or "Y".
	 */
	private DataTable paramList = new DataTable() {
		@Override
		protected void init() {
			data = new ArrayList<Param>();

			data.add(new Param("Location",
					"分布式部署环境中，当前应用的唯一标识", "a", "N"));

			data.add(new Param("Service",
					"Client在总线上注册时绑定的服务的名称", "a", "N"));

			data.add(new Param("Encrypt",
					"安全模块开关", "", "N"));

			data.add(new Param("Authentication",
					"  MQ特有参数-身份认证(使用WebspherMQ时有效) ", "", "N"));
			data.add(new Param("Principal",
					"MQ特有参数-安全策略(使用WebspherMQ时有效)", "", "N"));
			data.add(new Param("NodeType",
					"节点类型", "", "N"));
			data.add(new Param("Impl",
					"安全模块-指定安全配置实现类", "", "Y"));
			data.add(new Param("isLogging",
					"用于指定是否在核心路由模块启用日志", "", "Y"));
		}
	};

	public DataTable getParamList() {
		return paramList;
	}

	public void setParamList(DataTable paramList) {
		this.paramList = paramList;
	}

	private DataPaginator dataPaginatorBinding;

	public DataPaginator getDataPaginatorBinding() {
		return dataPaginatorBinding;
	}

	public void setDataPaginatorBinding(DataPaginator dataPaginatorBinding) {
		this.dataPaginatorBinding = dataPaginatorBinding;
	}

}
