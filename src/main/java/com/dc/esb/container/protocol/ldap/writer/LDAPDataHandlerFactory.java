/*
 * Maps an operation name to a new handler, matching get, delete, update and add without regard to
 * case. Any other name, including null, is logged and rejected with an IOException.
 */
package com.dc.esb.container.protocol.ldap.writer;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;

import java.io.IOException;

public class LDAPDataHandlerFactory {

	private static MyLog log = MyLogHelper.getFactory().getLog(
			LDAPDataHandlerFactory.class);
	
	private static final String ADD = "add";
	private static final String DELETE = "delete";
	private static final String UPDATE = "update";
	private static final String GET = "get";
	
	/**
	 * A fresh handler is built on every call; the handlers hold no state apart from a static
	 * logger.
	 */
	public static ILDAPDataHandler createLDAPDataHandler(String operationType) throws IOException{
		
		if(GET.equalsIgnoreCase(operationType)){
			return new GetLdapDataHandler();
		}
		else if(DELETE.equalsIgnoreCase(operationType)){
			return new DeleteLdapDataHandler();
		}
		else if(UPDATE.equalsIgnoreCase(operationType)){
			return new UpdateLdapDataHandler();
		}
		else if(ADD.equalsIgnoreCase(operationType)){
			return new AddLdapDataHandler();
		}
		else{
			log.error("LDAP接出协议不支持此操作类型"+operationType);
			throw new IOException("不支持的操作类型"+operationType);
		}
	}
}
