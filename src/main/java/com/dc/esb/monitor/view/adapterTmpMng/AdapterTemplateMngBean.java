/*
 * Backs the adapter template pages, with a list page for querying and deleting templates and an
 * info page for creating or editing one. toAddPage loads a template through AdapterTemplateSvc,
 * parses it into curAdaptorConfig (the ordered list of destination services) and attaches each
 * service's stored parameters. save runs validate and then addNew or update. Both build a
 * DataAdapterBean from that service list, persist the template and call doNotify. back then clears
 * the edit state. Most getters cast curObject to AdapterTemplateBean and read its type, so
 * curObject must be set (via getCurObject or toAddPage) before the page binds to them.
 */
package com.dc.esb.monitor.view.adapterTmpMng;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.impls.beans.AdapterTemplate;
import com.dc.esb.monitor.impls.beans.BaseSvcParamBean;
import com.dc.esb.monitor.impls.beans.DataAdapterBean;
import com.dc.esb.monitor.impls.service.AdapterTemplateSvc;
import com.dc.esb.monitor.impls.util.ServiceQueryUtil;
import com.dc.esb.monitor.interfaces.ICommonAction;
import com.dc.esb.monitor.view.CommonValidator;
import com.dc.esb.monitor.view.DataObject;
import com.dc.esb.monitor.view.DataTable;
import com.dc.esb.monitor.view.OperateType;
import com.dc.esb.monitor.view.Util;
import com.dc.esb.monitor.view.beans.ConfirmBean;
import com.dc.esb.monitor.view.configMng.nodeMng.Param;
import com.dc.esb.monitor.view.identifyRuleMng.IdentifyRuleDBUtil;
import com.dc.esb.monitor.view.monitor.journalClassify.ClassiedSvc;
import com.dc.esb.monitor.view.monitor.journalClassify.ClassifyBean;
import com.dc.esb.monitor.view.serviceMng.AdaptorConfig;
import com.dc.esb.monitor.view.serviceMng.Service;
import com.dc.esb.monitor.view.util.FacesUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.faces.event.ActionEvent;
import javax.faces.event.ValueChangeEvent;
import javax.faces.model.SelectItem;

public class AdapterTemplateMngBean implements ICommonAction {

	private static final MyLog logger = MyLogHelper.getFactory().getLog(
			AdapterTemplateMngBean.class);

	public static final String BEANID = "clientSecrMngBean"; // 供facesconfig中配置bean使用

	public static final String NODEID = "clientSecrNode"; // catalog中的结点ID
	public static final String LIST_PAGE = "listPage"; // 返回监控列表页
	/**
	 * Navigation outcome that toAddPage returns to open the edit page.
	 */
	public static final String INFO_PAGE = "infoPage";
	/**
	 * Holds journal classifications whose location equals the current type or "ALL";
	 * getAvailableJorunalClassify appends to it, and curJornalClassifyChanged clears and refills
	 * it before searching it by name.
	 */
	List<ClassifyBean> ClassifyBeanList = new ArrayList<ClassifyBean>();
	/**
	 * Marker written into a parameter's value once advanced content is attached to it; toAddPage
	 * and backFromEditBigFilePage make parameters with this value read-only.
	 */
	public static final String BIGFILE = "BIGFILE";

	public List<ClassifyBean> getClassifyBeanList() {
		return ClassifyBeanList;
	}

	public void setClassifyBeanList(List<ClassifyBean> classifyBeanList) {
		ClassifyBeanList = classifyBeanList;
	}

	/**
	 * Set to true by toEditBigFilePage when exactly one parameter is selected, and set back to
	 * false by backFromEditBigFilePage.
	 */
	public boolean openBFpage = false;

	/**
	 * Working buffer for the advanced content of the one selected parameter while the big-file
	 * page is open; it starts as an empty array.
	 */
	public byte[] advance = new byte[0];

	/**
	 * Created lazily by getDataList and loaded from getAll; delete and a successful save reload
	 * it.
	 */
	protected DataTable dataList;

	/**
	 * Created lazily by getParamList; back sets it to null so the next access builds a table bound
	 * to the then-current object.
	 */
	protected DataTable paramList;

	/**
	 * Holds the search criteria for query; getQueryObj creates it on first access.
	 */
	private AdapterTemplateBean queryObj;

	public byte[] getAdvance() {
		return advance;
	}

	public void setAdvance(byte[] advance) {
		this.advance = advance;
	}

	public boolean isOpenBFpage() {
		return openBFpage;
	}

	public void setOpenBFpage(boolean openBFpage) {
		this.openBFpage = openBFpage;
	}

	private AdapterTemplateSvc templateService = new AdapterTemplateSvc();

	private DataObject curObject;

	/**
	 * Holds the destination services of the template being edited; while it is null,
	 * getCurAdaptorConfig builds a default IN configuration.
	 */
	private AdaptorConfig curAdaptorConfig;

	private List<SelectItem> availableIdentifyRules;

	private List<SelectItem> availableJorunalClassify;
	
	private ClassifyBean curJournalClassify;
	
	/**
	 * toAddPage sets it to true when the loaded template's type is IN and to false otherwise.
	 */
	private boolean protocolAdapter = true;


	private HashMap<String, Service> cache = new HashMap<String, Service>();


	public boolean isProtocolAdapter() {
		return protocolAdapter;
	}

	public void setProtocolAdapter(boolean protocolAdapter) {
		this.protocolAdapter = protocolAdapter;
	}

	// **************************共有Bean*******************************//
	public DataTable getParamList() {
		// Because init reads the current object's parameter list when the table initialises, the
		// table shows whichever object is current at that moment.
		if (paramList == null) {
			paramList = new DataTable() {
				@Override
				protected void init() {
					super.init();
					data = ((AdapterTemplateBean) getCurObject())
							.getAdapterParam();
				}
			};
		}
		return paramList;
	}

	/**
	 * Always starts the options with "common", then adds each destination service name once. It
	 * skips the current object's own name and services of adapter type PROTOCOL. Example:
	 * destinations A, A, P(PROTOCOL) and X, with current name X, give common and A.
	 */
	public List<SelectItem> getAdapters() {

		List<SelectItem> adapters = new ArrayList<SelectItem>();
		adapters.add(new SelectItem("common", "common"));
		List ada = getCurAdaptorConfig().getDestList();
		if (ada == null)
			return adapters;
		List<String> allAdapter = new ArrayList<String>();
		for (Object o : ada) {
			Service s = (Service) o;
			if (!s.getName().equals(getCurObject().getName())		// origin service ,current service
					&& !"PROTOCOL".equals(s.getAdapterType()) // protocol adpter
					&& !allAdapter.contains(s.getName())) {
				allAdapter.add(s.getName());
				adapters.add(new SelectItem(s.getName(), s.getName()));
			}
		}
		return adapters;
	}

	public void addParam(ActionEvent e) {
		AdapterTemplateBean n = (AdapterTemplateBean) getCurObject();
		int paramCount = n.getAdapterParam().size();
		int pageSize = getParamList().getPageSize();
		// 如果未满一件则在当前页底部插入一条
		int addPosition = paramCount < pageSize ? paramCount : pageSize - 1;
		n.getAdapterParam().add(addPosition, new Param());
	}

	public void deleteParam(ActionEvent e) {
		AdapterTemplateBean n = (AdapterTemplateBean) getCurObject();
		List<Param> ps = n.getAdapterParam();
		// The index is decremented after each removal so that the element shifted into slot i is
		// still examined. For example, with rows 0 and 1 both checked, both are removed.
		for (int i = 0; i < ps.size(); i++) {
			Param p = ps.get(i);
			if (p.isCheck()) {
				ps.remove(i);
				i--;
			}
		}
	}

	public void query(ActionEvent ev) {
		// Reads queryObj directly, so getQueryObj or setQueryObj must have run first. Each result
		// row is converted to a bean before it replaces the table data.
		List<AdapterTemplate> list = templateService.queryforAdapterTemplate(queryObj.toAdapterTemplate());
		List<AdapterTemplateBean> temp = new ArrayList<AdapterTemplateBean>();
		for(AdapterTemplate template : list){
			temp.add(template.toAdapterTemplateBean());
		}
		getDataList().setData(temp);
	}

	public DataObject newObject() {
		// Starts with an empty parameter list, and newguy is true so that save routes the object
		// to addNew.
		AdapterTemplateBean g = new AdapterTemplateBean();
		g.setAdapterParam(new ArrayList<Param>());
		g.setNewguy(true);
		return g;
	}

	public DataObject getCurObject() {
		if (curObject == null) {
			curObject = newObject();
		}
		return curObject;
	}

	// **************************监控Bean*******************************//

	@Override
	public void delete(ActionEvent ev) {
		// Each selected template receives the current identify rule id before deletion. Names are
		// gathered as ",a,b" and the leading comma is stripped for the message. At the first
		// failed delete, the 1-based position is shown and the method returns at once, so later
		// rows stay in place and the list is not reloaded.
		List svcs = dataList.getSelectedItem();
		String name = "";
		try {
			for (int i = 0; i < svcs.size(); i++) {
				AdapterTemplateBean g = (AdapterTemplateBean) svcs.get(i);

				name += "," + g.getName();
				g.setIdentifyRuleid(getCurAdaptorConfig().getIdentifyRuleID());
				if (!templateService.delete(g.toAdapterTemplate())) {
					Util.logAndshowUiErrMessage("第" + (i + 1) + "个,删除失败："
							+ templateService.getMessage());
					return;
				}
				// A notification is sent only after that template's delete has succeeded.
				templateService._doNotify(g.toAdapterTemplate());
			}
			
			Util.showOperMessage(name.substring(1), "适配管理",
					OperateType.DELETESUCCESS, "");
		} catch (Exception e) {

			Util.showOperMessage(name.substring(1), "适配管理",
					OperateType.DELETEFAIL, e.getMessage());
			logger.error("删除适配器模板:", e);

		}
		// The list is reloaded after a full success or after an exception.
		dataList.setData(getAll());
	}

	public String save() {
		boolean success = false;
		try {
			// 交易错误信息收集
			if (validate() != null)
				return "";
			if (curObject.isNewguy()) {
				success = addNew();
			} else {
				success = update();
			}
		} catch (Exception e) {
			Util.logAndshowUiErrMessage(e);
		}
		// Only on success is the list reloaded and back called, which clears the edit state and
		// returns LIST_PAGE.
		if (success) {
			dataList.setData(getAll());
			return back();
		} else {
			return "";
		}
	}

	public String toAddPage() {
		String objId = FacesUtils.getRequestParameter("objectId");
		// With no objectId, a fresh IN template is created. Setting the config to null makes
		// getCurAdaptorConfig build a default IN config on next access.
		if (Util.isNull(objId)) {
			curObject = newObject();
			((AdapterTemplateBean) curObject)
					.setType(AdapterTemplateManager.IN);
			setCurAdaptorConfig(null);
		} else {
			curObject = new AdapterTemplateSvc().query(objId, null).toAdapterTemplateBean();
			AdapterTemplateManager mng = new AdapterTemplateManager();
			AdapterTemplate template = ((AdapterTemplateBean) curObject).toAdapterTemplate();
			// Parsing the stored template yields the destination service list that the edit page
			// shows.
			setCurAdaptorConfig(mng.parseTemplate(template, null));
			
			// 设置是否是协议适配流程
			getCurAdaptorConfig().setProAdp(template.isProAdpter());
			 
			// 查询适配器配置的参数
			Map<String, List<Param>> bsp = new AdapterTemplateSvc()
					.queryBsvcParam(new BaseSvcParamBean(objId, null));

			// Each destination service gets a params table filled from the stored base-service
			// parameters keyed by its name, or an empty list when none are stored.
			List<Service> sl = getCurAdaptorConfig().getDestList();
			for (Service sc : sl) {

				String sn = sc.getName();
				if (sc.getParams() == null) {
					sc.setParams(new DataTable());
				}
				sc.getParams().setData(
						bsp.get(sn) == null ? new ArrayList<Param>() : bsp
								.get(sn));
			}
			// 如果为接入流程则强制选中协议适配
			if(((AdapterTemplateBean) curObject).getType().equals(AdapterTemplateManager.IN)){
				setProtocolAdapter(true);
			}else{
				setProtocolAdapter(false);
			}
			
			// 获取已经选择的流水分类
			String jci = ((AdapterTemplateBean) curObject).getJorunalClassifyid();
			if(!CommonValidator.isNull(jci)){
				// 查询流水分类数据
				List<ClassifyBean> list = ClassiedSvc.query(null);
				// Each candidate that matches the template's type or "ALL" is refreshed, and the
				// first one whose name equals the stored id becomes curJournalClassify.
				for (ClassifyBean bean : list) {
					if (bean.getLocation().equals(((AdapterTemplateBean) curObject).getType())||bean.getLocation().equals("ALL")) {
						bean.refresh();
						if(bean.getName().equals(jci)){
							curJournalClassify = bean;
							break;
						}
					}
				}
			}
			//将BIGFILE字段在界面上标识为readonly
			List<Param> paramList = ((AdapterTemplateBean) curObject).getAdapterParam();
			// Parameters already holding the BIGFILE marker are locked so they can only be changed
			// through the big-file page.
			if(paramList != null){
				for(Param p: paramList){
					if(BIGFILE.equals(p.getValue())){
						p.setReadonly(true);
					}
				}
			}
			
		}

		return INFO_PAGE;
	}
	
	public void showParams(){
		String objId = FacesUtils.getRequestParameter("objectId");
		// Depends on curAdaptorConfig being non-null, because this method reads the field directly
		// instead of calling the lazy getter.
		curAdaptorConfig.processParams(objId);
	}
	

	public String back() {
		curAdaptorConfig = null;
		paramList = null;
		// Replaces the classification with an empty bean whose optional and extends lists share
		// one empty table, so the next edit page starts blank.
		curJournalClassify =new ClassifyBean();
		DataTable t = new DataTable();
		t.setData(new ArrayList());
		curJournalClassify.setOptionalList(t);
		curJournalClassify.setExtendsList(t);
		return LIST_PAGE;
	}

	// 交易错误信息收集
	public String validate() {
		String s = null;
		// When the config has no addition, the identify rule id is reset to "" so that no rule id
		// is saved. Checks then run in order, and only the first failing message is shown and
		// returned.
		if (curAdaptorConfig.isHasAdd()) {
			if (Util.isNull(curAdaptorConfig.getIdentifyRuleID())) {
				s = "识别规则不能为空";
			}
		} else {
			curAdaptorConfig.setIdentifyRuleID("");
		}
		// 其他非空字段验证
		if (s == null)
			s = curObject.validate();
		// 验证交易配置
		if (s == null)
			s = validateBaserService();

		// 验证参数
		if (s == null)
			s = validateSvcPrams();
		if (s != null)
			Util.showUiMessage(s);
		return s;
	}

	private String validateSvcPrams() {
		String msg = null;
		List<Service> list = curAdaptorConfig.getDestList();
		// Services without a params table are skipped. The first parameter with an empty name or
		// value ends the check with the same message.
		for (Service s : list) {
			if (s.getParams() == null) {
				continue;
			}
			DataTable dt = s.getParams();
			dt.getData();
			List<Param> ps = s.getParams().getData() == null ? new ArrayList<Param>()
					: s.getParams().getData();
			for (Param p : ps) {
				if (CommonValidator.isNull(p.getName())) {
					msg = "参数不能为空";
				}
				if (CommonValidator.isNull(p.getValue())) {
					msg = "参数不能为空";
				}
				if (msg != null)
					return msg;
			}
		}
		return msg;
	}

	public void confirmDelete(ActionEvent ev) {
		// This bean is handed to ConfirmBean as executor only when at least one row is selected;
		// otherwise the user is asked to select one.
		if (dataList.getSelectedItem().size() > 0) {
			ConfirmBean.setExecutor(this);
		} else {
			Util.showMsg("请选中要删除的记录");
		}
	}

	public boolean addNew() {
		try {
			AdapterTemplateBean g = (AdapterTemplateBean) curObject;
			// 增加适配器构造交易所需的字段：adapters,svcParams
			DataAdapterBean bean = new DataAdapterBean(g.getName(),
					getCurAdaptorConfig().getDestList(), null);
			g.setAdapters(bean.getDataAdapterContents());
			g.setIdentifyRuleid(getCurAdaptorConfig().getIdentifyRuleID());
			g.setSvcParams(bean.getSvcParams());
			if (templateService.add(g.toAdapterTemplate())) {
				String msg = templateService.doNotify(g.toAdapterTemplate());
				// A non-null notify message reports failure and returns false, even though add has
				// already returned true.
				if (msg != null) {
					Util.showOperMessage(g.getName(), "适配流程",
							OperateType.ADDFAIL, msg);
					return false;
				} else {
					Util.showOperMessage(g.getName(), "适配流程",
							OperateType.ADDSUCCESS, "");
					return true;
				}
			} else
				Util.showOperMessage(g.getName(), "适配流程",
						OperateType.ADDFAIL, "");
		} catch (Exception e) {

			Util.showOperMessage(curObject.getName(), "适配流程",
					OperateType.ADDFAIL, e.getMessage());
			logger.error("新增适配器模板:", e);

		}
		return false;
	}

	public List getAll() {
		// An empty AdapterTemplate is passed as the criteria for queryAll.
		List<AdapterTemplate> list = templateService.queryAll(new AdapterTemplate());
		List<AdapterTemplateBean> temp = new ArrayList<AdapterTemplateBean>();
		for(AdapterTemplate template : list){
			temp.add(template.toAdapterTemplateBean());
		}
		return temp;
	}

	public boolean update() {
		try {
			AdapterTemplateBean g = (AdapterTemplateBean) curObject;
			// 增加适配器构造交易所需的字段：adapters,svcParams
			DataAdapterBean bean = new DataAdapterBean(g.getName(),
					getCurAdaptorConfig().getDestList(), null);
			g.setAdapters(bean.getDataAdapterContents());
			g.setSvcParams(bean.getSvcParams());
			g.setIdentifyRuleid(getCurAdaptorConfig().getIdentifyRuleID());
			if (templateService.update(g.toAdapterTemplate())) {
				String msg = templateService.doNotify(g.toAdapterTemplate());
				if (msg != null) {
					Util.showOperMessage(g.getName(), "适配流程",
							OperateType.UPDATEFAIL, msg);
					return false;
				} else {
					Util.showOperMessage(g.getName(), "适配流程",
							OperateType.UPDATESUCCESS, "");
					return true;
				}
			} else
				Util.showOperMessage(g.getName(), "适配流程",
						OperateType.UPDATEFAIL, "");
		} catch (Exception e) {

			Util.showOperMessage(curObject.getName(), "适配流程",
					OperateType.UPDATEFAIL, e.getMessage());
			logger.error("Update Local Flow Control:", e);

		}
		return false;
	}

	// ****************************SET GET*****************************//

	public DataTable getDataList() {
		if (dataList == null) {
			dataList = new DataTable() {
				@Override
				protected void init() {
					super.init();
					data = AdapterTemplateMngBean.this.getAll();
				}
			};
		}
		return dataList;
	}

	public void typeChanged(ValueChangeEvent e) {
		String type = (String) e.getNewValue();
		AdapterTemplateManager mng = new AdapterTemplateManager();
		boolean isproAdp = ((AdapterTemplateBean) curObject).isProtocolAdapter();
		
		// Any value other than IN (ignoring case) selects a fresh OUT configuration. Both branches
		// discard the destinations configured so far.
		if (AdapterTemplateManager.IN.equalsIgnoreCase(type)) {
			setCurAdaptorConfig(mng.getAdaptorConfig("",
					AdapterTemplateManager.IN, ""));
		} else {
			setCurAdaptorConfig(mng.getAdaptorConfig("",
					AdapterTemplateManager.OUT, ""));
		}
		
		// The flag is read before the config is replaced. Only for a protocol adapter is the new
		// type stored and the default service removed.
		if (isproAdp) {
			((AdapterTemplateBean) curObject).setType(type);
			removeDefaultTemplate();
		}
	}

	public void flowTypeChanged(ValueChangeEvent e) {	
		// The new value is parsed from its string form, so anything other than "true" (ignoring
		// case) means false. Calling the getter first ensures the field is not null.
		boolean type = Boolean.parseBoolean(String.valueOf(e.getNewValue()));
		getCurAdaptorConfig();
		curAdaptorConfig.setProAdp(type);
		
		if(type)
			removeDefaultTemplate();			
		else 
			addDefaultTemplate();

	}
	

	private void removeDefaultTemplate() {
		List<Service> list = getCurAdaptorConfig().getDestList();
		String deft = null;
		String local =  ((AdapterTemplateBean) curObject).getType()
				.equalsIgnoreCase("IN") ? "ConsumerClientService"	: "default";
		for (int i = 0; i < list.size(); i++) {			
			deft = list.get(i).getName();
			if (local.equals(deft)) {
				list.remove(i);
				break;
			}
		}
	}
	
	private void addDefaultTemplate() {
		List<Service> list = getCurAdaptorConfig().getDestList();
		String deft = null;
		String local =  ((AdapterTemplateBean) curObject).getType()
				.equalsIgnoreCase("IN") ? "ConsumerClientService"	: "default";
		// The default service is appended only when no service of that name is present. For IN it
		// is first filled in through ServiceQueryUtil.
		boolean flag = true;
		for (int i = 0; i < list.size(); i++) {			
			deft = list.get(i).getName();
			if (local.equals(deft)) {
				flag = false;
				break;
			}
		}
		
		if(flag){
			Service consumerClientService = new Service(local, "BASE");
			if(((AdapterTemplateBean) curObject).getType().equalsIgnoreCase("IN")){
				consumerClientService = ServiceQueryUtil.getServiceInfo(consumerClientService);
			}
			list.add(consumerClientService);
		}
	}
	

	public AdapterTemplateBean getQueryObj() {
		if (queryObj == null) {
			queryObj = new AdapterTemplateBean();
		}
		return queryObj;
	}

	public void setQueryObj(AdapterTemplateBean queryObj) {
		this.queryObj = queryObj;
	}

	public AdaptorConfig getCurAdaptorConfig() {
		// Builds an IN configuration with empty arguments when no configuration has been set.
		if (curAdaptorConfig == null) {
			curAdaptorConfig = new AdapterTemplateManager().getAdaptorConfig(
					"", AdapterTemplateManager.IN, "");
		}
		return curAdaptorConfig;
	}

	public void setCurAdaptorConfig(AdaptorConfig curAdaptorConfig) {
		this.curAdaptorConfig = curAdaptorConfig;
	}

	// 检查接出协议流程中不允许配置的基础服务(ProtocolWriteService、ProtocolReadService)
	private String filterAdaptorConfig() {
		boolean protocolAdapter = ((AdapterTemplateBean) curObject)
				.isProtocolAdapter();
		boolean outType = ((AdapterTemplateBean) curObject).getType().equals(
				"OUT");
		// Only protocol templates of type OUT are checked; the message for the first forbidden
		// service found is returned.
		if (protocolAdapter && outType) {
			List<Service> list = curAdaptorConfig.getDestList();
			for (int i = 0; i < list.size(); i++) {
				Service s = list.get(i);
				String name = s.getName();
				if (name.equals("ProtocolWriteService")) {
					return "不能为接出协议流程配置ProtocolWriteService基础服务！";
				} else if (name.equals("ProtocolReadService")) {
					return "不能为接出协议流程配置ProtocolReadService基础服务！";
				}
			}
			return null;
		}
		return null;
	}

	// 交易配置不能为空
	private String validateBaserService() {
		List<Service> list = curAdaptorConfig.getDestList();
		// A null or empty destination list produces the message; any other list passes.
		if (list == null || list.size() == 0)
			return "请初始时适配流程";
		return null;
	}

	private String ruleName = "渠道名称";

	public String getRuleName() {
		// The label reads 渠道名称 for type IN and 服务名称 for any other type; curObject must not be
		// null.
		String type = ((AdapterTemplateBean) curObject).getType();
		return type.equals(AdapterTemplateManager.IN) ? "渠道名称" : "服务名称";
	}

	public void editBaseServiceParam(ActionEvent e) {
		String objId = FacesUtils.getRequestParameter("objectId");
		List<Service> list = curAdaptorConfig.getDestList();
		for (Service s : list) {
			if (s.getName().equals(objId)) {

			}
		}
	}

	@SuppressWarnings("unchecked")
	private List<Param> getSelectedParam() {
		AdapterTemplateBean n = (AdapterTemplateBean) getCurObject();
		List<Param> ps = n.getAdapterParam();
		List<Param> list = new ArrayList<Param>();
		if (ps == null || ps.size() == 0) {
			return list;
		}
		for (int i = 0; i < ps.size(); i++) {
			Param p = ps.get(i);
			if (p.isCheck()) {
				list.add(p);
			}
		}
		return list;
	}

	public void toEditBigFilePage(ActionEvent e) {
		List<Param> selected = getSelectedParam();
		// Two or more selected parameters produce a message. Exactly one copies its advanced
		// content into the buffer and opens the page; none does nothing.
		if (selected.size() > 1) {
			Util.showMsg("只能针对单条记录进行编辑");
			return;
		}
		if (selected.size() == 1) {
			openBFpage = true;
			advance = selected.get(0).getAdvance();
		}
	}

	public void backFromEditBigFilePage(ActionEvent e) {
		openBFpage = false;

		// Acts on the first checked parameter. If the buffer holds more than whitespace, that
		// parameter becomes BIGFILE, is locked, stores a copy of the buffer, and the buffer is
		// reset. For example, a buffer of "  " trims to empty and takes the other branch, which
		// clears a BIGFILE value, unlocks the parameter and empties its content.
		Param selected = getSelectedParam().get(0);
		if (!CommonValidator.isNull(new String(advance).trim())) {
			selected.setValue(BIGFILE);
			selected.setReadonly(true);
			selected.setAdvance(advance.clone());
			advance = "".getBytes();
		} else {
			if (selected.getValue().equals(BIGFILE))
				selected.setValue("");
			selected.setReadonly(false);
			selected.setAdvance("".getBytes());
		}
	}

	public List<SelectItem> getAvailableIdentifyRules() {
		// Rebuilt on every call with a blank first option. Repeated rule names for the current
		// type are added only once, at their first position.
		availableIdentifyRules = new ArrayList<SelectItem>();
		availableIdentifyRules.add(new SelectItem(""));
		String type = ((AdapterTemplateBean) curObject).getType();
		List<String> con = new ArrayList<String>();
		for (String name : IdentifyRuleDBUtil.getRuleNameList(type)) {
			if (!con.contains(name)) {
				availableIdentifyRules.add(new SelectItem(name));
				con.add(name);
			}
		}
		return availableIdentifyRules;
	}
	
	
	public List<SelectItem> getAvailableJorunalClassify() {
		// Rebuilt on every call with a blank first option. Matching beans are refreshed and
		// appended to ClassifyBeanList, which this method does not clear.
		availableJorunalClassify = new ArrayList<SelectItem>();
		availableJorunalClassify.add(new SelectItem(""));
		String type = ((AdapterTemplateBean) curObject).getType();
		List<ClassifyBean> list = ClassiedSvc.query(null);

		for (ClassifyBean bean : list) {
			if (bean.getLocation().equals(type)||bean.getLocation().equals("ALL")) {
				bean.refresh();
				ClassifyBeanList.add(bean);
				availableJorunalClassify.add(new SelectItem(bean.getName()));
			}
		}
		return availableJorunalClassify;
	}
	
	
	public void curJornalClassifyChanged(ValueChangeEvent e) {
		// Rebuilds ClassifyBeanList and selects the bean whose name equals the new value; when
		// none matches, an empty ClassifyBean stays current. The optional table gets one checked
		// row per flag equal to "true": preFlowNo, postFlowNo and serviceFlow. For example, only
		// preflowno being "true" gives one row. The extends table is taken from getExtend.
		String cid = String.valueOf(e.getNewValue());
		 curJournalClassify = new ClassifyBean();
		DataTable t =new DataTable();
		List data = new ArrayList();
		ClassifyBeanList.clear();
		getAvailableJorunalClassify() ;
		for (ClassifyBean b : ClassifyBeanList) {
			if (b.getName().equals(cid)) {
				curJournalClassify = b;
				//初始化表格数据				
				if(curJournalClassify.getPreflowno().equals("true")){
					Param p1 = new Param();
					p1.setName("preFlowNo");
					p1.setDescription("上一步骤号");
					p1.setCheck(true);
					data.add(p1);
				}
				if(curJournalClassify.getPostflowno().equals("true")){
					Param p2 = new Param();
					p2.setName("postFlowNo");
					p2.setDescription("下一步骤号");
					p2.setCheck(true);
					data.add(p2);
				}
				if(curJournalClassify.getServiceflow().equals("true")){
					Param p3 = new Param();
					p3.setName("serviceFlow");
					p3.setDescription("服务流程");
					p3.setCheck(true);
					data.add(p3);
				}
				t.setData(data);
				curJournalClassify.setOptionalList(t);
				t = new DataTable();
				t.setData(curJournalClassify.getExtend());
				curJournalClassify.setExtendsList(t);
				break;			
			}
		}
	}

	public void setAvailableJorunalClassify(
			List<SelectItem> availableJorunalClassify) {
		this.availableJorunalClassify = availableJorunalClassify;
	}

	public ClassifyBean getCurJournalClassify() {
		return curJournalClassify;
	}

	public void setCurJournalClassify(ClassifyBean curJournalClassify) {
		this.curJournalClassify = curJournalClassify;
	}
}
