/*
 * Reads and writes WSDL and deployment records through MyBatis mapped statements named by id
 * strings. Each method opens its own SqlSession from DAOFactory, runs one statement and closes the
 * session in finally. The update commits on success and rolls back on any exception, while the two
 * queries return an empty list instead of passing the failure to the caller.
 */
package com.dc.esb.monitor.view.wsdlMng;

import com.dc.esb.monitor.dao.DAOFactory;
import com.dc.esb.monitor.view.util.FacesUtils;
import com.dc.esb.monitor.view.util.FileTools;
import com.dc.esb.rest.model.DeploymentsModel;

import java.util.ArrayList;
import java.util.List;

import org.apache.ibatis.session.SqlSession;

public class WSDLImportMng {

	/**
	 * Builds the parameter bean from the current node, the file name, the bytes read from filepath
	 * and serviceId, then runs the updatewsdl statement; exceptions are printed, not thrown, so
	 * callers cannot tell success from failure.
	 */
	public void updateWSDL(String filename, String filepath, String serviceId){
		SqlSession session = null;
		String sql = "updatewsdl";
		try {
			session = DAOFactory.getInstance().getSqlSession();
			WSDLImportBean wm = new WSDLImportBean();
			wm.setNodeid(FacesUtils.getCurrentNode());
			wm.setName(filename);
	    	byte[] content = FileTools.getFileContent(filepath);
	    	wm.setContent(content);
	    	wm.setService_id(serviceId);
	    	session.update(sql,wm);
			session.commit();
		}catch (Exception e) {
			session.rollback();
			e.printStackTrace();
		} finally {
			session.close();
		}
	}

	public List<WSDLImportBean> getWSDL(WSDLImportBean wm) {
		SqlSession session = null;
		String sql = "getwsdl";
		try {
			session = DAOFactory.getInstance().getSqlSession();
			// The finally block still closes the session after this list is returned.
			return session.selectList(sql,wm);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			session.close();
		}
    	// Reached only when the query threw; callers get a new empty list rather than null.
    	return new ArrayList<WSDLImportBean>();
	}
	public List<DeploymentsModel> getDeployments(DeploymentsModel wm) {
		SqlSession session = null;
		String sql = "getdeployment";
		try {
			session = DAOFactory.getInstance().getSqlSession();
			return session.selectList(sql,wm);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			session.close();
		}
		return new ArrayList<DeploymentsModel>();
	}
}
