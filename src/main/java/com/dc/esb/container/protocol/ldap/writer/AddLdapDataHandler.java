/*
 * Creates one directory entry for each element of the request's "entry" list. Each entry's
 * attributes are built from its objectclass and its key/value props, then bound under its dn
 * through the supplied InitialDirContext. Every successful create adds a dn-and-message map to the
 * response's "entry" list, in request order. The first NamingException stops the loop and is
 * rethrown as an IOException, so entries created before it stay in the directory and no partial
 * response is returned.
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
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.InitialDirContext;

public class AddLdapDataHandler implements ILDAPDataHandler {

	private static MyLog log = MyLogHelper.getFactory().getLog(AddLdapDataHandler.class);
	
	@Override
	public Map<String, Object> writeAndRead(InitialDirContext ctx, Map<String, Object> requestMap) throws IOException {
		if(log.isDebugEnabled()){
			log.debug("开始进行LDAP数据的新增");
		}
		
		Map<String,Object> response = new HashMap<String,Object>();
		List<Map<String,Object>> respEntryList = new LinkedList<Map<String,Object>>();
		
		// The request must carry a List under "entry"; an empty list produces a response with an
		// empty "entry" list and no directory calls.
		List<Map<String,Object>> reqEntryList = (List<Map<String,Object>>)requestMap.get("entry");
		for(Map<String,Object> reqEntry : reqEntryList){
			Map<String,Object> respEntryMap = new HashMap<String,Object>();
			
			//dn
			String dn = (String)reqEntry.get("dn");
			
			//objectCls
			String objectCls = (String)reqEntry.get("objectclass");
			
			//props
			List<Map<String, Object>> reqPropList = (List<Map<String, Object>>) reqEntry.get("prop");
			
			// Each entry gets exactly one objectclass value, taken from the request's
			// "objectclass" field.
			BasicAttributes attrsbu = new BasicAttributes();
			BasicAttribute objclassSet = new BasicAttribute("objectclass");
			attrsbu.put(objclassSet);
			objclassSet.add(objectCls);
			
			for(Map<String,Object> reqProp : reqPropList){
				String key = (String) reqProp.get("key");
				String value = (String) reqProp.get("value");
				// Attributes.put replaces any earlier attribute with the same id, so a repeated
				// key keeps only its last value.
				attrsbu.put(key, value);
			}
			
			try {
				ctx.createSubcontext(dn, attrsbu);
				respEntryMap.put("dn", dn);
				respEntryMap.put("message", "数据插入成功");
				
			} catch (NamingException e) {
				log.error("LDAP数据插入失败", e);
				throw new IOException("LDAP数据插入失败", e);
			}
			respEntryList.add(respEntryMap);
		}
		response.put("entry", respEntryList);
		return response;
	}
}
