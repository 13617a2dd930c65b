/*
 * Marks a service as a proxy and adds no methods to IService.
 */
package com.dc.esb.container.core.sclite;

public interface IProxyService extends IService{

}
