package com.dc.esb.monitor.impls.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.dc.esb.monitor.impls.beans.ExceptionBean;
import com.dc.esb.monitor.impls.beans.IExceptionBean;
import com.dc.esb.monitor.impls.service.ExceptionMaintainSvc;

import java.io.ByteArrayOutputStream;
import java.io.InvalidClassException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Test;

/**
 * A container's EXCEPTION_CONFIG invoker reads the exception configs as the console packs them
 * (ExceptionMaintainSvc.pack), and nothing else.
 */
public class ExceptionRecordHolderTest {

	@Test
	public void theConsolesPackedConfigsAreReadAndNoOtherClass() throws Exception {
		ExceptionBean bean = new ExceptionBean();
		bean.setChannelid("c1");
		bean.setServiceid("s1");
		bean.setErrorcode("E1");
		List<ExceptionBean> beans = new ArrayList<ExceptionBean>();
		beans.add(bean);
		List<IExceptionBean> read = ExceptionRecordHolder.getInstance().unpack(ExceptionMaintainSvc.getInstance().pack(beans));
		assertEquals("c1 s1 E1", read.get(0).getChannelid() + " " + read.get(0).getServiceid() + " " + read.get(0).getErrorcode());

		List<Object> other = new ArrayList<Object>();
		other.add(new Date());
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bytes);
		out.writeObject(other);
		out.close();
		try {
			ExceptionRecordHolder.getInstance().unpack(bytes.toByteArray());
			fail();
		} catch (InvalidClassException e) {
			assertEquals("java.util.Date", e.classname);
		}
	}
}
