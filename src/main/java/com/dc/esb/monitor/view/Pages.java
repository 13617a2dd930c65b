/*
 * Base controller for JSF list-and-edit pages. Navigation is a linked chain of Page objects:
 * toPage links the new page back to curPage, and previousPage follows that link, which is how add,
 * edit and save return to the list. The list lives in dataList, the record being edited in
 * curObject, and saving goes through dataService; subclasses supply newObject and the init hook.
 * Deleting takes two steps, confirmDelete then delete, with ConfirmBean holding this object in
 * between.
 */
package com.dc.esb.monitor.view;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.interfaces.ICommonAction;
import com.dc.esb.monitor.view.beans.ConfirmBean;
import com.dc.esb.monitor.view.beans.SessionDataBean;
import com.dc.esb.monitor.view.util.FacesUtils;

import java.util.ArrayList;
import java.util.List;

import javax.faces.event.ActionEvent;

public abstract class Pages implements MPage,ICommonAction {

	public static final int PAGE_SIZE = 10;
	public static final MyLog logger = MyLogHelper.getFactory().getLog(Pages.class);

	protected Page firstPage;
	protected Page curPage;
	protected Page addPage;
	protected DataTable dataList;
	protected boolean nextBtnDisable;
	protected boolean previousBtnDisable;
	protected DataService dataService;
	protected String pagesPath;

	protected DataObject curObject;

	protected void init() {
	}

	/**
	 * Runs init, resets to firstPage and drops dataList so the rows are loaded again; nodeid is
	 * not used here.
	 */
	public void toFirstPage(String nodeid) {
		init();
		curPage = firstPage;
		setDataList(null);
	}

	public void toAddPage(ActionEvent e) {
		// Relies on a subclass newObject, because the base version returns null.
		curObject = newObject();
		curObject.setNewguy(true);
		toPage(getAddPage());
	}

	public void toEditPage(ActionEvent e) {
		// The objectId request parameter is matched against row names, not ids.
		curObject = getObjectById(FacesUtils.getRequestParameter("objectId"));
		toPage(getAddPage());
	}
	
	public String getNodeOut() {
		String s = SessionDataBean.getSessionDataBean().getNodeOut();
		if(s==null) {
			// no default node yet: send the user to the page that sets one
			toPage(new Page("/esb/esbconsole/common/setDefaultNode.jspx"));
			// toPage only changes curPage, so the value read again can still be null.
			s = SessionDataBean.getSessionDataBean().getNodeOut();
		}
		return s;
	}

	/**
	 * Linear scan by name that returns null when nothing matches; id must be non-null.
	 */
	public DataObject getObjectById(String id) {
		List svcs = dataList.getData();
		for (int i = 0; i < svcs.size(); i++) {
			DataObject s = (DataObject) svcs.get(i);
			if (id.equals(s.getName())) {
				return s;
			}
		}
		return null;
	}

	public DataObject newObject() {
		return null;
	}

	public void addNew(ActionEvent ev) {
		DataObject o = getCurObject();
		// Only a successful add clears the new flag and curObject and goes back; on failure the
		// form stays with its data.
		if (getDataService().addNew(o)) {
			o.setNewguy(false);
			setCurObject(null);
			previousPage(null);
		}
	}

	/**
	 * Non-null means invalid: the message is shown and save stops.
	 */
	public String validate() {
		String s=curObject.validate();
		if(s!=null) {
			Util.showUiMessage(s);
		}
		return s;
	}

	public void save(ActionEvent ev) {
		try {
			if (validate()!=null) {
				return;
			}
			// The newguy flag set in toAddPage picks insert versus update.
			if (curObject.isNewguy()) {
				addNew(ev);
			} else {
				updateObject();
			}
		} catch (Exception e) {
			Util.logAndshowUiErrMessage(e);
		}
	}

	public void updateObject() {
		DataObject o = getCurObject();
		if (getDataService().update(o)) {
			previousPage(null);
		}
	}

	/**
	 * True once any row is checked; a null or empty list gives false.
	 */
	public static boolean dataSelected(List svcs) {
		if (svcs != null && svcs.size() > 0) {
			boolean selected = false;
			for (int i = 0; i < svcs.size(); i++) {
				DataObject s = (DataObject) svcs.get(i);
				if (s.isCheck()) {
					selected = true;
					break;
				}
			}
			return selected;
		} else {
			return false;
		}
	}

	public void confirmDelete(ActionEvent ev) {
		DataTable list = getDataList();
		// With no list the check is skipped and confirmation still starts.
		if (list != null) {
			if (!dataSelected(list.getData())) {
				Util.showMsg("请选中要删除的记录");
				return;
			}
		}
		ConfirmBean.setExecutor(this);
	}

	public void delete(ActionEvent ev) {
		List svcs = dataList.getData();
		List deleteList = new ArrayList();
		for (int i = 0; i < svcs.size(); i++) {
			DataObject s = (DataObject) svcs.get(i);
			if (s.isCheck()) {
				// The service receives row names, not the objects.
				deleteList.add(s.getName());
			}
		}
		try {
			getDataService().delete(deleteList);
		} catch (Exception e) {
			Util.logAndshowUiErrMessage(e);
		}
	}

	public void toPage(Page p) {
		// Linking back here is what lets previousPage return to the page that was showing.
		p.setPreviousPage(curPage);
		curPage = p;
	}

	public void toPage(String p) {
		toPage(new Page(p));
	}

	public void toFirstPage() {
		toFirstPage(null);
	}

	public void nextPage(ActionEvent e) {
		// Stays on the current page when there is no next link; previousPage does the same.
		Page p = curPage.getNextPage();
		if (p != null) {
			curPage = p;
		}
	}

	public void backPage(ActionEvent e) {
		previousPage(e);
	}

	public void previousPage(ActionEvent e) {
		Page p = curPage.getPreviousPage();
		if (p != null) {
			curPage = p;
		}
	}

	public Page getFirstPage() {
		return firstPage;
	}

	public void setFirstPage(Page firstPage) {
		this.firstPage = firstPage;
	}

	public Page getCurPage() {
		return curPage;
	}

	public void setCurPage(Page curPage) {
		this.curPage = curPage;
	}

	public String getPagesPath() {
		return pagesPath;
	}

	public void setPagesPath(String pagesPath) {
		this.pagesPath = pagesPath;
	}

	public DataTable getDataList() {
		return dataList;
	}

	public void setDataList(DataTable dataList) {
		this.dataList = dataList;
	}

	public Page getAddPage() {
		return addPage;
	}

	public void setAddPage(Page addPage) {
		this.addPage = addPage;
	}

	public boolean isNextBtnDisable() {
		// Computed from curPage on each call; the value given to setNextBtnDisable is not read.
		return curPage.getNextPage() == null ? true : false;
	}

	public void setNextBtnDisable(boolean nextBtnDisable) {
		this.nextBtnDisable = nextBtnDisable;
	}

	public boolean isPreviousBtnDisable() {
		return curPage.getPreviousPage() == null ? true : false;
	}

	public void setPreviousBtnDisable(boolean previousBtnDisable) {
		this.previousBtnDisable = previousBtnDisable;
	}

	public DataObject getCurObject() {
		return curObject;
	}

	public void setCurObject(DataObject o) {
		this.curObject = o;
	}

	public DataService getDataService() {
		return dataService;
	}

	public void setDataService(DataService dataService) {
		this.dataService = dataService;
	}

	public void toErrorPage() {
		// With pagesPath "/esb/x" this goes to "/esb/x/error.jspx".
		toPage(pagesPath + "/error.jspx");
	}

}
