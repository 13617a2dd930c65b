/*
 * Checked exception declared by ITransaction's close, commit and rollback operations.
 */
package com.dc.esb.monitor.transaction;

public class TransationException extends Exception {

}
