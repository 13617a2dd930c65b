/*
 * Collects DB resource contents for each project of the current node and returns them as one
 * Java-serialized map, keyed by project name and then by resource name. One session lists the
 * node's projects and then queries resources per project, and projects with no resources are left
 * out. When nothing is found, or on any failure, an empty array is returned, and the session is
 * closed in finally.
 */
package com.dc.esb.monitor.impls.server;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.dao.DAOFactory;
import com.dc.esb.monitor.view.importZipResource.ProjectBean;
import com.dc.esb.monitor.view.util.FacesUtils;
import com.dc.esb.rest.model.DBResourceModel;
import com.renribex.interfaces.esb.AdminServiceException;
import com.renribex.interfaces.esb.admin.ICompInvoker;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.ibatis.session.SqlSession;

public class LoadDBResourceInvoker implements
		ICompInvoker {
	private static final MyLog log = MyLogHelper
			.getFactory().getLog(LoadDBResourceInvoker.class);

	@Override
	public byte[] invoke(byte[] body, Properties headers)
			throws AdminServiceException {
		byte[] result = SUCCESS;
		StringBuffer sb = new StringBuffer("");
		SqlSession session = null;
		Map<String, Map<String, byte[]>> maps = new HashMap<String, Map<String, byte[]>>();
		try {
			session = DAOFactory.getInstance().getSqlSession();
			Map<String, String> map = new HashMap<String, String>();
			// Fills the node filter that every query in this call reuses.
			map.put("nodeid", FacesUtils.getCurrentNode());
			List<ProjectBean> PList = session.selectList("getAllProjectByNameOrNodeId", map);
			for (ProjectBean pb : PList) {
				Map<String, byte[]> temp = new HashMap<String, byte[]>();
				// The node-level map is narrowed to each project in turn, so every project gets
				// its own resource set.
				map.put("projectid", pb.getID());
				List<DBResourceModel> list = session.selectList(
						"getAllDbResource", map);
				for (DBResourceModel model : list) {
					// If a project has two resources of the same name, the later row overwrites
					// the earlier one.
					temp.put(model.getDbResourceName(), model.getContent());
				}
				// A project with no resources adds no key, so the receiver sees only projects that
				// have content.
				if (!temp.isEmpty())
					maps.put(pb.getName(), temp);
				for (ProjectBean bean : PList) {
					sb.append(bean.getName()).append(",");
				}
			}
			if (log.isDebugEnabled())
				log.debug("容器请求工程[ " + new String(result, "utf-8") + " ]数据源:"
						+ sb.toString());
			// With no resources at all the method falls through to the empty return rather than
			// sending a serialized empty map.
			if (!maps.isEmpty()) {
				return objectToByteArray(maps);
			}
		} catch (Exception e) {
			if (log.isErrorEnabled())
				log.error("消息发送失败" + e, e);
		} finally {
			if (session != null)
				session.close();
		}

		return "".getBytes();
	}

	/**
	 * Writes the object with an ObjectOutputStream into memory and returns the buffer; on an
	 * IOException, such as an object that cannot be serialized, it returns null.
	 */
	public byte[] objectToByteArray(Object object) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ObjectOutputStream objectOutputStream;
		byte[] bytes = null;
		try {
			objectOutputStream = new ObjectOutputStream(bos);
			objectOutputStream.writeObject(object);
			bytes = bos.toByteArray();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (bos != null) {
				try {
					bos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		return bytes;
	}
}
