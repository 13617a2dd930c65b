/*
 * Resolves ESB node locations and their message-queue addresses through named queries run by
 * DBProcessHelper.execute with DBGhost. Node types come back as integers used as bit masks (1, 2
 * and 4, tested by isInContainer, isOutContainer and isKernal). The getLocationList variants
 * filter or map locations by that value, and they pass the current node from FacesUtils as nodeid
 * where the query needs it. getLocationByID builds a ClientLocation from a getLocInfo row, and the
 * four address methods turn a PAddress plus delivery mode and session count into a
 * Properties-backed Address, with the service variants falling back to the location's default
 * address. Methods that catch DBException log it and return an empty collection or null;
 * getLocationByID declares it instead.
 */
package com.dc.esb.monitor.impls.util;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.impls.DBGhost;
import com.dc.esb.monitor.impls.DBProcessHelper;
import com.dc.esb.monitor.view.util.FacesUtils;
import com.renribex.impls.esb.Address;
import com.renribex.impls.esb.admin.config.beans.ClientLocation;
import com.renribex.impls.esb.admin.config.beans.PAddress;
import com.renribex.impls.esb.admin.dbprocess.exception.DBException;
import com.renribex.interfaces.esb.IAddress;
import com.renribex.interfaces.esb.admin.IPAddress;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class LocationUtil {
    private static final MyLog log = MyLogHelper.getFactory()
            .getLog(LocationUtil.class);

    /**
     * Keeps locations whose node type contains every bit of type. With type 3, a node of value 7
     * matches (7 & 3 = 3) but a node of value 1 does not (1 & 3 = 1). A non-numeric paramvalue
     * throws NumberFormatException, which is not caught here.
     */
    public static List<String> getLocationList(int type) {
        List<String> list = new ArrayList<String>();
        String sql = "getNodeTypeForPage";
        Map<String,Object> param = new HashMap<String,Object>();
        param.put("nodeid", FacesUtils.getCurrentNode());
        try {
            List<Map<String, String>> result = DBProcessHelper.execute(new DBGhost(
                    sql, param));
            if (result != null && result.size() > 0) {
                for (Map<String, String> map : result) {
                    int nodeType = Integer.parseInt(map.get("paramvalue"));
                    if ((nodeType & type) == type) {
                        list.add(map.get("location"));
                    }
                }
            }
        } catch (DBException e) {
            if (log.isErrorEnabled()) {
                log.error(e, e);
            }
        }
        return list;
    }

    /**
     * Maps every location returned by getNodeType, with no node filter, to its unparsed type
     * string. If a location appears in more than one row, the last row's value wins.
     */
    public static Map<String, String> getLocationList() {
        Map<String, String> ret = new HashMap<String, String>();
        String sql = "getNodeType";
        try {
            List<Map<String, String>> result = DBProcessHelper.execute(new DBGhost(
                    sql, null));
            if (result != null && result.size() > 0) {
                for (Map<String, String> map : result) {
                    ret.put(map.get("location"), map.get("paramvalue"));
                }
            }
        } catch (DBException e) {
            if (log.isErrorEnabled()) {
                log.error(e, e);
            }
        }
        return ret;
    }

    /**
     * Uses the same getNodeTypeForPage query and current-node scope as getLocationList(int), but
     * returns location to raw type string without any bit filtering.
     */
    public static Map<String, String> getLocationListByNode() {
        Map<String, String> ret = new HashMap<String, String>();
        Map<String,Object> param = new HashMap<String,Object>();
        param.put("nodeid", FacesUtils.getCurrentNode());
        String sql = "getNodeTypeForPage";
        try {
            List<Map<String, String>> result = DBProcessHelper.execute(new DBGhost(
                    sql, param));
            if (result != null && result.size() > 0) {
                for (Map<String, String> map : result) {
                    ret.put(map.get("location"), map.get("paramvalue"));
                }
            }
        } catch (DBException e) {
            if (log.isErrorEnabled()) {
                log.error(e, e);
            }
        }
        return ret;
    }

    /**
     * Fetches all node types and parses each value as an int, discarding the result. A non-numeric
     * value stops the loop with NumberFormatException, and an empty result only logs a warning.
     */
    public void reload() {
        Map<String, String> list = getLocationList();
        if (list != null && list.size() > 0) {
            for (Iterator it = list.keySet().iterator(); it.hasNext(); ) {
                String location = String.valueOf(it.next());
                Integer.parseInt(list.get(location));
            }
        } else {
            if (log.isWarnEnabled()) {
                log.warn("无法获取节点列表");
            }
        }
    }

    // node type bit flags: 1 in-container, 2 out-container, 4 kernel
    public List<String> getContainerList() {
        // Concatenates three separate mask queries in order: bit 1, both bits (3), then bit 2. The
        // results are not merged, so a location whose type matches several masks appears once per
        // matching query.
        List<String> list = new ArrayList<String>();
        list.addAll(getLocationList(1));
        list.addAll(getLocationList(3));
        list.addAll(getLocationList(2));
        return list;
    }

    /**
     * Builds a ClientLocation from the first getLocInfo row only, resolving its in and out address
     * ids through DBProcessHelper.getAddrByID. It returns null when no row exists and lets
     * DBException reach the caller.
     */
    public static ClientLocation getLocationByID(String locationid)
            throws DBException {
        String sql = "getLocInfo";
        Map<String,Object> param = new HashMap<String,Object>();
        param.put("location", locationid);
        List<Map<String, String>> rest = DBProcessHelper.execute(new DBGhost(
                sql, param));
        for (Iterator iterator = rest.iterator(); iterator.hasNext(); ) {
            Map<String, String> item = (Map<String, String>) iterator.next();
            String in = item.get("inaddressid");
            String out = item.get("outaddressid");
            // A null, empty or literal "null" session count (any letter case) becomes 1. For
            // example, "NULL" gives 1 and "4" gives 4, while "x" throws NumberFormatException.
            int sessioncount = Integer.parseInt(
                    item.get("sessioncount") != null && !"".equalsIgnoreCase(item.get("sessioncount")) && !"null".equalsIgnoreCase(item.get("sessioncount")) ?
                            item.get("sessioncount") : "1");
            // A missing delivery mode becomes the empty string, so the ClientLocation never
            // receives null here.
            String mode = item.get("deliverymode") == null ? "" : item.get("deliverymode");
            ClientLocation location = new ClientLocation(locationid,
                    DBProcessHelper.getAddrByID(in),
                    DBProcessHelper.getAddrByID(out), mode, sessioncount);
            return location;
        }
        return null;
    }

    /**
     * Bit 4 marks a kernel node: type 6 gives 6 & 4 = 4, so true, while type 3 gives 0, so false.
     */
    public static boolean isKernal(String location) {
        int type = DBProcessHelper.getNodeType(location);
        return (type & 4) == 4;
    }

    /**
     * Bit 2 marks an out-container: type 3 gives 3 & 2 = 2, so true, while type 5 gives 0, so
     * false.
     */
    public static boolean isOutContainer(String location) {
        int type = DBProcessHelper.getNodeType(location);
        return (type & 2) == 2;
    }

    /**
     * Bit 1 marks an in-container: type 5 gives 5 & 1 = 1, so true, while type 4 gives 0, so
     * false.
     */
    public static boolean isInContainer(String location) {
        int type = DBProcessHelper.getNodeType(location);
        return (type & 1) == 1;
    }

    /**
     * Looks up the service's channel on the location through getChannelInfo (keys name and
     * location) and builds an Address from the first row's in address. It returns null when the
     * location is unknown, its in address is not a PAddress, or a DBException is caught.
     */
    public static IAddress getSvcIn(String svcName, String location) {
        String sql = "getChannelInfo";
        Map<String,Object> param = new HashMap<String,Object>();
        param.put("name", svcName);
        param.put("location", location);
        try {
            List<Map<String, String>> rest = DBProcessHelper.execute(new DBGhost(
                            sql,
                                    param));
            // With no channel row, it falls back to the location's default in address from
            // getLocationByID.
            if (rest == null || rest.size() == 0) {
                ClientLocation loc = getLocationByID(location);
                if(loc == null) {
                    return null;
                }
                IPAddress add = loc.getInAddress();
                if (add instanceof PAddress) {
                    PAddress address = (PAddress) add;
                    // Properties extends Hashtable, so setProperty with a null value throws
                    // NullPointerException; every address getter used here must return non-null.
                    Properties prop = new Properties();
                    prop.setProperty("QueueConnectionFactory",
                            address.getQueueConnFactory());
                    prop.setProperty("JNDIContextFactory",
                            address.getJNDIContextFactory());
                    prop.setProperty("QueueName", address.getName());
                    prop.setProperty("ProviderURL", address.getProviderURL());
                    // Delivery mode and session count are read again through getLocInfo. If
                    // several rows come back, the last row's values are the ones left in prop.
                    String sql2 = "getLocInfo";
                    Map<String,Object> param2 = new HashMap<String,Object>();
                    param2.put("location", loc.getLocation());
                    List<Map<String, String>> rest2 = DBProcessHelper.execute(
                                    new DBGhost(sql2, param2));
                    for (Map<String, String> item2 : rest2) {
                        prop.setProperty("DeliveryMode", item2.get("deliverymode") == null ? "" : item2.get("deliverymode"));
                        prop.setProperty("SessionCount",
                                item2.get("sessioncount") != null && !"".equalsIgnoreCase(item2.get("sessioncount")) && !"null".equalsIgnoreCase(item2.get("sessioncount")) ?
                                        item2.get("sessioncount") : "1");
                    }
                    prop.setProperty("LocationDepend",
                            address.getLocationDepend());
                    prop.setProperty("id", address.getID());
                    IAddress in = new Address(prop);
                    return in;
                } else {
                    return null;
                }
            }
            // Only the first channel row is used, because the loop returns on its first pass. Here
            // delivery mode and session count come from the channel row itself, and id is the
            // row's inaddressid rather than the PAddress id.
            for (Iterator iterator = rest.iterator(); iterator.hasNext(); ) {
                Map<String, String> item = (Map<String, String>) iterator.next();
                String addressID = item.get("inaddressid");
                PAddress address = DBProcessHelper.getAddrByID(addressID);
                Properties prop = new Properties();
                prop.setProperty("QueueConnectionFactory",
                        address.getQueueConnFactory());
                prop.setProperty("JNDIContextFactory",
                        address.getJNDIContextFactory());
                prop.setProperty("QueueName", address.getName());
                prop.setProperty("ProviderURL", address.getProviderURL());
                prop.setProperty("DeliveryMode", item.get("deliverymode") == null ? "" : item.get("deliverymode"));
                prop.setProperty("SessionCount",
                        item.get("sessioncount") != null && !"".equalsIgnoreCase(item.get("sessioncount")) && !"null".equalsIgnoreCase(item.get("sessioncount")) ?
                                item.get("sessioncount") : "1");
                prop.setProperty("LocationDepend", address.getLocationDepend());
                prop.setProperty("id", addressID);
                IAddress in = new Address(prop);
                return in;
            }
        } catch (DBException e) {
            if (log.isErrorEnabled()) {
                log.error(e, e);
            }
        }
        return null;
    }

    /**
     * Builds an Address from the location's default out address, with no service channel lookup.
     * It returns null for an unknown location, an out address that is not a PAddress, or a caught
     * DBException from getLocationByID or the later getLocInfo query.
     */
    public static IAddress getDefaultOut(String loc) {
        try {
            ClientLocation location = getLocationByID(loc);
            if(location == null) {
                return null;
            }
            IPAddress add = location.getOutAddress();
            if (add instanceof PAddress) {
                PAddress address = (PAddress) add;
                Properties prop = new Properties();
                prop.setProperty("QueueConnectionFactory",
                        address.getQueueConnFactory());
                prop.setProperty("JNDIContextFactory",
                        address.getJNDIContextFactory());
                prop.setProperty("QueueName", address.getName());
                prop.setProperty("ProviderURL", address.getProviderURL());
                // getLocInfo runs a second time, after getLocationByID already read it, to fill
                // DeliveryMode and SessionCount with the same null/"null"/empty defaults. When it
                // returns no rows, those two properties are left unset.
                String sql2 = "getLocInfo";
                Map<String,Object> param2 = new HashMap<String,Object>();
                param2.put("location", location.getLocation());
                List<Map<String, String>> rest2 =
                        DBProcessHelper.execute(
                                new DBGhost(sql2, param2));
                for (Map<String, String> item2 : rest2) {
                    prop.setProperty("DeliveryMode", item2.get("deliverymode") == null ? "" : item2.get("deliverymode"));
                    prop.setProperty("SessionCount",
                            item2.get("sessioncount") != null && !"".equalsIgnoreCase(item2.get("sessioncount")) && !"null".equalsIgnoreCase(item2.get("sessioncount")) ?
                                    item2.get("sessioncount") : "1");
                }
                prop.setProperty("LocationDepend", address.getLocationDepend());
                prop.setProperty("id", address.getID());
                IAddress out = new Address(prop);
                return out;
            } else {
                return null;
            }
        } catch (DBException e) {
            if (log.isErrorEnabled()) {
                log.error(e, e);
            }
        }
        return null;
    }

    /**
     * Works like getDefaultOut but uses the location's in address. The same second getLocInfo
     * query supplies the delivery settings, and the same null-return cases apply.
     */
    public static IAddress getDefaultIn(String loc) {
        try {
            ClientLocation location = getLocationByID(loc);
            if(location == null) {
                return null;
            }
            IPAddress add = location.getInAddress();
            if (add instanceof PAddress) {
                PAddress address = (PAddress) add;
                Properties prop = new Properties();
                prop.setProperty("QueueConnectionFactory",
                        address.getQueueConnFactory());
                prop.setProperty("JNDIContextFactory",
                        address.getJNDIContextFactory());
                prop.setProperty("QueueName", address.getName());
                prop.setProperty("ProviderURL", address.getProviderURL());
                String sql2 = "getLocInfo";
                Map<String,Object> param2 = new HashMap<String,Object>();
                param2.put("location", location.getLocation());
                List<Map<String, String>> rest2 =
                        DBProcessHelper.execute(
                                new DBGhost(sql2, param2));
                for (Map<String, String> item2 : rest2) {
                    prop.setProperty("DeliveryMode", item2.get("deliverymode") == null ? "" : item2.get("deliverymode"));
                    prop.setProperty("SessionCount",
                            item2.get("sessioncount") != null && !"".equalsIgnoreCase(item2.get("sessioncount")) && !"null".equalsIgnoreCase(item2.get("sessioncount")) ?
                                    item2.get("sessioncount") : "1");
                }
                prop.setProperty("LocationDepend", address.getLocationDepend());
                prop.setProperty("id", address.getID());
                IAddress out = new Address(prop);
                return out;
            } else {
                return null;
            }
        } catch (DBException e) {
            if (log.isErrorEnabled()) {
                log.error(e, e);
            }
        }
        return null;
    }

    /**
     * Out-side counterpart of getSvcIn. The channel query is getChannelAsc with keys servicename
     * and location, and the first row's outaddressid picks the address.
     */
    public static IAddress getSvcOut(String svcName, String loc) {
        String sql = "getChannelAsc";
        Map<String,Object> param = new HashMap<String,Object>();
        param.put("servicename", svcName);
        param.put("location", loc);
        try {
            List<Map<String, String>> rest = DBProcessHelper.execute(new DBGhost(
                    sql, param));
            // With no channel row, it falls back to the location's default out address, building
            // it the same way as getDefaultOut.
            if (rest == null || rest.size() == 0) {
                ClientLocation location = getLocationByID(loc);
                if(location == null) {
                    return null;
                }
                IPAddress add = location.getOutAddress();
                if (add instanceof PAddress) {
                    PAddress address = (PAddress) add;
                    Properties prop = new Properties();
                    prop.setProperty("QueueConnectionFactory",
                            address.getQueueConnFactory());
                    prop.setProperty("JNDIContextFactory",
                            address.getJNDIContextFactory());
                    prop.setProperty("QueueName", address.getName());
                    prop.setProperty("ProviderURL", address.getProviderURL());
                    String sql2 = "getLocInfo";
                    Map<String,Object> param2 = new HashMap<String,Object>();
                    param2.put("location", location.getLocation());
                    List<Map<String, String>> rest2 =
                            DBProcessHelper.execute(
                                    new DBGhost(sql2, param2));
                    for (Map<String, String> item2 : rest2) {
                        prop.setProperty("DeliveryMode", item2.get("deliverymode") == null ? "" : item2.get("deliverymode"));
                        prop.setProperty("SessionCount",
                                item2.get("sessioncount") != null && !"".equalsIgnoreCase(item2.get("sessioncount")) && !"null".equalsIgnoreCase(item2.get("sessioncount")) ?
                                        item2.get("sessioncount") : "1");
                    }
                    prop.setProperty("LocationDepend",
                            address.getLocationDepend());
                    prop.setProperty("id", address.getID());
                    IAddress out = new Address(prop);
                    return out;
                } else {
                    return null;
                }

            }
            // The loop returns on its first pass, so only the first row counts. Its delivery
            // settings are used as read, and id is the row's outaddressid. If the row's address
            // fields are null, setProperty throws NullPointerException, which the DBException
            // handler does not catch.
            for (Iterator iterator = rest.iterator(); iterator.hasNext(); ) {
                Map<String, String> item = (Map<String, String>) iterator.next();
                String addressID = item.get("outaddressid");
                PAddress address = DBProcessHelper.getAddrByID(addressID);
                Properties prop = new Properties();
                prop.setProperty("QueueConnectionFactory",
                        address.getQueueConnFactory());
                prop.setProperty("JNDIContextFactory",
                        address.getJNDIContextFactory());
                prop.setProperty("QueueName", address.getName());
                prop.setProperty("ProviderURL", address.getProviderURL());
                prop.setProperty("DeliveryMode", item.get("deliverymode") == null ? "" : item.get("deliverymode"));
                prop.setProperty("SessionCount",
                        item.get("sessioncount") != null && !"".equalsIgnoreCase(item.get("sessioncount")) && !"null".equalsIgnoreCase(item.get("sessioncount")) ?
                                item.get("sessioncount") : "1");
                prop.setProperty("LocationDepend", address.getLocationDepend());
                prop.setProperty("id", addressID);
                IAddress out = new Address(prop);
                return out;
            }
        } catch (DBException e) {
            if (log.isErrorEnabled()) {
                log.error(e, e);
            }
        }
        return null;
    }

}
