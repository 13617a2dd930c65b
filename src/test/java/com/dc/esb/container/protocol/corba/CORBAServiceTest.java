package com.dc.esb.container.protocol.corba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Properties;

import org.junit.Test;
import org.omg.CORBA.ORB;
import org.omg.CORBA.Request;
import org.omg.CORBA.ServerRequest;
import org.omg.CORBA.TCKind;
import org.omg.CosNaming.NameComponent;
import org.omg.CosNaming.NamingContextHelper;
import org.omg.PortableServer.DynamicImplementation;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.POAHelper;

import com.dc.esb.container.core.sclite.ITransferableContext;
import com.dc.esb.container.exception.ESBCodes;
import com.dc.esb.container.protocol.Containers;
import com.dc.esb.container.protocol.ContextDataHelper;

import com.sun.corba.ee.impl.naming.cosnaming.TransientNameService;

/**
 * OUT's CORBA client (CORBAServiceConnector) behind the connector limit, its configuration loaded
 * from its own root: the ORB (GlassFish's) finds the object "Echo" in the naming service of a
 * server ORB on this machine, narrows it through the configured helper and calls its "echo"
 * operation with the request; the object's answer comes back.
 */
public class CORBAServiceTest {

	/**
	 * Static because Echo reads it in echo() to build the string return type. It must be assigned
	 * before the first call reaches Echo.
	 */
	static ORB client;

	@Test
	public void theObjectIsCalledThroughTheNamingService() throws Exception {
		// the ORB's management library stops on JDK 17 without it (README)
		System.setProperty("org.glassfish.gmbal.no.multipleUpperBoundsException", "true");
		// One port serves both the naming lookups (ORBInitialPort) and the server ORB's own
		// listener (ORBServerPort). A client pointed at this port finds the name service and the
		// object there.
		int port = Containers.freePort();
		Properties p = new Properties();
		p.put("org.omg.CORBA.ORBInitialHost", "127.0.0.1");
		p.put("org.omg.CORBA.ORBInitialPort", String.valueOf(port));
		p.put("com.sun.corba.ee.ORBServerHost", "127.0.0.1");
		p.put("com.sun.corba.ee.ORBServerPort", String.valueOf(port));
		ORB server = ORB.init(new String[0], p);
		new TransientNameService((com.sun.corba.ee.spi.orb.ORB) server);
		POA poa = POAHelper.narrow(server.resolve_initial_references("RootPOA"));
		// Requests to the POA's objects are only dispatched once its manager is active.
		poa.the_POAManager().activate();
		org.omg.CORBA.Object echo = poa.servant_to_reference(new DynamicImplementation() {
			public void invoke(ServerRequest request) {
				// The argument list must be typed and handed to request.arguments() before `in`
				// holds the caller's string. Reading `in` earlier would find it empty.
				org.omg.CORBA.NVList args = server.create_list(1);
				org.omg.CORBA.Any in = server.create_any();
				in.type(server.get_primitive_tc(TCKind.tk_string));
				args.add_value("s", in, org.omg.CORBA.ARG_IN.value);
				request.arguments(args);
				org.omg.CORBA.Any result = server.create_any();
				result.insert_string("ANSWER:" + in.extract_string());
				request.set_result(result);
			}

			// The repository id the servant claims; the test's client side never checks it.
			public String[] _all_interfaces(POA poa, byte[] id) {
				return new String[] { "IDL:demo/Echo:1.0" };
			}
		});
		// rebind replaces any earlier binding. Name "Echo" with an empty kind is what
		// implName=Echo looks up.
		NamingContextHelper.narrow(server.resolve_initial_references("NameService")).rebind(new NameComponent[] { new NameComponent("Echo", "") }, echo);
		// run() blocks until shutdown, so it gets its own thread.
		new Thread(server::run).start();
		try {
			client = ORB.init(new String[0], new Properties());
			Containers.startOut("<protocol.cics protocolName=\"CORBAServiceConnector\" id=\"demo_out\" mode=\"synchronous\" ioDirection=\"DataIn/DataOut\" side=\"client\">"
					+ "<common ip=\"127.0.0.1\" port=\"" + port + "\" properties=\"implName=Echo;helperName=" + EchoHelper.class.getName()
					+ ";resultName=" + Echo.class.getName() + ";method=echo\"/></protocol.cics>");
			for (String request : new String[] { "<req>one</req>", "<req>two</req>" }) {
				ITransferableContext context = Containers.callService(request.getBytes("UTF-8"));
				assertTrue(context.getDelocalizedValue("message"), ESBCodes.isSuccessful(context));
				// The object echoes the request verbatim behind "ANSWER:", e.g.
				// "ANSWER:<req>one</req>".
				assertEquals("ANSWER:" + request, ContextDataHelper.drawOriginalObject(context));
			}
		} finally {
			server.shutdown(false);
		}
	}

	/** The helper that the configuration names: narrows the object found to an Echo. */
	public static class EchoHelper {
		/**
		 * Does no type check; any object found is wrapped.
		 */
		public static Echo narrow(org.omg.CORBA.Object o) {
			return new Echo(o);
		}
	}

	/** The object's operation "echo", called by a dynamic request. */
	public static class Echo {
		private final org.omg.CORBA.Object o;

		Echo(org.omg.CORBA.Object o) {
			this.o = o;
		}

		public String echo(String s) {
			Request r = o._request("echo");
			r.add_in_arg().insert_string(s);
			r.set_return_type(client.get_primitive_tc(TCKind.tk_string));
			r.invoke();
			return r.return_value().extract_string();
		}
	}
}
