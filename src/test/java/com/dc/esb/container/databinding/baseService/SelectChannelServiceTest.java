package com.dc.esb.container.databinding.baseService;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;

import com.dc.esb.container.core.sclite.IBaseContext;
import com.dc.esb.container.sclite.ScliteFactory;
import com.renribex.impls.esb.ESBConfig;

/**
 * SelectChannelService on IN (node.type 1), called as a flow calls a base service on a context of
 * the pool with the request's bytes: a version 2.0 message gets its channel's metadata id; one
 * without a version (fixed-length data, or XML whose first tag has no attributes) goes on with its
 * context unchanged.
 */
public class SelectChannelServiceTest {

	@Test
	public void aMessageWithoutVersionGoesOnUnchanged() throws Exception {
		Path root = Files.createTempDirectory("esb-in");
		Files.createDirectories(root.resolve("conf"));
		Files.write(root.resolve("conf/mxsd_process.properties"), "node.type=1\n".getBytes(StandardCharsets.UTF_8));
		ESBConfig.setRoot(root.toString());
		for (String message : new String[] { "<req version=\"2.0\"><a>1</a></req>", "0001ACCT  000120", "<?xml version=\"1.0\"?><req><a>1</a></req>" }) {
			IBaseContext context = ScliteFactory.getContextPool().create();
			context.setDelocalizedValue("LogicChannel", "web");
			context.setLocalizedValue("originalData", message.getBytes("UTF-8"));
			new SelectChannelService().invoke(null, context);
			assertEquals(message, message.contains("2.0") ? "web123" : null, context.getDelocalizedValue("METADATA_CHANNEL"));
		}
	}
}
