package com.dc.esb.container.protocol.ejb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;

import javax.ejb.EJBHome;
import javax.ejb.EJBMetaData;
import javax.ejb.EJBObject;
import javax.ejb.Handle;
import javax.ejb.HomeHandle;

import org.junit.Test;

import com.dc.esb.container.core.sclite.ITransferableContext;
import com.dc.esb.container.exception.ESBCodes;
import com.dc.esb.container.protocol.Containers;
import com.dc.esb.container.protocol.ContextDataHelper;

/**
 * OUT's EJB client (EJBServiceConnector, t3 naming) behind the connector limit, its configuration
 * loaded from its own root (protocol.ejb): the home bound under the configured JNDI name is looked
 * up through the naming stand-in (an RMI registry on this machine), its create() gives the bean,
 * and the configured method is called with the request; the bean's answer comes back.
 */
public class EJBServiceTest {

	/**
	 * Named as remoteInterface in the configuration; its create() yields the bean that gets
	 * called.
	 */
	public interface DemoHome extends EJBHome {
		Demo create() throws RemoteException;
	}

	public interface Demo extends EJBObject {
		String call(byte[] request) throws RemoteException;
	}

	/** Held here so that the exported objects stay exported. */
	static Object[] exported;

	@Test
	public void theBeanIsCalledThroughTheNaming() throws Exception {
		int port = Containers.freePort();
		// This registry is the naming the t3 uri below points at, on the same free port.
		Registry registry = LocateRegistry.createRegistry(port);
		Bean target = new Bean();
		// Port 0 exports on an anonymous port. The stub, not `target`, is what Home hands out, so
		// calls go over RMI.
		Demo bean = (Demo) UnicastRemoteObject.exportObject(target, 0);
		DemoHome home = new Home(bean);
		exported = new Object[] { registry, target, home };
		// The home's stub is bound under "DemoEJB", the configured jndi name.
		registry.bind("DemoEJB", UnicastRemoteObject.exportObject(home, 0));
		Containers.startOut("<protocol.ejb protocolName=\"EJBServiceConnector\" id=\"demo_out\" mode=\"synchronous\" ioDirection=\"DataIn/DataOut\" side=\"client\">"
				+ "<common uri=\"t3://127.0.0.1:" + port + "\" jndi=\"DemoEJB\" remoteInterface=\"" + DemoHome.class.getName() + "\" methodName=\"call\"/></protocol.ejb>");
		for (String name : new String[] { "one", "two" }) {
			ITransferableContext context = Containers.callService(("<req>" + name + "</req>").getBytes("UTF-8"));
			assertTrue(context.getDelocalizedValue("message"), ESBCodes.isSuccessful(context));
			assertEquals("ANSWER:<req>" + name + "</req>", ContextDataHelper.drawOriginalObject(context));
		}
	}

	static class Bean implements Demo {
		public String call(byte[] request) {
			// Decoded as UTF-8, matching how the test encodes requests. For example,
			// "<req>one</req>" gives "ANSWER:<req>one</req>".
			return "ANSWER:" + new String(request, java.nio.charset.StandardCharsets.UTF_8);
		}

		public EJBHome getEJBHome() {
			return null;
		}

		public Object getPrimaryKey() {
			return null;
		}

		public void remove() {
		}

		public Handle getHandle() {
			return null;
		}

		public boolean isIdentical(EJBObject o) {
			// Identity only; two stubs of this bean are not identical by this rule.
			return o == this;
		}
	}

	static class Home implements DemoHome {
		private final Demo bean;

		Home(Demo bean) {
			this.bean = bean;
		}

		/**
		 * Every create() returns the same exported bean; there is no per-call instance.
		 */
		public Demo create() {
			return bean;
		}

		public void remove(Handle handle) {
		}

		public void remove(Object primaryKey) {
		}

		public EJBMetaData getEJBMetaData() {
			return null;
		}

		public HomeHandle getHomeHandle() {
			return null;
		}
	}
}
