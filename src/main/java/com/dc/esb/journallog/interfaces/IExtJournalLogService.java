/*
 * Extension point that takes service data, a base context, an int id and Properties, and returns
 * Properties.
 */
package com.dc.esb.journallog.interfaces;

import com.dc.esb.container.core.data.IServiceDataObject;
import com.dc.esb.container.core.sclite.IBaseContext;

import java.util.Properties;

public interface IExtJournalLogService {
	public Properties invoke(IServiceDataObject  context,IBaseContext jmsContext,int id,Properties properties);
}
