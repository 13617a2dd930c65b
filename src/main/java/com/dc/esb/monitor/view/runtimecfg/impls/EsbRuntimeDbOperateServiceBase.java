package com.dc.esb.monitor.view.runtimecfg.impls;

import com.dc.esb.monitor.view.runtimecfg.bean.EsbRuntimeCodeConstants;
import com.dc.esb.monitor.view.runtimecfg.bean.EsbRuntimeFileBean;
import com.dc.esb.monitor.view.runtimecfg.bean.EsbRuntimeFileInBean;
import com.dc.esb.monitor.view.runtimecfg.bean.EsbRuntimeFileOutBean;
import com.dc.esb.monitor.view.runtimecfg.interfaces.EsbRuntimeDbOperateService;
import com.renribex.impls.esb.admin.dbprocess.DBConnection;

import java.nio.charset.Charset;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The SQL that the five databases share, over the console connection of DBConnection:
 * esb_runtime_service (serviceid, servicetype, projectid, nodeid), esb_runtime_file (fileid,
 * serviceid, filetype, fileext, inoutside, filename, fileblob, projectid, nodeid) and
 * esb_runtime_file_content (cid, fileid, contentxml, rowindex, projectid). Each database's class
 * gives the statement that reads one row only.
 */
public abstract class EsbRuntimeDbOperateServiceBase implements EsbRuntimeDbOperateService {

	/**
	 * Matches what query reads back into EsbRuntimeFileOutBean; nodeid is not among these columns.
	 */
	private static final String FILE_COLUMNS = "f.fileid, f.filetype, f.serviceid, f.fileext, f.inoutside, f.filename, f.fileblob, f.projectid";

	/** The select, cut to its first row in this database's words. */
	protected abstract String firstRowOnly(String select);

	/**
	 * Files are saved one by one. A failing file ends the loop, and the files after it are not
	 * tried.
	 */
	public void saveOrUpdateRuntimeFile(String serviceid, String filetype, List<EsbRuntimeFileInBean> list) throws Exception {
		for (EsbRuntimeFileInBean in : list) {
			saveFile(serviceid, filetype, in, false);
		}
	}

	/**
	 * The same, except that a file replaces only the file of the same name on its own node.
	 */
	public void saveOrUpdateRuntimeFileSg(String serviceid, String filetype, List<EsbRuntimeFileInBean> list) throws Exception {
		for (EsbRuntimeFileInBean in : list) {
			saveFile(serviceid, filetype, in, true);
		}
	}

	public void saveRuntimeFileOne(EsbRuntimeFileBean fileBean) throws Exception {
		// When the node id is set, the replacement is narrowed to that node.
		saveFile(fileBean.getServiceid(), fileBean.getFiletype(), fileBean, fileBean.getNodeid() != null);
	}

	/** A file of the same service and name is replaced with its content rows; metadata keeps its XML in pieces too. */
	private void saveFile(String serviceid, String filetype, EsbRuntimeFileInBean in, boolean byNode) throws Exception {
		String nodeClause = byNode ? " and nodeid = ?" : "";
		List<Object> key = new ArrayList<Object>();
		key.add(serviceid);
		key.add(in.getFilename());
		if (byNode) key.add(in.getNodeid());
		// Content rows go first because they are found through the file rows, which the next
		// statement deletes.
		update("delete from esb_runtime_file_content where fileid in (select fileid from esb_runtime_file where serviceid = ? and filename = ?" + nodeClause + ")", key.toArray());
		update("delete from esb_runtime_file where serviceid = ? and filename = ?" + nodeClause, key.toArray());
		// Every save makes a new 32-character id: the UUID without its dashes.
		String fileid = UUID.randomUUID().toString().replace("-", "");
		update("insert into esb_runtime_file (fileid, serviceid, filetype, fileext, inoutside, filename, fileblob, projectid, nodeid) values (?, ?, ?, ?, ?, ?, ?, ?, ?)",
				fileid, serviceid, filetype, in.getFileext(), in.getInoutside(), in.getFilename(), in.getFileblob(), in.getProjectid(), in.getNodeid());
		// Only metadata with content gets content rows; other file types keep just the blob.
		if (EsbRuntimeCodeConstants.FILETYPE_METADATA.equals(filetype) && in.getFileblob() != null) {
			String xml = new String(in.getFileblob(), Charset.forName(EsbRuntimeCodeConstants.ENCODE_TUF8));
			int piece = EsbRuntimeCodeConstants.ORACLE_VARCHAR_LENGTH2;
			// The XML is cut into pieces of that many characters, not bytes. With pieces of 1000,
			// an XML of 2500 characters gives rows 0, 1 and 2 of 1000, 1000 and 500 characters,
			// with cids fileid_0 to fileid_2. An empty XML gives no rows.
			for (int i = 0, row = 0; i < xml.length(); i += piece, row++) {
				update("insert into esb_runtime_file_content (cid, fileid, contentxml, rowindex, projectid) values (?, ?, ?, ?, ?)",
						fileid + "_" + row, fileid, xml.substring(i, Math.min(xml.length(), i + piece)), row, in.getProjectid());
			}
		}
	}

	public boolean isExistRuntimeService(String serviceid, String servicetype, String projectid) throws Exception {
		// Any matching row counts; firstRowOnly only spares reading more than one.
		return exists(firstRowOnly("select serviceid from esb_runtime_service where serviceid = ? and servicetype = ? and projectid = ?"), serviceid, servicetype, projectid);
	}

	public int saveRuntimeService(String serviceid, String servicetype, String projectid) throws Exception {
		// nodeid stays null in this form; the Sg form sets it.
		return update("insert into esb_runtime_service (serviceid, servicetype, projectid) values (?, ?, ?)", serviceid, servicetype, projectid);
	}

	public boolean isExistRuntimeServiceSg(String serviceid, String servicetype, String projectid, String nodeid) throws Exception {
		return exists(firstRowOnly("select serviceid from esb_runtime_service where serviceid = ? and servicetype = ? and projectid = ? and nodeid = ?"), serviceid, servicetype, projectid, nodeid);
	}

	public int saveRuntimeServiceSg(String serviceid, String servicetype, String projectid, String nodeid) throws Exception {
		return update("insert into esb_runtime_service (serviceid, servicetype, projectid, nodeid) values (?, ?, ?, ?)", serviceid, servicetype, projectid, nodeid);
	}

	public List<EsbRuntimeFileOutBean> getInterfaceList(String side) throws Exception {
		return filesOfType(EsbRuntimeCodeConstants.FILETYPE_INTERFACE, side);
	}

	public List<EsbRuntimeFileOutBean> getMetadataList(String side) throws Exception {
		return filesOfType(EsbRuntimeCodeConstants.FILETYPE_METADATA, side);
	}

	public List<EsbRuntimeFileOutBean> getBusiServiceList(String side) throws Exception {
		return filesOfServiceType(EsbRuntimeCodeConstants.SERVICE_TYPE_BUSI, side);
	}

	public List<EsbRuntimeFileOutBean> getBaseServiceList(String side) throws Exception {
		return filesOfServiceType(EsbRuntimeCodeConstants.SERVICE_TYPE_BASE, side);
	}

	public List<EsbRuntimeFileOutBean> getRelationList(String side) throws Exception {
		return filesOfType(EsbRuntimeCodeConstants.FILETYPE_RELATION, side);
	}

	public int clearMetadata() throws Exception {
		// Content rows go first, for the same reason as in saveFile.
		update("delete from esb_runtime_file_content where fileid in (select fileid from esb_runtime_file where filetype = ?)", EsbRuntimeCodeConstants.FILETYPE_METADATA);
		return update("delete from esb_runtime_file where filetype = ?", EsbRuntimeCodeConstants.FILETYPE_METADATA);
	}

	public int clearInterfaceServiceRelation() throws Exception {
		// Relation files get no content rows, so only the file rows are deleted.
		return update("delete from esb_runtime_file where filetype = ?", EsbRuntimeCodeConstants.FILETYPE_RELATION);
	}

	public int deleteMetadataByFilename(String filename) throws Exception {
		// Content rows are not removed here. deleteMetadataContentByFilename has to run first,
		// while the file rows still lead to them.
		return update("delete from esb_runtime_file where filetype = ? and filename = ?", EsbRuntimeCodeConstants.FILETYPE_METADATA, filename);
	}

	public int deleteMetadataContentByFilename(String filename) throws Exception {
		return update("delete from esb_runtime_file_content where fileid in (select fileid from esb_runtime_file where filetype = ? and filename = ?)", EsbRuntimeCodeConstants.FILETYPE_METADATA, filename);
	}

	public int updateRuntimeFile(String serviceid, String oldfileName, byte[] fileblob) throws Exception {
		// Only the blob changes, on every row of this service and name, whatever its node.
		return update("update esb_runtime_file set fileblob = ? where serviceid = ? and filename = ?", fileblob, serviceid, oldfileName);
	}

	public int deleteRuntimeFile(String serviceid, String runtimeFileName) throws Exception {
		// Content rows are found through this row, so deleteRuntimeFileContent has to run before
		// this.
		return update("delete from esb_runtime_file where serviceid = ? and filename = ?", serviceid, runtimeFileName);
	}

	/** Called with the serviceid by EsbRuntimeDbOperateImpl, before the file row goes. */
	public int deleteRuntimeFileContent(String fileid, String runtimeFileName) throws Exception {
		return update("delete from esb_runtime_file_content where fileid in (select fileid from esb_runtime_file where serviceid = ? and filename = ?)", fileid, runtimeFileName);
	}

	public boolean checkRuntimeFile(String serviceid) throws Exception {
		// True if the service has any file at all.
		return exists(firstRowOnly("select fileid from esb_runtime_file where serviceid = ?"), serviceid);
	}

	public void deleteRuntimeService(String serviceid) throws Exception {
		// The service's files are left as they are.
		update("delete from esb_runtime_service where serviceid = ?", serviceid);
	}

	public List<EsbRuntimeFileOutBean> getSlaOlaList(String serviceSlaOla, String sideAll) throws Exception {
		return filesOfType(serviceSlaOla, sideAll);
	}

	public List<EsbRuntimeFileOutBean> getAdapterFlowList(String serviceFlowAdapter, String sideAll) throws Exception {
		return filesOfType(serviceFlowAdapter, sideAll);
	}

	/** Files of a side are its own and those kept for all sides; "all" lists every side. */
	private List<EsbRuntimeFileOutBean> filesOfType(String filetype, String side) throws Exception {
		if (EsbRuntimeCodeConstants.SIDE_ALL.equals(side)) {
			return query("select " + FILE_COLUMNS + " from esb_runtime_file f where f.filetype = ?", filetype);
		}
		// There are two placeholders: the side asked for and SIDE_ALL.
		return query("select " + FILE_COLUMNS + " from esb_runtime_file f where f.filetype = ? and f.inoutside in (?, ?)", filetype, side, EsbRuntimeCodeConstants.SIDE_ALL);
	}

	private List<EsbRuntimeFileOutBean> filesOfServiceType(String servicetype, String side) throws Exception {
		// Files whose service has no row of this type are not listed.
		String select = "select " + FILE_COLUMNS + " from esb_runtime_file f where f.serviceid in (select s.serviceid from esb_runtime_service s where s.servicetype = ?)";
		if (EsbRuntimeCodeConstants.SIDE_ALL.equals(side)) {
			return query(select, servicetype);
		}
		return query(select + " and f.inoutside in (?, ?)", servicetype, side, EsbRuntimeCodeConstants.SIDE_ALL);
	}

	private List<EsbRuntimeFileOutBean> query(String sql, Object... params) throws Exception {
		List<EsbRuntimeFileOutBean> list = new ArrayList<EsbRuntimeFileOutBean>();
		// Each call opens its own connection and closes it together with the statement and the
		// result set.
		try (Connection conn = DBConnection.getConnection(); PreparedStatement ps = prepare(conn, sql, params); ResultSet rs = ps.executeQuery()) {
			while (rs.next()) {
				EsbRuntimeFileOutBean bean = new EsbRuntimeFileOutBean();
				bean.setFileid(rs.getString("fileid"));
				bean.setFiletype(rs.getString("filetype"));
				bean.setServiceid(rs.getString("serviceid"));
				bean.setFileext(rs.getString("fileext"));
				bean.setInoutside(rs.getString("inoutside"));
				bean.setFilename(rs.getString("filename"));
				bean.setFileblob(rs.getBytes("fileblob"));
				bean.setProjectid(rs.getString("projectid"));
				list.add(bean);
			}
		}
		return list;
	}

	private boolean exists(String sql, Object... params) throws Exception {
		try (Connection conn = DBConnection.getConnection(); PreparedStatement ps = prepare(conn, sql, params); ResultSet rs = ps.executeQuery()) {
			// Only the first row is looked at.
			return rs.next();
		}
	}

	private int update(String sql, Object... params) throws Exception {
		try (Connection conn = DBConnection.getConnection(); PreparedStatement ps = prepare(conn, sql, params)) {
			return ps.executeUpdate();
		}
	}

	private PreparedStatement prepare(Connection conn, String sql, Object[] params) throws Exception {
		PreparedStatement ps = conn.prepareStatement(sql);
		// Parameters bind from 1 in the order given. Byte arrays go through setBytes, null binds
		// as a VARCHAR null, and anything else goes through setObject.
		for (int i = 0; i < params.length; i++) {
			if (params[i] instanceof byte[]) {
				ps.setBytes(i + 1, (byte[]) params[i]);
			} else if (params[i] == null) {
				ps.setNull(i + 1, java.sql.Types.VARCHAR);
			} else {
				ps.setObject(i + 1, params[i]);
			}
		}
		return ps;
	}
}
