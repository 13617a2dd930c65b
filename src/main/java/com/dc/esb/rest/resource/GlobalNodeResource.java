/*
 * Exposes REST endpoints under /globalService that manage global nodes and their loops. Each
 * endpoint hands its parameters to a fresh GlobalNodeSvc and wraps the result with
 * Message.buildSuccessMessage. Query endpoints pass their strings through unchanged. The POST
 * endpoints first assemble a GlobalNodeModel, LoopModel, StoreForwardRestModel or
 * LoopControlPolicy from form or JSON fields, and loop ids created here are written as the node
 * id, a hyphen, then the client's loop id. Two test endpoints skip the service and send an admin
 * message straight to the manager component. No state is kept between requests.
 */
package com.dc.esb.rest.resource;

import com.dc.esb.monitor.view.globalnodeMng.GlobalNodeSvc;
import com.dc.esb.rest.model.GlobalNodeModel;
import com.dc.esb.rest.model.LoopModel;
import com.dc.esb.rest.model.StoreForwardRestModel;
import com.dc.esb.rest.util.Message;
import com.renribex.impls.esb.admin.ManagerFactory;
import com.renribex.impls.esb.admin.cluster.LoopControlPolicy;
import com.renribex.interfaces.esb.admin.IManageComponent;
import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Properties;

import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;

@Path("/globalService")
public class GlobalNodeResource {

    /**
     * Routed by the path getCurrentLoopsInfo, not by the Java method name, so renaming the method
     * does not affect clients but changing the path does.
     */
    @GET
    @Path("/getCurrentLoopsInfo")
    @Produces("text/plain")
    public String getGroup(@QueryParam("nodeid") String nodeid) {
        return Message.buildSuccessMessage(new GlobalNodeSvc().getCurrentLoopsInfo(nodeid));
    }

    @GET
    @Path("/getOnlyCenterNodeByPageation")
    @Produces("text/plain")
    public String getOnlyCenterNodeByPageation(@QueryParam("nodeid") String nodeid, @QueryParam("nodename") String nodename, @QueryParam("currentPage") String currentPage, @QueryParam("pageNum") String pageNum) {
        // currentPage and pageNum stay strings here, and no parsing or range check happens in this
        // layer before the service receives them.
        return Message.buildSuccessMessage(new GlobalNodeSvc().getOnlyCenterNodeByPageation(nodeid, nodename, currentPage, pageNum));
    }

    @GET
    @Path("/getRelaLoopByNodeIdByPageation")
    @Produces("text/plain")
    public String getRelaLoopByNodeIdByPageation(@QueryParam("nodeid") String nodeid,
                                                 @QueryParam("currentPage") String currentPage,
                                                 @QueryParam("pageNum") String pageNum) {
        return Message.buildSuccessMessage(new GlobalNodeSvc().getRelaLoopByNodeIdByPageation(nodeid, currentPage, pageNum));
    }

    @GET
    @Path("/getMonitorIpAddreess")
    @Produces("text/plain")
    public String getMonitorIpAddreess(@QueryParam("nodetype") String nodetype) {
        return Message.buildSuccessMessage(new GlobalNodeSvc().getMonitorIpAddreess(nodetype));
    }

    @GET
    @Path("/vaildFlowLoop")
    @Produces("text/plain")
    public String vaildFlowLoop(@QueryParam("nodeid") String nodeid,
                                @QueryParam("looptype") String looptype
    ) {
        return Message.buildSuccessMessage(new GlobalNodeSvc().vaildFlowLoop(nodeid, looptype));
    }

    @GET
    @Path("/validIsExistCommloopUnderNode")
    @Produces("text/plain")
    public String validIsExistCommloopUnderNode(
            @QueryParam("nodetype") String nodetype,
            @QueryParam("loopip") String loopip
    ) {
        return Message.buildSuccessMessage(new GlobalNodeSvc().validIsExistCommloopUnderNode(nodetype, loopip));
    }

    @GET
    @Path("/getNodeByNodeId")
    @Produces("text/plain")
    public String getNodeByNodeId(@QueryParam("nodeid") String nodeid) {
        return Message.buildSuccessMessage(new GlobalNodeSvc().getNodeByNodeId(nodeid));
    }

    @GET
    @Path("/getCurrentLoopsName")
    @Produces("text/plain")
    public String getLoopList(@QueryParam("nodeid") String nodeid) {
        return Message.buildSuccessMessage(new GlobalNodeSvc().getCurrentLoopsName(nodeid));
    }

    @GET
    @Path("/getAllNodeInfo")
    @Produces("text/plain")
    public String getAllNodeInfo(@QueryParam("nodeid") String nodeid, @QueryParam("loopid") String loopid, @QueryParam("type") String type) {
        return Message.buildSuccessMessage(new GlobalNodeSvc().getAllNodeInfo(nodeid, loopid, type));
    }

    @GET
    @Path("/getAllNodeInfoIncludeLoop")
    @Produces("text/plain")
    public String getAllNodeInfoIncludeLoop(@QueryParam("nodeid") String nodeid) {
        return Message.buildSuccessMessage(new GlobalNodeSvc().getAllNodeInfoIncludeLoop());
    }


    @GET
    @Path("/getAllNodeByPageation")
    @Produces("text/plain")
    public String getAllNodeByPageation(@QueryParam("nodeid") String nodeid, @QueryParam("loopid") String loopid, @QueryParam("type") String type, @QueryParam("currentPage") String currentPage,@QueryParam("pageNum") String pageNum) {
        // The endpoint path says getAllNodeByPageation, but the service method it calls is
        // getAllNodeInfoForPage, so search by the service name when tracing this call.
        return Message.buildSuccessMessage(new GlobalNodeSvc().getAllNodeInfoForPage(nodeid, loopid, type,currentPage,pageNum));
    }

    @GET
    @Path("/getRelaLoopByNodeId")
    @Produces("text/plain")
    public String getRelaLoopByNodeId(@QueryParam("nodeid") String nodeid, @QueryParam("type") String type) {
        return Message.buildSuccessMessage(new GlobalNodeSvc().getRelaLoopByNodeId(nodeid, type));
    }


    @POST
    @Path("/addGlobalNode")
    @Produces("text/plain")
    public String addGlobalNode(@FormParam("nodeid") String nodeid, @FormParam("nodename") String nodename, @FormParam("type") String type) throws UnsupportedEncodingException {
        // JAX-RS already decodes form fields unless @Encoded is used, so this is a second decode:
        // "a%2520b" arrives as "a%20b" and is stored as "a b", and a plus sign becomes a space.
        // nodename must be present.
        String noName = URLDecoder.decode(nodename, "UTF-8");
        GlobalNodeModel node = new GlobalNodeModel();
        node.setNodeName(noName);
        node.setNodeId(nodeid);
        node.setType(type);
        return Message.buildSuccessMessage(new GlobalNodeSvc().addGlobalNode(node));
    }

    @POST
    @Path("/updateCenterNode")
    @Produces("text/plain")
    public String updateCenterNode(@FormParam("nodeid") String nodeid, @FormParam("nodename") String nodename, @FormParam("type") String type) throws UnsupportedEncodingException {

        // Decoded the same way as in addGlobalNode, so a name that round-trips through one
        // endpoint also round-trips through the other.
        String noName = URLDecoder.decode(nodename, "UTF-8");
        GlobalNodeModel node = new GlobalNodeModel();
        node.setNodeName(noName);
        node.setNodeId(nodeid);
        node.setType(type);
        return Message.buildSuccessMessage(new GlobalNodeSvc().updateCenterNode(node));
    }

    @POST
    @Path("/addLoop")
    @Produces("text/plain")
    public String addGLoop(@FormParam("nodeid") String nodeid,
                           @FormParam("nodetype") String nodetype, @FormParam("ip") String ip,
                           @FormParam("loopname") String loopname, @FormParam("looptype") String looptype,
                           @FormParam("loopid") String loopid) throws UnsupportedEncodingException {
        LoopModel dataBean = new LoopModel();
        loopname = URLDecoder.decode(loopname, "UTF-8");
        dataBean.setNodeId(nodeid);
        dataBean.setLoopIp(ip);
        // The stored loop id is prefixed with its node: nodeid "N1" and loopid "3" give "N1-3".
        // updateLoop stores loopid unchanged, so its callers must send the already-prefixed form.
        dataBean.setLoopId(nodeid + "-" + loopid);
        dataBean.setLoopName(loopname);
        // Only an empty string falls back to type "0": looptype "" gives "0", and "2" stays "2".
        if (!"".equals(looptype)) {
            dataBean.setType(looptype);
        } else {
            dataBean.setType("0");
        }
        return Message.buildSuccessMessage(new GlobalNodeSvc().addLoop(dataBean, nodetype));
    }

    @POST
    @Path("/addLoopOnlyCenterNode")
    @Produces("text/plain")
    public String addLoopOnlyCenterNode(@FormParam("nodeid") String nodeid,
                           @FormParam("nodetype") String nodetype, @FormParam("ip") String ip,
                           @FormParam("loopname") String loopname, @FormParam("looptype") String looptype,
                           @FormParam("loopid") String loopid,
                           @FormParam("isAutoIsolate") boolean isAutoIsolate,
                           @FormParam("openDetector") boolean openDetector,
                           @FormParam("calculatorPeriod") long calculatorPeriod,
                           @FormParam("detectorPeriod") long detectorPeriod,
                           @FormParam("detectorTimeOut") int detectorTimeOut,
                           @FormParam("isolateRetryTimes") int isolateRetryTimes,
                           @FormParam("recoveryRetryTimes") int recoveryRetryTimes,
                           @FormParam("global") boolean global
    ) throws UnsupportedEncodingException {
        // Builds the same LoopModel as addGLoop and also a LoopControlPolicy from the isolation
        // and detector fields. Absent primitive form fields reach this method as false or 0, which
        // are the JAX-RS defaults for primitives.
        LoopModel dataBean = new LoopModel();
        loopname = URLDecoder.decode(loopname, "UTF-8");
        dataBean.setNodeId(nodeid);
        dataBean.setLoopIp(ip);
        dataBean.setLoopId(nodeid + "-" + loopid);
        dataBean.setLoopName(loopname);
        if (!"".equals(looptype)) {
            dataBean.setType(looptype);
        } else {
            dataBean.setType("0");
        }
        // The last argument rebuilds the same nodeid-loopid string passed to setLoopId, which ties
        // the policy to its loop. If one format changes without the other, the two no longer
        // match.
        LoopControlPolicy loopbean = new LoopControlPolicy(isAutoIsolate,openDetector,calculatorPeriod,detectorPeriod,detectorTimeOut,isolateRetryTimes,recoveryRetryTimes,global,nodeid+"-"+loopid);
        return Message.buildSuccessMessage(new GlobalNodeSvc().addLoopOnlyCenterNode(dataBean,loopbean,nodetype));
    }

    @POST
    @Path("/addStoreforwardLoop")
    @Produces("text/plain")
    public String addStoreforwardLoop(@FormParam("data") String data) {
        Gson gson = new Gson();
        // data is a whole JSON document parsed with a default Gson, so field names must match
        // StoreForwardRestModel. Parsing happens outside the try below, so a malformed document
        // does not produce the failure message.
        StoreForwardRestModel loopModel = gson.fromJson(data, StoreForwardRestModel.class);
        String loopId = loopModel.getLoopId();
        String nodeId = loopModel.getNodeId();
        // Rewrites the client's loop id into the node-prefixed form, for example node "N1" and
        // loop "7" give "N1-7", the same form addGLoop uses.
        loopModel.setLoopId(nodeId + "-" + loopId);
        try {
            // Only the service call is guarded. Any exception it throws is printed and turned into
            // a field message instead of propagating.
            return Message.buildSuccessMessage(new GlobalNodeSvc().editStoreforwardLoop(true, loopModel));
        } catch(Exception e) {
            e.printStackTrace();
            return Message.buildFieldMessage("新增失败");
        }
    }

    @POST
    @Path("/updateLoop")
    @Produces("text/plain")
    public String updateLoop(@FormParam("nodeid") String nodeid,
                             @FormParam("nodetype") String nodetype, @FormParam("ip") String ip,
                             @FormParam("loopname") String loopname, @FormParam("looptype") String looptype,
                             @FormParam("loopid") String loopid) throws UnsupportedEncodingException {
        LoopModel dataBean = new LoopModel();
        loopname = URLDecoder.decode(loopname, "UTF-8");
        dataBean.setNodeId(nodeid);
        dataBean.setLoopIp(ip);
        // Unlike the add endpoints, loopid is not prefixed here, because it is expected to already
        // be the composed id.
        dataBean.setLoopId(loopid);
        dataBean.setLoopName(loopname);
        // Both null and empty looptype fall back to "0", whereas the add endpoints default only on
        // the empty string.
        if (!"".equals(looptype) && !(looptype == null)) {
            dataBean.setType(looptype);
        } else {
            dataBean.setType("0");
        }
        return Message.buildSuccessMessage(new GlobalNodeSvc().updateLoop(dataBean, nodetype));
    }

    @GET
    @Path("/getAllCenterNodeInfo")
    @Produces("text/plain")
    public String getAllCenterNodeInfo() {
        return Message.buildSuccessMessage(new GlobalNodeSvc().getAllCenterNodeInfo());
    }

    @GET
    @Path("/removeNode")
    @Produces("text/plain")
    public String deleteGlobalNod(@QueryParam("nodeid") String nodeid) {
        return Message.buildSuccessMessage(new GlobalNodeSvc().deleteGlobalNodeByID(nodeid));
    }

    @GET
    @Path("/deleteLoop")
    @Produces("text/plain")
    public String deleteLoopByNodeId(@QueryParam("loopid") String loopid, @QueryParam("nodetype") String nodetype) {
        // loopid is passed through as given, so it must be the composed nodeid-loopid form under
        // which the loop was stored.
        return Message.buildSuccessMessage(new GlobalNodeSvc().deleteLoop(loopid, nodetype));
    }

    @POST
    @Path("/testMonitorDEL")
    @Produces("text/plain")
    public String testMonitorDEL(@FormParam("loopid") String loopid) {
        // Sends an empty payload and puts all routing in the properties. The message is addressed
        // to local_monitorApp as an UPDATE_MONITOR_CONFIG admin message with op set to del.
        IManageComponent component = ManagerFactory.getManager();

        Properties prop = new Properties();
        prop.setProperty("MXSD_MSG_TYPE", "ADMIN_MESSAGE");
        prop.setProperty("MXSD_DISTINCT_TO", "local_monitorApp");
        prop.setProperty("MXSD_ADMIN_SUB_TYPE", "UPDATE_MONITOR_CONFIG");
        prop.setProperty("op", "del");

        byte[] res = component.process(new byte[0], prop);

        // The reply bytes are turned into text with the platform default charset.
        return new String(res);
    }

    @POST
    @Path("/testMonitorADD")
    @Produces("text/plain")
    public String testMonitorADD(@FormParam("loopid") String loopid) {
        // Identical to testMonitorDEL except that op is add.
        IManageComponent component = ManagerFactory.getManager();

        Properties prop = new Properties();
        prop.setProperty("MXSD_MSG_TYPE", "ADMIN_MESSAGE");
        prop.setProperty("MXSD_DISTINCT_TO", "local_monitorApp");
        prop.setProperty("MXSD_ADMIN_SUB_TYPE", "UPDATE_MONITOR_CONFIG");
        prop.setProperty("op", "add");

        byte[] res = component.process(new byte[0], prop);

        return new String(res);
    }

}
