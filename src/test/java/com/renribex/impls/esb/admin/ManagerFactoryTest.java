package com.renribex.impls.esb.admin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.renribex.interfaces.esb.admin.ICompInvoker;
import com.renribex.interfaces.esb.admin.IManageComponent;

import java.util.Properties;

import org.junit.Test;

public class ManagerFactoryTest {

	@Test
	public void dispatchesBySubTypeAndFailsForAnUnknownLocalCommand() {
		IManageComponent manager = ManagerFactory.getManager();
		manager.addInvoker("T1", new ICompInvoker() {
			public byte[] invoke(byte[] body, Properties headers) {
				return ("done " + new String(body)).getBytes();
			}
		});
		// The message type marks an admin message. The sub type picks the invoker added under that
		// name.
		Properties headers = new Properties();
		headers.setProperty("MXSD_MSG_TYPE", "ADMIN_MESSAGE");
		headers.setProperty("MXSD_ADMIN_SUB_TYPE", "T1");
		assertEquals("done x", new String(manager.process("x".getBytes(), headers)));

		// No invoker is added for T2, so process gives ICompInvoker.FAILED and does not throw.
		headers.setProperty("MXSD_ADMIN_SUB_TYPE", "T2");
		assertArrayEquals(ICompInvoker.FAILED, manager.process("x".getBytes(), headers));
	}
}
