/*
 * Replaces attribute values on existing directory entries. For each element of the request's
 * "entry" list, every key/value prop becomes a REPLACE_ATTRIBUTE modification, and all of them are
 * applied to that dn in a single modifyAttributes call. Each successful entry adds a
 * dn-and-message map to the response's "entry" list. The first NamingException stops processing
 * and becomes an IOException, and entries changed before it stay changed.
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
import javax.naming.directory.Attribute;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.ModificationItem;

public class UpdateLdapDataHandler implements ILDAPDataHandler {
	
	private static MyLog log = MyLogHelper.getFactory().getLog(UpdateLdapDataHandler.class);

	@Override
	public Map<String, Object> writeAndRead(InitialDirContext ctx, Map<String, Object> requestMap) throws IOException {
		if(log.isDebugEnabled()){
			log.debug("开始进行LDAP数据的更新");
		}
		Map<String,Object> response = new HashMap<String,Object>();
		List<Map<String,Object>> respEntryList = new LinkedList<Map<String,Object>>();
		
		List<Map<String,Object>> reqEntryList = (List<Map<String,Object>>)requestMap.get("entry");
		for(Map<String,Object> reqEntry : reqEntryList){
			HashMap<String, Object> respEntry = new HashMap<String, Object>();
			
			String reqDN = (String)reqEntry.get("dn");
			
			//props
			List<Map<String, Object>> reqPropList = (List<Map<String, Object>>) reqEntry.get("prop");
			
			// The array is sized to the prop count and filled by index i, so every slot is set
			// before the call; an empty prop list sends an empty modification array.
			ModificationItem[] mods = new ModificationItem[reqPropList.size()];
			
			int i = 0;
			
			for(Map<String,Object> reqProp : reqPropList){
				String key = (String)reqProp.get("key");
				String value = (String)reqProp.get("value");
				Attribute attr = new BasicAttribute(key, value);
				// REPLACE_ATTRIBUTE swaps all existing values for the single new one, and adds the
				// attribute if the entry lacks it.
				mods[i++] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, attr);
			}
			
			try {
				ctx.modifyAttributes(reqDN, mods);
				if(log.isDebugEnabled()){
					log.debug("更新成功,baseDN="+reqDN);
				}
				respEntry.put("dn", reqDN);
				respEntry.put("message", "更新成功,baseDN="+reqDN);
			} catch (NamingException e) {
				if(log.isErrorEnabled()){
					log.error("更新失败,baseDN="+reqDN, e);
				}
				throw new IOException("更新失败,baseDN="+reqDN);
			}
			respEntryList.add(respEntry);
		}
		response.put("entry", respEntryList);
		return response;
	}
}
