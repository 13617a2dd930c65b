/*
 * Annotation with one required boolean element, isAdvanced; without @Retention it is not visible
 * through reflection at runtime.
 */
package com.dc.esb.container.protocol;

public  @interface ProtocolAttributeDesc {
		boolean isAdvanced();
}
