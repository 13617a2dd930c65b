/*
 * Backs a journal query screen that searches transaction log records, pages through them and opens
 * one record or one global flow for detail. queryBean holds the search criteria, dataBeans the
 * list-page rows, dataBeans2 the detail rows of one global flow number, and dataBean the single
 * record shown on the info pages. Action methods read request parameters or paginator events,
 * fetch rows through TransUtil, and return one of the three page outcome strings. toEditPage2
 * stores esbGlobalFlowNo, and pageDetailListener, queryAllDetailData and back reuse it, so detail
 * paging expects toEditPage2 to have run first.
 */
package com.dc.esb.monitor.view.monitor.trans.transquery;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.components.IbatisPaginatorAppList;
import com.dc.esb.monitor.impls.DBGhost;
import com.dc.esb.monitor.impls.DBProcessHelper;
import com.dc.esb.monitor.view.CommonValidator;
import com.dc.esb.monitor.view.configMng.nodeMng.Param;
import com.dc.esb.monitor.view.monitor.DataBean;
import com.dc.esb.monitor.view.monitor.trans.rest.resource.TransUtil;
import com.dc.esb.monitor.view.util.FacesUtils;
import com.renribex.impls.esb.admin.dbprocess.DBConnection;
import com.renribex.impls.esb.admin.dbprocess.exception.DBException;
import com.icesoft.faces.component.datapaginator.DataPaginator;
import com.icesoft.faces.component.ext.RowSelectorEvent;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import javax.faces.application.FacesMessage;
import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.event.ActionEvent;

public class TransQueryManageBean
{
    /**
     * A single static logger is shared by every instance; the catch blocks below log failures here
     * instead of rethrowing them.
     */
    private static MyLog logger = MyLogHelper.getFactory().getLog(TransQueryManageBean.class);

    /**
     * Navigation outcomes: back returns this one, toEditPage returns INFO_PAGE and toEditPage2
     * returns INFO_PAGE2.
     */
    public static final String LIST_PAGE = "listPage";

    public static final String INFO_PAGE = "infoPage";

    public static final String INFO_PAGE2 = "infoPage2";

    private DataPaginator dataPaginator;

    /**
     * Rows per page handed to the paginated list built in makeupPageQuery; it defaults to 10
     * unless setPageSize changes it.
     */
    private int pageSize = 10;

    /**
     * The paging listeners read the clicked paginator's index into a local of the same name, so
     * only setCurrentPage changes this field.
     */
    private int currentPage = 0;

    /**
     * Search criteria bound to the query form; init and reset replace it with a fresh empty bean.
     */
    private TransQueryDataBean queryBean;

    /**
     * The one record shown on the info pages. findDataBean overwrites its fields, and it is passed
     * to valueCopy for each detail row.
     */
    private TransQueryDataBean dataBean;

    /**
     * List-page rows, replaced by query, pageListener and queryAllData; getFinallSuccessStatus and
     * findDataBeanByEsbServiceFlowNo search it.
     */
    private List<TransQueryDataBean> dataBeans;

    /**
     * rowSelectionListener scans this list for selected rows; in the shown code it is only created
     * empty in init.
     */
    private List<TransQueryDataBean> dataBeans1;

    /**
     * Detail rows for esbGlobalFlowNo, replaced by toEditPage2, pageDetailListener and
     * queryAllDetailData.
     */
    private List<TransQueryDataBean> dataBeans2;

    /**
     * Rebuilt on each row selection and cleared whenever the list page is queried again, so it
     * never holds rows from an earlier result.
     */
    private List<TransQueryDataBean> selectedDataBeans;

    /**
     * Stays empty until toEditPage2 stores the request's esbserviceflowno, which the detail paging
     * methods then query again.
     */
    private String esbGlobalFlowNo = "";

    /**
     * The argument must really be a TransQueryDataBean or the cast throws ClassCastException. init
     * runs after the assignment because it writes flags onto dataBean.
     */
    public TransQueryManageBean(DataBean dataBean)
    {
        this.dataBean = (TransQueryDataBean) dataBean;
        init();
    }

    /**
     * Reloads page 1 of both the list rows and the detail rows before returning, so the list page
     * shows current data with the same criteria.
     */
    public String back()
    {
        queryAllData();
        queryAllDetailData();
        return LIST_PAGE;
    }

    /**
     * Clears the editing flags on the shared dataBean and creates every list, so the getters and
     * rowSelectionListener never see a null list.
     */
    protected void init()
    {
        queryBean = new TransQueryDataBean();
        dataBean.SetCanSaved(false);
        dataBean.SetEditType("");
        dataBean.setSelected(false);
        dataBeans = new ArrayList<TransQueryDataBean>();
        dataBeans1 = new ArrayList<TransQueryDataBean>();
        dataBeans2 = new ArrayList<TransQueryDataBean>();
        selectedDataBeans = new ArrayList<TransQueryDataBean>();
    }

    public void CommonUpdate()
    {
    }

    public int getCurrentPage()
    {
        return currentPage;
    }

    public void setCurrentPage(int currentPage)
    {
        this.currentPage = currentPage;
    }

    public DataPaginator getDataPaginator()
    {
        return dataPaginator;
    }

    public void setDataPaginator(DataPaginator dataPaginator)
    {
        this.dataPaginator = dataPaginator;
    }

    public int getPageSize()
    {
        return pageSize;
    }

    public void setPageSize(int pageSize)
    {
        this.pageSize = pageSize;
    }

    public List<TransQueryDataBean> getDataBeans()
    {
        return dataBeans;
    }

    public List<TransQueryDataBean> getDataBeans1()
    {
        return dataBeans1;
    }

    public TransQueryDataBean getQueryBean()
    {
        return queryBean;
    }

    public List<TransQueryDataBean> getDataBeans2()
    {
        return dataBeans2;
    }

    /**
     * Returns the JVM default zone on each call, so any date shown with it follows the server's
     * zone setting.
     */
    public TimeZone getTimeZone()
    {
        return TimeZone.getDefault();
    }

    /**
     * The event itself is not read. The selection is rebuilt from each row's getSelected flag,
     * keeping the order of dataBeans1.
     */
    public void rowSelectionListener(RowSelectorEvent event)
    {
        selectedDataBeans.clear();
        for (TransQueryDataBean item : dataBeans1)
        {
            if (item.getSelected())
            {
                selectedDataBeans.add(item);
            }
        }
    }

    /**
     * If no detail row matches the two request parameters, dataBean keeps its earlier values, and
     * INFO_PAGE is returned either way.
     */
    public String toEditPage()
    {
        String esbserviceflowno = FacesUtils.getRequestParameter("esbserviceflowno");
        String flowstepid = FacesUtils.getRequestParameter("flowstepid");
        findDataBean(esbserviceflowno, flowstepid);
        return INFO_PAGE;
    }

    /**
     * 逻辑数据适配器流水号 和 全局服务流水号    处理报文体
     */
    private void processMessage()
    {
        // A single Param is reused across the LogOpt loop, so when several rows come back only the
        // last row's values remain in optMessage.
        Param opt = new Param();
        // Reset before fetching, so if a lookup throws, the page shows empty option and extension
        // data instead of the previous record's.
        dataBean.setExtMessage(new ArrayList<Param>());
        dataBean.setOptMessage(new Param());
        List<Param> ext = new ArrayList<Param>();
        try
        {
            // From LogOpt rows, preflowno becomes the name, postflowno the value and serviceflow
            // the description.
            List<TransQueryDataBean> dataBeanOpt = (List<TransQueryDataBean>) TransUtil.getJournallogMsg(dataBean.getEsbFlowNo(),
                    dataBean.getFlowStepId(), "LogOpt");
            List<TransQueryDataBean> dataBeanExtend = (List<TransQueryDataBean>) TransUtil.getJournallogMsg(dataBean.getEsbFlowNo(),
                    dataBean.getFlowStepId(), "ExtendLog");
            for (TransQueryDataBean dBOpt : dataBeanOpt)
            {
                opt.setName(dBOpt.getPreflowno());
                opt.setValue(dBOpt.getPostflowno());
                opt.setDescription(dBOpt.getServiceflow());
                dataBean.setOptMessage(opt);
            }
            // Each ExtendLog row becomes one name/value Param, in the order the rows arrive; ext
            // is stored only after both lookups succeed.
            for (TransQueryDataBean dBExtend : dataBeanExtend)
            {
                Param p = new Param();
                p.setName(dBExtend.getExtendkey());
                p.setValue(dBExtend.getExtendvalue());
                ext.add(p);
            }
            dataBean.setExtMessage(ext);
        }
        catch (Exception e)
        {
            logger.error(e);
        }
    }

    /**
     * Stores the flow number for later detail paging, then loads page 1. valueCopy is applied with
     * dataBean to each non-null row, and null rows stay in the list.
     */
    public String toEditPage2()
    {
        esbGlobalFlowNo = FacesUtils.getRequestParameter("esbserviceflowno");
        TransUtil tu = new TransUtil();
        List<TransQueryDataBean> resultbean = (List<TransQueryDataBean>) tu.queryJournalInfoByFlowNo(esbGlobalFlowNo, 1);
        for (TransQueryDataBean bean : resultbean)
        {
            if (bean != null)
            {
                bean.valueCopy(dataBean);
            }
        }
        dataBeans2 = resultbean;
        return INFO_PAGE2;
    }

    /**
     * Only the criteria are cleared; rows already in the lists stay until the next query.
     */
    public void reset()
    {
        queryBean = new TransQueryDataBean();
    }

    /**
     * Fetches the clicked page with the current criteria. Unlike query, it neither validates the
     * criteria nor clears selectedDataBeans.
     */
    public void pageListener(ActionEvent e)
    {
        DataPaginator clicked = (DataPaginator) e.getComponent();
        int currentPage = clicked.getPageIndex();
        clicked.getPageCount();
        clicked.getFirstRow();
        dataBeans = (List<TransQueryDataBean>) TransUtil.queryJouranlInfo(queryBean, currentPage);
    }

    /**
     * Fetches the clicked page of detail rows for the stored esbGlobalFlowNo and applies valueCopy
     * with dataBean to each non-null row, as toEditPage2 does.
     */
    public void pageDetailListener(ActionEvent e)
    {
        DataPaginator clicked = (DataPaginator) e.getComponent();
        int currentPage = clicked.getPageIndex();
        clicked.getPageCount();
        clicked.getFirstRow();
        TransUtil tu = new TransUtil();
        List<TransQueryDataBean> resultbean = (List<TransQueryDataBean>) tu.queryJournalInfoByFlowNo(esbGlobalFlowNo, currentPage);
        for (TransQueryDataBean bean : resultbean)
        {
            if (bean != null)
            {
                bean.valueCopy(dataBean);
            }
        }
        dataBeans2 = resultbean;
    }

    public void query(ActionEvent event)
    {
        FacesContext context = FacesContext.getCurrentInstance();
        UIComponent component = event.getComponent();
        // The rejection fires only when both dates are null, every text field equals "" and both
        // selects hold "all". A null text field is not equal to "" and so counts as a given
        // criterion.
        if (queryBean.getStartDate() == null && queryBean.getEndDate() == null
                && "".equals(queryBean.getReqFlowNo()) && "".equals(queryBean.getEsbFlowNo())
                && "".equals(queryBean.getLogicchannel()) && "".equals(queryBean.getServiceId())
                && "all".equals(queryBean.getFlowStepId()) && "all".equals(queryBean.getRespResult()))
        {
            // 查询条件不能为空
            FacesMessage msg = new FacesMessage("查询条件不能为空，请给出查询条件！");
            context.addMessage(component.getClientId(context), msg);
            return;
        }
        // A date range with one open end is closed with the current time. For example, an end date
        // alone gives a start of now, so an end day before today fails the check below.
        if (queryBean.getStartDate() == null && queryBean.getEndDate() != null)
        {
            queryBean.setStartDate(new Date());
        }
        if (queryBean.getStartDate() != null && queryBean.getEndDate() == null)
        {
            queryBean.setEndDate(new Date());
        }
        // 若时间不为空，检查时间段是否合法
        if (queryBean.getStartDate() != null && queryBean.getEndDate() != null)
        {
            // Setting the start to hour 1 and the end to hour 23 makes the order depend on the
            // day, not the time picked. A start and end on the same day, at 18:00 and 09:00,
            // become 01:00 and 23:00 and pass.
            Calendar start = Calendar.getInstance(), end = Calendar.getInstance();
            start.setTime(queryBean.getStartDate());
            start.set(Calendar.HOUR_OF_DAY, 1);
            end.setTime(queryBean.getEndDate());
            end.set(Calendar.HOUR_OF_DAY, 23);
            if (start.after(end))
            {
                // 时间段不合法
                FacesMessage msg = new FacesMessage("截至日期必须大于开始日期！");
                context.addMessage(component.getClientId(context), msg);
                return;
            }
        }
        // Always fetches page 1. Selections are cleared because they pointed at rows of the
        // previous result.
        dataBeans = (List<TransQueryDataBean>) TransUtil.queryJouranlInfo(queryBean, 1);
        selectedDataBeans.clear();
        if (dataBeans.size() == 0)
        {
            // 没有查询结果
            FacesMessage msg = new FacesMessage("没有查询到匹配记录！");
            context.addMessage(component.getClientId(context), msg);
        }
    }

    /**
     * Runs the current criteria without the checks in query, so an empty criteria bean is passed
     * to the query as it is.
     */
    public void queryAllData()
    {
        dataBeans = (List<TransQueryDataBean>) TransUtil.queryJouranlInfo(queryBean, 1);
        selectedDataBeans.clear();
    }

    /**
     * Reloads page 1 of the detail rows for whatever esbGlobalFlowNo was last stored; the number
     * stays empty until toEditPage2 runs.
     */
    public void queryAllDetailData()
    {
        dataBeans2.clear();
        TransUtil tu = new TransUtil();
        dataBeans2 = (List<TransQueryDataBean>) tu.queryJournalInfoByFlowNo(esbGlobalFlowNo, 1);
        for (TransQueryDataBean bean : dataBeans2)
        {
            if (bean != null)
            {
                bean.valueCopy(dataBean);
            }
        }
    }

    /**
     * 通过全局流水号，确定最终的返回状态值
     * @param currentId 全局流水号
     * @return 获取最终的返回状态。
     */
    private String getFinallSuccessStatus(String currentId)
    {
        String curid = "";
        // Each row's key is the part of its esbFlowNo before the first space, or currentId when
        // there is no space. Only rows whose whole esbFlowNo equals that key take part.
        for (TransQueryDataBean b : dataBeans)
        {
            if (b.getEsbFlowNo().contains(" "))
            {
                curid = b.getEsbFlowNo().split(" ")[0];
            }
            else
            {
                curid = currentId;
            }
            if (b.getEsbFlowNo().equals(curid))
            {
                // A status that CommonValidator.isNull reports as null counts as "0". The first
                // matching row not equal to "1" returns "0", and "1" is returned when every
                // matching row is "1" or none match.
                String curs = CommonValidator.isNull(b.getRespStatus()) ? "0" : b.getRespStatus();
                if (curs.equals("1"))
                {
                    continue;
                }
                else
                {
                    return "0";
                }
            }
        }
        return "1";
    }

    /**
     * 根据dataadapterid获取逻辑数据适配器中配置操作项中JOURNAL的个数
     */
    public int getJournalCountByChnId(String id)
    {
        // The named statement goes to DBGhost with the key dataadapterid. Only the first row's
        // string is examined.
        String sql = "getJournalCountByChnID";
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("dataadapterid", id);
        List reslist = null;
        int value = 0;
        try
        {
            reslist = (List) DBProcessHelper.execute(new DBGhost(sql, params));
            if (null == reslist || reslist.size() == 0)
            {
                return 0;
            }
            String des = reslist.get(0).toString();
            // The string is counted only when it contains a comma. For example,
            // "LOG,JOURNAL,JOURNAL_B" gives 2, while a single value with no comma gives 0 even if
            // it contains JOURNAL.
            if (des.contains(","))
            {
                String[] desArry = des.split(",");
                for (String s : desArry)
                {
                    if (s.contains("JOURNAL"))
                    {
                        value++;
                    }
                }
            }
        }
        catch (DBException e)
        {
            if (logger.isErrorEnabled())
                logger.error(e, e);
        }
        return value;
    }

    /**
     * 根据esbflowno逻辑数据适配器中配置操作项中JOURNAL的个数
     */
    public int getJournalCountByJourId(String id)
    {
        String sql = "getJournalCountByJourId";
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("esbflowno", id);
        List reslist = null;
        int value = 0;
        try
        {
            // A count is parsed only when exactly one row comes back. For example, "{CNT=3}"
            // splits to "3}", and its first character gives 3. Only one character after the first
            // '=' is read.
            reslist = (List) DBProcessHelper.execute(new DBGhost(sql, params));
            if (reslist.size() == 1)
            {
                value = Integer.parseInt(reslist.get(0).toString().split("=")[1].substring(0, 1));
            }
        }
        catch (DBException e)
        {
            if (logger.isErrorEnabled())
                logger.error(e, e);
        }
        return value;
    }

    /**
     * Runs only when the message body is empty. findDataBean returns dataBean itself, so db and
     * dataBean are the same object. The body is then filled from the LogMsg rows, and the last row
     * wins.
     */
    public void processBlob()
    {
        InputStream inStream = null;
        TransQueryDataBean db = null;
        new HashMap<String, Object>();
        //判断是否为空
        if (dataBean.getPkgContent() == null || "".equals(dataBean.getPkgContent()))
        {
            db = findDataBean(dataBean.getEsbServiceFlowNo(), dataBean.getFlowStepId());
            db.setPkgContent("");
            dataBean.setPkgContent("");
            List<TransQueryDataBean> dataBeans = (List<TransQueryDataBean>) TransUtil.getJournallogMsg(dataBean.getEsbServiceFlowNo(),
                    dataBean.getFlowStepId(), "LogMsg");
            for (TransQueryDataBean bean : dataBeans)
            {
                dataBean.setPkgContent(bean.getPkgContent());
            }
        }
    }

    /**
     * 是否直通服务
     */
    private boolean isThrough(String dataAdapterid)
    {
        // The id is bound to the ? placeholder, and the subquery maps the dataadapterid row to its
        // dataadapter. Boolean.parseBoolean is true only for "true" in any case, and the last row
        // wins. No rows or any exception give false.
        Connection conn = null;
        PreparedStatement st = null;
        ResultSet rs = null;
        try
        {
            conn = DBConnection.getConnection();
            String sql = " select t.paramvalue from dataadapter_param t where t.dataadapterid = (select a.dataadapter from dataadapter a where a.dataadapterid=?) and t.paramname = 'through'  ";
            st = conn.prepareStatement(sql);
            st.setString(1, dataAdapterid);
            rs = st.executeQuery();
            boolean flage = false;
            while (rs.next())
            {
                flage = Boolean.parseBoolean(rs.getString(1));
            }
            return flage;
        }
        catch (Exception e)
        {
            logger.error(e);
        }
        finally
        {
            // The result set, statement and connection are closed in the reverse order of opening,
            // each only if it was opened.
            try
            {
                if (rs != null)
                {
                    rs.close();
                    rs = null;
                }
                if (st != null)
                {
                    st.close();
                    st = null;
                }
                if (conn != null)
                {
                    conn.close();
                    conn = null;
                }
            }
            catch (SQLException e)
            {
                logger.error(e);
            }
        }
        return false;
    }

    /**
     * @param bean TransQueryDataBean
     * @return 生成的sql语句
     */
    private String makeupSql(TransQueryDataBean bean)
    {
        // Each condition is appended with a trailing " and ", and the final substring cuts off the
        // last four characters. Text filters are case-insensitive prefix matches built from the
        // upper-cased input.
        StringBuilder result = new StringBuilder();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        result
                .append("select ESBFlowNo,ESBServiceFlowNo,FlowStepId,ESBServSequ,ReqFlowNo,RespFlowNo,ServiceType,TranStamp,LocationId,ChannelId,ServiceId,RespStatus,RespCode,RespMsg from esb2_trans_req_log where ");
        // A given day runs from 00:00:00 000 to 23:59:59 999 inclusive, and a missing side uses
        // today. A start date alone therefore spans from that day through the end of today.
        if (bean.getStartDate() != null || bean.getEndDate() != null)
        {
            String value1, value2;
            if (bean.getStartDate() == null)
            {
                value1 = dateFormat.format(new Date()) + " 00:00:00 000";
            }
            else
            {
                value1 = dateFormat.format(bean.getStartDate()) + " 00:00:00 000";
            }
            if (bean.getEndDate() == null)
            {
                value2 = dateFormat.format(new Date()) + " 23:59:59 999";
            }
            else
            {
                value2 = dateFormat.format(bean.getEndDate()) + " 23:59:59 999";
            }
            result.append("OPERSTAMP>='" + value1 + "' and OPERSTAMP<='" + value2 + "' and ");
        }
        // Null flow numbers are replaced with "" on the caller's bean itself, so the "" checks
        // below treat them as not given.
        if (bean.getReqFlowNo() == null)
        {
            bean.setReqFlowNo("");
        }
        if (bean.getEsbFlowNo() == null)
        {
            bean.setEsbFlowNo("");
        }
        if (!"".equals(bean.getReqFlowNo()))
        {
            result.append("upper(ReqFlowNo) like '" + bean.getReqFlowNo().toUpperCase() + "%' and ");
        }
        if (!"".equals(bean.getEsbFlowNo()))
        {
            result.append("upper(EsbFlowNo) like '" + bean.getEsbFlowNo().toUpperCase() + "%' and ");
        }
        if (!"".equals(bean.getLogicchannel()))
        {
            result.append("upper( logicchannel ) like '" + bean.getLogicchannel().toUpperCase() + "%' and ");
        }
        if (!"".equals(bean.getServiceId()))
        {
            result.append("upper( ServiceId ) like '" + bean.getServiceId().toUpperCase() + "%' and ");
        }
        if (!bean.getFlowStepId().equals("all"))
        {
            result.append("FlowStepId='" + bean.getFlowStepId() + "' and ");
        }
        String sql = result.substring(0, result.length() - 4);
        sql += " order by TranStamp desc,EsbServiceFlowNo,FlowStepId";
        return result.substring(0, result.length() - 4);
    }

    private List<TransQueryDataBean> makeupPageQuery(TransQueryDataBean bean)
    {
        // Builds a paginated list for the named iBatis statement with pageSize rows per page. Only
        // the criteria actually given become keys in the parameter map.
        IbatisPaginatorAppList<TransQueryDataBean> list = new IbatisPaginatorAppList<TransQueryDataBean>();
        // ibatis statement
        list.setStatement("selectJournallogRecords");
        // 设置每页显示数目
        list.setPageSize(pageSize);
        // 组合condition
        HashMap<String, String> param = new HashMap<String, String>();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        if (bean.getReqFlowNo() == null)
        {
            bean.setReqFlowNo("");
        }
        if (bean.getEsbFlowNo() == null)
        {
            bean.setEsbFlowNo("");
        }
        // The date bounds use the same day-start and day-end suffixes and the same today fallback
        // as makeupSql.
        if (bean.getStartDate() != null || bean.getEndDate() != null)
        {
            String value1, value2;
            if (bean.getStartDate() == null)
            {
                value1 = dateFormat.format(new Date()) + " 00:00:00 000";
            }
            else
            {
                value1 = dateFormat.format(bean.getStartDate()) + " 00:00:00 000";
            }
            if (bean.getEndDate() == null)
            {
                value2 = dateFormat.format(new Date()) + " 23:59:59 999";
            }
            else
            {
                value2 = dateFormat.format(bean.getEndDate()) + " 23:59:59 999";
            }
            param.put("StartDate", value1);
            param.put("EndDate", value2);
        }
        // Unlike makeupSql, the text filters here are contains-matches, with % on both sides of
        // the upper-cased value.
        if (!"".equals(bean.getReqFlowNo()))
        {
            param.put("ReqFlowNo", "%" + bean.getReqFlowNo().toUpperCase() + "%");
        }
        if (!"".equals(bean.getEsbFlowNo()))
        {
            param.put("EsbFlowNo", "%" + bean.getEsbFlowNo().toUpperCase() + "%");
        }
        if (!"".equals(bean.getLogicchannel()))
        {
            param.put("logicchannel", "%" + bean.getLogicchannel().toUpperCase() + "%");
        }
        if (!"".equals(bean.getServiceId()))
        {
            param.put("ServiceId", "%" + bean.getServiceId().toUpperCase() + "%");
        }
        if (!bean.getFlowStepId().equals("all"))
        {
            param.put("FlowStepId", bean.getFlowStepId());
        }
        // Only "0" or "1" filter by response status; any other value, such as "all", adds no
        // RespStatus key.
        if (bean.getRespResult().equals("0") || bean.getRespResult().equals("1"))
        {
            param.put("RespStatus", bean.getRespResult());
        }
        list.setParameter(param);
        return list;
    }

    public TransQueryDataBean findDataBean(String esbserviceflowno, String flowstepid)
    {
        TransQueryDataBean result = null;
        TransUtil tu = new TransUtil();
        // Only the first detail row is used. dataBean itself is returned, and when nothing matches
        // it keeps its earlier contents.
        List<TransQueryDataBean> datas = (List<TransQueryDataBean>) tu.queryJournalInfoDetail(esbserviceflowno, flowstepid);
        if (datas.size() > 0)
        {
            result = datas.get(0);
            dataBean.setType(result.getType());
            dataBean.setEsbServSequ(result.getEsbServSequ());
            dataBean.setReqFlowNo(result.getReqFlowNo());
            dataBean.setRespFlowNo(result.getRespFlowNo());
            dataBean.setServiceType(result.getServiceType());
            dataBean.setOperstamp(result.getOperstamp());
            dataBean.setRespCode(result.getRespCode());
            dataBean.setRespMsg(result.getRespMsg());
            dataBean.setServiceflow(result.getServiceFlow());
            dataBean.setType(result.getType());
            dataBean.setOptMessage(result.getOptMessage());
            dataBean.setEsbFlowNo(result.getEsbFlowNo());
            dataBean.setEsbServiceFlowNo(result.getEsbServiceFlowNo());
            dataBean.setFinall_RespStatus(result.getFinall_RespStatus());
            dataBean.setFlowStepId(result.getFlowStepId());
            dataBean.setServiceId(result.getServiceId());
            dataBean.setLocationId(result.getLocationId());
            dataBean.setLogicchannel(result.getLogicchannel());
            dataBean.setName(result.getName());
            dataBean.setExtMessage(result.getExtMessage());
            dataBean.setRespStatus(result.getRespStatus());
            // The label gets the raw response status code, the same value stored in respStatus.
            dataBean.setRespResultLabel(result.getRespStatus());
            // "&quot;" entities are removed from the message body rather than turned into quotes.
            // getPkgContent must not be null here.
            dataBean.setPkgContent(result.getPkgContent().replaceAll("&quot;", ""));
        }
        return dataBean;
    }

    public List<TransQueryDataBean> findDataBeanByEsbServiceFlowNo(String esbServiceFlowNo)
    {
        List<TransQueryDataBean> resultlist = new ArrayList<TransQueryDataBean>(4);
        // A row matches when the part of its esbFlowNo before the first space, or before the first
        // '&' in that part, equals the argument. For example, "A1&B x" gives "A1&B" and then "A1".
        // A row whose whole esbFlowNo equals the argument is also added.
        for (int i = 0; i < dataBeans.size(); i++)
        {
            TransQueryDataBean item = dataBeans.get(i);
            if (item.getEsbFlowNo().contains(" "))
            {
                if (item.getEsbFlowNo().contains("&")
                        && item.getEsbFlowNo().split(" ")[0].split("&")[0].equals(esbServiceFlowNo))
                {
                    resultlist.add(item);
                }
                else if (!item.getEsbFlowNo().contains("&")
                        && item.getEsbFlowNo().split(" ")[0].equals(esbServiceFlowNo))
                {
                    resultlist.add(item);
                }
            }
            if (item.getEsbFlowNo().equals(esbServiceFlowNo))
            {
                resultlist.add(item);
            }
        }
        return resultlist;
    }
}
