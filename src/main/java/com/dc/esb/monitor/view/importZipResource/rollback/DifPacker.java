/*
 * Declares DifPacker as a class with no fields or methods.
 */
package com.dc.esb.monitor.view.importZipResource.rollback;

public class DifPacker {
}
