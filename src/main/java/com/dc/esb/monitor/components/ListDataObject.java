package com.dc.esb.monitor.components;

import com.dc.esb.monitor.view.DataObject;

/**
 * Base of the row objects that the console's page lists hold (data beans, message models).
 */
public class ListDataObject extends DataObject {

	private static final long serialVersionUID = 1L;
}
