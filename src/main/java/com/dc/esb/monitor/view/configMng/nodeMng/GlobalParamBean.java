/*
 * Page bean for a global-parameter screen. curpage picks which include page is shown, and
 * add/edit/save/exit switch between the index and the add page. add() and edit() put the row being
 * worked on into newParam, and save() either inserts it into paramList or leaves the edited row in
 * place. paramList is an anonymous DataTable seeded with eight fixed rows in its init().
 */
package com.dc.esb.monitor.view.configMng.nodeMng;

import com.dc.esb.monitor.view.DataTable;
import com.dc.esb.monitor.view.Pages;
import com.dc.esb.monitor.view.groupMng.Group;
import com.dc.esb.monitor.view.serviceMng.Service;
import com.icesoft.faces.component.datapaginator.DataPaginator;

import java.util.ArrayList;
import java.util.List;

import javax.faces.event.ActionEvent;

public class GlobalParamBean extends Pages {
	/**
	 * Paths of the include pages. curpage always holds one of these values, and INDEX is the
	 * starting page.
	 */
	public static final String DIRECTORY = "/WEB-INF/includes/esbconsole/configMng/globalParam/";
	public static final String INDEX = DIRECTORY + "paramMng.jspx";
	public static final String ADD = DIRECTORY + "newpara.jspx";
	public static final String DELETE = DIRECTORY + "delete.jspx";
	public static final String PAGE_EDIT = DIRECTORY + "edit.jspx";

	public Param getNewParam() {
		return newParam;
	}

	public void setNewParam(Param newParam) {
		this.newParam = newParam;
	}

	/**
	 * Shared by add/edit and save. After edit() it is the very object stored in the table, so form
	 * changes show in the list without copying.
	 */
	private Param newParam;

	private String curpage = INDEX;

	public void add(ActionEvent e) {
		newParam = new Param();
		// newguy is what tells save() to insert the row rather than keep it in place.
		newParam.setNewguy(true);
		curpage = ADD;
	}

	/**
	 * Removes every checked Service from the current Group's list. It assumes curObject is a
	 * Group. The i-- re-checks the element that shifted into slot i: with [A✓, B✓, C], A is
	 * removed, B moves to index 0 and is checked next.
	 */
	public void deleteSvc(ActionEvent e) {
		List destList = ((Group) curObject).getSvcList();
		for (int i = 0; i < destList.size(); i++) {
			Service s = (Service) destList.get(i);
			if (s.isCheck()) {
				destList.remove(i);
				i--;
			}
		}
	}

	/**
	 * Reuses the add page for the first checked row, edited in place; with none checked the list
	 * stays.
	 */
	public void edit(ActionEvent e) {
		List checked = paramList.getSelectedItem();
		if (checked.isEmpty())
			return;
		newParam = (Param) checked.get(0);
		curpage = ADD;
	}

	/**
	 * Inserts a new parameter from add() at the top of the table, or keeps the row that edit()
	 * changed in place, and goes back to the index page. It assumes add() or edit() ran first;
	 * otherwise newParam is null and getName throws.
	 */
	@Override
	public void save(ActionEvent e) {
		
		System.out.println(newParam.getName());
		if (newParam.isNewguy())
			paramList.getData().add(0, newParam);
		// Cleared after insertion, so saving the same object again does not add a second copy.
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
		// Needs newParam set by add() or edit() first, just as save() does.
		System.out.println(newParam.getName());
	}
	public void setCurpage(String curpage) {
		this.curpage = curpage;
	}

	public DataPaginator getDataPaginatorBinding() {
		return dataPaginatorBinding;
	}

	public void setDataPaginatorBinding(DataPaginator dataPaginatorBinding) {
		this.dataPaginatorBinding = dataPaginatorBinding;
	}

	/**
	 * Seed rows are shown in this order. save() puts new rows in front of them at index 0.
	 */
	private DataTable paramList = new DataTable() {
		@Override
		protected void init() {
			data = new ArrayList<>();
			data.add(new Param("Location", "分布式部署环境中，当前应用的唯一标识", "a",
					"N"));
			data.add(new Param("Service", "Client在总线上注册时绑定的服务的名称",
					"a", "N"));
			data.add(new Param("Encrypt", "安全模块开关", "", "N"));
			data.add(new Param("Authentication",
					"  MQ特有参数-身份认证(使用WebspherMQ时有效) ", "", "N"));
			data
					.add(new Param("Principal", "MQ特有参数-安全策略(使用WebspherMQ时有效)", "",
							"N"));
			data.add(new Param("NodeType", "节点类型", "", "N"));
			data.add(new Param("Impl", "安全模块-指定安全配置实现类", "", "Y"));
			data.add(new Param("isLogging", "用于指定是否在核心路由模块启用日志", "", "Y"));
		}

	};

	private DataPaginator dataPaginatorBinding;

	public DataTable getParamList() {
		return paramList;
	}

	public void setParamList(DataTable paramList) {
		this.paramList = paramList;
	}

}
