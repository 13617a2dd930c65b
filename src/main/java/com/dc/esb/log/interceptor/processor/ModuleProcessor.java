/*
 * Declares an empty class with no fields, methods or declared supertype.
 */
package com.dc.esb.log.interceptor.processor;

public class ModuleProcessor {
}
