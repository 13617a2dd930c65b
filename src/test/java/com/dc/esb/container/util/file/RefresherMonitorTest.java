package com.dc.esb.container.util.file;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * The file watch that the adaptor flows, adaptor attributes, the service router and system
 * identification register with (AbstractFileRefresher with a FileRefreshTrigger): once its file
 * changes, the monitor's own thread refreshes the refresher.
 */
public class RefresherMonitorTest {

	@Test
	public void aRefresherWhoseFileChangesIsRefreshed() throws Exception {
		File file = File.createTempFile("refresher", ".xml");
		file.deleteOnExit();
		final CountDownLatch refreshed = new CountDownLatch(1);
		AbstractFileRefresher refresher = new AbstractFileRefresher() {
			public void refresh() {
				refreshed.countDown();
			}
		};
		refresher.setInterval(1);
		((FileRefreshTrigger) refresher.getRefreshTrigger()).setFile(file);
		RefresherMonitor.getInstance().register(refresher);
		assertTrue(file.setLastModified(file.lastModified() + 10000));
		assertTrue("not refreshed", refreshed.await(20, TimeUnit.SECONDS));
	}
}
