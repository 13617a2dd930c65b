/*
 * Decides whether a location may be modified by checking with plain SQL whether services still
 * depend on it. Kernel locations are checked against the services table, and other locations
 * against the non-BASE entries of serviceinfo. The get methods return the same row counts that the
 * check methods compare against zero.
 */
package com.dc.esb.monitor.impls.util;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.impls.DBProcessHelper;
import com.dc.esb.monitor.impls.NodeType;
import com.renribex.impls.esb.admin.dbprocess.exception.DBException;

import java.util.List;
import java.util.Map;

public class DependensChecker
{
  private static final MyLog log = MyLogHelper.getFactory().getLog(DependensChecker.class);

  /**
   * A location passes only when the check for its kind finds no dependent service.
   */
  public static boolean canbeModify(String location)
  {
    if (NodeType.containsKernal(location)) {
      if (!checkAsRouter(location)) {
        return false;
      }
    }
    else if (!checkAsCommon(location)) {
      return false;
    }

    return true;
  }

  public static boolean checkAsRouter(String location)
  {
    String sql = "select name from  services where  services.location ='" + escape(location) + "' ";
    try
    {
      // An empty result means no service is bound to the location; a query error is logged and
      // treated the same as no dependency.
      List rest = DBProcessHelper.doQuery(sql, null);
      return rest.size() <= 0;
    } catch (DBException e) {
      if (log.isErrorEnabled()) {
        log.error(e, e);
      }
    }return true;
  }

  public static boolean checkAsCommon(String location)
  {
    // BASE services are excluded, so a location used only by BASE services still counts as free.
    String sql = "select serviceid from  serviceinfo where  location ='" + escape(location) + "' and serviceType!='BASE'  ";
    try
    {
      List rest = DBProcessHelper.doQuery(sql, null);
      return rest.size() <= 0;
    } catch (DBException e) {
      if (log.isErrorEnabled()) {
        log.error(e, e);
      }
    }return true;
  }

  public static int getAsRouter(String location)
  {
    String sql = "select name from  services where  services.location ='" + escape(location) + "' ";
    try
    {
      // A query error returns 0, the same as finding nothing.
      List rest = DBProcessHelper.doQuery(sql, null);
      return rest.size();
    } catch (DBException e) {
      if (log.isErrorEnabled()) {
        log.error(e, e);
      }
    }return 0;
  }

  public static int getAsCommon(String location)
  {
    String sql = "select serviceid from  serviceinfo where  location ='" + escape(location) + "' and serviceType!='BASE'  ";
    try
    {
      List rest = DBProcessHelper.doQuery(sql, null);
      return rest.size();
    } catch (DBException e) {
      if (log.isErrorEnabled()) {
        log.error(e, e);
      }
    }return 0;
  }

  // Doubles single quotes so the value stays inside its SQL string literal
  private static String escape(String value)
  {
    return value == null ? null : value.replace("'", "''");
  }

  public static final void main(String[] arg)
  {
  }
}
