/*
 * Holds the search condition for the error code screen. On query, it replaces the parent bean's
 * table data with the cached codes that match, by prefix or exactly as hazily chooses. hazily
 * starts true. reset clears the condition and has the parent reload the full list.
 */
package com.dc.esb.monitor.impls.errorcode;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.impls.beans.ErrorCode;
import com.dc.esb.monitor.view.Page;
import com.dc.esb.monitor.view.Util;

import java.util.List;

import javax.faces.event.ActionEvent;

public class QueryPage extends Page {
	private static final MyLog log = MyLogHelper.getFactory().getLog(QueryPage.class);
	private ErrorCodeMngBean parent;
	private ErrorCode condition;
    private boolean hazily = true;

    public QueryPage(String name){
		super(name);
		condition = new ErrorCode();
	}

	public void setCondition(ErrorCode errorCode) {
		condition = errorCode;
	}

	/**
	 * @return condition
	 */
	public ErrorCode getCondition() {
		return condition;
	}

	public void setParent(ErrorCodeMngBean errorCodeMngBean) {
		parent = errorCodeMngBean;
		// Attaching a parent locks it against editing until the parent's next reload.
		parent.lockAll();
	}

	public void query(ActionEvent e) {
		ErrorCode code = getCondition();
		if(code == null || code.getErrorCode() == null) {
			Util.showMsg("未输入任何查询条件");
			return;
		}
		String codeStr = code.getErrorCode();
		// A new service marks the cache dirty, so each query rereads the database before
		// filtering.
		List<ErrorCode> list = new ErrorCodeSvc().getErrorCodes(codeStr,isHazily());
		parent.getDataList().setData(list);
		Util.showInfoMsg("符合查询条件记录[" + list.size()+ "]条");
	}

	public void reset(ActionEvent e) {
		condition = new ErrorCode();
		parent.reload();
	}

    public boolean isHazily() {
        return hazily;
    }

    public void setHazily(boolean hazily) {
        this.hazily = hazily;
    }

}
