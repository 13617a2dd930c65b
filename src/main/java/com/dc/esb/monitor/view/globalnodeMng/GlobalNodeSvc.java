/*
 * Manages the global nodes of the bus and the loops under them: it reads node, loop and address
 * rows through MyBatis mapped statements, and it adds or removes loops and nodes while telling the
 * runtime containers over admin messages. Methods that use a SqlSession open it from DAOFactory
 * and close it in finally, so no two public calls share a transaction. Adding a loop first
 * registers an admin mailbox for it in the shared ClientConfig, then sends REGISTER_LOOP to the
 * container locations picked by node type, and in most paths inserts and commits the row only
 * after that notification succeeds; deleting a loop does the reverse with UNREGISTER_LOOP.
 * Creating a node copies per-type default configuration, and deleting one removes each loop first
 * and then clears the node's rows, files and caches in a single commit.
 */
package com.dc.esb.monitor.view.globalnodeMng;

import com.dc.eai.data.Array;
import com.dc.eai.data.CompositeData;
import com.dc.eai.data.Field;
import com.dc.eai.data.FieldAttr;
import com.dc.eai.data.FieldType;
import com.dc.esb.ESBNotifyHelper;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.dao.DAOFactory;
import com.dc.esb.monitor.impls.DBGhost;
import com.dc.esb.monitor.impls.DBProcessHelper;
import com.dc.esb.monitor.impls.beans.ChannelBean;
import com.dc.esb.monitor.impls.server.InvokerUtil;
import com.dc.esb.monitor.impls.service.ChannelSvc;
import com.dc.esb.monitor.impls.service.GlobalParam;
import com.dc.esb.monitor.impls.service.MoreHubServiceRegist;
import com.dc.esb.monitor.impls.util.FileUtil;
import com.dc.esb.monitor.impls.util.NewConvertUtil;
import com.dc.esb.monitor.model.PropertiesModel;
import com.dc.esb.monitor.model.ServiceAddressModel;
import com.dc.esb.monitor.view.clusterMng.ClusterSvc;
import com.dc.esb.monitor.view.configMng.nodeMng.Param;
import com.dc.esb.monitor.view.hubrouter.HubRouterBean;
import com.dc.esb.monitor.view.importModule.container.AdapterFlowParser;
import com.dc.esb.monitor.view.importModule.interfaces.IOperator;
import com.dc.esb.monitor.view.importModule.interfaces.IParser;
import com.dc.esb.monitor.view.importModule.loader.ImplsLoad;
import com.dc.esb.monitor.view.importZipResource.ImportDataBean;
import com.dc.esb.monitor.view.importZipResource.ProjectsLogBean;
import com.dc.esb.monitor.view.importZipResource.rollback.BackupUtil;
import com.dc.esb.monitor.view.monitor.flowControl.multiflowctrl.MultiFlowCtrlMngBean;
import com.dc.esb.monitor.view.monitor.journalClassify.ClassifyBean;
import com.dc.esb.monitor.view.monitor.log.containerLogConfig.ContainerLogConfigBean;
import com.dc.esb.monitor.view.monitor.log.containerLogConfig.ContainerLogConfigDBUtil;
import com.dc.esb.monitor.view.monitor.trans.rest.resource.TransUtil;
import com.dc.esb.monitor.view.monitor.trans.transquery.TransQueryDataBean;
import com.dc.esb.monitor.view.monitor.util.TokenTools;
import com.dc.esb.rest.ModelTransferUtil;
import com.dc.esb.rest.model.GlobalNodeModel;
import com.dc.esb.rest.model.LoopModel;
import com.dc.esb.rest.model.StoreForwardModel;
import com.dc.esb.rest.model.StoreForwardRestModel;
import com.dc.esb.rest.resource.IDEResourceDeployFactory;
import com.dc.esb.rest.resource.ServiceCastResource;
import com.dc.esb.rest.resource.ServiceInterfaceResource;
import com.dc.esb.rest.util.Model;
import com.dc.messageclient.impl.ConnectionImpl;
import com.dc.messageclient.interfaces.Connection;
import com.renribex.impls.esb.Address;
import com.renribex.impls.esb.ESBConfig;
import com.renribex.impls.esb.admin.ManagerFactory;
import com.renribex.impls.esb.admin.cluster.ClusterControlManage;
import com.renribex.impls.esb.admin.cluster.ClusterNotifyClient;
import com.renribex.impls.esb.admin.cluster.LoopControlPolicy;
import com.renribex.impls.esb.admin.cluster.MoreNodeNotify;
import com.renribex.impls.esb.admin.dbprocess.exception.DBException;
import com.renribex.impls.esb.client.ClientConfig;
import com.renribex.impls.esb.client.ServiceAddress;
import com.renribex.interfaces.esb.IAddress;
import com.renribex.interfaces.esb.admin.ICompInvoker;
import com.renribex.interfaces.esb.admin.IManageComponent;
import com.renribex.interfaces.esb.client.IClientConfig;
import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.net.ConnectException;
import java.net.URI;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.MediaType;

import org.apache.ibatis.session.SqlSession;
import org.dom4j.Document;
import org.dom4j.io.SAXReader;
import org.glassfish.jersey.media.multipart.MultiPartFeature;

/**
 * Holds no per-call state. Its only instance field points at the ClusterControlManage singleton,
 * so every instance, including those created inside addLoop and deleteLoop, works on the same
 * cluster view.
 */
public class GlobalNodeSvc {
	private static MyLog logger = MyLogHelper.getFactory().getLog(GlobalNodeSvc.class);

	/**
	 * Changed only in the centre-node branches of addLoop, addLoopOnlyCenterNode and deleteLoop,
	 * and only after session.commit(), so a loop appears or disappears here only once its row is
	 * stored or removed.
	 */
	private ClusterControlManage clusterContrMng = ClusterControlManage.getInstance();

	/**
	 * Loads a node's loops with the getLoopList statement, keyed by nodeid. Any failure is printed
	 * and answered with an empty list, never null, so getOtherServices and other callers can
	 * iterate the result directly.
	 */
	@SuppressWarnings("unchecked")
	public List<LoopModel> getCurrentLoopsInfo(String nodeid) {
		String sql = "getLoopList";
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("nodeid", nodeid);
		List<LoopModel> list = new ArrayList<LoopModel>();
		SqlSession session = null;
		try {
			session = DAOFactory.getInstance().getSqlSession();
			list = session.selectList(sql, param);
		} catch (Exception e) {
			e.printStackTrace();
			list = new ArrayList<LoopModel>();
		} finally {
			if (session != null)
				session.close();
		}
		return list;
	}

	/**
	 * Looks up one loop by id with selectOne. Returns null when no row matches, and also when the
	 * query fails, including when MyBatis throws because more than one row matched. deleteLoop
	 * treats that null as a loop that is already gone.
	 */
	public LoopModel getLoopsInfoByID(String loopid) {

		String sql = "getLoop";
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("loopid", loopid);
		SqlSession session = null;
		try {
			session = DAOFactory.getInstance().getSqlSession();
			return session.selectOne(sql, param);

		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (session != null)
				session.close();
		}
	}

	/**
	 * Reads the store-forward addresses of one loop. It shares the getStoreForwardAddress
	 * statement with getStoreForwardAddressByLocation; only the parameter key differs (loopid
	 * here, location there). Unlike the list readers above, a failure returns null rather than an
	 * empty list.
	 */
	public List<Address> getStoreForwardAddressByID(String loopid) {

		String sql = "getStoreForwardAddress";
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("loopid", loopid);
		SqlSession session = null;
		try {
			session = DAOFactory.getInstance().getSqlSession();
			return session.selectList(sql, param);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (session != null)
				session.close();
		}
	}

	/**
	 * Same statement as getStoreForwardAddressByID, but filtered by location instead of loopid.
	 * Returns null on failure, so callers must check before iterating.
	 */
	public List<Address> getStoreForwardAddressByLocation(String location) {
		String sql = "getStoreForwardAddress";
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("location", location);
		SqlSession session = null;
		try {
			session = DAOFactory.getInstance().getSqlSession();
			return session.selectList(sql, param);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (session != null)
				session.close();
		}
	}

	/**
	 * Reads the journal addresses for a location through getJournalAddress. Returns null on
	 * failure rather than an empty list.
	 */
	public List<Address> getJournalAddressByLocation(String location) {
		String sql = "getJournalAddress";
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("location", location);
		SqlSession session = null;
		try {
			session = DAOFactory.getInstance().getSqlSession();
			return session.selectList(sql, param);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (session != null)
				session.close();
		}
	}

	/**
	 * Reduces the node's loops to their ids, in query order. If the query fails, list stays the
	 * empty list created here and the result is empty. deleteGlobalNodeByID uses these ids to
	 * choose which loops to delete first.
	 */
	public List<String> getCurrentLoopsName(String nodeid) {
		@SuppressWarnings("unchecked")
		String sql = "getLoopList";
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("nodeid", nodeid);
		List<LoopModel> list = new ArrayList<LoopModel>();
		List<String> returnList = new ArrayList<String>();
		SqlSession session = null;
		try {
			session = DAOFactory.getInstance().getSqlSession();
			list = session.selectList(sql, param);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (session != null)
				session.close();
		}
		for (LoopModel model : list) {
			returnList.add(model.getLoopId());
		}
		return returnList;
	}

	/**
	 * Lists the loops of every node of the given node type through getLoopsByNodeType. Returns an
	 * empty list on failure.
	 */
	@SuppressWarnings("unchecked")
	public List<LoopModel> getLoops(String nodetype) {
		String sql = "getLoopsByNodeType";
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("nodetype", nodetype);
		List<LoopModel> list = new ArrayList<LoopModel>();
		SqlSession session = null;
		try {
			session = DAOFactory.getInstance().getSqlSession();
			list = session.selectList(sql, param);
		} catch (Exception e) {
			e.printStackTrace();
			list = new ArrayList<LoopModel>();
		} finally {
			if (session != null)
				session.close();
		}
		return list;
	}

	/**
	 * Returns every node row from getNode with no filter, because param is left empty. The rows
	 * are copied into a fresh list, so a failure gives an empty list rather than null.
	 */
	@SuppressWarnings("unchecked")
	public List<GlobalNodeModel> getAllNodeInfo() {
		String sql = "getNode";
		Map<String, Object> param = new HashMap<String, Object>();
		List<GlobalNodeModel> list = new ArrayList<GlobalNodeModel>();
		List<GlobalNodeModel> returnList = new ArrayList<GlobalNodeModel>();
		SqlSession session = null;
		try {
			session = DAOFactory.getInstance().getSqlSession();
			list = session.selectList(sql, param);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (session != null)
				session.close();
		}
		for (GlobalNodeModel model : list) {
			returnList.add(model);
		}
		return returnList;
	}

	/**
	 * Runs the same getNode statement, restricted to type NODE_CENTER. getAllCenterLoopId and
	 * getOtherServices both rely on getting an empty list, not null, when the query fails.
	 */
	@SuppressWarnings("unchecked")
	public List<GlobalNodeModel> getAllCenterNodeInfo() {
		String sql = "getNode";
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("type", GlobalNodeModel.NODE_CENTER);
		List<GlobalNodeModel> list = new ArrayList<GlobalNodeModel>();
		List<GlobalNodeModel> returnList = new ArrayList<GlobalNodeModel>();
		SqlSession session = null;
		try {
			session = DAOFactory.getInstance().getSqlSession();
			list = session.selectList(sql, param);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (session != null)
				session.close();
		}
		for (GlobalNodeModel model : list) {
			returnList.add(model);
		}
		return returnList;
	}

	/**
	 * Flattens the loops of all centre nodes into one list of loop ids. Example: node A with loops
	 * a1 and a2 and node B with loop b1 give [a1, a2, b1]. deleteLoop and the store-forward branch
	 * of addLoop address their UPDATE_CLIENT_CONFIG messages to these ids.
	 */
	public List<String> getAllCenterLoopId() {
		List<GlobalNodeModel> nodes = getAllCenterNodeInfo();
		ArrayList<String> list = new ArrayList<String>();
		for (GlobalNodeModel node : nodes) {
			for (LoopModel loop : node.getLoops()) {
				list.add(loop.getLoopId());
			}
		}
		return list;
	}

	/**
	 * Returns centre nodes from getMCNode with moi set to the integer 1. getMCCNodeInfo calls the
	 * same statement with moi set to Boolean false, so the two differ only in that parameter.
	 * deleteLoop walks the loops returned here to close their monitors.
	 */
	@SuppressWarnings("unchecked")
	public List<GlobalNodeModel> getMCONodeInfo() {
		String sql = "getMCNode";
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("type", GlobalNodeModel.NODE_CENTER);
		param.put("moi", 1);
		List<GlobalNodeModel> list = new ArrayList<GlobalNodeModel>();
		List<GlobalNodeModel> returnList = new ArrayList<GlobalNodeModel>();
		SqlSession session = null;
		try {
			session = DAOFactory.getInstance().getSqlSession();
			list = session.selectList(sql, param);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (session != null)
				session.close();
		}
		for (GlobalNodeModel model : list) {
			returnList.add(model);
		}
		return returnList;
	}

	/**
	 * Counterpart of getMCONodeInfo that passes moi as false. How that value is compared is left
	 * to the getMCNode mapping.
	 */
	@SuppressWarnings("unchecked")
	public List<GlobalNodeModel> getMCCNodeInfo() {
		String sql = "getMCNode";
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("type", GlobalNodeModel.NODE_CENTER);
		param.put("moi", false);
		List<GlobalNodeModel> list = new ArrayList<GlobalNodeModel>();
		List<GlobalNodeModel> returnList = new ArrayList<GlobalNodeModel>();
		SqlSession session = null;
		try {
			session = DAOFactory.getInstance().getSqlSession();
			list = session.selectList(sql, param);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (session != null)
				session.close();
		}
		for (GlobalNodeModel model : list) {
			returnList.add(model);
		}
		return returnList;
	}

	/**
	 * Builds the getNode filter from whichever of nodeid, loopid and type are non-null and
	 * non-empty; an omitted key means that filter is not applied. With all three empty it behaves
	 * like getAllNodeInfo().
	 */
	@SuppressWarnings("unchecked")
	public List<GlobalNodeModel> getAllNodeInfo(String nodeid, String loopid, String type) {
		String sql = "getNode";
		Map<String, Object> param = new HashMap<String, Object>();
		if (!"".equals(nodeid) && nodeid != null) {
			param.put("nodeid", nodeid);
		}
		if (!"".equals(loopid) && loopid != null) {
			param.put("loopid", loopid);
		}
		if (!"".equals(type) && type != null) {
			param.put("type", type);
		}
		List<GlobalNodeModel> list = new ArrayList<GlobalNodeModel>();
		List<GlobalNodeModel> returnList = new ArrayList<GlobalNodeModel>();
		SqlSession session = null;
		try {
			session = DAOFactory.getInstance().getSqlSession();
			list = session.selectList(sql, param);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (session != null)
				session.close();
		}
		for (GlobalNodeModel model : list) {
			returnList.add(model);
		}
		return returnList;
	}

	/**
	 * Lists nodes one page at a time. A blank page number defaults to 1 and a blank page size to
	 * 4. The window is 1-based and inclusive: page 2 with size 4 gives startNum 5 and endNum 8.
	 * The total passed to Model is the number of rows the count statement returns, not a value
	 * read from them.
	 */
	@SuppressWarnings("unchecked")
	public Model getAllNodeInfoForPage(String nodeid, String loopid, String type, String currentPage, String pageNum) {
		// The session is opened outside the try, so a failure to obtain one propagates to the
		// caller instead of producing an empty page.
		SqlSession session = DAOFactory.getInstance().getSqlSession();
		String sql = "getAllNode";
		String sqlCount = "getAllNodeCount";
		Map<String, Object> param = new HashMap<String, Object>();
		if (!"".equals(nodeid) && nodeid != null) {
			param.put("nodeid", nodeid);
		}
		if (!"".equals(loopid) && loopid != null) {
			param.put("loopid", loopid);
		}
		if (!"".equals(type) && type != null) {
			param.put("type", type);
		}

		if ("".equals(currentPage) || currentPage == null) {
			currentPage = "1";
		}
		if ("".equals(pageNum) || pageNum == null) {
			pageNum = "4";
		}

		// A non-numeric page or size throws NumberFormatException here, before either query runs.
		int curPage = Integer.parseInt(currentPage);
		int pNum = Integer.parseInt(pageNum);

		int StartNum = (curPage - 1) * pNum + 1;
		int EndNum = curPage * pNum;
		List<Param> list = new ArrayList<Param>();
		List<Param> countList = new ArrayList<Param>();

		try {
			// The count runs before startNum and endNum are added to param, so it sees only the
			// nodeid, loopid and type filters.
			countList = session.selectList(sqlCount, param);
			param.put("startNum", StartNum);
			param.put("endNum", EndNum);
			list = session.selectList(sql, param);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (session != null)
				session.close();
		}
		Model model = new Model(countList.size(), list);
		return model;
	}

	/**
	 * Fetches a single node by id through getNode. selectOne returns null when nothing matches;
	 * more than one match makes MyBatis throw, which is printed and also answered with null.
	 */
	public GlobalNodeModel getNodeInfoByID(String nodeid) {
		String sql = "getNode";
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("nodeid", nodeid);
		GlobalNodeModel node = null;
		SqlSession session = null;
		try {
			session = DAOFactory.getInstance().getSqlSession();
			node = session.selectOne(sql, param);
		} catch (Exception e) {
			e.printStackTrace();
			return node;
		} finally {
			if (session != null)
				session.close();
		}
		return node;
	}

	/**
	 * Works like getNodeInfoByID, but selects the node that owns the given loop id.
	 */
	public GlobalNodeModel getNodeInfoByLoopId(String loopid) {
		String sql = "getNode";
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("loopid", loopid);

		GlobalNodeModel node = null;
		SqlSession session = null;
		try {
			session = DAOFactory.getInstance().getSqlSession();
			node = session.selectOne(sql, param);
		} catch (Exception e) {
			e.printStackTrace();
			return node;
		} finally {
			if (session != null)
				session.close();
		}
		return node;
	}

	/**
	 * Returns the single node of type NODE_MONTIORCTR. The result is null when no such node exists
	 * or when several match, since selectOne cannot return more than one row.
	 */
	public GlobalNodeModel getMonitorNodeInfo() {
		String sql = "getNode";
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("type", GlobalNodeModel.NODE_MONTIORCTR);
		GlobalNodeModel node = null;
		SqlSession session = null;
		try {
			session = DAOFactory.getInstance().getSqlSession();
			node = session.selectOne(sql, param);
		} catch (Exception e) {
			e.printStackTrace();
			return node;
		} finally {
			if (session != null)
				session.close();
		}
		return node;
	}

	/**
	 * Registers a new loop and stores it. The admin mailbox is added first, and this also checks
	 * that AdminService.in exists on the loop host at port 4141; a missing queue throws into the
	 * catch, which removes the mailbox and rolls back. The REGISTER_LOOP body carries only
	 * cluster.identify, set to the loop id. nodetype decides which containers are told, and no
	 * branch inserts the row after a failed REGISTER_LOOP.
	 */
	public boolean addLoop(LoopModel bean, String nodetype) {
		String sql = "addLoop";
		SqlSession session = null;
		try {
			GlobalNodeSvc nodeSvc = new GlobalNodeSvc();
			nodeSvc.getAllCenterLoopId();
			session = DAOFactory.getInstance().getSqlSession();
			addMailBox(bean);
			String body = createMessage(bean);

			List<String> loops = new ArrayList<String>();
			loops.add(bean.getLoopId());

			// A centre loop must be accepted by the in, out and kernel locations held in
			// GlobalParam. Each doNotify runs even after an earlier one has failed, so all three
			// always hear of the loop. Only when all three report success is the row committed and
			// the loop added to the cluster manager. This check uses case-sensitive equals on
			// nodetype, unlike the predicates further down.
			if (nodetype.equals(GlobalNodeModel.NODE_CENTER)) {
				// 中心节点容错处理
				boolean in = false;
				boolean out = false;
				boolean router = false;
				if (doNotify(loops, "REGISTER_LOOP", GlobalParam.getInstance().getCurInLoc(), body)) {
					in = true;
				}
				if (doNotify(loops, "REGISTER_LOOP", GlobalParam.getInstance().getCurOutLoc(), body)) {
					out = true;
				}
				if (doNotify(loops, "REGISTER_LOOP", GlobalParam.getInstance().getCurKernelLoc(), body)) {
					router = true;
				}
				if (in && out && router) {
					session.insert(sql, bean);
					session.commit();
					clusterContrMng.addLoop(bean.getLoopId());
					return true;
				}
				// At least one of the three refused. The admin mailbox added above is withdrawn so
				// that ClientConfig keeps no service for a loop that is not stored.
				removeMailBox(bean.getLoopId());
				session.rollback();
				return false;
			}
			// Flow-control loops go to local_flowc when their type is master and to local_flowc1
			// otherwise. A failed REGISTER_LOOP throws into the catch, which removes the mailbox.
			// After the commit, RELOAD_LOOP goes to the same location and its reply is not
			// checked, so the row stays even if the reload is refused.
			if (isFlowCtrNode(nodetype)) {
				if (bean.getType().equals("master")) {
					if (!doNotify(loops, "REGISTER_LOOP", "local_flowc", body)) {
						session.rollback();
						throw new Exception("通知主流控应用失败！");
					}
					session.insert(sql, bean);
					session.commit();
					doNotify(loops, "RELOAD_LOOP", "local_flowc", body);
				} else {
					if (!doNotify(loops, "REGISTER_LOOP", "local_flowc1", body)) {
						session.rollback();
						throw new Exception("通知被流控应用失败！");
					}
					session.insert(sql, bean);
					session.commit();
					doNotify(loops, "RELOAD_LOOP", "local_flowc1", body);
				}
				return true;
			} else if (isMonitorCtrNode(nodetype)) {
				if (!doNotify(loops, "REGISTER_LOOP", "local_monitorApp", body)) {
					session.rollback();
					throw new Exception("通知监控应用失败！");
				}
				session.insert(sql, bean);
				session.commit();
				return true;
			} else if (isJournalNode(nodetype)) {
				if (!doNotify(loops, "REGISTER_LOOP", "journalSrv", body)) {
					session.rollback();
					throw new Exception("通知流水应用失败！");
				}
				ServiceAddress journalAddress = createMailBox(bean, "JournalLogService", "JournalLogService.out", "JournalLogService.in", false);
				ServiceAddress localAddress = switchBox(journalAddress);
				String jsonJournal = createServiceAddressModel(localAddress);
				// 通知容器 增加
				modify_mxsd_client(jsonJournal, "journalSrv", loops, "add");// 通知对应的流水存储容器
				session.insert(sql, bean);
				session.commit();
				return true;
			} else if (isStoreForwardNode(nodetype)) {
				// A store-forward loop is stored only after two steps succeed: storeForward
				// accepts REGISTER_LOOP, and the current out container accepts the new client
				// address. The update is sent to all centre loops, with the operation "add".
				if (doNotify(loops, "REGISTER_LOOP", "storeForward", body)) {
					ServiceAddress address = createStoreForwardMailBox(bean);
					String jsonStoreForward = createServiceAddressModel(address);
					if (modify_mxsd_client(jsonStoreForward, GlobalParam.getInstance().getCurOutLoc(), getAllCenterLoopId(), "add")) {
						session.insert(sql, bean);
						session.commit();
						return true;
					} else {
						session.rollback();
						return false;
					}

				} else {
					session.rollback();
					return false;
				}
			} else if (isReservalNode(nodetype)) {
				if (doNotify(loops, "REGISTER_LOOP", "local_reversal", body)) {
					session.insert(sql, bean);
					session.commit();
					return true;
				} else {
					session.rollback();
					return false;
				}
			}
			// No branch matched the node type. The mailbox is withdrawn, nothing is written, and
			// the call reports false.
			removeMailBox(bean.getLoopId());
			session.rollback();
			logger.warn("暂不支持该类型节点");
			return false;
		} catch (Exception e) {
			removeMailBox(bean.getLoopId());
			session.rollback();
			e.printStackTrace();
			return false;
		} finally {
			if (session != null)
				session.close();
		}
	}

	/**
	 * Sends the node's services and channels to the current kernel location as an ADD_SVMP admin
	 * message. ChannelSvc.getRequest packs the ChannelBean list into the CompositeData that
	 * MoreNodeNotify.notifyRouter delivers for the given loop. The outcome is not returned to the
	 * caller.
	 */
	public void notifyOtherLoop(LoopModel bean, List<ChannelBean> svcAndChnlByNodeid) {
		ChannelSvc channelSvc = new ChannelSvc();
		CompositeData svcList = channelSvc.getRequest(svcAndChnlByNodeid);
		MoreNodeNotify moreNodeNotify = new MoreNodeNotify();
		Properties headers = new Properties();
		headers.setProperty("MXSD_MSG_TYPE", "ADMIN_MESSAGE");
		headers.setProperty("MXSD_ADMIN_SUB_TYPE", "ADD_SVMP");
		headers.setProperty("MXSD_DISTINCT_TO", GlobalParam.getInstance().getCurKernelLoc());
		moreNodeNotify.notifyRouter(bean, svcList, headers);
	}

	/**
	 * Uses the same headers and payload as notifyOtherLoop; the only difference is that delivery
	 * goes through MoreNodeNotify.notifyRouter1.
	 */
	public void notifyOtherLoop1(LoopModel bean, List<ChannelBean> svcAndChnlByNodeid) {
		ChannelSvc channelSvc = new ChannelSvc();
		CompositeData svcList = channelSvc.getRequest(svcAndChnlByNodeid);
		MoreNodeNotify moreNodeNotify = new MoreNodeNotify();
		Properties headers = new Properties();
		headers.setProperty("MXSD_MSG_TYPE", "ADMIN_MESSAGE");
		headers.setProperty("MXSD_ADMIN_SUB_TYPE", "ADD_SVMP");
		headers.setProperty("MXSD_DISTINCT_TO", GlobalParam.getInstance().getCurKernelLoc());
		moreNodeNotify.notifyRouter1(bean, svcList, headers);
	}

	public ServiceAddress createMailBox(LoopModel bean, String svName, String inQName, String outQName, boolean LocationDepend) {
		ServiceAddress address = new ServiceAddress();
		address.setServiceName(svName);
		if (inQName != null && inQName.trim().length() > 0) {// 有该服务
			IAddress in_in = new Address("com.dc.messageclient.jndi.MessageServerInitialContextFactory", "tcp://" + bean.getLoopIp() + ":4141", "ConnectionFactory", inQName, svName, "NON_PERSISTENT", "20");
			in_in.setLocationDepend(LocationDepend);
			address.addInAddress(in_in);
		}
		if (outQName != null && outQName.trim().length() > 0) {
			IAddress out_in = new Address("com.dc.messageclient.jndi.MessageServerInitialContextFactory", "tcp://" + bean.getLoopIp() + ":4141", "ConnectionFactory", outQName, svName, "NON_PERSISTENT", "20");
			address.setOutAddress(out_in);
		}
		return address;
	}

	/**
	 * Builds the store-forward client address on the loop host: inbox storeforward.out, outbox
	 * storeforward.in, with a location-dependent inbox. addLoop pushes it to the out container on
	 * add and deleteLoop pushes it on delete, so the add and delete messages describe the same
	 * address.
	 */
	public ServiceAddress createStoreForwardMailBox(LoopModel bean) {
		return createMailBox(bean, "storeforward", "storeforward.out", "storeforward.in", true);
	}

	/**
	 * Builds the reversal client address the same way as createStoreForwardMailBox, using the
	 * ReversalService queues.
	 */
	public ServiceAddress createReversalMailBox(LoopModel bean) {
		return createMailBox(bean, "ReversalService", "ReversalService.out", "ReversalService.in", true);
	}

	/**
	 * Each node-type predicate compares with equalsIgnoreCase against a GlobalNodeModel constant,
	 * so case differences in nodetype still match, and a null nodetype returns false instead of
	 * throwing.
	 */
	private boolean isFlowCtrNode(String nodeType) {
		return GlobalNodeModel.NODE_FLOWCTR.equalsIgnoreCase(nodeType);
	}

	private boolean isMonitorCtrNode(String nodeType) {
		return GlobalNodeModel.NODE_MONTIORCTR.equalsIgnoreCase(nodeType);
	}

	private boolean isJournalNode(String nodeType) {
		return GlobalNodeModel.NODE_JOURNAL.equalsIgnoreCase(nodeType);
	}

	private boolean isStoreForwardNode(String nodeType) {
		return GlobalNodeModel.NODE_STOREFORWARD.equalsIgnoreCase(nodeType);
	}

	private boolean isCenterNode(String nodeType) {
		return GlobalNodeModel.NODE_CENTER.equalsIgnoreCase(nodeType);
	}

	private boolean isReservalNode(String nodeType) {
		return GlobalNodeModel.NODE_RESERVAL.equalsIgnoreCase(nodeType);
	}

	/**
	 * Adds a loop together with per-loop cluster policies. For centre loops it does what addLoop
	 * does, and before deciding it also pushes the node's services to the kernel and the node's
	 * container log settings to local_in and local_out. For any other nodetype it only sends
	 * REGISTER_LOOP to local_flowc or local_flowc1, ignores the reply, and stores the loop with
	 * its policies either way.
	 */
	public boolean addLoopOnlyCenterNode(LoopModel bean, LoopControlPolicy loopbean, String nodetype) {
		String sqlLoop = "addLoop";
		String sqlLoopPolicy = "addClusterPolicy";
		SqlSession session = null;
		try {
			// Read before the session is opened. An empty list means there is nothing to announce
			// through notifyOtherLoop.
			List<ChannelBean> svcAndChnlByNodeid = getSvcAndChnlByNodeid(bean.getNodeId());
			session = DAOFactory.getInstance().getSqlSession();
			addMailBox(bean);
			String body = createMessage(bean);

			List<String> loops = new ArrayList<String>();
			loops.add(bean.getLoopId());

			if (nodetype.equals(GlobalNodeModel.NODE_CENTER)) {
				boolean in = false;
				boolean out = false;
				boolean router = false;
				if (doNotify(loops, "REGISTER_LOOP", GlobalParam.getInstance().getCurInLoc(), body)) {
					in = true;
				}
				if (doNotify(loops, "REGISTER_LOOP", GlobalParam.getInstance().getCurOutLoc(), body)) {
					out = true;
				}
				if (doNotify(loops, "REGISTER_LOOP", GlobalParam.getInstance().getCurKernelLoc(), body)) {
					router = true;
				}
				// The service routes are announced before the loop is stored, and they are not
				// withdrawn if the later checks fail.
				if (svcAndChnlByNodeid.size() > 0) {
					notifyOtherLoop(bean, svcAndChnlByNodeid);
				}

				// format(clogdata) builds one packed body, and it is sent to local_in and then
				// local_out, each with a 20000 ms wait. ret is reassigned before the test, so only
				// the local_out reply is checked; a FAILED or null reply clears in, which blocks
				// the insert.
				ContainerLogConfigDBUtil contest = new ContainerLogConfigDBUtil();
				List<ContainerLogConfigBean> clogdata = contest.getAll(bean.getNodeId());
				if (clogdata.size() > 0) {
					MoreNodeNotify modedonodity = new MoreNodeNotify();
					Properties headers = crateProp("local_in", bean.getNodeId());
					byte[] Body = format(clogdata);
					byte[] ret = modedonodity.notify(bean, Body, headers, 20000L);
					headers = crateProp("local_out", bean.getNodeId());
					ret = modedonodity.notify(bean, Body, headers, 20000L);
					if (Arrays.equals(ret, ICompInvoker.FAILED) || null == ret) {
						in = false;
					}
				}

				if (in && out && router) {
					session.insert(sqlLoop, bean);
					// Each row of the cluster policy named default is copied for the new loop. The
					// periods, timeout and retry counts are kept, while auto-isolation, the global
					// flag and the detector are switched off. Example: a default row with
					// detectorPeriod 30 yields a loop policy with detectorPeriod 30 and
					// openDetector false.
					List<LoopControlPolicy> loopPlicyBean = new ClusterSvc().qureyPolicy("default");
					for (LoopControlPolicy lp : loopPlicyBean) {
						LoopControlPolicy lpbean = new LoopControlPolicy();
						lpbean.setAutoIsolate(false);
						lpbean.setCalculatorPeriod(lp.getCalculatorPeriod());
						lpbean.setDetectorPeriod(lp.getDetectorPeriod());
						lpbean.setDetectorTimeOut(lp.getDetectorTimeOut());
						lpbean.setGlobal(false);
						lpbean.setIsolateRetryTimes(lp.getIsolateRetryTimes());
						lpbean.setLoopid(bean.getLoopId());
						lpbean.setOpenDetector(false);
						lpbean.setRecoveryRetryTimes(lp.getRecoveryRetryTimes());
						session.insert(sqlLoopPolicy, lpbean);
					}
					// After the commit, the three locations get RELOAD_LOOP with an empty body.
					// Their replies are ignored because the loop is already stored.
					session.commit();
					clusterContrMng.addLoop(bean.getLoopId());
					doNotify(loops, "RELOAD_LOOP", GlobalParam.getInstance().getCurInLoc(), "");
					doNotify(loops, "RELOAD_LOOP", GlobalParam.getInstance().getCurOutLoc(), "");
					doNotify(loops, "RELOAD_LOOP", GlobalParam.getInstance().getCurKernelLoc(), "");
					return true;
				}
				removeMailBox(bean.getLoopId());
				session.rollback();
				return false;
			}
			// Non-centre path: the REGISTER_LOOP reply is ignored and the row is stored either
			// way. A failed admin queue check in addMailBox still aborts through the catch.
			if (bean.getType().equals("master")) {
				doNotify(loops, "REGISTER_LOOP", "local_flowc", body);
			} else {
				doNotify(loops, "REGISTER_LOOP", "local_flowc1", body);
			}
			session.insert(sqlLoop, bean);
			List<LoopControlPolicy> loopPlicyBean = new ClusterSvc().qureyPolicy("default");
			for (LoopControlPolicy lp : loopPlicyBean) {
				LoopControlPolicy lpbean = new LoopControlPolicy();
				lpbean.setAutoIsolate(false);
				lpbean.setCalculatorPeriod(lp.getCalculatorPeriod());
				lpbean.setDetectorPeriod(lp.getDetectorPeriod());
				lpbean.setDetectorTimeOut(lp.getDetectorTimeOut());
				lpbean.setGlobal(false);
				lpbean.setIsolateRetryTimes(lp.getIsolateRetryTimes());
				lpbean.setLoopid(bean.getLoopId());
				lpbean.setOpenDetector(false);
				lpbean.setRecoveryRetryTimes(lp.getRecoveryRetryTimes());
				session.insert(sqlLoopPolicy, lpbean);
			}
			session.commit();
			return true;

		} catch (Exception e) {
			removeMailBox(bean.getLoopId());
			session.rollback();
			e.printStackTrace();
			return false;
		} finally {
			if (session != null)
				session.close();
		}

	}

	/**
	 * Returns the inbound address string of each hub route row from getServiceAndChannelAddress.
	 * On failure it returns whatever was collected before the error.
	 */
	@SuppressWarnings("unchecked")
	public List<String> selectServiceAndChannelAddressByNodeId(String nodeId) {
		String sql = "getServiceAndChannelAddress";
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("nodeid", nodeId);
		List<String> list = new ArrayList<String>();
		SqlSession session = null;
		try {
			session = DAOFactory.getInstance().getSqlSession();
			List<HubRouterBean> beans = session.selectList(sql, param);
			for (HubRouterBean p : beans) {
				list.add(p.getInAddressStr());
			}
		} catch (Exception e) {
			e.printStackTrace();
			return list;
		} finally {
			if (session != null)
				session.close();
		}
		return list;
	}

	/**
	 * Deletes a loop; an unknown id returns true. All database deletes share one session, and they
	 * are committed only after the containers for the node type accept UNREGISTER_LOOP. Any
	 * failure throws into the catch, which rolls everything back, so the row and its dependants
	 * stay in place. The mailbox is removed only after success, so the loop can still be addressed
	 * on a retry.
	 */
	public boolean deleteLoop(String loopid, String nodetype) {
		LoopModel bean = getLoopsInfoByID(loopid);
		ClusterSvc svc = new ClusterSvc();
		GlobalNodeSvc nodeSvc = new GlobalNodeSvc();
		// Both lists are read before the session opens and before the null check. The MCO loops
		// are used when a monitor node is removed, and the centre loop ids receive the
		// store-forward client update.
		List<GlobalNodeModel> mconodes = getMCONodeInfo();
		List<String> allCenterLoopId = nodeSvc.getAllCenterLoopId();
		if (bean == null) {
			return true;
		}
		String serviceName = bean.getLoopId();
		String sql = "deleteLoop";
		String sqlForCenter = "deleteLoopcontrolpolicy";
		String sqlForStore = "deleteStoreForwardAddress";
		SqlSession session = null;
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("loopid", serviceName);
		try {
			session = DAOFactory.getInstance().getSqlSession();
			// Dependent rows are removed before the loop row. For "1", the loop's control policies
			// are deleted, after closing monitoring when the loop's moi is "1". For "7", its
			// store-forward addresses are deleted. For a monitor node, monitoring is closed on
			// every loop of the MCO nodes. closeMonitor receives this same session.
			if ("1".equals(nodetype)) {
				String sqlLoop = "getLoop";
				Map<String, Object> paramLoop = new HashMap<String, Object>();
				paramLoop.put("loopid", loopid);
				LoopModel centernode = session.selectOne(sqlLoop, paramLoop);
				if ("1".equals(centernode.getMoi())) { // 判断删除的loopid是否是主监控的loopid,如果是,先关闭监控
					svc.closeMonitor(loopid, session);
				}
				session.delete(sqlForCenter, param);
			} else if ("7".equals(nodetype)) {
				session.delete(sqlForStore, param);
			} else if (GlobalNodeModel.NODE_MONTIORCTR.equals(nodetype)) {
				if (mconodes != null) {
					for (GlobalNodeModel node : mconodes) {
						for (LoopModel lm : node.getLoops()) {
							svc.closeMonitor(lm.getLoopId(), session);
						}
					}
				}

			}
			session.delete(sql, param);
			List<String> loops = new ArrayList<String>();
			loops.add(bean.getLoopId());
			// A centre loop needs the in, out and kernel locations all to accept UNREGISTER_LOOP,
			// and each is asked even after a failure. On success the commit comes first, then the
			// cluster manager update, then the DEL_SVMP route removal through deleteOtherLoop, and
			// finally the mailbox.
			if (nodetype.equals(GlobalNodeModel.NODE_CENTER)) {
				// 容错处理
				boolean in = false;
				boolean out = false;
				boolean router = false;
				if (doNotify(loops, "UNREGISTER_LOOP", GlobalParam.getInstance().getCurInLoc(), "")) {
					in = true;
				}
				if (doNotify(loops, "UNREGISTER_LOOP", GlobalParam.getInstance().getCurOutLoc(), "")) {
					out = true;
				}
				if (doNotify(loops, "UNREGISTER_LOOP", GlobalParam.getInstance().getCurKernelLoc(), "")) {
					router = true;
				}
				if (in && out && router) {
					session.commit();
					clusterContrMng.deleteLoop(bean.getLoopId());
					List<ChannelBean> svcAndChnlByNodeid = getSvcAndChnlByNodeid(bean.getNodeId());
					if (svcAndChnlByNodeid.size() > 0) {
						deleteOtherLoop(bean, svcAndChnlByNodeid);
					}
					removeMailBox(serviceName);
					return true;
				}
				session.rollback();
				throw new Exception("删除路 " + serviceName + "失败!");
			} else if (isFlowCtrNode(nodetype)) {
				boolean succeed = false;
				if (bean.getType().equals("master")) {
					succeed = doNotify(loops, "UNREGISTER_LOOP", "local_flowc", "");
				} else {
					succeed = doNotify(loops, "UNREGISTER_LOOP", "local_flowc1", "");
				}

				if (succeed) {
					removeMailBox(serviceName);
					session.commit();
					return true;
				} else {
					throw new Exception("注销失败");
				}
			} else if (isMonitorCtrNode(nodetype)) {
				if (doNotify(loops, "UNREGISTER_LOOP", "local_monitorApp", "")) {
					removeMailBox(serviceName);
					session.commit();
					return true;
				} else {
					throw new Exception("注销失败");
				}
			} else if (isJournalNode(nodetype)) {
				if (doNotify(loops, "UNREGISTER_LOOP", "journalSrv", "")) {
					removeMailBox(serviceName);
					session.commit();
					return true;
				} else {
					throw new Exception("注销失败");
				}
			} else if (isStoreForward(nodetype)) {
				String deladdresssql = "deleteStoreForwardAddress";
				session.delete(deladdresssql, param);
				if (doNotify(loops, "UNREGISTER_LOOP", "storeForward", "")) {
					ServiceAddress address = createStoreForwardMailBox(bean);
					String jsonStf = createServiceAddressModel(address);
					modify_mxsd_client(jsonStf, GlobalParam.getInstance().getCurOutLoc(), allCenterLoopId, "del");
					removeMailBox(serviceName);
					session.commit();
					return true;
				} else {
					throw new Exception("注销失败");
				}
			} else if (isReservalNode(nodetype)) {
				if (doNotify(loops, "UNREGISTER_LOOP", "local_reversal", "")) {
					removeMailBox(serviceName);
					session.commit();
					return true;
				} else {
					throw new Exception("注销失败");
				}
			}
			// A node type with no branch here rolls back the deletes and returns false.
			session.rollback();
			return false;
		} catch (Throwable e) {
			session.rollback();
			e.printStackTrace();
			return false;
		} finally {
			if (session != null)
				session.close();
		}
	}

	/**
	 * Mirror of notifyOtherLoop with sub-type DEL_SVMP, sent through notifyDelRouter. It is used
	 * after a centre loop has been removed and committed.
	 */
	private void deleteOtherLoop(LoopModel bean, List<ChannelBean> svcAndChnlByNodeid) {
		ChannelSvc channelSvc = new ChannelSvc();
		CompositeData svcList = channelSvc.getRequest(svcAndChnlByNodeid);
		MoreNodeNotify moreNodeNotify = new MoreNodeNotify();
		Properties headers = new Properties();
		headers.setProperty("MXSD_MSG_TYPE", "ADMIN_MESSAGE");
		headers.setProperty("MXSD_ADMIN_SUB_TYPE", "DEL_SVMP");
		headers.setProperty("MXSD_DISTINCT_TO", GlobalParam.getInstance().getCurKernelLoc());
		moreNodeNotify.notifyDelRouter(bean, svcList, headers);
	}

	/**
	 * Removes the service that addMailBox registered under the loop id from the shared
	 * ClientConfig. If ClientConfig.getInstance fails, the error is printed and nothing is
	 * removed.
	 */
	private void removeMailBox(String serviceName) {
		ClientConfig config = null;
		try {
			config = (ClientConfig) ClientConfig.getInstance();
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (config != null)
			config.removeService(serviceName);
	}

	/**
	 * List form of removeMailBox: removes each loop's service by loop id from one ClientConfig
	 * instance.
	 */
	private void removeMailBox(List<LoopModel> loops) {
		ClientConfig config = null;
		try {
			config = (ClientConfig) ClientConfig.getInstance();
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (config != null)
			for (LoopModel loop : loops) {
				config.removeService(loop.getLoopId());
			}
	}

	/**
	 * Performs the same test as isStoreForwardNode; deleteLoop uses this one.
	 */
	private boolean isStoreForward(String nodetype) {
		return GlobalNodeModel.NODE_STOREFORWARD.equalsIgnoreCase(nodetype);
	}

	/**
	 * Builds the admin header from command and location. Example: command REGISTER_LOOP with
	 * location storeForward gives MXSD_ADMIN_SUB_TYPE=REGISTER_LOOP, MXSD_MSG_TYPE=ADMIN_MESSAGE
	 * and MXSD_DISTINCT_TO=storeForward.
	 */
	private boolean doNotify(List<String> loops, String command, String location, String body) {
		Properties header = new Properties();
		header.setProperty("MXSD_ADMIN_SUB_TYPE", command);
		header.setProperty("MXSD_MSG_TYPE", "ADMIN_MESSAGE");
		header.setProperty("MXSD_DISTINCT_TO", location);

		return doNotify(loops, body, header);
	}

	/**
	 * Sends body as UTF-8 bytes to every loop in loops through ClusterNotifyClient, waiting up to
	 * 20000 ms. Any exception inside the send is turned into ICompInvoker.FAILED, so a send error
	 * reports false instead of throwing. Success is decided only by ESBNotifyHelper.isSuccess on
	 * the reply; the location is read back from the header only for logging.
	 */
	private boolean doNotify(List<String> loops, String body, Properties header) {
		String location = header.getProperty("MXSD_DISTINCT_TO");

		byte[] result = null;
		try {
			result = ClusterNotifyClient.instance().send(loops, body.getBytes("UTF-8"), header, 20000L);
		} catch (Exception e) {
			e.printStackTrace();
			result = ICompInvoker.FAILED;
		}

		if (ESBNotifyHelper.isSuccess(result)) {
			logger.debug(location + " 通知成功");
			return true;
		} else {
			logger.debug(location + " 通知失败");
		}
		return false;
	}

	/**
	 * Collects every loop of the nodes returned by getFlowNode into one flat list. Returns an
	 * empty list if the query fails.
	 */
	@SuppressWarnings("unchecked")
	public List<LoopModel> getFlowsName() {
		String sql = "getFlowNode";
		Map<String, Object> param = new HashMap<String, Object>();
		List<GlobalNodeModel> list = new ArrayList<GlobalNodeModel>();
		List<LoopModel> returnList = new ArrayList<LoopModel>();
		SqlSession session = null;
		try {
			session = DAOFactory.getInstance().getSqlSession();
			list = session.selectList(sql, param);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (session != null)
				session.close();
		}
		for (GlobalNodeModel model : list) {
			for (LoopModel loop : model.getLoops()) {
				returnList.add(loop);
			}

		}
		return returnList;
	}

	/**
	 * Flattens loops the same way as getFlowsName, but for the nodes from getReversalNode.
	 */
	@SuppressWarnings("unchecked")
	public List<LoopModel> getReversalsName() {
		String sql = "getReversalNode";
		Map<String, Object> param = new HashMap<String, Object>();
		List<GlobalNodeModel> list = new ArrayList<GlobalNodeModel>();
		List<LoopModel> returnList = new ArrayList<LoopModel>();
		SqlSession session = null;
		try {
			session = DAOFactory.getInstance().getSqlSession();
			list = session.selectList(sql, param);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (session != null)
				session.close();
		}
		for (GlobalNodeModel model : list) {
			for (LoopModel loop : model.getLoops()) {
				returnList.add(loop);
			}

		}
		return returnList;
	}

	/**
	 * Turns the name/value rows of getflowconf for a flow loop into Properties. Any failure
	 * returns null rather than an empty set. This includes a row with a null name or value, which
	 * Properties rejects with a NullPointerException.
	 */
	@SuppressWarnings("unchecked")
	public Properties getPropByFLowLoopName(String flowLoopName) {
		String sql = "getflowconf";
		SqlSession session = null;
		try {
			session = DAOFactory.getInstance().getSqlSession();
			Map<String, Object> param = new HashMap<String, Object>();
			param.put("flowLoopName", flowLoopName);
			List<Param> list = session.selectList(sql, param);
			Properties pro = new Properties();
			for (Param p : list) {
				pro.setProperty(p.getName(), p.getValue());
			}
			return pro;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (session != null)
				session.close();
		}
		return null;

	}

	/**
	 * Creates a node together with its default configuration, chosen by type. Type "1" copies
	 * centre defaults, adds three default flow dimensions and imports the default protocol,
	 * adapter-flow and channel resources. Type "2" copies journal defaults and sends settings to
	 * the in and out containers. Types "3", "7" and "6" copy their own defaults. The node row is
	 * inserted last, and every insert on this session commits together.
	 */
	public boolean addGlobalNode(GlobalNodeModel bean) {
		String sql = "addGlobalNode";
		SqlSession session = DAOFactory.getInstance().getSqlSession();
		try {
			String copy = "addNodeDefaultConfigForCenter";
			String copyJournal = "addNodeDefaultConfigForJournal";
			String copyJournalCtrl = "addJournalCtrl";
			String copyFlow = "addNodeDefaultConfigForFlow";
			String copyFlowDimension = "addDefaultDimensionForFlow";
			String copyReversal = "addNodeDefaultConfigForReversal";
			String copyStoreForward = "addNodeDefaultConfigForStoreForward";
			Map<String, Object> param = new HashMap<String, Object>();
			param.put("nodeId", bean.getNodeId());
			if ("1".equals(bean.getType())) {
				session.insert(copy, param);

				Map<String, Object> param1 = new HashMap<String, Object>();
				Map<String, Object> param2 = new HashMap<String, Object>();
				Map<String, Object> param3 = new HashMap<String, Object>();

				// Dimensions are ranked by PRIORITY: realChannel is 1, immuneChannelid is 2 and
				// immuneServiceid is 3, all of type default and enabled for this node.
				param1.put("DIMENSION", "realChannel");
				param1.put("PRIORITY", "1");
				param1.put("TYPE", "default");
				param1.put("USED", "true");
				param1.put("NODEID", bean.getNodeId());

				param2.put("DIMENSION", "immuneChannelid");
				param2.put("PRIORITY", "2");
				param2.put("TYPE", "default");
				param2.put("USED", "true");
				param2.put("NODEID", bean.getNodeId());

				param3.put("DIMENSION", "immuneServiceid");
				param3.put("PRIORITY", "3");
				param3.put("TYPE", "default");
				param3.put("USED", "true");
				param3.put("NODEID", bean.getNodeId());

				session.insert(copyFlowDimension, param1);
				session.insert(copyFlowDimension, param2);
				session.insert(copyFlowDimension, param3);

				// Runs before the commit below. It catches and prints its own exceptions, so a
				// failed resource import does not stop the node from being created.
				initAppInvokeServiceConfig(bean.getNodeId());

			} else if ("2".equals(bean.getType())) {
				session.insert(copyJournal, param);
				session.insert(copyJournalCtrl, param);
				// 默认添加全容器记录，并通知
				Properties prop = new Properties();
				prop.setProperty("FlowType", "1");
				prop.setProperty("ChannelId", "all");
				prop.setProperty("ServiceId", "all");
				prop.setProperty("FlowLevel", "2");
				prop.setProperty("FlowLocation", "3");
				// The journal settings go to the in and out containers before the commit. A
				// refusal is only printed, so the node is still created, and a later rollback does
				// not withdraw what was sent.
				String lcationIn = GlobalParam.getInstance().getCurInLoc();
				String lcationOut = GlobalParam.getInstance().getCurOutLoc();
				byte[] res = notify(prop, lcationIn);
				if (!ESBNotifyHelper.isSuccess(res)) {
					System.out.println("通知in容器失败");
				}
				res = notify(prop, lcationOut);
				if (!ESBNotifyHelper.isSuccess(res)) {
					System.out.println("通知out容器失败");
				}

			} else if ("3".equals(bean.getType())) {
				session.insert(copyFlow, param);

			} else if ("7".equals(bean.getType())) {
				session.insert(copyStoreForward, param);
			} else if ("6".equals(bean.getType())) {
				session.insert(copyReversal, param);
			}
			// getOtherServices below runs after the commit. An exception there reaches the catch
			// and returns false, although the node is already stored.
			session.insert(sql, bean);
			session.commit();
			if (bean.getType().equals(GlobalNodeModel.NODE_CENTER)) { // 获取中心下的其他容器服务
				getOtherServices(bean);
			}
			return true;
		} catch (Exception e) {
			session.rollback();
			e.printStackTrace();
			return false;
		} finally {
			if (session != null)
				session.close();
		}
	}

	/**
	 * Sends the journal setting Properties to one container through the ManagerFactory manager,
	 * with sub-type UPDJOURNALCONFIGCOMMAND. TokenTools.unpackProps turns the Properties into the
	 * UTF-8 payload. An IOException is printed and null is returned.
	 */
	private byte[] notify(Properties body, String location) {
		IManageComponent manager = ManagerFactory.getManager();
		byte[] ret = null;
		Properties header = new Properties();
		header.setProperty("MXSD_ADMIN_SUB_TYPE", "UPDJOURNALCONFIGCOMMAND");
		header.setProperty("MXSD_MSG_TYPE", "ADMIN_MESSAGE");
		header.setProperty("MXSD_DISTINCT_TO", location);
		try {
			ret = manager.process(TokenTools.unpackProps(body, "UTF-8"), header);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * Handles each centre node other than the new one. If that node has services and channels,
	 * they are packed and passed to MoreHubServiceRegist.addloopService, with that node's loops as
	 * hosts and a HubRouterBean naming the new node.
	 */
	private void getOtherServices(GlobalNodeModel bean) {
		List<GlobalNodeModel> allNodeInfo = getAllCenterNodeInfo();
		for (GlobalNodeModel globalNodeModel : allNodeInfo) {
			if (!bean.getNodeId().equalsIgnoreCase(globalNodeModel.getNodeId())) {
				ChannelSvc channelSvc = new ChannelSvc();
				MoreHubServiceRegist moreHubServiceRegist = new MoreHubServiceRegist();
				HubRouterBean hubBean = new HubRouterBean();
				List<ChannelBean> svc = getSvcAndChnlByNodeid(globalNodeModel.getNodeId());
				// A node without services and channels has no routes to register (as addLoopOnlyCenterNode has it).
				if (svc.isEmpty())
					continue;
				CompositeData svcList = channelSvc.getRequest(svc);
				List<LoopModel> host = getCurrentLoopsInfo(globalNodeModel.getNodeId());
				hubBean.setNodeName(bean.getNodeId());
				moreHubServiceRegist.addloopService(host, svcList, hubBean);
			}
		}

	}

	/**
	 * Deletes a node and everything under it. Each loop is first deleted through deleteLoop, which
	 * commits or rolls back on its own; its result is ignored, and deleteLoopByNodeID later
	 * removes any loop rows left behind. One session then removes the type-specific rows, files
	 * and caches, followed by the loops, the node row and the configuration rows, with a single
	 * commit. Loop deletions already committed are not undone by the final rollback.
	 */
	@SuppressWarnings("unchecked")
	public boolean deleteGlobalNodeByID(String nodeid) {
		GlobalNodeModel node = getNodeInfoByID(nodeid);
		List<String> loops = new ArrayList<String>();
		for (LoopModel loop : node.getLoops()) {
			loops.add(loop.getLoopId());
		}
		String del_loop = "deleteLoopByNodeID";
		String del_node = "deleteGlobalNodByNodeID";
		String del_confgs_node = "deleteConfigrationsNode";
		Map<String, String> map = new HashMap<String, String>();
		map.put("nodeid", nodeid);
		SqlSession session = DAOFactory.getInstance().getSqlSession();
		// Flow loops are read before the session work starts. Only the flow branch uses them, for
		// the REST host and the node id header.
		List<LoopModel> allFlow = getFlowsName();
		try {
			List<String> list = new ArrayList<String>();
			list = getCurrentLoopsName(nodeid);
			if (list.size() > 0) {
				// Passes the node's own type, so each loop unregisters from the containers that
				// match the node kind.
				for (String st : list) {
					deleteLoop(st, node.getType());
				}
			}

			// For centre nodes the rows are deleted one statement at a time. Every statement gets
			// the same nodeid map except deleteProjectsLog, which takes a ProjectsLogBean, and
			// delesb_hubrouter, which takes a HubRouterBean.
			if (isCenterNode(node.getType())) {
				String esb2_fault_prov = "esb2_fault_prov";
				String servicesystem = "servicesystem";
				String servicesystemattr = "servicesystemattr";
				String servicesystemmap = "servicesystemmap";
				String proxyservices = "proxyservices";
				String serviceinfo = "serviceinfo";
				String services = "services";
				String bussservices = "bussservices";
				String bindmap = "bindmap";
				String deployments = "deployments";
				String esb_adapter_template_svcparam = "esb_adapter_template_svcparam";
				String esb_adapter_template = "esb_adapter_template";
				String dataadapter_param = "dataadapter_param";
				String dataadapter = "dataadapter";
				String esb_idendify_rules = "esb_idendify_rules";
				String protocolbind = "protocolbind";
				String baseservices = "baseservices";
				String clientlocation = "clientlocation";
				String esb_runtime_file = "esb_runtime_file";
				String esb_runtime_file_content = "esb_runtime_file_content";
				String esb_runtime_service = "esb_runtime_service";
				String metadata_manager = "metadata_manager";
				String node_attribute = "node_attribute";
				String metadata_node = "metadata_node";
				String metadata_type = "metadata_type";
				String esb2_flow_ctrl_dimension = "esb2_flow_ctrl_dimension";
				String deletemultilocalflowctrl = "deletemultilocalflowctrl";
				String esb_projectslogs = "deleteProjectsLog";
				String esb_publicResource = "deleteLibResource";
				String esb_dbresource = "deleteByName";
				String esb_project = "deleteProjectByNameAndNodeId";
				String esb_exception = "deleteExceptionMng";
				String sqlErrorCode = "deleteErrorCode";
				String deletemultitokenassign = "deletemultitokenassign";
				session.delete(deletemultitokenassign, map);

				session.delete(esb2_fault_prov, map);
				session.delete(servicesystem, map);
				session.delete(servicesystemattr, map);
				session.delete(servicesystemmap, map);
				session.delete(proxyservices, map);
				session.delete(serviceinfo, map);
				session.delete(services, map);
				session.delete(bussservices, map);
				session.delete(bindmap, map);
				session.delete(deployments, map);
				session.delete(esb_adapter_template_svcparam, map);
				session.delete(esb_adapter_template, map);
				session.delete(dataadapter_param, map);
				session.delete(dataadapter, map);
				session.delete(esb_idendify_rules, map);
				session.delete(protocolbind, map);
				session.delete(baseservices, map);
				session.delete(clientlocation, map);
				session.delete(esb_runtime_file, map);
				session.delete(esb_runtime_file_content, map);
				session.delete(esb_runtime_service, map);
				session.delete(node_attribute, map);

				session.delete(metadata_node, map);
				session.delete(metadata_type, map);

				session.delete(metadata_manager, map);

				session.delete(esb2_flow_ctrl_dimension, map);
				session.delete(deletemultilocalflowctrl, map);
				session.delete(esb_exception, map);
				session.delete(sqlErrorCode, map);
				ProjectsLogBean p = new ProjectsLogBean();
				p.setNodeid(nodeid);
				session.delete(esb_projectslogs, p);
				session.delete(esb_publicResource, map);
				session.delete(esb_dbresource, map);
				session.delete(esb_project, map);

				HubRouterBean hubBean = new HubRouterBean();
				hubBean.setNodeName(nodeid);
				String delsql = "delesb_hubrouter";
				session.delete(delsql, hubBean);
				/**
				 * 删除系统状态检查回退过程中的导入包
				 */
				File f = new File(IDEResourceDeployFactory.BACKLOG);
				// Each subfolder of the backlog folder is removed when it holds a .zip whose name
				// before the first '-' equals this node id. For example, N01-pkg.zip matches node
				// N01.
				if (f.exists()) {
					for (File oldfile : f.listFiles()) {
						for (File zipFile : oldfile.listFiles()) {
							if (zipFile.getName().endsWith(".zip")
									&& nodeid.equals(zipFile.getName().substring(0, zipFile.getName().indexOf("-")))) {
								oldfile.delete();
							}
						}

					}
				}
				/**
				 * 删除该节点下对应的备份信息
				 */
				File hisbackup = new File(BackupUtil.HIS_BACKUP + node.getNodeId());
				// History and current backups are cleared from the folders formed by appending the
				// node id to each backup root.
				FileUtil.deleteAll(hisbackup);
				File currentbackup = new File(BackupUtil.CURRENT_BACKUP + node.getNodeId());
				FileUtil.deleteAll(currentbackup);

				// 删除发布无效的服务或服务接口缓存
				new ServiceInterfaceResource().deleteServiceInterface(node.getNodeId());

				// 删除服务目录缓存
				new ServiceCastResource().deleteServiceCast(node.getNodeId());

			} else if (isFlowCtrNode(node.getType())) {
				// The flow REST service is called on the first flow loop's host, with the port
				// read from flow.rest.port. The second flow node id is tried only when the cause
				// is ConnectException and exactly two flow loops exist, and that retry goes to the
				// second flow loop's host.
				if (!allFlow.isEmpty()) {
					String loopIp = allFlow.get(0).getLoopIp();
					String port = ESBConfig.getConfig().getProperty("flow.rest.port");
					String prefixUrl = "http://" + loopIp + ":" + port + "/";
					// One JAX-RS client with multipart support is built for the first flow host,
					// and target is reused later for flowdim/clear.
					WebTarget target = ClientBuilder.newClient().register(MultiPartFeature.class).target(prefixUrl);
					try {
						target.path("flowtoken/clear").request(MediaType.TEXT_PLAIN_TYPE)
								.header("nodeId", allFlow.get(0).getNodeId()).delete(String.class);
					} catch (Exception e) {
						e.printStackTrace();
						// A failure of the first host's call is caught here. A failure of the
						// retry is not caught locally; it reaches the outer catch and rolls back
						// the whole node deletion.
						if (e.getCause() instanceof ConnectException && allFlow.size() == 2) {
							ClientBuilder.newClient().register(MultiPartFeature.class).target("http://" + allFlow.get(1).getLoopIp() + ":" + port + "/")
									.path("flowtoken/clear").request(MediaType.TEXT_PLAIN_TYPE)
									.header("nodeId", allFlow.get(1).getNodeId()).delete(String.class);
						}
					}
					// Between the two REST clears, notifyLocation_in is called with an empty list
					// and operation delete.
					MultiFlowCtrlMngBean flowctr = new MultiFlowCtrlMngBean();
					flowctr.notifyLocation_in(new ArrayList<>(), null, "delete");

					try {
						target.path("flowdim/clear").request(MediaType.TEXT_PLAIN_TYPE)
								.header("nodeId", allFlow.get(0).getNodeId()).delete(String.class);
					} catch (Exception e) {
						e.printStackTrace();
						if (e.getCause() instanceof ConnectException && allFlow.size() == 2) {
							ClientBuilder.newClient().register(MultiPartFeature.class).target("http://" + allFlow.get(1).getLoopIp() + ":" + port + "/")
									.path("flowdim/clear").request(MediaType.TEXT_PLAIN_TYPE)
									.header("nodeId", allFlow.get(1).getNodeId()).delete(String.class);
						}
					}
				}
				String esb2_log_log4jconfig = "esb2_log_log4jconfig";
				session.delete(esb2_log_log4jconfig, map);

			} else if (isJournalNode(node.getType())) {
				String esb2_log_log4jconfig = "esb2_log_log4jconfig";
				String esb2_trans_ctrl = "esb2_trans_ctrl";
				String journalclassiy_extend = "journalclassiy_extend";
				String journalclassiy_opt = "journalclassiy_opt";
				session.delete(esb2_log_log4jconfig, map);

				// TransUtil deletes journal classification and optional journal information,
				// passing empty beans. The results are only logged, so a failure there does not
				// stop the node deletion.
				TransUtil util = new TransUtil();

				// 删除流水信息分类
				ClassifyBean classifybean = new ClassifyBean();
				if ("true".equals(util.delJournalClassifyInfo(classifybean))) {
					logger.debug("流水信息分类删除成功!");
				} else {
					logger.debug("流水信息分类删除失败!");
				}
				// 删除可选流水信息
				TransQueryDataBean transQuerybean = new TransQueryDataBean();
				if ("true".equals(util.delJournalOptInfo(transQuerybean))) {
					logger.debug("可选流水信息删除成功!");
				} else {
					logger.debug("可选流水信息删除失败!");
				}

				session.delete(esb2_trans_ctrl, map);

			} else if (isReservalNode(node.getType())) {
				String esb2_log_log4jconfig = "esb2_log_log4jconfig";
				String reversalpolicy = "reversalpolicy";
				String reversalcode = "reversalcode";
				// Reversal nodes lose their log configuration, reversal codes and reversal
				// policies.
				session.delete(esb2_log_log4jconfig, map);
				session.delete(reversalcode, map);
				session.delete(reversalpolicy, map);
			} else if (isStoreForwardNode(node.getType())) {
				String esb2_log_log4jconfig = "esb2_log_log4jconfig";
				String topic = "topic";
				session.delete(esb2_log_log4jconfig, map);
				session.delete(topic, map);
			}
			// The final step is shared by every type: loops, node row and configuration rows are
			// deleted last, then a single commit. The catch rolls back without printing and
			// returns false.
			session.delete(del_loop, map);
			session.delete(del_node, map);
			session.delete(del_confgs_node, map);
			session.commit();
			return true;
		} catch (Exception e) {
			session.rollback();
			return false;
		} finally {
			if (session != null)
				session.close();
		}
	}

	/**
	 * The loop registration body is the Gson JSON of a PropertiesModel holding one pair. For loop
	 * L1 that pair is cluster.identify mapped to L1.
	 */
	private String createMessage(LoopModel bean) {
		PropertiesModel msgModel = new PropertiesModel();
		List<PropertiesModel.KeyValue> ls = new ArrayList<PropertiesModel.KeyValue>();
		PropertiesModel.KeyValue kv2 = new PropertiesModel.KeyValue();
		kv2.setKey("cluster.identify");
		kv2.setValue(bean.getLoopId());
		ls.add(kv2);
		msgModel.setKeyValue(ls);
		String body = new Gson().toJson(msgModel);
		return body;
	}

	private void addMailBox(LoopModel bean) throws Exception {
		ServiceAddress address = new ServiceAddress();
		IAddress inAdd = new Address("com.dc.messageclient.jndi.MessageServerInitialContextFactory", "tcp://" + bean.getLoopIp() + ":4141", "ConnectionFactory", "AdminService.in", bean.getLoopId(), "", "20");
		inAdd.setLocationDepend(false);
		IAddress outAdd = new Address("com.dc.messageclient.jndi.MessageServerInitialContextFactory", "tcp://" + bean.getLoopIp() + ":4141", "ConnectionFactory", "AdminService.out", bean.getLoopId(), "NON_PERSISTENT", "20");
		address.setServiceName(bean.getLoopId());
		address.addInAddress(inAdd);
		address.setOutAddress(outAdd);
		testConnect(inAdd);
		IClientConfig config = ClientConfig.getInstance();
		((ClientConfig) config).addService(address);
	}

	/**
	 * Opens a message client connection to the address's provider URL and throws when the queue
	 * does not exist there. On success the connection is stopped before returning.
	 */
	private void testConnect(IAddress inAdd) throws Exception {
		String url = inAdd.getProviderURL();
		Connection connection = null;
		connection = new ConnectionImpl(new URI(url));
		if (!connection.existsQueue(inAdd.getQueueName())) {
			throw new Exception("没有找到 queue" + inAdd.getQueueName());
		}
		connection.stop();
	}

	/**
	 * Updates only the loop row; no container is notified. Returns a Boolean, true or false, typed
	 * as Object.
	 */
	public Object updateLoop(LoopModel bean, String nodetype) {
		String sql = "updateLoop";
		SqlSession session = null;
		try {
			session = DAOFactory.getInstance().getSqlSession();
			session.update(sql, bean);
			session.commit();
			return true;
		} catch (Exception e) {
			session.rollback();
			e.printStackTrace();
			return false;
		} finally {
			if (session != null)
				session.close();
		}
	}

	/**
	 * Despite the Object return type, this yields a Boolean. It is true when getNodeByNodeId finds
	 * at least one row, and false when none match or the query fails.
	 */
	@SuppressWarnings("unchecked")
	public Object getNodeByNodeId(String nodeid) {
		String sql = "getNodeByNodeId";
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("nodeid", nodeid);
		List<GlobalNodeModel> list = new ArrayList<GlobalNodeModel>();
		SqlSession session = null;
		try {
			session = DAOFactory.getInstance().getSqlSession();
			list = session.selectList(sql, param);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (session != null)
				session.close();
		}
		return list.size() > 0;
	}

	/**
	 * Returns the rows of getNodeByNodeId as nodes. Returns an empty list on failure.
	 */
	@SuppressWarnings("unchecked")
	public List<GlobalNodeModel> getGlobalNodeModelByNodeId(String nodeid) {
		String sql = "getNodeByNodeId";
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("nodeid", nodeid);
		List<GlobalNodeModel> list = new ArrayList<GlobalNodeModel>();
		SqlSession session = null;
		try {
			session = DAOFactory.getInstance().getSqlSession();
			list = session.selectList(sql, param);
		} catch (Exception e) {
			e.printStackTrace();
			return list;
		} finally {
			if (session != null)
				session.close();
		}
		return list;
	}

	/**
	 * Stores a store-forward loop and its four addresses. The loop name arrives URL-encoded and is
	 * decoded as UTF-8 before the insert. Address types are fixed by position: inbox in is 1,
	 * inbox out 2, outbox in 3 and outbox out 4, each carrying the loop id. The admin mailbox is
	 * added before the commit, so an unreachable admin queue rolls back the loop and its
	 * addresses. Any failure returns false instead of throwing.
	 */
	@SuppressWarnings("unchecked")
	public boolean editStoreforwardLoop(boolean isNew, StoreForwardRestModel sfrm) throws Exception {
		String sqlLoop = "addLoop";
		String sqlstf = "addStoreforwardLoopAddress";
		if (!isNew) {
			sqlLoop = "addLoop";
			sqlstf = "addStoreforwardLoopAddress";
		}
		SqlSession session = null;
		try {
			session = DAOFactory.getInstance().getSqlSession();
			String loopName = sfrm.getLoopName();
			loopName = URLDecoder.decode(loopName, "UTF-8");
			sfrm.setLoopName(loopName);
			Address in_in = sfrm.getInbox().getIn();
			in_in.setType("1");
			in_in.setID(sfrm.getLoopId());
			in_in.setDeliverymode("");
			Address in_out = sfrm.getInbox().getOut();
			in_out.setType("2");
			in_out.setID(sfrm.getLoopId());
			Address out_in = sfrm.getOutbox().getIn();
			out_in.setType("3");
			out_in.setID(sfrm.getLoopId());
			Address out_out = sfrm.getOutbox().getOut();
			out_out.setType("4");
			out_out.setID(sfrm.getLoopId());
			session.insert(sqlLoop, sfrm);
			session.insert(sqlstf, in_in);
			session.insert(sqlstf, in_out);
			session.insert(sqlstf, out_in);
			session.insert(sqlstf, out_out);
			StoreForwardModel loopModel = ModelTransferUtil.StoreForwardRestModel2StoreForwardModel(sfrm);
			addMailBox(loopModel);
			createMessage(loopModel);
			List<String> loops = new ArrayList<String>();
			String loopId = loopModel.getLoopId();
			loops.add(loopId);
			session.commit();
		} catch (Exception e) {
			session.rollback();
			e.printStackTrace();
			return false;
		} finally {
			if (session != null)
				session.close();
		}
		return true;
	}

	/**
	 * Returns a new address with the same service name, whose inbox is the source's outbox list
	 * and whose outbox is the source's inbox list. For example, inbox JournalLogService.out with
	 * outbox JournalLogService.in becomes inbox .in with outbox .out.
	 */
	private ServiceAddress switchBox(ServiceAddress srcServiceAdd) {
		ServiceAddress desServiceAdd = new ServiceAddress();
		ArrayList<IAddress> inboxSet = srcServiceAdd.getInboxSet();
		ArrayList<IAddress> outboxSet = srcServiceAdd.getOutboxSet();
		desServiceAdd.setInAddress(outboxSet);
		desServiceAdd.setOutAddress(inboxSet);
		desServiceAdd.setServiceName(srcServiceAdd.getServiceName());
		return desServiceAdd;
	}

	/**
	 * Sends an UPDATE_CLIENT_CONFIG admin message to location, with MXSD_OP set to operate ("add"
	 * or "del" in this class), for every loop id in the list. Returns true only when the reply
	 * counts as success.
	 */
	private boolean modify_mxsd_client(String inModel, String location, List<String> allCenterLoopId, String operate) {
		Properties inHeader = new Properties();
		inHeader.setProperty("MXSD_ADMIN_SUB_TYPE", "UPDATE_CLIENT_CONFIG");
		inHeader.setProperty("MXSD_MSG_TYPE", "ADMIN_MESSAGE");
		inHeader.setProperty("MXSD_DISTINCT_TO", location);
		inHeader.setProperty("MXSD_OP", operate);
		return doNotify(allCenterLoopId, inModel, inHeader);
	}

	/**
	 * Serialises a service address as ServiceAddressModel JSON. Every inbox and outbox entry must
	 * be an Address, or the cast throws ClassCastException. Each entry also gets the service name
	 * written into it, which changes the address objects held by consumerAddress.
	 */
	private String createServiceAddressModel(ServiceAddress consumerAddress) {
		ServiceAddressModel inModel = new ServiceAddressModel();
		String serviceName = consumerAddress.getServiceName();
		inModel.setServiceName(serviceName);
		List<IAddress> inBoxList = consumerAddress.getInboxSet();
		List<IAddress> outBoxList = consumerAddress.getOutboxSet();
		List<Address> inList = new ArrayList<Address>();
		List<Address> outList = new ArrayList<Address>();
		for (IAddress iAddress : inBoxList) {
			Address iAddress2 = (Address) iAddress;
			iAddress2.setServiceName(serviceName);
			inList.add(iAddress2);
		}
		for (IAddress iAddress : outBoxList) {
			Address iAddress2 = (Address) iAddress;
			iAddress2.setServiceName(serviceName);
			outList.add(iAddress2);
		}

		inModel.setInBoxList(inList);
		inModel.setOutBoxList(outList);
		Gson gson = new Gson();
		return gson.toJson(inModel, ServiceAddressModel.class);
	}

	/**
	 * Lists a node's loops of one loop type through getLoopForFlow. The list is returned typed as
	 * Object, and it is empty on failure.
	 */
	@SuppressWarnings("unchecked")
	public Object vaildFlowLoop(String nodeid, String looptype) {
		String sql = "getLoopForFlow";
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("nodeid", nodeid);
		param.put("looptype", looptype);
		List<LoopModel> list = new ArrayList<LoopModel>();
		SqlSession session = null;
		try {
			session = DAOFactory.getInstance().getSqlSession();
			list = session.selectList(sql, param);
		} catch (Exception e) {
			e.printStackTrace();
			return list;
		} finally {
			if (session != null)
				session.close();
		}
		return list;
	}

	/**
	 * Converts the getSvcAndChnlByNodeid rows, read as column maps, into ChannelBeans with name,
	 * in and out address ids, delivery mode, session count and location. SESSIONCOUNT may arrive
	 * as BigDecimal or Integer and is normalised to int. Any other type leaves ab null, so the
	 * unboxing throws and the catch returns the beans built so far.
	 */
	@SuppressWarnings("unchecked")
	public List<ChannelBean> getSvcAndChnlByNodeid(String nodeid) {
		String sql = "getSvcAndChnlByNodeid";
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("nodeid", nodeid);
		List<ChannelBean> list = new ArrayList<ChannelBean>();
		SqlSession session = null;
		try {
			session = DAOFactory.getInstance().getSqlSession();
			List<Map<String, Object>> rest = session.selectList(sql, param);
			for (Map<String, Object> map : rest) {
				Object is = map.get("SESSIONCOUNT");
				Integer ab = null;
				if (is instanceof BigDecimal) {
					ab = ((BigDecimal) is).intValue();
				} else if (is instanceof Integer) {
					ab = (Integer) is;
				}
				ChannelBean channelBean = new ChannelBean((String) map.get("NAME"), null, (String) map.get("INADDRESSID"), (String) map.get("OUTADDRESSID"), (String) map.get("DELIVERYMODE"), ab.intValue());
				channelBean.setLocation((String) map.get("LOCATION"));
				list.add(channelBean);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return list;
		} finally {
			if (session != null)
				session.close();
		}
		return list;
	}

	/**
	 * Runs getLoopForCommNode with the node type and loop IP, and returns the loop list typed as
	 * Object. Returns an empty list on failure.
	 */
	@SuppressWarnings("unchecked")
	public Object validIsExistCommloopUnderNode(String nodetype, String loopip) {
		String sql = "getLoopForCommNode";
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("nodetype", nodetype);
		param.put("loopip", loopip);
		List<LoopModel> list = new ArrayList<LoopModel>();
		SqlSession session = null;
		try {
			session = DAOFactory.getInstance().getSqlSession();
			list = session.selectList(sql, param);
		} catch (Exception e) {
			e.printStackTrace();
			return list;
		} finally {
			if (session != null)
				session.close();
		}
		return list;
	}

	/**
	 * Runs getMonitorIpAddreess for a node type and returns the matching loops as a List typed as
	 * Object. Returns an empty list on failure.
	 */
	@SuppressWarnings({ "unchecked", "unused" })
	public Object getMonitorIpAddreess(String nodetype) {
		String sql = "getMonitorIpAddreess";
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("nodetype", nodetype);
		List<LoopModel> list = new ArrayList<LoopModel>();
		SqlSession session = null;
		try {
			session = DAOFactory.getInstance().getSqlSession();
			list = session.selectList(sql, param);
		} catch (Exception e) {
			e.printStackTrace();
			return list;
		} finally {
			if (session != null)
				session.close();
		}
		return list;
	}

	/**
	 * Returns the loops linked to a node for a node type, through getRelaLoopByNodeId. Returns an
	 * empty list on failure.
	 */
	@SuppressWarnings("unchecked")
	public List<LoopModel> getRelaLoopByNodeId(String nodeid, String type) {
		String sql = "getRelaLoopByNodeId";
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("nodeid", nodeid);
		param.put("nodetype", type);
		List<LoopModel> returnList = new ArrayList<LoopModel>();
		SqlSession session = null;
		try {
			session = DAOFactory.getInstance().getSqlSession();
			returnList = session.selectList(sql, param);
		} catch (Exception e) {
			e.printStackTrace();
			return returnList;
		} finally {
			if (session != null)
				session.close();
		}

		return returnList;
	}

	/**
	 * Returns all nodes with their loops through getNodeListIncludeLoops. Returns an empty list on
	 * failure.
	 */
	@SuppressWarnings("unchecked")
	public List<GlobalNodeModel> getAllNodeInfoIncludeLoop() {
		String sql = "getNodeListIncludeLoops";
		Map<String, Object> param = new HashMap<String, Object>();
		List<GlobalNodeModel> list = new ArrayList<GlobalNodeModel>();
		SqlSession session = null;
		try {
			session = DAOFactory.getInstance().getSqlSession();
			list = session.selectList(sql, param);
		} catch (Exception e) {
			e.printStackTrace();
			return list;
		} finally {
			if (session != null)
				session.close();
		}
		return list;
	}

	/**
	 * Lists centre nodes one page at a time, filtered by optional nodeid and nodename. The
	 * defaults are page 1 and size 10, and page 3 with size 10 reads rows 21 to 30. The total is
	 * the number of rows the count statement returns.
	 */
	@SuppressWarnings("unchecked")
	public Model getOnlyCenterNodeByPageation(String nodeid, String nodename, String currentPage, String pageNum) {
		SqlSession session = DAOFactory.getInstance().getSqlSession();
		String sql = "getOnlyCenterNodeByPageation";
		String sqlCount = "getOnlyCenterNodeByPageationCount";
		Map<String, Object> param = new HashMap<String, Object>();
		if (!"".equals(nodeid) && nodeid != null) {
			param.put("nodeid", nodeid);
		}
		if (!"".equals(nodename) && nodename != null) {
			param.put("nodename", nodename);
		}

		if ("".equals(currentPage) || currentPage == null) {
			currentPage = "1";
		}
		if ("".equals(pageNum) || pageNum == null) {
			pageNum = "10";
		}

		int curPage = Integer.parseInt(currentPage);
		int pNum = Integer.parseInt(pageNum);

		int StartNum = (curPage - 1) * pNum + 1;
		int EndNum = curPage * pNum;
		List<Param> list = new ArrayList<Param>();
		List<Param> countList = new ArrayList<Param>();

		try {
			countList = session.selectList(sqlCount, param);
			param.put("startNum", StartNum);
			param.put("endNum", EndNum);
			list = session.selectList(sql, param);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (session != null)
				session.close();
		}
		Model model = new Model(countList.size(), list);
		return model;
	}

	/**
	 * Updates a node row. The session is opened outside the try, so a failure to get one
	 * propagates instead of returning false.
	 */
	public boolean updateCenterNode(GlobalNodeModel bean) {
		String sql = "updateGlobalNode";
		SqlSession session = DAOFactory.getInstance().getSqlSession();
		try {
			session.update(sql, bean);
			session.commit();
			return true;
		} catch (Exception e) {
			session.rollback();
			e.printStackTrace();
			return false;
		} finally {
			if (session != null)
				session.close();
		}
	}

	/**
	 * Lists one node's loops a page at a time, with the same window rule: page 1 with size 10
	 * gives startNum 1 and endNum 10, and blank inputs default to those values.
	 */
	@SuppressWarnings("unchecked")
	public Model getRelaLoopByNodeIdByPageation(String nodeid, String currentPage, String pageNum) {
		SqlSession session = DAOFactory.getInstance().getSqlSession();
		String sql = "getRelaLoopByNodeIdByPageation";
		String sqlCount = "getRelaLoopByNodeIdByPageationCount";
		Map<String, Object> param = new HashMap<String, Object>();
		if (!"".equals(nodeid) && nodeid != null) {
			param.put("nodeid", nodeid);
		}

		if ("".equals(currentPage) || currentPage == null) {
			currentPage = "1";
		}
		if ("".equals(pageNum) || pageNum == null) {
			pageNum = "10";
		}
		int curPage = Integer.parseInt(currentPage);
		int pNum = Integer.parseInt(pageNum);

		int StartNum = (curPage - 1) * pNum + 1;
		int EndNum = curPage * pNum;
		List<Param> list = new ArrayList<Param>();
		List<Param> countList = new ArrayList<Param>();
		try {
			countList = session.selectList(sqlCount, param);
			param.put("startNum", StartNum);
			param.put("endNum", EndNum);
			list = session.selectList(sql, param);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (session != null)
				session.close();
		}
		Model model = new Model(countList.size(), list);
		return model;
	}

	// 初始化默认安装平台管理所需的解析应用协议服务的配置
	public String initAppInvokeServiceConfig(String nodeid) {

		// Imports the default protocol, adapter-flow and channel definitions for a new node from
		// the intAppDefaultConfig upload folder, after storing the node id in InvokerUtil's
		// thread-local. The folders are read in the order protocol/server, adapterFlow, channel.
		// Each XML file becomes an ImportDataBean with its text under basexml and command add,
		// then the registered parser reads it and the add operator applies the result. The first
		// exception, including a missing folder, stops the rest and is only printed; the method
		// always returns null.
		InvokerUtil.setThreadLocalValue(nodeid);
		String configpath = IDEResourceDeployFactory.SERVER_UPLOAD_LOCATION_FOLDER + File.separator + "intAppDefaultConfig";
		SAXReader reader = new SAXReader();
		Document doc = null;
		ImplsLoad.getInstance();

		File file = new File(configpath + File.separator + "protocol" + File.separator + "server");
		try {
			IParser protocol_parserImpl = ImplsLoad.getParserCompute("protocol.server");
			IOperator protocol_implsCompute = ImplsLoad.getImplsCompute("protocol.server", "add");
			for (File f : file.listFiles()) {
				doc = reader.read(f);
				ImportDataBean dataBean = new ImportDataBean();
				Map<String, byte[]> in = new HashMap<String, byte[]>();
				in.put("basexml", doc.asXML().getBytes());
				dataBean.setIn(in);
				dataBean.setResourceCmd("add");
				List list = (List) protocol_parserImpl.parse(dataBean);
				protocol_implsCompute.operate(list);
			}

			IParser parserImpl = ImplsLoad.getParserCompute("adapterFlow");
			IOperator implsCompute = ImplsLoad.getImplsCompute("adapterFlow", "add");
			file = new File(configpath + File.separator + "adapterFlow");
			for (File f : file.listFiles()) {
				doc = reader.read(f);
				ImportDataBean dataBean = new ImportDataBean();
				Map<String, byte[]> in = new HashMap<String, byte[]>();
				in.put("basexml", doc.asXML().getBytes());
				dataBean.setIn(in);
				dataBean.setResourceCmd("add");
				List list = (List) parserImpl.parse(dataBean);
				implsCompute.operate(list);
			}

			parserImpl = ImplsLoad.getParserCompute("channel");
			implsCompute = ImplsLoad.getImplsCompute("channel", "add");
			file = new File(configpath + File.separator + "channel");
			for (File f : file.listFiles()) {
				doc = reader.read(f);
				ImportDataBean dataBean = new ImportDataBean();
				Map<String, byte[]> in = new HashMap<String, byte[]>();
				in.put("basexml", doc.asXML().getBytes());
				dataBean.setIn(in);
				dataBean.setResourceCmd("add");
				List list = (List) parserImpl.parse(dataBean);
				implsCompute.operate(list);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Stores one protocol XML as a protocol row for a node. The id and type come from the root
	 * element's id and protocolName attributes, the whole XML goes in uri, and fixed default
	 * request and response adapters are set. The row is written through DBProcessHelper rather
	 * than a SqlSession, and a DBException returns false.
	 */
	private boolean savetodb(Document doc, String nodeid) {
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("protocolid", doc.getRootElement().selectSingleNode("@id").getText());
		param.put("type", doc.getRootElement().selectSingleNode("@protocolName").getText());
		param.put("uri", doc.asXML());
		param.put("nodeid", nodeid);
		param.put("projectid", "");
		param.put("requestadapter", "default_protocolAdapter_res_in");
		param.put("responseadapter", "default_protocolAdapter_req_in");
		String sql = "addProtocol";
		DBProcessHelper helper = new DBProcessHelper();
		try {
			helper.addDynamicBatch(new DBGhost(sql, param));
			helper.commit();
		} catch (DBException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * Packs container log settings into the binary CompositeData form: a blank folder, on set to
	 * true, bussunessServices holding the first selected adaptor of each bean, and keys holding
	 * the first key Param of each bean. Example: beans whose keys are [k1, k2] and [k3] give keys
	 * [k1, k3]. A bean with no key data adds no key, and a bean with no selected adaptors adds no
	 * service.
	 */
	@SuppressWarnings("unchecked")
	public byte[] format(List<ContainerLogConfigBean> dataBean) {
		CompositeData cd = new CompositeData();
		Field pathField = new Field(new FieldAttr(FieldType.FIELD_STRING, 100));
		pathField.setValue("");
		cd.addField("folder", pathField);

		Field satField = new Field(new FieldAttr(FieldType.FIELD_STRING, 5));
		satField.setValue("true");
		cd.addField("on", satField);
		List<Param> keys = new ArrayList<Param>();
		List<String> bussS = new ArrayList<String>();
		for (ContainerLogConfigBean bean : dataBean) {
			List res = bean.getKeyConfig().getData();
			if (res.size() > 0) {
				keys.add((Param) res.get(0));
			}
			if (bean.getSelectedAdptors() != null) {
				List buss = bean.getSelectedAdptors().getData();
				bussS.add(buss.get(0).toString());
			}

		}

		cd.addArray("bussunessServices", packStr(bussS)); // 服务
		cd.addArray("keys", pack(keys)); // 关键字
		return new NewConvertUtil().pack(cd);
	}

	/**
	 * Builds the header for UPDATE_BUSINESSLOG_CONFIG to one container location, with
	 * MXSD_ADMIN_CLUSTER_NOTIFY set to false and the node id included. addLoopOnlyCenterNode
	 * builds one for local_in and one for local_out.
	 */
	private Properties crateProp(String location, String nodeid) {
		Properties prop = new Properties();
		prop.setProperty("MXSD_MSG_TYPE", "ADMIN_MESSAGE");
		prop.setProperty("MXSD_DISTINCT_TO", location);
		prop.setProperty("MXSD_ADMIN_SUB_TYPE", "UPDATE_BUSINESSLOG_CONFIG");
		prop.setProperty("MXSD_ADMIN_CLUSTER_NOTIFY", "false");
		prop.setProperty("NODEID", nodeid);
		return prop;
	}

	/**
	 * Turns each string into a string field of width 50 in an Array, keeping list order.
	 */
	private Array packStr(List<String> list) {
		Array array = new Array();
		for (String bean : list) {
			Field nameField = new Field(new FieldAttr(FieldType.FIELD_STRING, 50));
			nameField.setValue(bean);
			array.addField(nameField);
		}
		return array;
	}

	/**
	 * Turns each Param into a struct with a single key field holding its name; the value is not
	 * packed.
	 */
	private Array pack(List<Param> list) {
		Array array = new Array();
		for (Param bean : list) {
			CompositeData cd = new CompositeData();
			Field nameField = new Field(new FieldAttr(FieldType.FIELD_STRING, 50));
			nameField.setValue(bean.getName());
			cd.addField("key", nameField);
			array.addStruct(cd);
		}
		return array;
	}

	/**
	 * Standalone check that parses each adapter-flow XML file in a fixed local folder with
	 * AdapterFlowParser and prints how many items each file yields. Nothing is stored.
	 */
	public static void main(String[] args) throws Exception {
		String configpath = IDEResourceDeployFactory.SERVER_UPLOAD_LOCATION_FOLDER + File.separator + "intAppDefaultConfig";
		SAXReader reader = new SAXReader();
		Document doc = null;
		AdapterFlowParser ap = new AdapterFlowParser();
		File file = new File("E:\\2016\\SmartConsole\\middleware\\tomcat\\webapps\\esbconsole\\upload\\intAppDefaultConfig\\adapterFlow");
		for (File f : file.listFiles()) {
			doc = reader.read(f);
			ImportDataBean dataBean = new ImportDataBean();
			Map<String, byte[]> in = new HashMap<String, byte[]>();
			in.put("basexml", doc.asXML().getBytes());
			dataBean.setIn(in);
			dataBean.setResourceCmd("add");
			List list = (List) ap.parse(dataBean);
			System.out.println(list.size());
		}
	}

}
