/*
 * Deletes each dn in the request's "entry" list with destroySubcontext, in list order. The
 * response's "entry" list gets one dn-and-message map for each removed entry. Any NamingException
 * ends the loop and surfaces as an IOException naming the failing dn, and deletions made before it
 * stay in effect.
 */
package com.dc.esb.container.protocol.ldap.writer;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.naming.NamingException;
import javax.naming.directory.InitialDirContext;

public class DeleteLdapDataHandler implements ILDAPDataHandler {

	private static MyLog log = MyLogHelper.getFactory().getLog(DeleteLdapDataHandler.class);

	@Override
	public Map<String, Object> writeAndRead(InitialDirContext ctx, Map<String, Object> requestMap) throws IOException {
		if (log.isDebugEnabled()) {
			log.debug("开始进行LDAP数据的删除");
		}

		Map<String, Object> response = new HashMap<String, Object>();
		List<Map<String, Object>> respEntryList = new LinkedList<Map<String, Object>>();

		List<Map<String, Object>> reqEntryList = (List<Map<String, Object>>) requestMap.get("entry");
		for (Map<String, Object> reqEntry : reqEntryList) {
			Map<String, Object> respEntry = new HashMap<String, Object>();

			// Only the dn field of each request entry is read; any other fields are ignored.
			String reqDN = (String) reqEntry.get("dn");

			try {
				ctx.destroySubcontext(reqDN);
				if (log.isDebugEnabled()) {
					log.debug("删除dn:" + reqDN + "成功");
				}
				respEntry.put("dn", reqDN);
				respEntry.put("message", "删除dn:" + reqDN + "成功");
			} catch (NamingException e) {
				if (log.isErrorEnabled()) {
					log.error("删除entry失败,baseDN=" + reqDN, e);
				}
				throw new IOException("删除entry失败,baseDN=" + reqDN);
			}

			respEntryList.add(respEntry);

		}

		response.put("entry", respEntryList);

		return response;
	}
}
