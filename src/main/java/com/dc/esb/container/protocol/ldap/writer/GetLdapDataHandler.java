/*
 * Runs one subtree search from the request's dn with its filter and flattens the results into
 * plain maps. Each hit becomes a map with its full dn and a "prop" list holding one key/value map
 * per attribute. When nothing matches, the returned map has no "entry" key at all, so callers must
 * check for its absence rather than for an empty list. Binary attribute values are decoded as
 * UTF-8 text, and search failures surface as IOException.
 */
package com.dc.esb.container.protocol.ldap.writer;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

public class GetLdapDataHandler implements ILDAPDataHandler {
	private static MyLog log = MyLogHelper.getFactory().getLog(GetLdapDataHandler.class);

	@Override
	public Map<String, Object> writeAndRead(InitialDirContext ctx, Map<String, Object> requestMap) throws IOException {

		Map<String, Object> response = new HashMap<String, Object>();
		NamingEnumeration<SearchResult> en = null;

		try {

			// Unlike the write handlers, dn and filter are read from the top level of the request,
			// not from an "entry" list.
			String reqDN = (String) requestMap.get("dn");
			String reqFilter = (String) requestMap.get("filter");
			String[] attrlist = null;

			SearchControls constraints = new SearchControls();
			// SUBTREE_SCOPE matches the base entry itself and every entry below it, not just
			// direct children.
			constraints.setSearchScope(SearchControls.SUBTREE_SCOPE);
			if (attrlist != null) {
				constraints.setReturningAttributes(attrlist);
			}
			if (log.isDebugEnabled()) {
				log.debug("开始进行LDAP数据的查询，查询条件dn=" + reqDN + ",filter=" + reqFilter);
			}
			en = ctx.search(reqDN, reqFilter, constraints);
			if (en == null || !en.hasMoreElements()) {
				if (log.isDebugEnabled()) {
					log.debug("根据baseDN=" + reqDN + ",filter=" + reqFilter + "未找到任何entry");
				}
				return response;
			} else {
				if (log.isDebugEnabled()) {
					log.debug("LDAP数据查询成功");
				}
				// list of result entries
				List<Map<String, Object>> respEntryList = new LinkedList<Map<String, Object>>();
				// Loop on results:
				while (en != null && en.hasMoreElements()) {
					Map<String, Object> respEntry = new HashMap<String, Object>();

					SearchResult sr = en.nextElement();
					// getNameInNamespace gives the absolute dn, so the reported name does not
					// depend on the search base.
					String respDN = sr.getNameInNamespace();
					respEntry.put("dn", respDN);
					List<Map<String, Object>> respPropList = new LinkedList<Map<String, Object>>();

					// Get attributes of the entry
					Attributes attrs = sr.getAttributes();

					NamingEnumeration<String> ids = attrs.getIDs();
					if (log.isDebugEnabled()) {
						log.debug("开始处理查询得到的LDAP数据dn=" + respDN);
					}
					while (ids != null && ids.hasMoreElements()) {
						String key = ids.nextElement();
						Map<String, Object> respProp = new HashMap<String, Object>();

						Attribute attr = attrs.get(key);
						// Attribute.get() returns only the first value, so additional values of a
						// multi-valued attribute are not copied into the response.
						Object obj = attr.get();
						String value = null;
						// Values the provider returns as byte arrays are decoded as UTF-8; any
						// other value is cast to String.
						if (obj instanceof byte[]) {
							value = new String((byte[]) obj, "utf-8");
						} else {
							value = (String) obj;
						}

						if (log.isDebugEnabled()) {
							log.debug("开始处理attribute数据key=" + key + ",value=" + value);
						}

						respProp.put("key", key);
						respProp.put("value", value);
						respPropList.add(respProp);
					}
					respEntry.put("dn", respDN);
					respEntry.put("prop", respPropList);

					respEntryList.add(respEntry);
				}
				response.put("entry", respEntryList);
			}
		} catch (NamingException e) {
			log.error("LDAP数据查询失败", e);
			throw new IOException("LDAP数据查询失败", e);
		}
		return response;
	}

}
