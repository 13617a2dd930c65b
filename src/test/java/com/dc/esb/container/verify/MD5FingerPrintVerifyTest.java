package com.dc.esb.container.verify;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/** The fingerprint that the resource updates send for their local zip, and compare with the console's. */
public class MD5FingerPrintVerifyTest {

	@Test
	public void theFingerprintIsTheFilesMD5() throws Exception {
		File file = File.createTempFile("fingerprint", ".zip");
		file.deleteOnExit();
		Files.write(file.toPath(), "abc".getBytes("UTF-8"));
		assertEquals("900150983cd24fb0d6963f7d28e17f72", new MD5FingerPrintVerify().evaluate(file));
	}
}
