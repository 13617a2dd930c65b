package com.dc.esb.monitor.view.importZipResource;

import com.dc.esb.monitor.view.DataObject;

/**
 * A deployed project as the application manager lists it (name, the node it is deployed on,
 * description).
 */
public class ProjectAppBean extends DataObject {
}
