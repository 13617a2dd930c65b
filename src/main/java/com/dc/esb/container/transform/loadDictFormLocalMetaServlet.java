/*
 * Servlet whose init step loads the full data dictionary through the FullDataDictionaryLoader
 * singleton.
 */
package com.dc.esb.container.transform;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;

public class loadDictFormLocalMetaServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;
	private static MyLog log = MyLogHelper.getFactory().getLog(
			loadDictFormLocalMetaServlet.class);
	
	@Override
    public void init() throws ServletException {
		super.init();
		try {
			loadDict();
		} catch (Exception e) {
			log.error(e);
			// Wrapping the failure in a ServletException makes the servlet container treat this
			// servlet as not initialized.
			throw new ServletException(e);
		}
    }

	private boolean loadDict() throws Exception {
		FullDataDictionaryLoader loader = FullDataDictionaryLoader
				.getInstance();
		loader.load();
		return true;
	}
}
