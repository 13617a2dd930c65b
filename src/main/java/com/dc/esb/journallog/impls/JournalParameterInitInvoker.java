/*
 * Handles an admin call. The request body is turned into properties by TransMSGTools.packProps,
 * and its locationName is registered in the shared journal config's log locations. Every ESB
 * transaction-control record is then read through ITokenDBPro and returned as UTF-8 bytes via
 * unpackProps. A failure while registering is printed and ignored, so the response is still built;
 * if packing the response fails, the method returns null.
 */
package com.dc.esb.journallog.impls;

import com.dc.esb.journallog.impls.util.TransMSGTools;
import com.dc.esb.monitor.view.monitor.beans.flowserver.impl.TokenDBProFactory;
import com.dc.esb.monitor.view.monitor.beans.flowserver.interfaces.ITokenDBPro;
import com.renribex.interfaces.esb.AdminServiceException;
import com.renribex.interfaces.esb.admin.ICompInvoker;

import java.io.IOException;
import java.util.Properties;

public class JournalParameterInitInvoker implements ICompInvoker
{
  public byte[] invoke(byte[] body, Properties headers)
    throws AdminServiceException
  {
    try
    {
      Properties prop = TransMSGTools.packProps(body);
      String location = prop.getProperty("locationName");
      // The location is stored as both key and value; a missing locationName makes setProperty
      // throw, and the catch below absorbs it.
      JournalLogConfig.getConfig().setlogLocations(location, location);
    }
    catch (Throwable e)
    {
      e.printStackTrace();
    }
    Properties resp = null;
    ITokenDBPro tokenDBPro = TokenDBProFactory.getInstance().getTokenDBPro();
    resp = tokenDBPro.selectAllESBTransCtrl();
    byte[] respBytes = null;
    try {
      respBytes = TransMSGTools.unpackProps(resp, "UTF-8");
    } catch (IOException e) {
      e.printStackTrace();
    }

    return respBytes;
  }
}
