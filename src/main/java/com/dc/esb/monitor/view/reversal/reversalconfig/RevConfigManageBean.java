/*
 * Backs the reversal-configuration screens. It loads a paged list of configurations through
 * ReversalRestUtil, tracks which rows the user ticked, and runs the add, edit, save and delete
 * actions. The shared dataBean is the one form object used for both add and edit, and its edit
 * type decides which branch save takes. esbCodes holds the standard return codes not yet assigned
 * to that form. RevConfigPhaseSync calls CommonUpdate after the invoke-application phase, so
 * selectedDataBeans follows the ticked rows that the edit and delete buttons, toEditPage and
 * getAutoReversal rely on.
 */
package com.dc.esb.monitor.view.reversal.reversalconfig;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.util.common.CommonUtil;
import com.dc.esb.monitor.impls.beans.PropertyBean;
import com.dc.esb.monitor.impls.service.GlobalParam;
import com.dc.esb.monitor.impls.service.NodeSvc;
import com.dc.esb.monitor.impls.service.ServiceUtil;
import com.dc.esb.monitor.impls.util.LocationUtil;
import com.dc.esb.monitor.interfaces.ICommonAction;
import com.dc.esb.monitor.view.OperateType;
import com.dc.esb.monitor.view.Util;
import com.dc.esb.monitor.view.beans.ConfirmBean;
import com.dc.esb.monitor.view.monitor.DataBean;
import com.dc.esb.monitor.view.reversal.rest.resource.ReversalRestUtil;
import com.dc.esb.reversal.util.EsbCodeUtil;
import com.renribex.interfaces.esb.AdminServiceException;
import com.icesoft.faces.component.datapaginator.DataPaginator;

import java.util.ArrayList;
import java.util.List;

import javax.faces.event.ActionEvent;

public class RevConfigManageBean implements ICommonAction {
	private static final MyLog logger = MyLogHelper.getFactory().getLog(
			RevConfigManageBean.class);

	/**
	 * Held only for the page binding; pageListener reads paging state from the event's component
	 * instead of this field.
	 */
	private DataPaginator dataPaginator;
	public static final String LIST_PAGE = "listPage";
	public static final String INFO_PAGE = "infoPage";
	/**
	 * Exposed to the page; the REST calls here take only a page number, never this size.
	 */
	private int pageSize = 10;
	private RevConfigDataBean queryBean;// 查询条件
	private RevConfigDataBean dataBean;// 显示数据、修改和新增的数据
	private RevConfigDataBean originalDataBean;// 保存编辑界面中的原始数据，修改的时候用
	private List<RevConfigDataBean> dataBeans;// 显示的列表数据
	private List<RevConfigDataBean> selectedDataBeans;// 列表中选中的多条数据(可多选)
	/**
	 * Return codes still offered on the info page; addEsbCode and removeEsbCode move the same
	 * objects between this list and the form's reversal codes.
	 */
	private List<RevConfigCodeDataBean> esbCodes;// esb标准返回码

	/**
	 * The cast means a DataBean of another subtype fails here with ClassCastException before init
	 * runs.
	 */
	public RevConfigManageBean(DataBean dataBean) {
		this.dataBean = (RevConfigDataBean) dataBean;
		this.init();
	}

	/**
	 * Resets the shared form to empty strings and an empty code list, so save and validateData can
	 * iterate the codes without a null check, then loads page 1.
	 */
	protected void init() {
		queryBean = new RevConfigDataBean();
		dataBean.SetCanSaved(false);
		dataBean.SetEditType("");
		dataBean.setSelected(false);
		dataBean.setServiceId("");
		dataBean.setTimes("");
		dataBean.setInterval("");
		dataBean.setAutoReversal("");
		dataBean.setReversalServiceId("");
		dataBean.setReversalFlowName("");
		dataBean.setReversalCodes(new ArrayList<RevConfigCodeDataBean>());
		dataBeans = new ArrayList<RevConfigDataBean>();
		selectedDataBeans = new ArrayList<RevConfigDataBean>();
		queryAllData();
	}

	/**
	 * Cleared first so that rows unticked since the last request drop out and no row is listed
	 * twice; only rows of the current dataBeans page are considered.
	 */
	public void CommonUpdate() {
		selectedDataBeans.clear();
		for (RevConfigDataBean item : dataBeans) {
			if (item.getSelected()) {
				selectedDataBeans.add(item);
			}
		}
	}

	public String back() {
		queryAllData();
		return LIST_PAGE;
	}

	/**
	 * A null service id with page 1 fetches the unfiltered first page, replacing dataBeans
	 * wholesale.
	 */
	private void queryAllData() {
		ReversalRestUtil rest = new ReversalRestUtil();
		dataBeans = (List<RevConfigDataBean>) rest.getReversalConfigInfo(null, 1);

	}

	// 切换翻页控件分页时触发
	public void pageListener(ActionEvent e) {
		// Only the page index is passed on; the paginator's page count and first row are read but
		// the REST helper fetches the page itself.
		DataPaginator clicked = (DataPaginator) e.getComponent();
		int currentPage = clicked.getPageIndex();
		int pageCount = clicked.getPageCount();
		int firstRow = clicked.getFirstRow();
		ReversalRestUtil rest = new ReversalRestUtil();
		dataBeans = (List<RevConfigDataBean>) rest.getReversalConfigInfo(null, currentPage);

	}

	// 读取esb的返回码
	private List<RevConfigCodeDataBean> createEsbCodes() {
		// Each call builds new, unselected beans, so ticks made on an earlier visit to the info
		// page do not carry over.
		List<RevConfigCodeDataBean> result = new ArrayList<RevConfigCodeDataBean>();
		for (String item : EsbCodeUtil.getEsbCodes()) {
			RevConfigCodeDataBean codeBean = new RevConfigCodeDataBean();
			codeBean.setEsbCode(item);
			result.add(codeBean);
		}
		return result;
	}

	// 取得所有选中的esb返回码
	private List<RevConfigCodeDataBean> getSelectedEsbCodes(
			List<RevConfigCodeDataBean> beans) {
		// Unticks each item before returning it, so a code lands unselected in the other list and
		// is not moved straight back on the next click.
		List<RevConfigCodeDataBean> result = new ArrayList<RevConfigCodeDataBean>();
		for (RevConfigCodeDataBean item : beans) {
			if (item.getSelected()) {
				item.setSelected(false);
				result.add(item);
			}
		}
		return result;
	}

	public DataPaginator getDataPaginator() {
		return dataPaginator;
	}

	public void setDataPaginator(DataPaginator dataPaginator) {
		this.dataPaginator = dataPaginator;
	}

	public int getPageSize() {
		return pageSize;
	}

	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}

	public List<RevConfigDataBean> getDataBeans() {
		if (this.dataBeans == null) {
			ReversalRestUtil rest = new ReversalRestUtil();
			this.dataBeans = (List<RevConfigDataBean>) rest.getReversalConfigInfo(null, 1);
		}
		return this.dataBeans;
	}

	/**
	 * Editing needs exactly one selected row, while delete below needs at least one.
	 */
	public boolean getEditDisabled() {
		return selectedDataBeans.size() != 1;
	}

	public boolean getDeleteDisabled() {
		return selectedDataBeans.size() <= 0;
	}

	public RevConfigDataBean getQueryBean() {
		return queryBean;
	}

	public List<RevConfigCodeDataBean> getEsbCodes() {
		return esbCodes;
	}

	// 添加esb属性
	public void addEsbCode(ActionEvent e) {
		// removeAll finds the moved codes because they are the very objects taken from esbCodes.
		List<RevConfigCodeDataBean> selecteds = getSelectedEsbCodes(esbCodes);
		esbCodes.removeAll(selecteds);
		dataBean.getReversalCodes().addAll(selecteds);
	}

	// 去除esb属性
	public void removeEsbCode(ActionEvent e) {
		List<RevConfigCodeDataBean> selecteds = getSelectedEsbCodes(dataBean
				.getReversalCodes());
		dataBean.getReversalCodes().removeAll(selecteds);
		esbCodes.addAll(selecteds);
	}

	public void query(ActionEvent event) {
		String location = GlobalParam.getInstance().getCurOutLoc();

		if (queryBean.getServiceId().equals("")) {
			queryAllData();
		}
		ReversalRestUtil rest = new ReversalRestUtil();
		// Fetches page 1 filtered by the query's service id; this result is what ends up in
		// dataBeans.
		dataBeans = (List<RevConfigDataBean>) rest.getReversalConfigInfo(queryBean.getServiceId(), 1);

		// Unticks every fetched row and empties the selection, so nothing selected before the
		// query stays selected.
		selectedDataBeans.clear();
		for (RevConfigDataBean item : dataBeans) {
			item.setSelected(false);

		}
	}

	/**
	 * Starts a new configuration at the current outbound location with every field empty; esbCodes
	 * is rebuilt in full because no code is assigned yet.
	 */
	public String toAddPage() {
		dataBean.SetEditType("add");
		dataBean.setLocationId(GlobalParam.getInstance().getCurOutLoc());
		dataBean.setServiceId("");
		dataBean.setTimes("");
		dataBean.setInterval("");
		dataBean.setAutoReversal("");
		dataBean.setReversalServiceId("");
		dataBean.setReversalFlowName("");
		dataBean.setReversalCodes(new ArrayList<RevConfigCodeDataBean>());
		esbCodes = createEsbCodes();
		return INFO_PAGE;
	}

	/**
	 * With any selection count other than one, nothing is loaded and only the info page outcome is
	 * returned.
	 */
	public String toEditPage() {
		if (selectedDataBeans.size() == 1) {
			originalDataBean = new RevConfigDataBean();
			selectedDataBeans.get(0).valueCopy(originalDataBean);

			// valueCopy copies the receiver into its argument, so the selected row fills the form
			// here and save later copies the form back with the call reversed.
			selectedDataBeans.get(0).valueCopy(dataBean);

			dataBean.SetEditType("edit");
			esbCodes = createEsbCodes();

			String serviceId = dataBean.getServiceId();
			String locationId = dataBean.getLocationId();

			// The assigned codes come from the policy detail query, not from the list row; the
			// first result is used, or an empty list when none comes back.
			ReversalRestUtil rest = new ReversalRestUtil();
			List<RevConfigDataBean> datalist = (List<RevConfigDataBean>) rest
					.getQueryReversalPolicyDetail(serviceId);

			if (datalist.size() > 0) {
				dataBean.setReversalCodes(datalist.get(0).getReversalCodes());
			} else {
				dataBean.setReversalCodes(new ArrayList<RevConfigCodeDataBean>());
			}

			// Drops assigned codes from the available list, e.g. assigned [A] and available [A, B,
			// C] leave [B, C]; the break stops iterating right after the remove.
			for (RevConfigCodeDataBean item : dataBean.getReversalCodes()) {
				String esbCode = item.getEsbCode();
				for (RevConfigCodeDataBean codeBean : esbCodes) {
					if (esbCode.equals(codeBean.getEsbCode())) {
						esbCodes.remove(codeBean);
						break;
					}
				}
			}
		}
		return INFO_PAGE;
	}

	@Override
	public void delete(ActionEvent event) {
		String name = "";
		for (int i = 0; i < selectedDataBeans.size(); i++) {
			RevConfigDataBean deletedDataBean = selectedDataBeans.get(i);
			// Builds a leading-comma list such as ",S1,S2", which substring(1) turns into "S1,S2"
			// for the success message.
			name += "," + deletedDataBean.getServiceId();
			// 先查询出来对应的响应码信息，删除的时候调用
			ReversalRestUtil rest = new ReversalRestUtil();
			List<RevConfigDataBean> datalist = (List<RevConfigDataBean>) rest
					.getQueryReversalPolicyDetail(deletedDataBean
							.getServiceId());
			deletedDataBean.setReversalCodes(datalist.get(0)
					.getReversalCodes());

			ReversalRestUtil deleterest = new ReversalRestUtil();

			String msg = deleterest.delRevCodeAndPolicy(
					deletedDataBean.getLocationId(),
					deletedDataBean.getServiceId());
			if (!msg.equals("success")) {
				Util.showOperMessage(deletedDataBean.getServiceId(), "冲正配置",
						OperateType.DELETEFAIL, msg);
				return;
			} else {
				// Only reached on "success", so dataBeans loses just the rows the server really
				// deleted.
				dataBeans.remove(deletedDataBean);
			}
		}

		// 清除界面展现的
		selectedDataBeans.clear();
		for (RevConfigDataBean item : dataBeans) {
			if (item.getSelected())
				item.setSelected(false);
		}
		queryAllData();
		Util.showOperMessage(name.substring(1), "冲正配置",
				OperateType.DELETESUCCESS, "");

	}

	public void reset() {

	}

	// 保存按钮
	public String save() {
		// Stamps the form's location and service id onto every code before validation, so each
		// code record is tied to this configuration.
		for (RevConfigCodeDataBean item : dataBean.getReversalCodes()) {
			item.setLocationId(dataBean.getLocationId());
			item.setServiceId(dataBean.getServiceId());
		}

		String msg = validateData();
		if (!msg.equals("success")) {
			Util.showMsg(msg);
			return "";
		}

		if (dataBean.getIsEdit()) {
		}

		ReversalRestUtil save = new ReversalRestUtil();
		msg = save.saveRevConfig(dataBean);

		// Each code is then sent on its own with the "edit" mode once the main configuration is
		// saved.
		if (msg.equals("success")) {

			for (RevConfigCodeDataBean item : dataBean.getReversalCodes()) {
				String code = item.getEsbCode();

				ReversalRestUtil rest = new ReversalRestUtil();
				rest.updateRevConfigCode(item, "edit");
			}

			if (dataBean.getIsAdd()) {
				// The form is copied into a separate bean before it is added, so later changes to
				// the form do not alter this list row.
				RevConfigDataBean newDataBean = new RevConfigDataBean();

				dataBean.valueCopy(newDataBean);
				dataBeans.add(newDataBean);
				Util.showOperMessage(dataBean.getServiceId(), "冲正配置",
						OperateType.ADDSUCCESS, "");
			}

			if (dataBean.getIsEdit()) {
				// Writes the form back into the row chosen in toEditPage, which must still be the
				// only entry in selectedDataBeans.
				dataBean.valueCopy(selectedDataBeans.get(0));
				Util.showOperMessage(dataBean.getServiceId(), "冲正配置",
						OperateType.UPDATESUCCESS, "");
			}
			dataBean.SetEditType("edit");

			// 清除界面展现的
			selectedDataBeans.clear();
			for (RevConfigDataBean item : dataBeans) {
				item.setSelected(false);
			}
		} else {
			// 提示更新失败
			if (dataBean.getIsAdd()) {
				Util.showOperMessage(dataBean.getServiceId(), "冲正配置",
						OperateType.ADDFAIL, msg);

			} else {
				Util.showOperMessage(dataBean.getServiceId(), "冲正配置",
						OperateType.UPDATEFAIL, msg);
			}
		}
		// The list is reloaded whether the save succeeded or failed.
		queryAllData();
		return LIST_PAGE;
	}

	/**
	 * Returns "success" or the message of the first failed check, in this order: service known as
	 * a service or proxy, not already configured when adding, integer times, integer interval,
	 * reversal service present, integer timeout, codes present when auto reversal is "1", and
	 * service not named as any container's reversal service.
	 */
	private String validateData() {
		String result = "success";
		if (CommonUtil.isNull(dataBean.getServiceId())) {
			result = "请输入服务名称";
			return result;
		} else if (ServiceUtil.getServiceByIDForConsole(dataBean.getServiceId()) == null
				&& !ServiceUtil.isExistProxyServiceForConsole(dataBean
						.getServiceId())) {
			result = "服务名称不存在";
			return result;
		}
		if (dataBean.getIsAdd()) {
			ReversalRestUtil rest = new ReversalRestUtil();
			// Both literals pass through quoteLiteral, so a value such as a'b goes into the
			// condition as a''b.
			if (rest
					.getRevByQueryCondition(
							"ReversalPolicy",
							"LocationId='"
									+ quoteLiteral(dataBean.getLocationId())
									+ "' and ServiceId='"
									+ quoteLiteral(this.dataBean.getServiceId())
									+ "'")) {
				result = "此服务已经配置，不能多次配置！";
				return result;
			}
		}

		String time = this.dataBean.getTimes();
		if (CommonUtil.isNull(time)) {
			result = "请输入冲正次数";
			return result;
		} else if (!CommonUtil.isInteger(time)) {
			result = "冲正次数必须为整型数字";
			return result;
		}

		String interval = this.dataBean.getInterval();
		if (CommonUtil.isNull(interval)) {
			result = "请输入冲正时间间隔(秒)";
			return result;
		} else if (!CommonUtil.isInteger(interval)) {
			result = "冲正时间间隔必须为整型数字";
			return result;
		}

		String serviceid = this.dataBean.getReversalServiceId();
		if (CommonUtil.isNull(serviceid)) {
			result = "冲正服务名不能为空";
			return result;
		}

		// 检查超时时间
		String timeout = this.dataBean.getTimeOut();
		if (CommonUtil.isNull(timeout)) {
			result = "超时时间不能为空";
			return result;
		} else if (!CommonUtil.isInteger(timeout)) {
			result = "超时时间必须为整型数字";
			return result;
		}
		// 检查响应码
		if (this.dataBean.getAutoReversal().equals("1")) {
			if (this.dataBean.getReversalCodes() == null
					|| this.dataBean.getReversalCodes().size() == 0) {
				result = "必须选择响应码";
				return result;
			}
		}

		LocationUtil locationUtil = new LocationUtil();
		List<String> containers = locationUtil.getContainerList();
		NodeSvc svc = new NodeSvc();
		try {
			// The comparison ignores case, and any AdminServiceException from a node lookup fails
			// the whole validation.
			for (String item : containers) {
				PropertyBean property = svc.getNode(item).getProperty(
						"ReversalServiceName");
				if (property != null) {
					String revServiceId = property.getValue();
					if (!CommonUtil.isNull(revServiceId)
							&& revServiceId.equalsIgnoreCase(dataBean
									.getServiceId())) {
						result = "此服务名称不能用于冲正配置";
						return result;
					}
				}
			}
		} catch (AdminServiceException e) {
			logger.error(e);
			result = "获取容器信息失败";
			return result;
		}
		return result;
	}

	// 转义查询条件中字符串常量的单引号
	private static String quoteLiteral(String value) {
		// Doubles each single quote for use inside a quoted literal; null is returned unchanged.
		return value == null ? null : value.replace("'", "''");
	}

	public void confirmDelete(ActionEvent ev) {
		// Hands this bean, as an ICommonAction, to ConfirmBean before the user confirms the
		// deletion.
		ConfirmBean.setExecutor(this);
	}

	// 是否启用了自动冲正
	public boolean getAutoReversal() {
		// True only when exactly one row is selected and its auto-reversal flag is "1".
		if (selectedDataBeans.size() == 1) {
			RevConfigDataBean item = selectedDataBeans.get(0);
			String value = item.getAutoReversal();
			return value.equals("1") ? true : false;
		}
		return false;
	}
}
