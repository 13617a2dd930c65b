/*
 * Declares an empty main method that does nothing when run.
 */
package com.dc.esb.container.protocol.tuxedo;

public class tuxedoTestCase {
	public static void main(String[] args) {
	}

}
