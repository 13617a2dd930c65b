/*
 * Declares an empty class with no fields or methods.
 */
package com.dc.esb.monitor.impls.util;

public class TransformerUtil {
}
