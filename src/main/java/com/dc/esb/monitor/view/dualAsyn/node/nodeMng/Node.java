/*
 * Holds one ESB node while the management view edits it, and converts between a NodeBean and
 * editable strings, parameters and route selections. A node is built either from a NodeBean,
 * copying its location, IP, type, port, inner properties, routes and status, or blank with default
 * parameters. JSF getters, setters and listeners then edit it, validate checks it, and toNodeBean
 * turns it back into a NodeBean. The type is a numeric string read as a bit set, and the
 * flow-control, journal and secret bits mark nodes that need no routes. The inner DataSelectIn and
 * DataSelectOut write the chosen route ids back into routeInid and routeOutid.
 */
package com.dc.esb.monitor.view.dualAsyn.node.nodeMng;

import com.dc.esb.monitor.impls.beans.NodeBean;
import com.dc.esb.monitor.impls.beans.PropertyBean;
import com.dc.esb.monitor.impls.service.NodeSvc;
import com.dc.esb.monitor.impls.util.DependensChecker;
import com.dc.esb.monitor.view.DataObject;
import com.dc.esb.monitor.view.Rerender;
import com.dc.esb.monitor.view.Util;
import com.dc.esb.monitor.view.beans.SessionDataBean;
import com.dc.esb.monitor.view.groupMng.DataSelect;
import com.dc.esb.monitor.view.routeInMng.MailBox;
import com.dc.esb.monitor.view.serviceMng.MyPAddress;
import com.dc.esb.monitor.view.util.MessageBundleLoader;
import com.renribex.interfaces.esb.AdminServiceException;
import com.icesoft.faces.component.datapaginator.DataPaginator;
import com.icesoft.faces.context.effects.Effect;
import com.icesoft.faces.context.effects.Highlight;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import javax.faces.event.ValueChangeEvent;

public class Node extends DataObject implements Rerender {
    
    private String location;
    private String ip;
    private String type;
    private String port;

    /**
     * Returns true when the type has the flow-control, secret or journal bit set. For example,
     * "24" (16+8) gives true and "7" gives false. A null type gives false, and a non-numeric type
     * makes parseInt throw.
     */
    public boolean isFlowCtrNode() {
        if(Util.isNull(type))
            return false;
        
        if((Integer.parseInt(type) & NODE_TYPE_FLOWCTR)==NODE_TYPE_FLOWCTR ||
        		(Integer.parseInt(type) & NODE_TYPE_SECRET)==NODE_TYPE_SECRET ||
        		(Integer.parseInt(type) & NODE_TYPE_JOURNAL)==NODE_TYPE_JOURNAL)
            return true;
        
        return false;
    }
    private boolean disabletparam=false;

    public boolean isDisabletparam() {
		return disabletparam;
	}

	public void setDisabletparam(boolean disabletparam) {
		this.disabletparam = disabletparam;
	}
	/**
	 * Starts a blank node with one fresh Param for each property name that getPropNames returns
	 * for type 4. The type field itself stays null here.
	 */
	public Node()
    {
        List<PropertyBean> ps = NodeBean.getPropNames(4);
        for(PropertyBean p:ps)
        {
            getParams().add(new Param(p,true));
        }
    }

    /**
     * Reloads the parameters for the newly chosen type, so the event value must be a numeric
     * string. If getPropNames returns null or an empty list, the previous parameters are kept.
     */
    public void typeChanged(ValueChangeEvent e) {
        List<PropertyBean>ps = NodeBean.getPropNames(Integer.parseInt((String) e.getNewValue()));
        if(ps!=null&&ps.size()>0)
        {
        	getParams().clear();
            for(PropertyBean p:ps)
            {
                getParams().add(new Param(p,true));
            }    
        }
          
    }

    /**
     * Carries only a name; clone falls back to this when the reload fails.
     */
    public Node(String name) {
        this.name = name;
    }

    private static String getPbValue(PropertyBean p) {
        return p==null?null:p.getValue();
    }

    /**
     * The bean's location serves as both name and location, and the type becomes a string by
     * concatenation. Any exception while reading the node status falls back to status 0, shown as
     * unreachable.
     */
    public Node(NodeBean nb) {
        this(nb.getLocation(), nb.getLocation(), nb.getIP(), nb.getType() + "", nb.getPort());

        nodeId = getPbValue(nb.getProperty("inner.node.nodeid"));
        publishMode = getPbValue(nb.getProperty("inner.deliverymode"));
        sessionCount = getPbValue(nb.getProperty("inner.sessioncount"));

            // Both display names and ids of the routes are kept; the selectors preselect by id.
            routeIn = Util.getRouteInName(nb.getIn());
            routeInid = nb.getIn();
            routeOut = Util.getRouteOutName(nb.getOut());
            routeOutid = nb.getOut();
        try {
            transStatus(nb.getNodeStatus());
        } catch (Exception e) {
            transStatus(0);
        }

        params = Param.importPropertyBeanList(nb.getProps(), type);

        this.nb = nb;
    }
    private NodeSvc nodeSvc = new NodeSvc();
    private String currentTime;
    /**
     * Reloads the node from the service by name rather than copying fields, so the copy reflects
     * the stored state, not unsaved edits. The cached route-editable answer and type label are
     * carried over. On AdminServiceException it logs and returns a name-only node.
     */
    public Node clone() {
        try {
            Node n = new Node(nodeSvc.getNode(getLocation()));
            n.gotRouteEditable = gotRouteEditable;
            n.routeEditable = routeEditable;
                n.strType = strType;
            return n;
        } catch (AdminServiceException e) {
            Util.logger.error("clone node error,ignore:" + e.getMessage());
            return new Node(name);
        }
    }

    /**
     * Maps a status to an icon and title: 0 is unreachable, 1 is stopped and 2 is running. Any
     * other value leaves both unchanged.
     */
    public void transStatus(int i) {
        if (i == 0) {
            status = "notreachable.png";
            statusTitle = "无法连接";
        } else if (i == 2) {
            status = "running.png";
            statusTitle = "运行中";
        } else if (i == 1) {
            status = "stoped.png";
            statusTitle = "已停止";
        }
    }

    public Node(String name, String location, String ip, String type, String port) {
        this.name = name;
        this.location = location;
        this.ip = ip;
        this.type = type;
        this.port = port;
    }

    /**
     * Adds every entry in params, then the three inner properties with flag N, then ip, port and
     * the route ids. For a type with the flow-control, journal or secret bit, the route ids are
     * cleared on this node itself, not only in the bean. For example, type "9" (8+1) sends empty
     * routes and leaves them empty afterwards.
     */
    public NodeBean toNodeBean() {
        Properties prop = new Properties();
        NodeBean n = new NodeBean(name, Integer.parseInt(type), prop);
        for (Param p : params)
            n.addProperty(p.toPropertyBean());
        n.addProperty(new Param("inner.node.nodeid", null, nodeId, "N").toPropertyBean());
        n.addProperty(new Param("inner.deliverymode", null, publishMode, "N").toPropertyBean());
        n.addProperty(new Param("inner.sessioncount", null, sessionCount, "N").toPropertyBean());
        n.setIP(ip);
        n.setPort(port);

        // flow-control, journal and secret nodes carry no routes
        if ((Integer.parseInt(type) & NODE_TYPE_FLOWCTR) == NODE_TYPE_FLOWCTR) {
            routeInid = "";
            routeOutid = "";
        }
        if ((Integer.parseInt(type) & NODE_TYPE_JOURNAL) == NODE_TYPE_JOURNAL) {
        	routeInid = "";
            routeOutid = "";
        }
        if ((Integer.parseInt(type) & NODE_TYPE_SECRET) == NODE_TYPE_SECRET) {
        	routeInid = "";
            routeOutid = "";
        }
        n.setIn(routeInid);
        n.setOut(routeOutid);
        return n;
    }

    /**
     * Location reads and writes name, not the location field, so clone and isRouteEditable look
     * the node up by its name.
     */
    public String getLocation() {
        return name;
    }

    public void setLocation(String location) {
        this.name = location;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {

        this.type = type;
    }

	public String getPort() {
        return port;
    }

    public void setPort(String port) {
        this.port = port;
    }

    /**
     * Created on first access so the constructors can add parameters before any list exists.
     */
    public List<Param> getParams() {
        if (params == null)
            params = new ArrayList<Param>();
        return params;
    }

    public void setParams(List<Param> params) {
        this.params = params;
    }

    public DataPaginator getDataPaginator() {
        return dataPaginator;
    }

    public void setDataPaginator(DataPaginator dataPaginator) {
        this.dataPaginator = dataPaginator;
    }

    public NodeParams getNodeParams() {
        if (nodeParams == null)
            nodeParams = new NodeParams(this);
        return nodeParams;
    }

    public void setNodeParams(NodeParams nodeParams) {
        this.nodeParams = nodeParams;
    }

    public String getRouteIn() {
        return routeIn;
    }

    public void setRouteIn(String routeIn) {
        this.routeIn = routeIn;
    }

    public String getRouteOut() {
        return routeOut;
    }

    public void setRouteOut(String routeOut) {
        this.routeOut = routeOut;
    }

    /**
     * Returns the message of the first failed check, in this order: name, ip, port present and
     * numeric, both route ids (skipped for flow-control, journal or secret bits), and sessionCount
     * present and numeric. After those, Param.validateParamList decides the result. For example, a
     * port of "80a" stops at the port check before routes are examined.
     */
    public String validate() {
        if (Util.isNull(name))
            return "名称不能为空";
        if (Util.isNull(ip))
            return "ip地址不能为空";
        if (Util.isNull(port))
            return "端口号不能为空";
        else
        	try{
        	Integer.parseInt(port);
        	}catch(NumberFormatException e)
        	{return "端口应该为数字";}
        
        // routes may be missing only for flow-control, journal and secret nodes
        if (Util.isNull(routeInid) || Util.isNull(routeOutid)) {
            if (!((Integer.parseInt(type) & NODE_TYPE_FLOWCTR) == NODE_TYPE_FLOWCTR||
            		(Integer.parseInt(type) & NODE_TYPE_JOURNAL) == NODE_TYPE_JOURNAL||
            		(Integer.parseInt(type) & NODE_TYPE_SECRET) == NODE_TYPE_SECRET))
                return "没有配置通讯参数";
        }
        if (Util.isNull(sessionCount))
            return "连接池活动线程数必填";
        else
        	try{Integer.parseInt(sessionCount);}catch(NumberFormatException e){return "连接池活动线程数应该为数字";}
        return Param.validateParamList(params);
    }


    public String getRouteInid() {
        return routeInid;
    }

    public String getRouteOutid() {
        return routeOutid;
    }

    /**
     * Computes the label on the first call and caches it. A later setType does not recompute it;
     * only setStrType replaces it.
     */
    public String getStrType() {
        if (strType == null && type != null)
            strType = convertType2String(type);
        return strType;
    }

    /**
     * Concatenates, with no separator, the message for each table bit set in t, in ascending bit
     * order. For example, "5" (1+4) yields the common.in label followed by the common.esb label,
     * and "0" yields an empty string.
     */
    public static String convertType2String(String t) {
        int[] nodeValue = {1, 2, 4, NODE_TYPE_FLOWCTR,
        		NODE_TYPE_JOURNAL, NODE_TYPE_SECRET};
        String[] typeName = {"common.in", "common.out", "common.esb", "common.log","common.journal", "common.secr.auth"};

        StringBuffer sb = new StringBuffer();
        int tV = Integer.parseInt(t);
        int size = nodeValue.length;
        for (int i = 0; i < size; i++) {
            if ((tV & nodeValue[i]) == nodeValue[i])
                sb.append(MessageBundleLoader.getMessage(typeName[i]));
        }
        return sb.toString();
    }
    
    /**
     * Uses exact string tests, so "9" and "03" give false even though their bit 1 is set.
     */
    public static boolean isInNode(String _type){
        return "1".equals(_type)||"3".equals(_type)||"5".equals(_type)||"7".equals(_type);
    }
    /**
     * Matches only "2", "3", "6" and "7".
     */
    public static boolean isOutNode(String _type){
        return "2".equals(_type)||"3".equals(_type)||"6".equals(_type)||"7".equals(_type);
    }
    /**
     * Matches only "4", "5", "6" and "7".
     */
    public static boolean isKernalNode(String _type){
        return "4".equals(_type)||"6".equals(_type)||"5".equals(_type)||"7".equals(_type);
    }

    public void setStrType(String strType) {
        this.strType = strType;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getStatusTitle() {
        return statusTitle;
    }

    public void setStatusTitle(String statusTitle) {
        this.statusTitle = statusTitle;
    }

    /**
     * Assigns inSelect before the newguy branch, so the nested getInSelect call inside render
     * returns this same instance instead of building another. For a new node the default route is
     * switched on. Any stored routeInid is then preselected.
     */
    public DataSelect getInSelect() {
        if (inSelect == null) {
            inSelect = new DataSelectIn((List) MyPAddress.importPAddressList(Util.getCommonDataAdpt().getRouteIn()));
            if (newguy) {
                getInSelect().setUseDefaultRoute("Y");
                render();
            }
            if (routeInid != null)
                inSelect.setSelectedObjectId(routeInid);
        }
        return inSelect;
    }

    /**
     * Passes the in-selector's default-route flag to effectChangeListener, building the selector
     * first if needed.
     */
    public void render() {
        effectChangeListener(getInSelect().getUseDefaultRoute());

    }

    /**
     * Queues this node on the session's rerender list; each call adds it again.
     */
    public void effectChangeListener(ValueChangeEvent event) {
        SessionDataBean.getSessionDataBean().getRerenderList().add(this);
    }

    public void effectChangeListener(String newWord) {
    }

    /**
     * Built on the first call from the route-out list, with no default-route handling, unlike
     * getInSelect.
     */
    public DataSelect getOutSelect() {
        if (outSelect == null) {
            outSelect = new DataSelectOut((List) MailBox.importPAddressList(Util.getCommonDataAdpt().getRouteOut()));
            if (routeOutid != null)
                outSelect.setSelectedObjectId(routeOutid);
        }
        return outSelect;
    }

    /**
     * Writes the chosen id into the enclosing node's routeInid after the base handling; an empty
     * selection sets it to null. The routeIn display name is not updated here.
     */
    public class DataSelectIn extends DataSelect {

        public DataSelectIn(List<DataObject> dataList) {
            super(dataList);
        }

        public void selectInputValueChanged(ValueChangeEvent event) {
            super.selectInputValueChanged(event);
            if (selectedObject == null)
                routeInid = null;
            else
                routeInid = selectedObject.getID();

        }
    }

    public class DataSelectOut extends DataSelect {

        public DataSelectOut(List<DataObject> dataList) {
            super(dataList);
        }

        public void selectInputValueChanged(ValueChangeEvent event) {
            super.selectInputValueChanged(event);
            if (selectedObject == null)
                routeOutid = null;
            else
                routeOutid = selectedObject.getID();

        }
    }

    public String getPublishMode() {
        return publishMode;
    }

    public void setPublishMode(String publishMode) {
        this.publishMode = publishMode;
    }

    public String getNodeId() {
        return nodeId;
    }

    public void setNodeId(String nodeId) {
        this.nodeId = nodeId;
    }

    public String getSessionCount() {
        return sessionCount;
    }

    public void setSessionCount(String sessionCount) {
        this.sessionCount = sessionCount;
    }

    /**
     * toNodeBean sends these ids, and validate requires them unless a flow-control, journal or
     * secret bit is set.
     */
    protected String routeInid;
    protected String routeOutid;
    private String routeIn;
    private String routeOut;
    private NodeBean nb;
    private String strType;
    private String status = "notreachable.png";
    private String statusTitle = "无法连接";

    protected DataSelect inSelect;
    protected DataSelect outSelect;
    protected Effect valueChangeEffect = new Highlight("#fda505");
    protected String publishMode;
    protected String nodeId;
    /**
     * Defaults to "1" so a new node passes the numeric session-count check.
     */
    protected String sessionCount = "1";

    private boolean routeEditable = false, gotRouteEditable = false;

    /**
     * Nodes are equal by name only. Two null names are equal, and a null name never equals a
     * non-null one.
     */
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof Node)) return false;
        if (name == null)
            return name == ((Node) obj).getName();
        return name.equals(((Node) obj).getName());
    }

    /**
     * Asks DependensChecker once per instance, by name, and then returns the cached answer.
     */
    public boolean isRouteEditable() {
        if (!gotRouteEditable) {
            routeEditable = DependensChecker.canbeModify(getLocation());
            gotRouteEditable = true;
        }
        return routeEditable;
    }

    /**
     * Formats the current moment on every call and stores it in currentTime.
     */
    public String getCurrentTime() {
    	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    	currentTime = sdf.format(new Date());
        return currentTime;
    }
    
    private boolean flowCtrNode;

    public static final String STR_MORENG = "默认";

    /**
     * These bits sit above the 1, 2 and 4 bits and can combine with them; for example, 0x018 is
     * journal plus flow-control.
     */
    public final static int NODE_TYPE_FLOWCTR = 0x008;
    public final static int NODE_TYPE_JOURNAL = 0x010;
    public final static int NODE_TYPE_SECRET = 0x020;
    private DataPaginator dataPaginator;
    private NodeParams nodeParams;
    private List<Param> params;
}
