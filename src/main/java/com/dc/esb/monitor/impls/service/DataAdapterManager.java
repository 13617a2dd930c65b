/*
 * Declares a public class with no fields or methods.
 */
package com.dc.esb.monitor.impls.service;

public class DataAdapterManager {
}
