/*
 * Stores shared resources through iBatis mapped statements and notifies every known location with
 * an admin message after each successful add, modify or delete. Each write opens its own
 * SqlSession and commits. Anything other than exactly one affected row counts as failure, and only
 * a success is broadcast. Errors, including those raised while broadcasting, are rethrown as
 * AdminServiceException, and the session is closed in finally.
 */
package com.dc.esb.monitor.impls.resource;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.components.IbatisPaginatorList;
import com.dc.esb.monitor.dao.DAOFactory;
import com.dc.esb.monitor.impls.util.LocationUtil;
import com.dc.esb.monitor.interfaces.IModule;
import com.renribex.impls.esb.admin.ManagerFactory;
import com.renribex.interfaces.esb.AdminServiceException;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.ibatis.session.SqlSession;

public class ResourcesManager implements IModule {
	private static final MyLog log = MyLogHelper.getFactory().getLog(ResourcesManager.class);
	/**
	 * 获取共享资源
	 * @param resourceId 资源ID(名字)
	 * @return 资源的二进制流
	 * @throws Exception 发生异常
	 */
	public InputStream getResourceContent(String resourceId) throws Exception {
		// A missing resource is reported as an exception rather than a null stream, so the
		// download page shows an error message.
		SharedResource sr = getResource(resourceId);
		if (sr == null) {
			throw new AdminServiceException(sysBundle.getString("warn.resourceNotFound",resourceId));
		}
		byte[] content = sr.getContent();
		// The stream reads a private copy, so the bytes held by the loaded SharedResource are not
		// shared with the reader.
		byte[] retData = new byte[content.length];
		System.arraycopy(content, 0, retData, 0, content.length);
		ByteArrayInputStream baIs = new ByteArrayInputStream(retData);

		return baIs;
	}

	/**
	 * 删除共享资源
	 * @param resourcesId 共享资源ID
	 * @return 处理结果 成功/失败
	 * @throws AdminServiceException 发生异常
	 */
	public boolean removeResource(String resourcesId) throws AdminServiceException {
		SqlSession session = DAOFactory.getInstance().newSqlSession();
		try {
			int i = session.delete("deleteResource", resourcesId);
			session.commit();
			// The commit comes before the row check, so a zero-row delete is still committed; it
			// then returns false and sends no broadcast.
			if (i!= 1) {
				return false;
			}
			// A DELETE message carries only the name, so a bare resource holding just the id is
			// enough.
			SharedResource sr = new SharedResource();
			sr.setResourceid(resourcesId);
			broadCast(sr, "DELETE");
			return true;
		} catch (Exception e) {
			throw new AdminServiceException(sysBundle.getString("error.removeSharedResource"),e);
		} finally {
			session.close();
		}
	}

	private void broadCast(SharedResource sr, String actionType) {
        // The two location lists are merged, and list2's overlap is removed first so that a
        // location in both is notified once. For example, [A,B] and [B,C] become [A,B,C].
        List<String> list = LocationUtil.getLocationList(1);
        List<String> list2 = LocationUtil.getLocationList(2);
        list2.removeAll(list);
        list.addAll(list2);
        if (list != null && list.size() > 0) {
            for (String loc : list) {
                if (list2.contains(loc)) {
                    list2.remove(loc);
                }
                Properties prop = new Properties();
                prop.setProperty("MXSD_MSG_TYPE", "ADMIN_MESSAGE");
                prop.setProperty("MXSD_ADMIN_SUB_TYPE", "SHARED_RESOURCE");
                prop.setProperty("MXSD_TARGET_TYPE", "RESOURCE");
                prop.setProperty("MXSD_ACTION_TYPE", actionType);
                prop.setProperty("MXSD_DISTINCT_TO", loc);
                prop.setProperty("MXSD_RESOURCENAME", sr.getResourceid());
				// Add and modify messages carry the resource bytes as payload; any other action,
				// such as DELETE, sends the target location's name as bytes instead.
				if("ADD".equalsIgnoreCase(actionType) || "MODIFY".equalsIgnoreCase(actionType)) {
                    ManagerFactory.getManager().process(sr.getContent(), prop);
                }else{
                	ManagerFactory.getManager().process(loc.getBytes(), prop);
                }
                if (log.isInfoEnabled()) {
                    log.info(sysBundle.getString("info.notifyLocation", loc));
                }
			}
		}
	}

	/**
	 * 获取共享资源对象信息
	 * @param resourcesId 共享资源ID
	 * @return 共享资源对象
	 * @throws AdminServiceException 发生异常
	 */
	public SharedResource getResource(String resourcesId) throws AdminServiceException {
		SqlSession session = DAOFactory.getInstance().newSqlSession();
		try {
			// Returns null when no row matches, and the upload page's hasExists relies on that to
			// choose between insert and update.
			SharedResource resource = (SharedResource) session.selectOne("getResourceContent", resourcesId);

			return resource;
		} catch (Exception e) {
			throw new AdminServiceException(sysBundle.getString("error.loadSharedResource"),e);
		} finally {
			session.close();
		}
	}

	/**
	 * 上传共享资源
	 * @param sharedResource 共享资源对象
	 * @return 处理结果 成功/失败
	 * @throws AdminServiceException 发生异常
	 */
	public boolean uploadResource(SharedResource sharedResource) throws AdminServiceException {
		SqlSession session = DAOFactory.getInstance().newSqlSession();
		try {
			int i = session.insert("addResource", sharedResource);
			session.commit();
			if (i != 1) {
				return false;
			}
			broadCast(sharedResource, "ADD");
			return true;
		} catch (Exception e) {
			throw new AdminServiceException(sysBundle.getString("error.uploadSharedResource"),e);
		} finally {
			session.close();
		}
	}

	/**
	 * Builds a paginator list bound to the selectSharedResources statement and the given
	 * parameters; JarBean passes null parameters.
	 */
	public List<SharedResource> getResources(Map<String, String> params) {
		IbatisPaginatorList<SharedResource> list = new IbatisPaginatorList<SharedResource>();
		list.setStatement("selectSharedResources");
		list.setParameter(params);
		return list;
	}

    public boolean updateResource(SharedResource sr) throws AdminServiceException {
        SqlSession session = DAOFactory.getInstance().newSqlSession();
        try {
            // As with the other writes, success needs exactly one affected row, and only then are
            // locations sent a MODIFY message carrying the new content.
            int i = session.insert("updateResource", sr);
            session.commit();
            if (i != 1) {
                return false;
            }
            broadCast(sr, "MODIFY");
            return true;
        } catch (Exception e) {
            throw new AdminServiceException(sysBundle.getString("error.uploadSharedResource"),e);
        } finally {
            session.close();
        }
    }
}
