/*
 * Holds one routing entry for a service: its configured address, name, optional node id and
 * optional comma-separated loop ip list, plus logical addresses derived once in the constructor.
 * Without a comma in loopip there is one logical address, the configured one. With a comma, each
 * ip gets a copy of the address pointing at a tcp provider URL on that ip. addressList is an array
 * snapshot of the map values, and equality uses only name and node id.
 */
package com.renribex.impls.esb.router;

import com.renribex.impls.esb.Address;
import com.renribex.interfaces.esb.IAddress;
import com.renribex.interfaces.esb.router.IMaddressServiceConfig;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class ServiceConfig implements IMaddressServiceConfig {
 
 
 private IAddress address;
 private String name;
 private String nodeid;
 private String loopip;
 private Map<String, IAddress> logicaladdress;
 private IAddress[] addressList;
 
 public ServiceConfig(IAddress address, String name){
  this.address = address;
  this.name = name;
  this.logicaladdress = new HashMap<String, IAddress>();
  // The two-argument form keys its single entry by the service name, not by a node id.
  this.logicaladdress.put(name, address);
  this.addressList = new IAddress[this.logicaladdress.size()];
  this.logicaladdress.values().toArray(this.addressList);
 }
 
 public ServiceConfig(IAddress address, String name, String nodeid){
  this.address = address;
  this.name = name;
  this.nodeid = nodeid;
  this.logicaladdress = new HashMap<String, IAddress>();
  // A null node id is keyed as an empty string.
  String tempnodeid = nodeid==null?"":nodeid;
  this.logicaladdress.put(tempnodeid, this.address);
  this.addressList = new IAddress[this.logicaladdress.size()];
  this.logicaladdress.values().toArray(this.addressList);
 }
 
 public ServiceConfig(IAddress address, String name, String nodeid,String loopip){
  this.address = address;
  this.name = name;
  this.nodeid = nodeid;
  this.loopip = loopip;
  String tempnodeid = nodeid==null?"":nodeid;
  this.logicaladdress = new HashMap<String, IAddress>();
  if( loopip==null || "".equals(loopip) || loopip.indexOf(",")==-1){
   this.logicaladdress.put(tempnodeid, this.address);
  } else {
   // one logical address per loop ip, keyed "nodeid#ip"
   String[] ips = loopip.split(",");
   for( String ip: ips ){
    IAddress add = constructAddress(address, ip);
    this.logicaladdress.put(tempnodeid+"#"+ip, add);
   }
  }
  
  // Array order follows HashMap iteration, not the order of the ips.
  this.addressList = new IAddress[this.logicaladdress.size()];
  this.logicaladdress.values().toArray(this.addressList);
 }
 
 private IAddress constructAddress(IAddress address, String ip){
  String providerUrl = "tcp://"+ip+":4141";
  Properties prop = new Properties();
  prop.setProperty("QueueConnectionFactory",address.getQueueConnectionFactory());
  prop.setProperty("JNDIContextFactory", address.getJNDIContextFactory());
  prop.setProperty("QueueName", address.getQueueName());
  prop.setProperty("ProviderURL", providerUrl);
  prop.setProperty("DeliveryMode", address.getDeliveryMode());
  prop.setProperty("SessionCount", String.valueOf(address.getSessionCount()));
  prop.setProperty("LocationDepend", String.valueOf(address.isLocationDepend()));
  prop.setProperty("isBatchMessage", String.valueOf(address.isBatchMessage()));
  // Reads this.name, so the constructor must assign name before calling this method, as it does.
  prop.setProperty("ServiceName", this.name);
  return new Address(prop);
 }
 
 public IAddress getAddress() {
  return this.address;
 }
 
 public String getName() {
  return this.name;
 }
 
 public String getNodeID(){
  return this.nodeid;
 }
 
 public boolean equals(Object obj) {
  if (obj instanceof ServiceConfig && obj != null) {
   ServiceConfig sc = (ServiceConfig) obj;
   if (this.name.equals(sc.name)) {
    if (this.nodeid == null) {
     if (sc.nodeid == null) {
      return true;
     } else
      return false;
    } else {
     if (this.nodeid.equals(sc.nodeid))
      return true;
     else
      return false;
    }
   } else
    return false;
  }
  return false;
 }

 public String getLoopip() {
  return this.loopip;
 }

 public IAddress[] getLogicalAddress() {
  return this.addressList;
 }

 /**
  * The argument must be a full map key, either the node id or nodeid#ip, not a bare ip.
  */
 public IAddress getLogicalAddressByIp(String loopid) {
  return this.logicaladdress.get(loopid);
 }

}
