/*
 * Declares an empty bean class with no fields or methods.
 */
package com.dc.esb.monitor.view.dualAsyn.node.nodeMng;

public class DualAsynNodeMngBean {
}
