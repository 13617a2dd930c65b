/*
 * Stand-in for the metadata governance library (com.dc.governance), which no registry serves:
 * a generated cast rule between a service's SDO and its downward related service's SDO.
 */
package com.dc.governance.metadata.interfaces.generator;

import com.dc.esb.container.core.data.IServiceDataObject;
import com.dc.esb.container.core.sclite.IBaseContext;
import com.dc.governance.metadata.interfaces.exception.CastExcetpion;

public interface ISDOdownwardCast {

	IServiceDataObject downwardCast(IServiceDataObject data, IBaseContext context) throws CastExcetpion;
}
