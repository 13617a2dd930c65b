package com.dc.esb.monitor.components;

import java.io.Serializable;

/**
 * Base of the row objects that the console's page lists hold (data beans, message models).
 */
public class ListDataObject implements Serializable {

	private static final long serialVersionUID = 1L;
}
