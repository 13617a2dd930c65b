/*
 * JUnit tests that call the metadata web service through MetadataWebServiceStub, one test per
 * operation, all for service id S_business_012. Each test builds its request bean reflectively via
 * getTestObject and sets the service id, plus type "in" for single-document calls. It then invokes
 * the stub, asserts that the response or returned map is non-null, and logs the returned value
 * when info logging is enabled.
 */
package com.dc.esb.monitor.impls.ws.test;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;

import org.apache.axis2.databinding.ADBBean;
import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class WSTest {
	private static final MyLog log = MyLogHelper.getFactory().getLog(
			WSTest.class);

	/**
	 * No shared fixture is needed because each test creates its own stub and request.
	 */
	@Before
	public void setUp() throws Exception {
	}

	@After
	public void tearDown() throws Exception {
	}

	@Test
	public void testgetXml() throws Exception {
		MetadataWebServiceStub stub = new MetadataWebServiceStub();
		MetadataWebServiceStub.GetXml getXml8 = (MetadataWebServiceStub.GetXml) getTestObject(MetadataWebServiceStub.GetXml.class);
		getXml8.setServiceid("S_business_012");
		getXml8.setType("in");
		MetadataWebServiceStub.GetXmlResponse res = stub.getXml(getXml8);

		// Only the response object is checked, so a response whose returned document is null still
		// passes.
		Assert.assertNotNull(res);
		if (log.isInfoEnabled()) {
			log.info(res.get_return());
		}
	}

	@Test
	public void testgetXsd() throws Exception {
		MetadataWebServiceStub stub = new MetadataWebServiceStub();
		MetadataWebServiceStub.GetXsd getXsd10 = (MetadataWebServiceStub.GetXsd) getTestObject(MetadataWebServiceStub.GetXsd.class);
		getXsd10.setServiceid("S_business_012");
		getXsd10.setType("in");
		MetadataWebServiceStub.GetXsdResponse res = stub.getXsd(getXsd10);

		Assert.assertNotNull(res);
		if (log.isInfoEnabled()) {
			log.info(res.get_return());
		}
	}
	
	@Test
	public void testgetAllXsd() throws Exception {
		MetadataWebServiceStub stub = new MetadataWebServiceStub();
		MetadataWebServiceStub.GetAllXsd getAllXsd12 = (MetadataWebServiceStub.GetAllXsd) getTestObject(MetadataWebServiceStub.GetAllXsd.class);
		getAllXsd12.setServiceid("S_business_012");
		MetadataWebServiceStub.GetAllXsdResponse res = stub.getAllXsd(getAllXsd12);
		MetadataWebServiceStub.Map map = res.get_return();
		// Here the returned map itself is checked, so an empty map passes but a missing one fails.
		Assert.assertNotNull(map);

		if (log.isInfoEnabled()) {
			log.info(res.get_return());
		}

	}

	@Test
	public void testgetAllXml() throws Exception {
		MetadataWebServiceStub stub = new MetadataWebServiceStub();
		MetadataWebServiceStub.GetAllXml getAllXml14 = (MetadataWebServiceStub.GetAllXml) getTestObject(MetadataWebServiceStub.GetAllXml.class);
		getAllXml14.setServiceid("S_business_012");
		MetadataWebServiceStub.GetAllXmlResponse res = stub.getAllXml(getAllXml14);
		MetadataWebServiceStub.Map map = res.get_return();
		Assert.assertNotNull(map);

		if (log.isInfoEnabled()) {
			log.info(res.get_return());
		}

	}

	/**
	 * The instance comes from the class's no-argument constructor via Class.newInstance and is
	 * cast to ADBBean; a class without that constructor, or one that is not an ADBBean, makes the
	 * calling test fail with an exception.
	 */
	public ADBBean getTestObject(Class type) throws Exception {
		return (ADBBean) type.newInstance();
	}

}
