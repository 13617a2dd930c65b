/*
 * Builds loop location strings by prefixing an IP with the '#' marker.
 */
package com.dc.esb.container.router.transfer.impls;

public class LoopSuffixUtils {
	public static final String SUFFIX_CHAR="#";
	public static String getLoopSuffix(String loopip){
		return SUFFIX_CHAR+loopip;
	}
}
