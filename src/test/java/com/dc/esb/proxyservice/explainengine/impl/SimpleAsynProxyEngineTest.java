package com.dc.esb.proxyservice.explainengine.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.dc.esb.container.adaptor.frame.AdaptorFactory;
import com.dc.esb.container.core.data.IServiceDataObject;
import com.dc.esb.container.core.frame.IInterceptResult;
import com.dc.esb.container.core.frame.IInterceptor;
import com.dc.esb.container.core.sclite.IBaseContext;
import com.dc.esb.container.core.sclite.trans.PropertyType;
import com.dc.esb.container.sclite.PoolableBaseContext;
import com.dc.esb.proxyservice.explainengine.interfaces.IAsynMulticastAggregation;
import com.dc.esb.proxyservice.explainengine.interfaces.IProxyNode;
import com.dc.governance.metadata.impls.SDO;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The asynchronous engine's multicast: each branch runs on the engine's pool, and the last branch to
 * end hands all results to the node's aggregation, after which the main stack goes on.
 */
public class SimpleAsynProxyEngineTest {
	@ClassRule
	public static TemporaryFolder root = new TemporaryFolder();

	/** The error codes of the results each aggregation was given. */
	static final BlockingQueue<List<String>> codes = new LinkedBlockingQueue<List<String>>();

	/** The multicast's aggregation: keeps what it was given and answers the request SDO. */
	public static class Results implements IAsynMulticastAggregation {
		public IServiceDataObject aggregation(List<ServiceUnitData> resultList, IBaseContext context) {
			List<String> seen = new ArrayList<String>();
			for (ServiceUnitData result : resultList)
				seen.add(result.getContext().getDelocalizedValue("code"));
			codes.add(seen);
			return (IServiceDataObject) context.getLocalizedValue("multicast.request.sdo");
		}
	}

	/** An OUT container's settings, with the JEXL evaluator. */
	@BeforeClass
	public static void outNode() throws Exception {
		SimpleEvalToolTest.installRoot(root, "node.type=2\nthread_pool_size=2\nexpr.impl=" + JEXLExpression.class.getName());
	}

	/** A when node whose condition gives a string, no Boolean, which the engine refuses with ESB-E-000004. */
	private static final String FAILING = "<when id=\"c\"><myHeader>'LAN'</myHeader><break id=\"x\"/></when>";

	/** Runs the route of this proxy engine file's body on a new engine. */
	private static void invoke(String flowNo, String route) throws Exception {
		codes.clear();
		IProxyNode root = SimpleProxyServiceHelper.getInstance().parseProxyFile(new ByteArrayInputStream(
				("<proxyEngine><route id=\"r\">" + route + "</route></proxyEngine>").getBytes("UTF-8")));
		PoolableBaseContext context = new PoolableBaseContext(flowNo);
		context.setDelocalizedValue("uuid", flowNo, PropertyType.CONSTANT);
		context.setDelocalizedValue("UniqueFlowNo", flowNo, PropertyType.PARAMVAR);
		new SimpleAsynProxyEngine(root).invoke(new SDO(), context);
	}

	private static String multicast(String branches) {
		return "<multicast id=\"m\" aggregationImpl=\"" + Results.class.getName() + "\">" + branches + "</multicast>";
	}

	/** A branch that fails is counted as ended, with its error, so the multicast still aggregates. */
	@Test
	public void aFailedBranchEndsWithItsErrorAndTheMulticastAggregates() throws Exception {
		invoke("F1", multicast("<pipeline id=\"a\">" + FAILING + "</pipeline><pipeline id=\"b\"/>"));
		List<String> seen = codes.poll(10, TimeUnit.SECONDS);
		assertNotNull("the multicast never aggregated", seen);
		assertEquals(2, seen.size());
		assertEquals(true, seen.contains("ESB-E-000004"));
		assertEquals(true, seen.contains(null));
	}

	/** A node after the multicast that fails ends the flow: its error goes back to the adaptor frame as the reply. */
	@Test
	public void aFailureAfterTheMulticastRepliesWithTheError() throws Exception {
		final BlockingQueue<String> replies = new LinkedBlockingQueue<String>();
		AdaptorFactory.getAdaptorFrame().setBeforeInterceptor(new IInterceptor() {
			public IInterceptResult exam(IServiceDataObject sdo, IBaseContext context) {
				replies.add(context.getLocalizedValue("isReply") + " " + context.getDelocalizedValue("code"));
				return AdaptorFactory.newInterceptResult();
			}
		});
		invoke("F2", multicast("<pipeline id=\"a\"/><pipeline id=\"b\"/>") + FAILING);
		assertEquals("true ESB-E-000004", replies.poll(10, TimeUnit.SECONDS));
	}
}
