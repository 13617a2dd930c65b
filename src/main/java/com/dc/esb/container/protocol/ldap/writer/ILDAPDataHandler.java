/*
 * Common contract: run one directory operation on an open context, mapping request to response.
 */
package com.dc.esb.container.protocol.ldap.writer;

import java.io.IOException;
import java.util.Map;

import javax.naming.directory.InitialDirContext;

public interface ILDAPDataHandler {

	Map<String,Object> writeAndRead(InitialDirContext ctx, Map<String,Object> requestMap) throws IOException;
}
