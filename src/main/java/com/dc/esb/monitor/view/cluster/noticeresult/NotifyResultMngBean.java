/*
 * Backs a JSF page that lists notify results and resends a failed one. query and getDataList fill
 * the shared DataTable through the common data adapter: the table is created lazily and loads
 * every row on init. toAddPage and getCurObject pick, or create, the row shown on the info page.
 * toBroadCast accepts the checked rows only if there is exactly one and it is not a success.
 * getDataByid then reloads that row from the database, rebuilds its headers and sends its stored
 * payload one-way to the target client.
 */
package com.dc.esb.monitor.view.cluster.noticeresult;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.view.DataObject;
import com.dc.esb.monitor.view.DataTable;
import com.dc.esb.monitor.view.Util;
import com.dc.esb.monitor.view.util.FacesUtils;
import com.renribex.impls.esb.admin.dbprocess.DBConnection;
import com.renribex.impls.esb.client.ConsumerClient;

import java.io.DataInputStream;
import java.io.InputStream;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.faces.event.ActionEvent;

public class NotifyResultMngBean {

	private static final MyLog log = MyLogHelper.getFactory().getLog(
			NotifyResultMngBean.class);

	public static final String LIST_PAGE = "listPage";

	public static final String INFO_PAGE = "infoPage";

	/**
	 * Created lazily by getDataList. toAddPage and getSelectedProtocol read the field directly, so
	 * getDataList must have run before they are called.
	 */
	protected DataTable dataList;

    /**
     * Row shown on the info page. It stays null until toAddPage picks a row; until then
     * getCurObject supplies a new blank one.
     */
    protected DataObject curObject;

	/**
	 * Filter for query. getQueryObj creates it on first read so the page can bind to its fields,
	 * but query passes the field as it stands.
	 */
	private NotifyResultBean queryObj;

    /**
     * Keeps the same table object and only swaps its data for the filtered result.
     */
    public void query(ActionEvent ev) {
		List<NotifyResultBean> temp = Util.getCommonDataAdpt().queryNotifyResultList(queryObj);
		getDataList().setData(temp);
	}

	/**
	 * The new object is flagged with setNewguy(true); getCurObject falls back to such an object
	 * when no row has been chosen.
	 */
	public DataObject newObject() {
		NotifyResultBean g = new NotifyResultBean();
		g.setNewguy(true);
		return g;
	}

	public String toAddPage() {
		// The objectId request parameter names the row to show; the method then returns the
		// INFO_PAGE outcome.
		String objId = FacesUtils.getRequestParameter("objectId");
        curObject = dataList.getObjectById(objId);
		return INFO_PAGE;
	}

	public DataObject getCurObject() {
		if (curObject == null)
			curObject = newObject();
		return curObject;
	}

	public String back() {
		return LIST_PAGE;
	}

    public List getAll() {
        return Util.getCommonDataAdpt().queryNotifyResultList(new NotifyResultBean());
    }

    /**
     * The checks run in order: nothing checked, more than one checked, then already successful.
     * Each failure shows a message and returns an empty outcome, and a successful send returns
     * null.
     */
    public String toBroadCast() {
        List<NotifyResultBean> selected = getSelectedProtocol();
        if (selected.isEmpty()) {
            Util.showMsg("没有选中任何记录");
            return "";
        }
        if (selected.size() > 1) {
            Util.showMsg("下发操作只针对单条记录");
            return "";
        }
        // Only the exact success text blocks the resend. A summary with any other text, such as a
        // failure message, passes on to the send.
        if(selected.get(0).getSummary().toString().equals("下发成功")){
            Util.showMsg("下发操作只针对失败记录");
            return "";
        }
           // The ID is passed as a string, and the null that getDataByid returns is ignored.
           getDataByid(selected.get(0).getID().toString());
        return null;
    }
    /**
     * Reloads the row by id, rebuilds its send headers and sends its stored message one-way to the
     * target client. Always returns null; any failure outside the send step is shown as a general
     * failure message.
     */
    public  List getDataByid(String id){
        String sql="select * from esb_cluster_notify_result t where t.id=?";
        List list=new ArrayList();
        String sendheader;
        Properties appHeaders=new Properties();
        Connection con=null;
        PreparedStatement st=null;
        ResultSet rs=null;
        try{
            DBConnection.getInstance();
            con=DBConnection.getConnection();
            st=con.prepareStatement(sql);
            st.setString(1, id);
            rs=st.executeQuery();
            // appHeaders is created once, before this loop, so if the query returned several rows,
            // later rows would start with the headers left by earlier ones.
            while(rs.next()){
                InputStream inStream=null;
                Blob blob=rs.getBlob("sendmessage");
                inStream=blob.getBinaryStream();
                // The cast to int limits the payload to 2^31-1 bytes.
                byte sendmessage[]=new byte[(int)blob.length()];
                try{
                    new DataInputStream(inStream).readFully(sendmessage);
                }finally{
                    inStream.close();
                }
                String client=rs.getString("TARGETCLIENT");
                sendheader=rs.getString("SENDHEADER");
                // The stored header is expected to carry one wrapping character at each end. For
                // example, "{a=1, b=x,y}" becomes "a=1, b=x,y", which splits into "a=1", " b=x"
                // and "y". The part "y" has no "=", so it is joined back onto b, giving b = "x,y".
                String sendmsg=sendheader.substring(1,sendheader.length()-1);
                String[] array = sendmsg.split(",");
                String lastKey=null;
                for(int i=0;i<array.length;i++){
                    String[] keyvalue = array[i].split("=",2);
                    if(keyvalue.length<2){
                        // A part without "=" continues the previous value that held a comma.
                        if(lastKey!=null)
                            appHeaders.put(lastKey,(appHeaders.getProperty(lastKey)+","+array[i]).trim());
                        continue;
                    }
                    lastKey=keyvalue[0].trim();
                    for(int j=0;j<keyvalue.length;j++){
                    // The key is split off at the first "=" and the rest is the value. The inner
                    // loop only writes the same entry again.
                    appHeaders.put(keyvalue[0].trim(),keyvalue[1].trim());
                    }
                    
                }
                // Set after parsing, so the row's own ID replaces any MXSD_ID value read from the
                // stored header.
                appHeaders.put("MXSD_ID", rs.getString("ID"));
                try{

                    // Drops the delivery mode, correlation, timestamp and from/to headers copied
                    // from the original send, so the resend does not carry them.
                    if(appHeaders.getProperty("MESSAGESERVER_DELIVERY_MODE")!=null)
                        appHeaders.remove("MESSAGESERVER_DELIVERY_MODE");
                    if(appHeaders.getProperty("correlationid")!=null)
                        appHeaders.remove("correlationid");
                    if(appHeaders.getProperty("MXSD_DISTINCT_FROM")!=null)
                        appHeaders.remove("MXSD_DISTINCT_FROM");
                    if(appHeaders.getProperty("timestamp")!=null)
                        appHeaders.remove("timestamp");
                    if(appHeaders.getProperty("MXSD_FROM")!=null)
                        appHeaders.remove("MXSD_FROM");
                    if(appHeaders.getProperty("MXSD_TO")!=null)
                        appHeaders.remove("MXSD_TO");
                    // The destination is "SystemAdminService_" followed by the row's TARGETCLIENT.
                    // A failure here is reported for that client only and does not reach the outer
                    // catch.
                    ConsumerClient.getInstance().sendOneWay("SystemAdminService_"+client , sendmessage, 1L, appHeaders);
                    Util.showInfoMsg("消息已发送至"+client);
                }catch(Exception e){
                    Util.showMsg("消息发送至"+client+"失败");
                }
            }
        }catch(Exception e){
            // Errors from the query, the blob read or the header parsing land here. For example, a
            // SENDHEADER of length 1 makes substring(1, 0) throw.
            Util.showMsg("消息下发失败:"+e.getMessage());
        }finally{
            // Each close has its own try, so one failing close does not skip the others.
            try{ if(rs!=null) rs.close(); }catch(Exception e){}
            try{ if(st!=null) st.close(); }catch(Exception e){}
            try{ if(con!=null) con.close(); }catch(Exception e){}
        }
        return null;
    }
    /**
     * Returns the rows whose check flag is set, in table order, or an empty list when the table
     * has no data.
     */
    private List<NotifyResultBean> getSelectedProtocol() {
        List<NotifyResultBean> list = new ArrayList<NotifyResultBean>();
        List svcs = dataList.getData();
        if(svcs==null||svcs.size()==0)
            return list;
        for (int i = 0; i < svcs.size(); i++) {
            NotifyResultBean g = (NotifyResultBean) svcs.get(i);
            if (g.isCheck()) {
                list.add(g);
            }
        }
        return list;
    }

    public DataTable getDataList() {
        if (dataList == null) {
            // The anonymous subclass loads every row through getAll when init runs, so the first
            // view lists everything before any query.
            dataList = new DataTable() {
                protected void init() {
                    super.init();
                    this.data = NotifyResultMngBean.this.getAll();
                }
            };
        }
        return dataList;
    }

	public NotifyResultBean getQueryObj() {
		if (queryObj == null)
			queryObj = new NotifyResultBean();
		return queryObj;
	}

	public void setQueryObj(NotifyResultBean queryObj) {
		this.queryObj = queryObj;
	}

}
