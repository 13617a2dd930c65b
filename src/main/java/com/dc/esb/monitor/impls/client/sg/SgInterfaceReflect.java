/*
 * A key made of service ID, system ID and interface type that is used for lookups in
 * SGInterfaceContainer. Because equality compares field contents, a separately built key with the
 * same values finds the same entry.
 */
package com.dc.esb.monitor.impls.client.sg;

public class SgInterfaceReflect {
	private String serviceID;
	private String systemID;
	private String interfaceType;

	public String getServiceID() {
		return serviceID;
	}

	public void setServiceID(String serviceID) {
		this.serviceID = serviceID;
	}

	public String getSystemID() {
		return systemID;
	}

	public void setSystemID(String systemID) {
		this.systemID = systemID;
	}

	public String getInterfaceType() {
		return interfaceType;
	}

	public void setInterfaceType(String interfaceType) {
		this.interfaceType = interfaceType;
	}

	public SgInterfaceReflect(String serviceID,
							  String systemID,
							  String interfaceType){
		this.serviceID = serviceID;
		this.systemID = systemID;
		this.interfaceType = interfaceType;
	}
	
	public SgInterfaceReflect(){
		
	}
	
	/**
	 * Equal only when all three fields match; the argument's fields are dereferenced, so they must
	 * be non-null.
	 */
	public boolean equals(Object obj){
		if(obj instanceof SgInterfaceReflect){
			SgInterfaceReflect reflect = (SgInterfaceReflect)obj;
			if(reflect.getServiceID().equals(getServiceID())
					&& reflect.getSystemID().equals(getSystemID())
					&& reflect.getInterfaceType().equals(getInterfaceType())){
				return true;
			}else{
				return false;
			}
		}
		
		return false;
	}
	
	public int hashCode(){
		// For s1, core and 0 this gives 10*h(s1) + 10*h(core) + h(0); swapping the service and
		// system IDs gives the same hash, and equals still tells the two apart.
		return (serviceID.hashCode() * 10) + (systemID.hashCode() * 10) + (interfaceType.hashCode());
	}

	public static void main(String[] args) {
		SGInterfaceContainer manager = SGInterfaceContainer.getInstance();
		SgInterfaceReflect s1 = new SgInterfaceReflect("s1","core","0");
		SgInterfaceReflect s2 = new SgInterfaceReflect("s1","core","0");
		manager.addReflect(s1, "aaaa");
		System.out.println(manager.getInterfaceID(s2));
	}
}
