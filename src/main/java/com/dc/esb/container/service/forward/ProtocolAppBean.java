package com.dc.esb.container.service.forward;

/**
 * A protocol application of a project, as the console's application service lists it.
 */
public class ProtocolAppBean {
}
