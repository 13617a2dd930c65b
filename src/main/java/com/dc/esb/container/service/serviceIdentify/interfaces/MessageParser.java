/*
 * Contract for resolving a target name from the request context, its data object and one
 * SwitchCase rule.
 */
package com.dc.esb.container.service.serviceIdentify.interfaces;

import com.dc.esb.container.core.data.IServiceDataObject;
import com.dc.esb.container.core.sclite.IBaseContext;
import com.dc.esb.container.util.common.SwitchCase;

public interface MessageParser {

	String parser(IBaseContext context, IServiceDataObject data, SwitchCase switche) throws Exception;
}
