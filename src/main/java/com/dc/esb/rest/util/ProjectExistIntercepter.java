/*
 * Rejects a REST request that sets a projectid header unless its nodeid header names a known
 * center node, then makes sure the project is registered. Project names are cached in the list
 * held by the ImportZipUtil singleton. An empty cache is first filled from the database. A name
 * not yet cached is added under a lock on that singleton and saved as a new ProjectBean through
 * ProjectResource. Failed checks surface as an IOException thrown from filter, and requests
 * without a projectid header pass unchanged.
 */
package com.dc.esb.rest.util;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.dao.DAOFactory;
import com.dc.esb.monitor.impls.service.ImportZipSvc;
import com.dc.esb.monitor.view.Util;
import com.dc.esb.monitor.view.globalnodeMng.GlobalNodeSvc;
import com.dc.esb.monitor.view.importZipResource.ProjectBean;
import com.dc.esb.monitor.view.util.ImportZipUtil;
import com.dc.esb.rest.model.GlobalNodeModel;
import com.dc.esb.rest.resource.ProjectResource;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;

public class ProjectExistIntercepter implements ContainerRequestFilter {

    private static final MyLog log = MyLogHelper.getFactory().getLog(ProjectExistIntercepter.class);

    public void filter(ContainerRequestContext requestContext) throws IOException {
        String prjectid = requestContext.getHeaderString("projectid");
        String nodeid = requestContext.getHeaderString("nodeid");
        if (!Util.isNull(prjectid)) {
            List<GlobalNodeModel> allNodeInfo = new GlobalNodeSvc().getAllCenterNodeInfo();
            boolean hasIt = false;
            for (GlobalNodeModel node : allNodeInfo) {
                // A null nodeid header matches no node, so such a request is rejected below.
                if (node.getNodeId().equals(nodeid)) {
                    hasIt = true;
                }
            }
            if (!hasIt) {
                throw new IOException("无此中心节点[ " + nodeid + " ]");
            }
        }
        if (!Util.isNull(prjectid)) {
            ProjectResource resource = new ProjectResource();
            // The cache is filled only when empty; if the query returns no projects it stays empty
            // and is queried again on the next request.
            if (ImportZipUtil.getInstance().getProjectList().isEmpty()) {
                List list = new ArrayList();
                List<ProjectBean> l = DAOFactory.getInstance().getSqlSession().selectList("getAllProjectByNameOrNodeId",
                        new HashMap());
                for (ProjectBean bean : l) {
                    list.add(bean.getName());
                }
                ImportZipUtil.getInstance().setProjectList(list);
            }
            // The name is added to the cache before the save runs, and removed again if the save
            // fails so that a later request retries it.
            boolean added;
            synchronized (ImportZipUtil.getInstance()) {
                // The contains check and the add run together under the lock, so two concurrent
                // requests with the same new projectid cannot both save it; only the request that
                // added the name goes on.
                added = !ImportZipUtil.getInstance().getProjectList().contains(prjectid)
                        && ImportZipUtil.getInstance().getProjectList().add(prjectid);
            }
            if (added) {
                ProjectBean pb = new ProjectBean();
                // The ID is a random UUID with its hyphens removed, 32 hex characters; state
                // starts as "0" and the deploy date is the current time.
                pb.setID(UUID.randomUUID().toString().replaceAll("-", ""));
                pb.setName(prjectid);
                pb.setNodeid(nodeid);
                pb.setState("0");
                pb.setDplyDate(new Date());
                String returnMsg = resource.addorupdate(new Gson().toJson(pb));
                ImportZipSvc svc = new ImportZipSvc();
                if (!svc.isSuccess(returnMsg)) {
                    synchronized (ImportZipUtil.getInstance()) {
                        ImportZipUtil.getInstance().getProjectList().remove(prjectid);
                    }
                    log.debug(svc.getMsg(returnMsg));
                    throw new IOException(svc.getMsg(returnMsg));
                }
            }
        }
    }

}
