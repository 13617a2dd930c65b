/*
 * Handles REST uploads and clears of a flow-adapter rule file for each node and project. An upload
 * is parsed as XML. If a rule file is already stored for that node and project, parseXml turns
 * both documents into inflow/outflow maps of source to target, compareMap folds the upload into
 * the stored maps, and saveforDoc rebuilds a document from them. The old service, content and file
 * rows are then deleted, the result is saved, and doNotifyForServiceFlow pushes it to the out and
 * in locations. Clearing deletes the same rows and sends a delete notice.
 */
package com.dc.esb.rest.resource;

import com.dc.esb.ESBNotifyHelper;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.impls.service.GlobalParam;
import com.dc.esb.monitor.view.runtimecfg.bean.EsbRuntimeFileInBean;
import com.dc.esb.monitor.view.runtimecfg.impls.EsbRuntimeDbOperateImpl;
import com.dc.esb.monitor.view.runtimecfg.interfaces.EsbRuntimeDbOperate;
import com.dc.esb.rest.util.Message;
import com.renribex.impls.esb.admin.ManagerFactory;
import com.renribex.impls.esb.admin.dbprocess.DBConnection;
import com.renribex.interfaces.esb.admin.ICompInvoker;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;
import java.util.Set;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.glassfish.jersey.media.multipart.FormDataContentDisposition;
import org.glassfish.jersey.media.multipart.FormDataParam;
import org.xml.sax.SAXException;

@Path("flowAdapterService")
public class FlowAdapterResource {
	private static final MyLog log = MyLogHelper.getFactory().getLog(FlowAdapterResource.class);

	/**
	 * Declared as the interface but cast to EsbRuntimeDbOperateImpl in flowAdapter, so that
	 * saveOrUpdateRuntimeFileSg can be called.
	 */
	private EsbRuntimeDbOperate db = new EsbRuntimeDbOperateImpl();
	
	/**
	 * Multipart upload of the rule XML under the form field "content"; the file name that is saved
	 * and notified comes from that part's content disposition.
	 */
	@POST
	@Path("flowAdapter")
	@Consumes(MediaType.MULTIPART_FORM_DATA)
	public String flowAdapter(@FormDataParam("content") InputStream fileInputStream,
			@FormDataParam("content") FormDataContentDisposition contentDispositionHeader,
			@QueryParam("nodeid") String nodeid, @QueryParam("projectid") String projectid) {
		// A missing projectid becomes "default", and this one value feeds the lookup, the deletes
		// and the saved bean, so all of them use the same key.
		projectid = projectid == null ? "default" : projectid;
		Document docCurr = null;
		Document docdb = null;
		SAXReader readerCurr = new SAXReader();
		SAXReader readerdb = new SAXReader();
		List<EsbRuntimeFileInBean> list = new ArrayList<EsbRuntimeFileInBean>();
		try {
			// Both readers are hardened before any read; if the parser rejects a feature, the
			// SAXException reaches the outer catch and the import fails before the database is
			// touched.
			disableExternalEntities(readerCurr);
			disableExternalEntities(readerdb);
			// The bean describes the row to be saved; its blob is filled in only after the final
			// document is known.
			EsbRuntimeFileInBean bean = new EsbRuntimeFileInBean();
			bean.setFilename(contentDispositionHeader.getFileName());
			bean.setFileext("xml");
			bean.setInoutside("all");
			bean.setNodeid(nodeid);
			bean.setProjectid(projectid);
			Connection conn = null;
			PreparedStatement pstmt = null;
			int count = 0;
			ResultSet rs = null;
			try {
				conn = DBConnection.getConnection();
				pstmt = conn.prepareStatement("select b.* from esb_runtime_file b where b.serviceid ='inOutAdapterFlow' "+
					  "  and b.filetype = 'flowadapter' "+
					  "  and b.nodeid = ? and projectid=? ");
				pstmt.setString(1, nodeid);
				pstmt.setString(2, projectid);
				rs = pstmt.executeQuery();
				InputStream is = null;
				// Only the first matching row is used; any later rows for the same node and
				// project are ignored.
				while (rs.next()) {
					Blob blob = rs.getBlob("fileblob");
					is = blob.getBinaryStream();
					break;
				}

				// Both documents are parsed here, before the deletes below remove the row the
				// stream comes from. Example merge: stored inflow {A=B} and uploaded inflow {A=C,
				// D=E} give {A=C, D=E}.
				if (is != null) {
					// 合并
					docCurr = readerCurr.read(fileInputStream);
					docdb = readerdb.read(is);
					Map<String, Map<String, String>> flowCurrMap = parseXml(docCurr);
					Map<String, Map<String, String>> flowDbMap = parseXml(docdb);
					
					compareMap(flowCurrMap, flowDbMap);
					docdb =saveforDoc(flowDbMap);
				} else {
					// With nothing stored, the upload is kept as parsed, without being rebuilt; it
					// must still be well-formed XML, or the read throws and the request returns a
					// failure.
					docdb = readerdb.read(fileInputStream);
				}

				// The three deletes clear the node's previous flow-adapter service, content and
				// file rows, so the save below writes one fresh file row.
				pstmt = conn
						.prepareStatement("delete from  esb_runtime_service where servicetype=? and nodeid=?  and projectid=? ");
				pstmt.setString(1, "flowadapter");
				pstmt.setString(2, nodeid);
				pstmt.setString(3, projectid);
				count = pstmt.executeUpdate();
				pstmt.close();

				// Content rows are found through the file table by type and node, then narrowed by
				// node and project on the content table itself.
				pstmt = conn
						.prepareStatement("delete from esb_runtime_file_content a where fileid in ( select fileid from esb_runtime_file b where b.filetype = ? "
								+ " and b.nodeid = ? ) and a.nodeid = ?  and projectid=? ");
				pstmt.setString(1, "flowadapter");
				pstmt.setString(2, nodeid);
				pstmt.setString(3, nodeid);
				pstmt.setString(4, projectid);
				count = pstmt.executeUpdate();
				pstmt.close();
				pstmt = conn
						.prepareStatement("delete from esb_runtime_file b where b.filetype = ? "
								+ " and b.nodeid = ? and projectid=? ");
				pstmt.setString(1, "flowadapter");
				pstmt.setString(2, nodeid);
				pstmt.setString(3, projectid);
				count = pstmt.executeUpdate();

			} catch (Exception e) {
				// Rethrown so the outer catch turns any database or parse error into a failure
				// message; the finally block still closes the statement and connection first.
				throw e;
			} finally {
				if (pstmt != null) {
					try {
						pstmt.close();
					} catch (SQLException e) {
						e.printStackTrace();
					}
				}
				if (conn != null) {
					try {
						conn.close();
					} catch (SQLException e) {
						e.printStackTrace();
					}
				}
			}

			// The merged or uploaded document is serialised once, and that same string is saved as
			// UTF-8 bytes and also sent in the notification.
			String content = docdb.asXML();
			bean.setFileblob(content.getBytes("UTF-8"));
			list.add(bean);
			// A failed notify is only logged; a failed save returns the failure message.
			boolean isSuccess = ((EsbRuntimeDbOperateImpl)db).saveOrUpdateRuntimeFileSg("inOutAdapterFlow","flowadapter","flowadapter", list);
			if (isSuccess) {
				if (!doNotifyForServiceFlow("append", content,
						bean.getFilename())) {
					log.error("服务流程识别下发失败");
				}
			} else {
				log.error("新增服务流程识别入库失败");
				return Message.buildFieldMessage("导入服务流程识别失败!");
			}

			return Message.buildSuccessMessage("导入服务流程识别成功!");
		} catch (Exception e) {
			e.printStackTrace();
			return Message.buildFieldMessage("导入服务流程识别失败!" + e.getMessage());
		}
	}

	// Keeps uploaded XML from resolving external entities or DTDs
	private static void disableExternalEntities(SAXReader reader) throws SAXException {
		reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
		reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
	}

	/**
	 * Rebuilds a flowrules document with an inflow and an outflow section, each holding flowrule
	 * elements with source and target attributes. A section is written only when its map is
	 * non-empty, and rule order follows HashMap iteration rather than the input files. Example:
	 * {inflow={A=B}} yields <flowrules><inflow><flowrule source="A"
	 * target="B"/></inflow></flowrules>.
	 */
	private Document saveforDoc(Map<String, Map<String, String>> flowDbMap){
		Document root = DocumentHelper.createDocument();
	    Element r = DocumentHelper.createElement("flowrules");
	    root.add(r);
	    //组装inflow
	    Map<String, String> inmap  = flowDbMap.get("inflow");
	    if(inmap!=null&&inmap.size()>0){
	    	Element inNode = r.addElement("inflow");
	    	Set<Entry<String, String>> entrySet = inmap.entrySet();
	    	for (Entry<String, String> one : entrySet) {
	    		Element ruleNode = inNode.addElement("flowrule");
	    		ruleNode.addAttribute("source", one.getKey());
	    		ruleNode.addAttribute("target", one.getValue());
			}
	    }
	    //组装outflow
	    Map<String, String> outmap = flowDbMap.get("outflow");
	    if(outmap!=null&&outmap.size()>0){
	    	Element outNode = r.addElement("outflow");
	    	Set<Entry<String, String>> entrySet = outmap.entrySet();
	    	for (Entry<String, String> one : entrySet) {
	    		Element ruleNode = outNode.addElement("flowrule");
	    		ruleNode.addAttribute("source", one.getKey());
	    		ruleNode.addAttribute("target", one.getValue());
			}
	    }
		return root;
	}
	/**
	 * Folds the uploaded rules into the stored maps in place, so flowDbMap becomes the result. A
	 * pair is put only when no stored entry has the same source and target. Because the map is
	 * keyed by source, an uploaded rule with a known source and a new target replaces the stored
	 * target. When the stored side lacks a section, the uploaded map object itself is inserted.
	 * Stored rules that are absent from the upload are kept.
	 */
	private void compareMap(
			Map<String, Map<String, String>> flowCurrMap,
			Map<String, Map<String, String>> flowDbMap) {
		//先处理inflow
		if (flowCurrMap.containsKey("inflow")) {
			Map<String, String> inflowMap = flowCurrMap.get("inflow");
			if (flowDbMap.containsKey("inflow")) {
				Map<String, String> inflowDbMap = flowDbMap.get("inflow");
				if(inflowMap.size()>0){
					Set<Entry<String, String>> entrySet = inflowMap.entrySet();
					for (Entry<String, String> one : entrySet) {
						boolean flag = false;
						if(inflowDbMap.size()>0){
							Set<Entry<String, String>> entrySetDb = inflowDbMap.entrySet();
							for (Entry<String, String> onedb : entrySetDb) {
								if(one.getKey().equals(onedb.getKey())&&one.getValue().equals(onedb.getValue())){
									flag = true;
									break;
								}
							}
						}
						if(!flag){
							inflowDbMap.put(one.getKey(), one.getValue());
						}
					}
				}
			}else{
				flowDbMap.put("inflow", inflowMap);
			}
		}
		// The outflow section goes through the same steps as inflow, reusing the inflow variable
		// names.
		if (flowCurrMap.containsKey("outflow")) {
			Map<String, String> inflowMap = flowCurrMap.get("outflow");
			if (flowDbMap.containsKey("outflow")) {
				Map<String, String> inflowDbMap = flowDbMap.get("outflow");
				if(inflowMap.size()>0){
					Set<Entry<String, String>> entrySet = inflowMap.entrySet();
					for (Entry<String, String> one : entrySet) {
						boolean flag = false;
						if(inflowDbMap.size()>0){
							Set<Entry<String, String>> entrySetDb = inflowDbMap.entrySet();
							for (Entry<String, String> onedb : entrySetDb) {
								if(one.getKey().equals(onedb.getKey())&&one.getValue().equals(onedb.getValue())){
									flag = true;
									break;
								}
							}
						}
						if(!flag){
							inflowDbMap.put(one.getKey(), one.getValue());
						}
					}
				}
			}else{
				flowDbMap.put("outflow", inflowMap);
			}
		}
	}

	/**
	 * Reads the root's direct children and takes only elements named inflow or outflow. Every
	 * child of those with both source and target attributes becomes a source-to-target entry,
	 * whatever its own element name. A section with no children adds no key; one whose children
	 * all lack attributes adds an empty map. A repeated source keeps its last target, and a second
	 * section of the same name replaces the first.
	 */
	@SuppressWarnings("unchecked")
	public Map<String, Map<String, String>> parseXml(Document doc){
		Map<String, Map<String, String>> map = new HashMap<String, Map<String,String>>();
		Element rootElm = doc.getRootElement();
		List<Element> inouteles = rootElm.elements();
		if(inouteles!=null&&inouteles.size()>0){
			for (Element ele : inouteles) {
				if("inflow".equals(ele.getName())){
					List<Element> inele = ele.elements();
					if(inele!=null&&inele.size()>0){
						Map<String, String>	inflowMap = new HashMap<String, String>();
						for (Element one : inele) {
							Attribute sourceAtrr = one.attribute("source");
							Attribute targetAtrr = one.attribute("target");
							String source = null;
							String target = null;
							if (sourceAtrr!=null)
								source = sourceAtrr.getValue();
							if(targetAtrr!=null)
								target = targetAtrr.getValue();
							if(source!=null&&target!=null)
								inflowMap.put(source, target);
						}
						map.put("inflow", inflowMap);
					}
				}else if("outflow".equals(ele.getName())){
						List<Element> outele = ele.elements();
					if(outele!=null&&outele.size()>0){
						Map<String, String>outflowMap = new HashMap<String, String>();
						for (Element one : outele) {
							Attribute sourceAtrr = one.attribute("source");
							Attribute targetAtrr = one.attribute("target");
							String source = null;
							String target = null;
							if (sourceAtrr!=null)
								source = sourceAtrr.getValue();
							if(targetAtrr!=null)
								target = targetAtrr.getValue();
							if(source!=null&&target!=null)	
								outflowMap.put(source, target);
						}
						map.put("outflow", outflowMap);
					}
				}
			}
		}
		return map;
	}

	/**
	 * Deletes the node's flow-adapter rows and sends a delete notice only when a stored file with
	 * inoutside "all" exists for the node and project. Otherwise nothing is deleted and the method
	 * still reports success. projectid is not defaulted here, so a null value matches no rows.
	 */
	@DELETE
	@Path("clearFlowAdapter")
	@Produces(MediaType.TEXT_PLAIN)
	public String clearFlowAdapter(@QueryParam("nodeid") String nodeid, @QueryParam("projectid") String projectid) {
		Connection conn = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		int count = 0;
		try {
			conn = DBConnection.getConnection();
			InputStream is = null;

			pstmt = conn.prepareStatement("select fileblob,filename from esb_runtime_file where filetype = ? and inoutside = ? "
					+ " and nodeid= ? and projectid=? ");
			pstmt.setString(1, "flowadapter");
			pstmt.setString(2, "all");
			pstmt.setString(3, nodeid);
			pstmt.setString(4, projectid);
			rs = pstmt.executeQuery();
			// Only the first matching row is used, and its filename is the one the delete notice
			// names.
			if (rs.next()) {
				Blob blob = rs.getBlob("fileblob");
				String filename = rs.getString("filename");
				is = blob.getBinaryStream();
				// The blob is read fully into memory in 8192-byte chunks.
				int bytesRead = 0;
				byte[] buffer = new byte[8192];
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				while ((bytesRead = is.read(buffer, 0, 8192)) != -1) {
					baos.write(buffer, 0, bytesRead);
				}
				byte[] bufferFile = baos.toByteArray();
				baos.close();
				new String(bufferFile, "UTF-8");

				pstmt.close();

				// Closes the first connection before replacing conn; the second one is
				// closed in finally.
				conn.close();
				conn = DBConnection.getConnection();

				// The same three deletes as an upload, in the same order: service rows, then
				// content rows through the file table, then file rows.
				pstmt = conn.prepareStatement("delete from  esb_runtime_service where servicetype=? and nodeid=? and projectid=? ");
				pstmt.setString(1, "flowadapter");
				pstmt.setString(2, nodeid);
				pstmt.setString(3, projectid);
				count = pstmt.executeUpdate();
				pstmt.close();
				pstmt = conn.prepareStatement("delete from esb_runtime_file_content a where fileid in ( select fileid from esb_runtime_file b where b.filetype = ? "
								+ " and b.nodeid = ? ) and a.nodeid = ? and projectid=? ");
				pstmt.setString(1, "flowadapter");
				pstmt.setString(2, nodeid);
				pstmt.setString(3, nodeid);
				pstmt.setString(4, projectid);
				count = pstmt.executeUpdate();
				pstmt.close();
				pstmt = conn.prepareStatement("delete from esb_runtime_file b where b.filetype = ? "
								+ " and b.nodeid = ? and projectid=? ");
				pstmt.setString(1, "flowadapter");
				pstmt.setString(2, nodeid);
				pstmt.setString(3, projectid);
				count = pstmt.executeUpdate();
				// The rows are already deleted when this notice runs, so a failure message here
				// does not mean the data is still stored.
				if (!doNotifyForServiceFlow("delete", new String(new ByteArrayOutputStream().toByteArray(), "UTF-8"),
						filename)) {
					log.error("清除服务流程识别下发失败");
					return Message.buildFieldMessage("清除服务流程识别下发失败!");
				}

				return Message.buildSuccessMessage("清除适配流程成功!");
			}
		} catch (Exception e) {
			e.printStackTrace();
			return Message.buildFieldMessage("清除适配流程失败!" + e.getMessage());
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
			if (pstmt != null) {
				try {
					pstmt.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}
		return Message.buildSuccessMessage("清除适配流程成功!");
	}
	
	/**
	 * Every notice is an ADMIN_MESSAGE of sub-type UPDATE_ADAPTOR_FLOW_IDENTIFY aimed at
	 * flow_adapter; only the operation ("append" or "delete" in this class) and the file name
	 * vary.
	 */
	private Properties createHeader(String opt, String filename) {
		Properties prop = new Properties();
		prop.setProperty("MXSD_MSG_TYPE", "ADMIN_MESSAGE");
		prop.setProperty("MXSD_ADMIN_SUB_TYPE", "UPDATE_ADAPTOR_FLOW_IDENTIFY");
		prop.setProperty("MXSD_OPERATION", opt);
		prop.setProperty("MXSD_FILENAME", filename);
		prop.setProperty("MXSD_TARGET", "flow_adapter");
		return prop;
	}
	
	/**
	 * Sends the same payload twice, first to the current out location and then to the current in
	 * location. Both sends are always attempted, and the method returns false if either result is
	 * not a success. result starts as SUCCESS, and the encoding catches cannot fire because Java
	 * always supports UTF-8.
	 */
	public boolean doNotifyForServiceFlow(final String opt, final String data, final String filename) {
		boolean flag = true;
		Properties head = createHeader(opt, filename);
		byte[] result = ICompInvoker.SUCCESS;
		head.setProperty("MXSD_DISTINCT_TO", GlobalParam.getInstance().getCurOutLoc());
		try {
			result = ManagerFactory.getManager().process(data.getBytes("UTF-8"), head);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		if (ESBNotifyHelper.isSuccess(result)) {
			log.debug(GlobalParam.getInstance().getCurOutLoc() + " 通知成功");
		} else {
			log.debug(GlobalParam.getInstance().getCurOutLoc() + " 通知失败");
			flag = false;
		}

		// A fresh header is built for the second target, so the MXSD_DISTINCT_TO value set for the
		// first send does not carry over.
		head = createHeader(opt, filename);
		head.setProperty("MXSD_DISTINCT_TO", GlobalParam.getInstance().getCurInLoc());
		try {
			result = ManagerFactory.getManager().process(data.getBytes("UTF-8"), head);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		if (ESBNotifyHelper.isSuccess(result)) {
			log.debug(GlobalParam.getInstance().getCurInLoc() + " 通知成功");
		} else {
			log.debug(GlobalParam.getInstance().getCurInLoc() + " 通知失败");
			flag = false;
		}

		return flag;
	}
}
