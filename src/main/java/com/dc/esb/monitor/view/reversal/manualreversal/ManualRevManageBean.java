/*
 * Backs the manual reversal page. It keeps three pieces of state: search criteria in queryBean,
 * the rows returned in dataBeans, and selectedDataBeans, which is rebuilt from each row's selected
 * flag. query checks the dates, loads rows through ReversalRestUtil and clears the selection, and
 * pageListener reloads rows for the page the paginator reports. toAddPage fills detailBean for one
 * flow number and navigates to the info page. reversal submits each selected row whose status
 * allows it. The edit and delete flags are read from the selection list, so that list must be
 * rebuilt after row flags change.
 */
package com.dc.esb.monitor.view.reversal.manualreversal;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.impls.service.GlobalParam;
import com.dc.esb.monitor.view.monitor.DataBean;
import com.dc.esb.monitor.view.monitor.trans.rest.resource.TransUtil;
import com.dc.esb.monitor.view.monitor.trans.transquery.TransQueryDataBean;
import com.dc.esb.monitor.view.reversal.rest.resource.ReversalRestUtil;
import com.dc.esb.monitor.view.util.FacesUtils;
import com.google.gson.annotations.Expose;
import com.icesoft.faces.component.datapaginator.DataPaginator;
import com.icesoft.faces.component.ext.RowSelectorEvent;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.TimeZone;

import javax.faces.application.FacesMessage;
import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.event.ActionEvent;
import javax.faces.event.ValueChangeEvent;

public class ManualRevManageBean {
	private static MyLog log = MyLogHelper.getFactory().getLog(
			ManualRevManageBean.class);

	@Expose
	private DataPaginator dataPaginator;

	/**
	 * Rows per page; starts at 10.
	 */
	@Expose
	private int pageSize = 10;

	/**
	 * 页面导航：列表页面
	 */
	@Expose
	public static final String LIST_PAGE = "listPage";

	/**
	 * 页面导航：详细页面
	 */
	@Expose
	public static final String INFO_PAGE = "infoPage";

	/**
	 * 查询条件模型
	 */
	@Expose
	private ManualRevDataBean queryBean;

	/**
	 * 列表数据数据模型
	 */
	@Expose
	private ManualRevDataBean dataBean;

	/**
	 * 列表数据列表模型
	 */
	@Expose
	private List<ManualRevDataBean> dataBeans;

	/**
	 * 列表数据已选模型
	 */
	@Expose
	private List<ManualRevDataBean> selectedDataBeans;

	/**
	 * 数据详细信息
	 */
	@Expose
	private ManualRevDataBean detailBean;

	/**
	 * The argument must be a ManualRevDataBean, or the cast throws ClassCastException. init then
	 * blanks it.
	 */
	public ManualRevManageBean(DataBean dataBean) {
		super();
		this.dataBean = (ManualRevDataBean) dataBean;
		init();
	}

	/**
	 * Called from the constructor: gives a fresh query bean, blanks every field of the shared
	 * dataBean and starts with empty result and selection lists.
	 */
	protected void init() {
		this.queryBean = new ManualRevDataBean();
		this.dataBean.SetCanSaved(false);
		this.dataBean.SetEditType("");
		this.dataBean.setSelected(false);
		this.dataBean.setEsbFlowNo("");
		this.dataBean.setServiceType("");
		this.dataBean.setServiceId("");
		this.dataBean.setRevBinDate("");
		this.dataBean.setRevEndDate("");
		this.dataBean.setStatus("");
		this.dataBean.setTranStamp("");
		this.dataBean.setRespCode("");
		this.dataBean.setPkgContent("");
		this.dataBeans = new ArrayList<ManualRevDataBean>();
		this.selectedDataBeans = new ArrayList<ManualRevDataBean>();
	}

	/**
	 * 重新生成已选列表
	 */
	public void CommonUpdate() {
		// Clearing first makes sure rows unticked since the last call drop out. The list is
		// rebuilt only from each row's getSelected flag.
		this.selectedDataBeans.clear();
		for (Iterator<ManualRevDataBean> iter = this.dataBeans.iterator(); iter
				.hasNext();) {
			ManualRevDataBean item = iter.next();
			if (item.getSelected()) {// 已选中
				this.selectedDataBeans.add(item);
			}
		}
	}

	public TimeZone getTimeZone() {
		return TimeZone.getDefault();
	}

	/**
	 * @return the dataPaginator
	 */
	public DataPaginator getDataPaginator() {
		return dataPaginator;
	}

	/**
	 * @param dataPaginator
	 *            the dataPaginator to set
	 */
	public void setDataPaginator(DataPaginator dataPaginator) {
		this.dataPaginator = dataPaginator;
	}

	/**
	 * @return the pageSize
	 */
	public int getPageSize() {
		return pageSize;
	}

	/**
	 * @param pageSize
	 *            the pageSize to set
	 */
	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}

	/**
	 * @return the dataBeans
	 */
	public List<ManualRevDataBean> getDataBeans() {
		return dataBeans;
	}

	/**
	 * @return boolean editDisabled
	 */
	public boolean getEditDisabled() {
		// Editing is allowed only when exactly one row is selected. With 0 or 2 rows selected this
		// returns true.
		return (this.selectedDataBeans.size() != 1);
	}

	/**
	 * @return boolean deleteDisabled
	 */
	public boolean getDeleteDisabled() {
		// Deleting is disabled while nothing is selected.
		return (this.selectedDataBeans.size() <= 0);
	}

	public ManualRevDataBean getQueryBean() {
		return queryBean;
	}

	/**
	 * Same rebuild as CommonUpdate, triggered by a row selector click.
	 */
	public void rowSelectionListener(RowSelectorEvent event) {
		this.selectedDataBeans.clear();
		for (Iterator<ManualRevDataBean> iter = this.dataBeans.iterator(); iter
				.hasNext();) {
			ManualRevDataBean item = iter.next();
			if (item.getSelected()) {
				this.selectedDataBeans.add(item);
			}
		}
	}

	/**
	 * Overload for checkbox value changes; it rebuilds the selection in the same way.
	 */
	public void rowSelectionListener(ValueChangeEvent event) {
		this.selectedDataBeans.clear();
		for (Iterator<ManualRevDataBean> iter = this.dataBeans.iterator(); iter
				.hasNext();) {
			ManualRevDataBean item = iter.next();
			if (item.getSelected()) {
				this.selectedDataBeans.add(item);
			}
		}
	}

	public void refresh(ActionEvent event) {

	}

	/**
	 * Replaces only the criteria. The current results and selection stay as they are.
	 */
	public void reset() {
		this.queryBean = new ManualRevDataBean();
	}

	public void query(ActionEvent event) {
		FacesContext context = FacesContext.getCurrentInstance();
		UIComponent component = event.getComponent();
		FacesMessage msg = null;
		// The order check runs only when both dates are set. The start is moved to hour 1 and the
		// end to hour 23. With both on the same day, 01:00 is not after 23:00, so the check
		// passes. A start one day after the end adds the message and returns without querying.
		if (queryBean.getStartDate() != null && queryBean.getEndDate() != null) {
			Calendar start = Calendar.getInstance();
			Calendar end = Calendar.getInstance();
			start.setTime(queryBean.getStartDate());
			start.set(Calendar.HOUR_OF_DAY, 1);
			end.setTime(queryBean.getEndDate());
			end.set(Calendar.HOUR_OF_DAY, 23);

			if (start.after(end)) {
				msg = new FacesMessage("截至日期必须大于开始日期！");
				context.addMessage(component.getClientId(context), msg);
				return;
			}
		}
		ReversalRestUtil restUtil = new ReversalRestUtil();
		// Runs the query with the current location from GlobalParam and the unmodified criteria
		// dates, always asking for page 1.
		dataBeans = (List<ManualRevDataBean>) ReversalRestUtil.queryManualRevDataBean(GlobalParam
				.getInstance().getCurInLoc(), queryBean.getServiceId(),
				queryBean.getStartDate(), queryBean.getEndDate(), queryBean.getEsbFlowNo(), queryBean.getRevType(), 
				queryBean.getStatus(), queryBean.getPreFlowNo(), 1);
		// Clears the selection and unticks every new row so no earlier selection carries over.
		selectedDataBeans.clear();
		for (ManualRevDataBean item : dataBeans) {
			item.setSelected(false);
		}
		// An empty result leaves dataBeans empty and adds a "no matching records" message to the
		// triggering component.
		if (dataBeans.size() == 0) {
			msg = new FacesMessage("没有查询到匹配记录！");
			context.addMessage(component.getClientId(context), msg);
		}
	}

	public void pageListener(ActionEvent e) {
		// The paginator that fired the event supplies the page index, which is passed as the page
		// argument of the same query.
		DataPaginator clicked = (DataPaginator) e.getComponent();
		int currentPage = clicked.getPageIndex() ;
		int pageNumber = clicked.getPageCount();
		int firstRow = clicked.getFirstRow();
		ReversalRestUtil restUtil = new ReversalRestUtil();
		dataBeans = (List<ManualRevDataBean>) ReversalRestUtil.queryManualRevDataBean(null, queryBean.getServiceId(), queryBean.getStartDate(), 
				queryBean.getEndDate(), queryBean.getEsbFlowNo(), queryBean.getRevType(), queryBean.getStatus(), 
				queryBean.getPreFlowNo(), currentPage);
		selectedDataBeans.clear();
	}

	/**
	 * 实现导航功能，跳转到详细页面
	 * 
	 * @return INFO_PAGE
	 */
	public String toAddPage() {
		// Matches the objectId request parameter against each row's esbFlowNo, and the first match
		// becomes detailBean. If no row matches, detailBean keeps its earlier value and INFO_PAGE
		// is still returned.
		String objId = FacesUtils.getRequestParameter("objectId");
		for (ManualRevDataBean bean : dataBeans) {
			if (bean.getEsbFlowNo().equals(objId)) {
				detailBean = bean;

				ReversalRestUtil restUtil = new ReversalRestUtil();
				// Loads the reversal log rows for the matched flow number.
				List<ManualRevLogDataBean> databeans = (List<ManualRevLogDataBean>) ReversalRestUtil
						.getQueryReversalDetail(bean.getEsbFlowNo());
				// The package content is filled only when log rows exist; it is taken from the
				// first row's response code with "&quot;" removed, unless that row has none.
				if (databeans.size() > 0) {
					detailBean.setRevLogDataBeans(databeans);
					if (databeans.get(0).getRespCode() != null)
						detailBean.setPkgContent(databeans.get(0).getRespCode()
								.replaceAll("&quot;", ""));
				}
				break;
			}
		}
		return INFO_PAGE;
	}

	/**
	 * 查询报文内容，再设置为显示对象
	 * 
	 * @param item
	 * @return item
	 */
	private static ManualRevDataBean processBlob(ManualRevDataBean item) {
		// Fetches the journal message for the row's flow number with the fixed arguments "3" and
		// "LogMsg", then copies the first result's content into the item. The result needs at
		// least one element, or get(0) throws.
		TransUtil restUtil = new TransUtil();
		List<TransQueryDataBean> dataBeans = (List<TransQueryDataBean>) TransUtil.getJournallogMsg(
				item.getEsbFlowNo(), "3", "LogMsg");
		item.setPkgContent(dataBeans.get(0).getPkgContent());

		return item;
	}

	/**
	 * 执行 具体处理
	 * 
	 * @param event
	 *            监听
	 */
	public void reversal(ActionEvent event) {
		FacesContext context = FacesContext.getCurrentInstance();
		UIComponent component = event.getComponent();
		// Status must be non-null. A SUCCESSED or PROCESSING row is skipped with a message, so
		// SUCCESSED gives "交易<flow>已成功执行冲正不需手工冲正". Any other status, for example FAILED, is
		// submitted.
		for (ManualRevDataBean item : selectedDataBeans) {
			if (item.getStatus().equals("SUCCESSED")
					|| item.getStatus().equals("PROCESSING")) {
				String str = "交易" + item.getEsbFlowNo();
				if (item.getStatus().equals("SUCCESSED")) {
					str += "已成功执行冲正";
				} else {
					str += "正在执行冲正";
				}
				str += "不需手工冲正";
				FacesMessage msg = new FacesMessage(str);
				context.addMessage(component.getClientId(context), msg);
				continue;
			}

			Properties prop = new Properties();
			prop.setProperty("MXSD_2", item.getEsbFlowNo());
			prop.setProperty("MXSD_7", item.getServiceType());
			prop.setProperty("MXSD_c", item.getServiceId());

			ReversalRestUtil restUtil = new ReversalRestUtil();
			// The text returned by the reversal call becomes one message per submitted row,
			// attached to the triggering component.
			String msg1 = ReversalRestUtil.ManualExeReversal(
					item.getEsbFlowNo(), item.getServiceType(),
					item.getServiceId());
			context.addMessage(component.getClientId(context),
					new FacesMessage(msg1));
		}
	}

	/**
	 * @return the detailBean
	 */
	public ManualRevDataBean getDetailBean() {
		return detailBean;
	}

	/**
	 * @param detailBean
	 *            the detailBean to set
	 */
	public void setDetailBean(ManualRevDataBean detailBean) {
		this.detailBean = detailBean;
	}

}
