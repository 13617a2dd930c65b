/*
 * Holds one package-visible Line reference, initially null, and no behaviour.
 */
package com.zalneno.dcflexwork.studio.component;

public class DirectLine {
	Line line = null;
}
