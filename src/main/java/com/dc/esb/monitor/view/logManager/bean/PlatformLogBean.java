/*
 * JSF backing bean for browsing platform log entries that MongoDBLogAnalyst fetches from MongoDB.
 * query checks the date range and loads the first page of flow-number summaries into dataList;
 * toNextAllPage and toPrevAllPage move through those pages using curAllPage and maxAllPage.
 * nodeChanged stores the selected flow number in currentCluster, and queryByUniqueFlowNo,
 * toNextPage and toPrevPage then page that flow's log lines into logContent using curPage and
 * maxPage. MyResource offers the whole log of currentCluster as a download, and queryFromRemote
 * sends admin requests to each configured log location and caches the replies in SQLite tables.
 * query, the page methods and reset write to dataList directly, so getDataList must have run
 * first.
 */
package com.dc.esb.monitor.view.logManager.bean;

import com.dc.eai.data.Array;
import com.dc.eai.data.CompositeData;
import com.dc.eai.data.Field;
import com.dc.eai.data.FieldAttr;
import com.dc.eai.data.FieldType;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.log.analysis.AppDataBean;
import com.dc.esb.log.analysis.DataBean;
import com.dc.esb.log.analysis.ILogAnalyst;
import com.dc.esb.log.analysis.LocalLogAnalyst;
import com.dc.esb.log.analysis.MongoDBLogAnalyst;
import com.dc.esb.log.analysis.PlatformBean;
import com.dc.esb.log.collector.sqlite.SQLiteHelp;
import com.dc.esb.log.handler.FileUtil;
import com.dc.esb.monitor.impls.util.NewConvertUtil;
import com.dc.esb.monitor.interfaces.ICommonAction;
import com.dc.esb.monitor.view.DataTable;
import com.dc.esb.monitor.view.Util;
import com.dc.esb.monitor.view.logManager.invoker.LogSystemLocationConfig;
import com.dc.esb.monitor.view.util.FacesUtils;
import com.renribex.impls.esb.admin.ManagerFactory;
import com.renribex.interfaces.esb.admin.IManageComponent;
import com.icesoft.faces.context.Resource;

import edu.emory.mathcs.backport.java.util.Collections;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import javax.faces.event.ActionEvent;

import org.apache.commons.lang.StringUtils;

public class PlatformLogBean implements ICommonAction {
    private static MyLog     log   = MyLogHelper.getFactory().getLog(
                                           BusinessLogBean.class);
    /**
     * Search keyword: sent as the "keywords" condition and also used for the message preview in
     * toPlatformBean.
     */
    private String           seriolNo;
    private String           logContent = "";

    private Properties       pro        = new Properties();
    private Date             startDate;
    private Date             endDate;

    private ILogAnalyst      localLogQuery = null;
    private List             tableData;
    private int              pageSize;
    /**
     * Compared in nodeChanged with the objectId parameter of the request; a matching value stops
     * the reload.
     */
    private String           selectedFlowNo = "";
    /**
     * 1-based number of the log page currently shown for currentCluster; 0 means no page has been
     * loaded yet.
     */
    private int              curPage = 0;
    private String           contentPageTableName = "";
    /**
     * Number of log pages for currentCluster; 0 turns off both toNextPage and toPrevPage.
     */
    private int              maxPage = 0;
    private int              dataCount = 0;
    
    /**
     * 1-based page of the flow-number list; maxAllPage holds the count reported by the first query
     * and bounds toNextAllPage.
     */
    private int              curAllPage = 0;
    private int              maxAllPage = 0;
    
    public Resource LOG_RESOURCE;
    
    
    /**
     * Flow number picked in nodeChanged; it is the UniqueFlowNo condition for log paging and for
     * the downloaded log.
     */
    private String currentCluster;
    private String tablename;
    
    private String clusterNumber;
    
    private DataTable       dataList;
    
    public MongoDBLogAnalyst mongoDB;
    
    /**
     * Creates the table lazily. Its init loads getAll, which is an empty list, so the table stays
     * empty until query or a page method calls setData.
     */
    public DataTable getDataList(){
      if(dataList == null){
          dataList = new DataTable() {
              protected void init(){
                  super.init();
                  this.data = PlatformLogBean.this.getAll();
              }
          };
      }
      return dataList;
 }
    
  private  List getAll(){
      return new ArrayList();
  }

    public String getClusterNumber() {
        return clusterNumber;
    }

    public void setClusterNumber(String clusterNumber) {
        this.clusterNumber = clusterNumber;
    }

    public int getCurAllPage() {
        return curAllPage;
    }

    public void setCurAllPage(int curAllPage) {
        this.curAllPage = curAllPage;
    }

    public int getMaxAllPage() {
        return maxAllPage;
    }

    public void setMaxAllPage(int maxAllPage) {
        this.maxAllPage = maxAllPage;
    }

    public String getTablename() {
        return tablename;
    }

    public void setTablename(String tablename) {
        this.tablename = tablename;
    }

    /**
     * Creates a new resource on each call, always named log.txt; the content is built only when it
     * is opened.
     */
    public Resource getLogResource(){
    return new MyResource("log.txt");
  }
    
    
    /**
     * ICEfaces Resource whose content is built in open, so a download reflects currentCluster at
     * that moment, not at creation. calculateDigest returns the custom name, so every instance
     * from getLogResource has the digest "log.txt".
     */
    class MyResource implements Resource,Serializable{
        private String customName;
        private String resourceName;
        private InputStream inputStream;
        private final Date lastModified;
        

      public MyResource(String resourceName){
          this.customName=resourceName;
          this.resourceName=resourceName;
          this.lastModified=new Date();
      }
      public MyResource(String customName, String resourceName){
          this.customName = customName;
          this.resourceName = resourceName;
          this.lastModified=new Date();
      }
      /**
       * Fetches every log entry for currentCluster in one query, sorts them in natural order, and
       * ends each with the line separator. The text is encoded with the platform default charset,
       * since getBytes takes no argument.
       */
      public InputStream open() throws IOException {
          Map<String,String> conditions = new HashMap<String,String>();
          conditions.put("UniqueFlowNo", currentCluster);
          
           List contetList = mongoDB
                  .queryAllAppLogWithUniqueFlowNo(conditions);
          Collections.sort(contetList);
          StringBuilder builder = new StringBuilder();
          for (int i = 0; i < contetList.size(); i++) {
              builder.append(contetList.get(i)).append(FileUtil.LINE_SEPARATOR);
          }
          String content = builder.toString();
         
          byte[] byteArray= content.getBytes();
          InputStream is = new ByteArrayInputStream(byteArray);
          return is;
          
}

      public String calculateDigest() {
          return customName;
        }
      public Date lastModified() {
          return lastModified;
        }
      public void withOptions(Options arg0) throws IOException {
            
      }
    }
    
    public int getMaxPage() {
        return maxPage;
    }

    public void setMaxPage(int maxPage) {
        this.maxPage = maxPage;
    }

    public int getCurPage() {
        return curPage;
    }

    public void setCurPage(int curPage) {
        this.curPage = curPage;
    }

    public String getSelectedFlowNo() {
        return selectedFlowNo;
    }

    public void setSelectedFlowNo(String selectedFlowNo) {
        this.selectedFlowNo = selectedFlowNo;
    }

    /**
     * Gets the LocalLogAnalyst singleton and creates the MongoDBLogAnalyst that every query in
     * this bean uses.
     */
    public PlatformLogBean() {
        if (tableData != null) {
            tableData.clear();
        }
        localLogQuery = LocalLogAnalyst.getInstance();
        if(mongoDB == null){
            mongoDB = new MongoDBLogAnalyst();
        }
    }

    public void setProperties(String key, String value) {
        pro.setProperty(key, value);
    }

    public Properties getProperties() {
        return pro;
    }

    /**
     * Returns null for a key that is absent.
     */
    public String getProperties(String key) {

        if (this.hasProperties(key)) {
            return pro.getProperty(key);
        } else {
            return null;
        }
    }

    public boolean hasProperties(String key) {
        return pro.containsKey(key);
    }

    public boolean hasProperties() {
        return !pro.isEmpty();
    }

    public String getSeriolNo() {
        return seriolNo;
    }

    public void setSeriolNo(String seriolNo) {
        this.seriolNo = seriolNo;
    }

    public String getLogContent() {
        return logContent;
    }

    /**
     * The argument is discarded, so logContent changes only through direct assignment inside this
     * class, as in reset and the page methods.
     */
    public void setLogContent(String logContent) {
    }

    /**
     * Builds the routing properties of an admin "loginfoquery" message aimed at a single location,
     * with cluster notification turned off.
     */
    private Properties crateProp(String location) {
        Properties prop = new Properties();
        prop.setProperty("MXSD_MSG_TYPE", "ADMIN_MESSAGE");
        prop.setProperty("MXSD_DISTINCT_TO", location);
        prop.setProperty("MXSD_ADMIN_SUB_TYPE", "loginfoquery");
        prop.setProperty("MXSD_ADMIN_CLUSTER_NOTIFY", "false");
        return prop;
    }

    /**
     * Builds the packed request body. A "journalquery" needs Long startdate and enddate and a
     * non-empty keywords list; only the first keyword is sent. Any other type expects UniqueFlowNo
     * as "flowNo&tableName": it looks up the log files for that flow number in that SQLite table
     * and sends them as logfileList. It also recreates a platform table for the reply. In that
     * branch both times stay 0.
     */
    private byte[] createSendBody(String queryType, Map conditions) {
        long startTime = 0;
        long endTime = 0; 
        CompositeData body = new CompositeData();
        Field beginTime = new Field(new FieldAttr(FieldType.FIELD_LONG, 10));

        Field endTimeF = new Field(new FieldAttr(FieldType.FIELD_LONG, 10));

        Field querytypeF = new Field(new FieldAttr(FieldType.FIELD_STRING, 10));
        Array keywords = new Array();
      
        
        if ("journalquery".equalsIgnoreCase(queryType)) {
            
            // Casting and unboxing fails if startdate or enddate is missing, so callers must
            // supply both as Long.
            startTime = (Long) conditions.get("startdate");

             endTime = (Long) conditions.get("enddate");
             
            Field keyword = new Field(new FieldAttr(FieldType.FIELD_STRING, 50));
            List<String> keys = (List<String>) conditions.get("keywords");
                      keyword.setValue(keys.get(0));
                      keywords.addField(keyword);
                      body.addArray("keywords", keywords);
        }else{
            
            Field seriolno = new Field(new FieldAttr(FieldType.FIELD_STRING, 50));
            String seriolnoStr = (String) conditions.get("UniqueFlowNo");
            // For example, "F001&t123" gives array[0] = "F001", the flow number sent, and array[1]
            // = "t123", the table whose file column is read.
            String[] array = seriolnoStr.split("&");
            List<String> files = getLogFiles(array[1],array[0]);
            for (String string : files) {
                Field key = new Field(new FieldAttr(FieldType.FIELD_STRING, 50));
                key.setValue(string);
                keywords.addField(key);
            }
              body.addArray("logfileList", keywords);
            
            // The bean's hashCode serves as the session part, so each bean instance gets its own
            // table name for the same flow number.
            String tableName = createTableName(startTime,endTime,seriolnoStr,String.valueOf(hashCode()));
            SQLiteHelp help = SQLiteHelp.getInstance();
            // Dropping and then creating the table means it starts empty for this request.
            help.dropTable(tableName);
            help.createPlatformTable(tableName);
            contentPageTableName = tableName;
          
            seriolno.setValue(array[0]);
            body.addField("UniqueFlowNo", seriolno);
        }
        beginTime.setValue(startTime);

        endTimeF.setValue(endTime);

        querytypeF.setValue(queryType);
        
        body.addField("startdate", beginTime);

        body.addField("enddate", endTimeF);

        body.addField("querytype", querytypeF);
        return new NewConvertUtil().pack(body);
    }
    

    /**
     * Invalid input shows a message and returns without touching dataList. The dates are sent as
     * Date.toString() text.
     */
    public void query() {
        curAllPage = 0;
        List<PlatformBean> plist = new ArrayList<PlatformBean>();
        if(Util.isNull(startDate) || Util.isNull(endDate)){
            Util.showUiMessage("请填写日期！");
            return;
        }
        if (startDate.after(endDate)) {
            Util.showUiMessage("开始时间大于结束时间！");
            return;
        } else {
            Map conditions = new HashMap();
            conditions.put("startTime", startDate.toString());
            conditions.put("endTime", endDate.toString());
            // curAllPage was reset to 0 above, so the pre-increment always requests page "1".
            conditions.put("currentIndex", ++curAllPage + "");
            if(!Util.isNull(seriolNo)){
                 conditions.put("keywords", seriolNo);
            }
            if(!Util.isNull(clusterNumber)){
                 conditions.put("UniqueFlowNo", clusterNumber);
            }
            AppDataBean appDataBean = mongoDB.getAppFlowNoList(conditions);
            maxAllPage = appDataBean.getCount();
            List<Map<String,String>> list = appDataBean.getDataList();
            
            plist = toPlatformBean(list,seriolNo);
            
            dataList.setData(plist);
        }
    }
    
    /**
     * Builds a short preview for each row. With no serial number it shows characters 10 to 19 of
     * msg, but only when msg is longer than 20. With a serial number it shows its first 9
     * characters when it is longer than 10; for example "ABCDEFGHIJK" becomes "...ABCDEFGHI...".
     * Otherwise the preview is empty or the whole value, wrapped in "...".
     */
    private List<PlatformBean> toPlatformBean(List<Map<String,String>> list,String serialNo){
        List<PlatformBean> pLists = new ArrayList<PlatformBean>();
        for(Map<String,String> map : list){
            PlatformBean p = new PlatformBean();
            p.setUniqueFlowNo(map.get("UniqueFlowNo"));
            p.setLoop(map.get("loop"));
            String msg = map.get("msg");
            String newMsg = "";
            if(Util.isNull(serialNo)){
                if(msg.length()>20){
                    newMsg = msg.substring(10, 20);
                }
            }else{
              if(serialNo.length()>10){
                  newMsg = serialNo.substring(0, 9);
              }else{
                  newMsg = serialNo;
              }
                
            }
            p.setMsg("..."+newMsg+"...");
            pLists.add(p);
        }
        return pLists;
    }
    

    /**
     * Fetches the next page only while below maxAllPage; this request carries the same
     * clusterNumber condition that query adds.
     */
    public void toNextAllPage(){
        if (curAllPage < maxAllPage && maxAllPage != 0) {
            List<PlatformBean> plist = new ArrayList<PlatformBean>();
            Map conditions = new HashMap();
            conditions.put("startTime", startDate.toString());
            conditions.put("endTime", endDate.toString());
            if(!Util.isNull(seriolNo)){
                 conditions.put("keywords", seriolNo);
            }
            if(!Util.isNull(clusterNumber)){
                 conditions.put("UniqueFlowNo", clusterNumber);
            }
            // The pre-increment requests the page after the current one; for example curAllPage 2
            // with maxAllPage 5 requests "3". Unlike query, this leaves maxAllPage unchanged.
            conditions.put("currentIndex", ++curAllPage + "");
            AppDataBean appDataBean = mongoDB.getAppFlowNoList(conditions);
            List<Map<String,String>> list = appDataBean.getDataList();
            plist = toPlatformBean(list,seriolNo);
            dataList.setData(plist);
        }
    }
    
    public void toPrevAllPage(){
        // Page 1 is the lower bound; the decrement below happens before the request, so from page
        // 3 it requests "2".
        if (curAllPage > 1 && maxAllPage != 0) {
            List<PlatformBean> plist = new ArrayList<PlatformBean>();
            Map conditions = new HashMap();
            conditions.put("startTime", startDate.toString());
            conditions.put("endTime", endDate.toString());
            if(!Util.isNull(seriolNo)){
                 conditions.put("keywords", seriolNo);
            }
            if(!Util.isNull(clusterNumber)){
                 conditions.put("UniqueFlowNo", clusterNumber);
            }
            conditions.put("currentIndex", --curAllPage + "");
            AppDataBean appDataBean = mongoDB.getAppFlowNoList(conditions);
            List<Map<String,String>> list = appDataBean.getDataList();
            plist = toPlatformBean(list,seriolNo);
            dataList.setData(plist);
        }
    }
    
    /**
     * The same inputs always give the same name. Negative hashes have their minus sign replaced by
     * 'A' and the "t" prefix keeps the name from starting with a digit; for example a hash of
     * -12345 gives "tA12345".
     */
    private String createTableName(long startTime,long endTime,String uniqueFlowNo,String sessionid){
        String tableNameStr = uniqueFlowNo+startTime+endTime+sessionid;
        String tableName = "t"+String.valueOf(tableNameStr.hashCode()).replaceAll("-", "A");
        return tableName;
    }

    /**
     * The page-1 request is used only for its count, which becomes maxPage; toNextPage then moves
     * curPage from 0 to 1 and fetches page 1 again. With a count of 0, curPage, maxPage and
     * logContent keep their earlier values.
     */
    public void queryByUniqueFlowNo() {
        Map<String,String> conditions = new HashMap<String,String>();
        conditions.put("UniqueFlowNo", currentCluster);
        conditions.put("currentIndex", "1");
        
        DataBean dataBean = mongoDB.queryAppLog(conditions);
        int size = dataBean.getCount();
        if(size > 0){
            curPage = 0;
            maxPage = size;
            toNextPage();
        }
    }
    
    private List<String> getLogFiles(String tableName,String seriolNo){
        SQLiteHelp help = SQLiteHelp.getInstance();
        // The table name goes through quoteIdentifier and single quotes in the flow number are
        // doubled, so both reach SQLite as literal text.
        String sql = "select file from "+quoteIdentifier(tableName)+" where flowNo='"+seriolNo.replace("'", "''")+"';";
        List list = help.queueData(sql);
        List<String> result = new LinkedList<String>();
        for(Object li : list){
            List row = (List)li;
            // Every column of every row is added to one flat list of file names.
            result.addAll(row);
        }
        return result;
    }

    /**
     * Wraps the name in double quotes and doubles any quote inside it; for example a"b becomes
     * "a""b".
     */
    private static String quoteIdentifier(String name){
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }

    public void delete(ActionEvent event) {
        
    }
    
    /**
     * Sends one request to each configured location, building a new body each time, so in
     * non-journal mode the platform table is recreated once per location. Replies longer than 6
     * bytes are decoded as UTF-8 and split into lines; shorter or null replies count as empty. A
     * "journalquery" stores the distinct flow numbers and returns their count. A "platformquery"
     * stores the sorted lines, sets paging to 50 rows per page and shows page 1. Every other path
     * returns 0, including having no locations.
     */
    private int queryFromRemote(String queryType,String tableName,Map conditions){
        IManageComponent manager = ManagerFactory.getManager();
        LogSystemLocationConfig config =  LogSystemLocationConfig.getInstance();
        // 发送请求
        if(config.getLocationCount() > 0){
            int count = 0;
            List<String> locationList = config.getLocationList();
            List<String> allList = new ArrayList<String>();
            for(String location : locationList){
                    byte[] ret = manager.process(this.createSendBody(queryType, conditions), this.crateProp(location));
                  if(ret != null && ret.length > 6){
                      String content = "";
                 
                     try {
                        content = new String(ret,"utf-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                      if(StringUtils.isNotEmpty(content)){
                          String[] journals = content.split(FileUtil.LINE_SEPARATOR);
                          for(String string : journals){
                            allList.add(string);
                          }
                      }
                      if(log.isDebugEnabled()){
                          log.debug("["+location+"]"+content);
                      }
                  }else{
                      count++;
                  }
            }
            // Only when every location gave an empty reply is the no-log message set and nothing
            // stored.
            if(count == locationList.size()){
                setLogContent("该流水号无日志信息！"); 
            }else{
                if("journalquery".equalsIgnoreCase(queryType)){
                    storeNoData(allList,tableName);
                    return getDataSizeRemote(tableName);
                }else if("platformquery".equalsIgnoreCase(queryType)){
                    contentPageTableName = tableName+hashCode();
                    Collections.sort(allList);
                    storeData(allList,contentPageTableName);
                    int size = getDataSize(contentPageTableName);
                    dataCount = size;
                    // Rounds up to whole pages of 50: 120 rows give 3 pages and 100 rows give 2.
                    maxPage = size%50 == 0 ? size/50 : (size/50+1);
                    curPage = 0;
                    toNextPage();
                    
                }
            }
        }
        return 0;
    }
    
    /**
     * Clears filters and both paging states. logContent is cleared by direct assignment because
     * setLogContent ignores its argument.
     */
    public void reset(){
        this.setSeriolNo(null);
        setLogContent(null);
        this.setEndDate(null);
        this.setStartDate(null);
        clusterNumber = null;
        pageSize = 0;
        curPage = 0;
        maxPage = 0;
        logContent = null;
        dataList.setData(new ArrayList<String>());
        curAllPage = 0;
        maxAllPage = 0;
    }
    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getStartDate() {
        return startDate;
    }

    /**
     * Gets the tableData attribute of this bean
     * 
     * @return The tableData value
     */
    public List getTableData() {
        return tableData;
    }

    /**
     * Sets the tableData attribute of this bean
     * 
     * @param tableData
     *            The new tableData value
     */
    public void setTableData(final List tableData) {
        this.tableData = tableData;
    }

 
    
    public int getPageSize() {

        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    
    /**
     * 存储数据
     * @param result
     */
    protected void storeNoData(List result,String tableName)
    {
        // The table is dropped and recreated so it holds only this result. The TreeSet removes
        // duplicate lines and sorts them before insertion. A blank table name is only logged.
        if(StringUtils.isNotEmpty(tableName)){
                SQLiteHelp help = SQLiteHelp.getInstance();
                help.dropTable(tableName);
                help.createFlowNoTable(tableName);
                Set data = new TreeSet(result);
                help.insertFlowNo(tableName, data);
        }else{
            log.error("tableName is "+tableName);
        }
    }
    
    protected void storeData(List result,String tableName)
    {
        // Same steps as storeNoData, but with the platform table layout and insertPlatformAll.
        if(StringUtils.isNotEmpty(tableName)){
                SQLiteHelp help = SQLiteHelp.getInstance();
                help.dropTable(tableName);
                help.createPlatformTable(tableName);
                Set data = new TreeSet(result);
                help.insertPlatformAll(tableName, data);
        }else{
            log.error("tableName is "+tableName);
        }
    }
    
    /**
     * 存储唯一流水号
     * @param result
     */
    private void storeUniqueFlowNo(List result,String tableName){
        log.debug("query result is "+result);
        

        if(StringUtils.isNotEmpty(tableName)){
            SQLiteHelp help = SQLiteHelp.getInstance();
            help.dropTable(tableName);
            help.createFlowNoTable(tableName);
            Set data = new TreeSet(result);
            help.insertFlowNo(tableName,  data);
        }else{
            log.error("tableName is "+tableName);
        }
    }
    
    /**
     * Reads the count from the first cell of the first row and expects SQLiteHelp to return it as
     * an Integer.
     */
    protected int getDataSize(String tableName){
        String sql = "select count(value) from "+quoteIdentifier(tableName);
        List<List> res = SQLiteHelp.getInstance().queue(sql);
        return (Integer)res.get(0).get(0);
    }
    protected int getDataSizeRemote(String tableName){
        // Counts distinct flow numbers, so repeated entries for one flow count once.
        String sql = "select count(distinct flowNo) from "+quoteIdentifier(tableName);
        List<List> res = SQLiteHelp.getInstance().queue(sql);
        return (Integer)res.get(0).get(0);
    }
    public void toNextPage() {
            // The increment happens before the request, so the first call after curPage 0 loads
            // page 1. Each line is trimmed, the lines are sorted, and they are joined with the
            // line separator; an empty page keeps the previous logContent.
            if (getCurPage() < maxPage && maxPage != 0) {
                curPage++;
                Map<String,String> conditions = new HashMap<String,String>();
                conditions.put("UniqueFlowNo", currentCluster);
                conditions.put("currentIndex", curPage+"");
                DataBean db = mongoDB.queryAppLog(conditions);
                List contetList = db.getDataList();
                Collections.sort(contetList);
                StringBuilder builder = new StringBuilder();
                for (int i = 0; i < contetList.size(); i++) {
                    builder.append(contetList.get(i).toString().trim()).append(FileUtil.LINE_SEPARATOR);
                }
                String content = builder.toString();
                if (StringUtils.isNotEmpty(content)) {
                    logContent = content;
                }
                }
    }

    public void toPrevPage() {
            // Moves back one page before the request; for example page 3 requests "2". Unlike
            // toNextPage, this also sends the tablename condition.
            if (getCurPage() != 1 && maxPage != 0) {
                curPage--;
                Map<String,String> conditions = new HashMap<String,String>();
                conditions.put("UniqueFlowNo", currentCluster);
                conditions.put("currentIndex", curPage+"");
                conditions.put("tablename", tablename);
                DataBean db = mongoDB.queryAppLog(conditions);
                List contetList = db.getDataList();
                Collections.sort(contetList);
                StringBuilder builder = new StringBuilder();
                for (int i = 0; i < contetList.size(); i++) {
                    builder.append(contetList.get(i).toString().trim()).append(FileUtil.LINE_SEPARATOR);
                }
                String content = builder.toString();
                if (StringUtils.isNotEmpty(content)) {
                    logContent = content;
                }
             
            }

    }
    
    public void nodeChanged() {
        Map conditions = new HashMap();
        // The request is ignored if objectId matches selectedFlowNo, is empty, or is the text
        // "null"; otherwise it becomes currentCluster and that flow's first log page is loaded.
        String curFlowNo = FacesUtils.getRequestParameter("objectId");
        if (!curFlowNo.equals(selectedFlowNo)) {
            if(!"".equals(curFlowNo) && !"null".equals(curFlowNo)){
                currentCluster = curFlowNo;
                queryByUniqueFlowNo();
            }
           
        }
    }

  

  
   
}
