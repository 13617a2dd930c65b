package com.dc.esb.bigfileprocess.split;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** A big file cut into packages by FileUnPackage and put together again by FilePackage. */
public class FileSplitPackageTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void splitAndPackageGiveTheSameFile() throws Exception {
		byte[] data = new byte[10 * 1024 + 17];
		new Random(7).nextBytes(data);
		File source = tmp.newFile("big.dat");
		Files.write(source.toPath(), data);
		File target = tmp.newFolder("received");

		final CountDownLatch done = new CountDownLatch(1);
		final File[] written = new File[1];
		FilePackage filePackage = new FilePackage(target.getPath(), new IFileWriterCallBack() {
			public void callBack(FileWriterHandle handle) {
				written[0] = handle.getFile();
				done.countDown();
			}
		});
		FileUnPackage unPackage = new FileUnPackage();
		unPackage.init(source, 1024);
		int packages = 0;
		while (unPackage.hasNext()) {
			FileMessageObj obj = unPackage.next();
			assertEquals(11, obj.getPackageCount());
			filePackage.writeToFile(obj);
			packages++;
		}
		unPackage.destroyResource();

		assertEquals(11, packages);
		assertTrue(done.await(10, TimeUnit.SECONDS));
		assertEquals(new File(target, "big.dat"), written[0]);
		assertArrayEquals(data, Files.readAllBytes(written[0].toPath()));
	}

	/** A longer file of the same name, left by an earlier transfer, is replaced, not overlaid. */
	@Test
	public void packageReplacesALongerOldFile() throws Exception {
		byte[] data = new byte[2 * 1024 + 5];
		new Random(3).nextBytes(data);
		File source = tmp.newFile("old.dat");
		Files.write(source.toPath(), data);
		File target = tmp.newFolder("received");
		Files.write(new File(target, "old.dat").toPath(), new byte[4 * 1024]);

		final CountDownLatch done = new CountDownLatch(1);
		FilePackage filePackage = new FilePackage(target.getPath(), new IFileWriterCallBack() {
			public void callBack(FileWriterHandle handle) {
				done.countDown();
			}
		});
		FileUnPackage unPackage = new FileUnPackage();
		unPackage.init(source, 1024);
		while (unPackage.hasNext()) {
			filePackage.writeToFile(unPackage.next());
		}
		unPackage.destroyResource();

		assertTrue(done.await(10, TimeUnit.SECONDS));
		assertArrayEquals(data, Files.readAllBytes(new File(target, "old.dat").toPath()));
	}
}
