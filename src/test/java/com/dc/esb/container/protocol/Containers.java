package com.dc.esb.container.protocol;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Properties;
import java.util.stream.Stream;

import javax.jms.BytesMessage;

import com.dc.esb.container.adaptor.frame.AdaptorFactory;
import com.dc.esb.container.adaptor.helper.AdaptorHelper;
import com.dc.esb.container.adaptor.helper.ContextBuildHelper;
import com.dc.esb.container.core.protocol.IConnector;
import com.dc.esb.container.core.protocol.ProtocolConfig;
import com.dc.esb.container.core.sclite.ITransferableContext;
import com.dc.esb.container.core.sclite.trans.PropertyType;
import com.dc.esb.container.launcher.ContainerLauncher;
import com.dc.esb.container.sclite.ProtocolManagerContainer;
import com.dc.esb.container.service.DefaultBusinessService;
import com.dc.esb.startup.standalone.ContainerLauncherMain;
import com.dc.messageclient.impl.ConnectionImpl;
import com.dc.messageserver.core.impl.ServerManager;

/**
 * IN or OUT started in this JVM as ContainerLauncherMain starts them, on a copy of deploy/ whose one
 * adapter (demo_in, demo_out) is the configuration under test, with its mailboxes on a free port
 * where no message server runs or on the test's own ({@link #startMailboxes}), so no other run's
 * queues are touched and no fixed port is bound.
 */
public final class Containers {

	/** The port of the message server that holds the mailboxes; 0: a free port where none runs. */
	private static int mailboxPort;

	/**
	 * Only static helpers; never instantiated.
	 */
	private Containers() {
	}

	/**
	 * The status and body of an HTTP {@code method} on {@code url}, with {@code body} if not null
	 * and the request headers given as name, value pairs.
	 */
	public static String http(String url, String method, String body, String... headers) throws Exception {
		HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
		// A 20-second read timeout makes a silent server fail the call instead of hanging the
		// test.
		http.setReadTimeout(20000);
		http.setRequestMethod(method);
		for (int i = 0; i < headers.length; i += 2) {
			http.setRequestProperty(headers[i], headers[i + 1]);
		}
		if (body != null) {
			http.setDoOutput(true);
			http.getOutputStream().write(body.getBytes("UTF-8"));
		}
		// A status of 400 or more is read from getErrorStream, which may be null, hence the null
		// check below.
		InputStream in = http.getResponseCode() < 400 ? http.getInputStream() : http.getErrorStream();
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		byte[] b = new byte[4096];
		for (int n; in != null && (n = in.read(b)) > 0;) {
			buf.write(b, 0, n);
		}
		// For example "200 ok", or "404 " followed by an error body.
		return http.getResponseCode() + " " + buf.toString("UTF-8");
	}

	/** A free TCP port of this machine. */
	public static int freePort() throws Exception {
		// The port is free once the socket closes, but another process may take it before it is
		// used.
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/** A free UDP port of this machine. */
	public static int freeUdpPort() throws Exception {
		try (DatagramSocket s = new DatagramSocket(0)) {
			return s.getLocalPort();
		}
	}

	/** IN with its channel demo_tcp on the configuration {@code xml} (id demo_in). */
	public static void startIn(String xml) throws Exception {
		start("in", "demo_in", xml);
	}

	/**
	 * OUT with demo_service's adapter demo_out on {@code xml}, registered and started as
	 * ProtocolConfigManager does past the licence's connector limit (as ConsumerClientServiceTest),
	 * after the configurations {@code more} (id, xml, ...) that it works with.
	 */
	public static IConnector startOut(String xml, String... more) throws Exception {
		// The configurations in more are written beside demo_out's and registered first, in the
		// order given.
		start("out", "demo_out", xml, more);
		for (int i = 0; i < more.length; i += 2) {
			register(more[i]);
		}
		IConnector connector = register("demo_out");
		// Switches demo_service onto demo_out.
		ProtocolIdentifyManager.getInstance().changeServiceMode("demo_service", "demo_out");
		return connector;
	}

	private static IConnector register(String id) throws Exception {
		ProtocolConfig config = ProtocolConfigManager.getInstance().getConfig(id);
		// The connector class comes from the configuration's protocol name and needs a public
		// no-argument constructor.
		IConnector connector = (IConnector) Class.forName(
				ProtocolDefinitionManager.getInstance().getStaticConnector(config.getProtocolName())).newInstance();
		connector.setConfig(config);
		WrappedConnector wrapped = new WrappedConnector();
		wrapped.setConnector(connector);
		// Added to the runtime connectors before start; setStarted follows only a start that
		// returned, so a failing start leaves it unstarted.
		ProtocolManagerContainer.getInstance().addRuntimeConnector(id, wrapped);
		connector.start();
		wrapped.setStarted(true);
		return connector;
	}

	/**
	 * A message server stand-in on a free port that holds OUT's mailboxes (out.in, and router.in, the
	 * router's inbox) and the {@code queues}, for the containers started next; gives its port.
	 */
	public static int startMailboxes(String... queues) throws Exception {
		// Must run before startIn or startOut, since start reads mailboxPort when it rewrites
		// mxsd_client.xml. The port then stays set for later starts in this JVM.
		mailboxPort = freePort();
		StringBuilder more = new StringBuilder();
		for (String queue : queues) {
			more.append("<queue name=\"").append(queue).append("\"/>");
		}
		// out.in and router.in are always there; the given queues are added after them.
		ServerManager.instance(new ByteArrayInputStream(("<messageserver><connector protocol=\"tcp\" host=\"127.0.0.1\" port=\"" + mailboxPort
				+ "\"/><queue name=\"out.in\"/><queue name=\"router.in\"/>" + more + "</messageserver>").getBytes("UTF-8")), null, null, null).start();
		return mailboxPort;
	}

	/** The next message that OUT sends on to the router's inbox, or null after 20 seconds. */
	public static BytesMessage toRouter() throws Exception {
		// Opens a new connection on each call; receive gives null after 20000 ms with no message.
		return (BytesMessage) new ConnectionImpl(new URI("tcp://127.0.0.1:" + mailboxPort)).createSession().createReceiver("router.in").receive(20000);
	}

	/**
	 * OUT's business service demo_service called with {@code request}, as OUT's flow calls it with
	 * a request from the router (which carries IN's uuid).
	 */
	public static ITransferableContext callService(Object request) throws Exception {
		return callService(request, 0);
	}

	/** The same in {@code mode} (0 synchronous, 1 asynchronous). */
	public static ITransferableContext callService(Object request, int mode) throws Exception {
		return callService(request(request, mode));
	}

	/** demo_service's request {@code context} through OUT's business service. */
	public static ITransferableContext callService(ITransferableContext context) throws Exception {
		new DefaultBusinessService().invoke(null, context);
		return context;
	}

	/** The context of a request of demo_service as the router hands it to OUT. */
	public static ITransferableContext request(Object request, int mode) throws Exception {
		ITransferableContext context = (ITransferableContext) AdaptorFactory.getAdaptorFrame().createContext();
		context.setLocalizedValue("mode", mode);
		context.setDelocalizedValue("flowname", "default_protocolAdapter_req_out", PropertyType.LOCALVAR);
		// The nanoTime suffix makes each request's uuid unique. It is set before checkUUID, which
		// reads it.
		context.setDelocalizedValue("uuid", "127.0.0.1-in-" + System.nanoTime(), PropertyType.CONSTANT);
		AdaptorHelper.checkUUID(context);
		AdaptorHelper.setServiceid(context, "demo_service");
		ContextDataHelper.injectOriginalData(context, request);
		return context;
	}

	/** {@link #request} with the headers that IN's request (from "in") brings through the router to OUT. */
	public static ITransferableContext routed(Object request, int mode) throws Exception {
		// IN's side: its request headers are built as IN sends them, with fromid "in" and
		// synchronous IN.
		ITransferableContext in = request(request, mode);
		in.setDelocalizedValue("fromid", "in", PropertyType.CONSTANT);
		in.setDelocalizedValue("InProtocolMode", "0", PropertyType.CONSTANT);
		Properties headers = new Properties();
		ContextBuildHelper.buildReqAppHeader(in, headers);
		headers.setProperty("MXSD_DISTINCT_FROM", "in");
		// A fresh context is built only from those headers, so it carries just what crosses the
		// router.
		ITransferableContext context = request(request, mode);
		ContextBuildHelper.buildReqContext(headers, context);
		return context;
	}

	private static void start(String app, String id, String xml, String... more) throws Exception {
		// Each start works on a fresh temporary copy, so edits to configurations and mailboxes
		// never touch deploy/.
		Path deploy = Files.createTempDirectory("esb-" + app);
		copy(new File("deploy/bin").toPath(), deploy.resolve("bin"));
		copy(new File("deploy/configs/common_conf").toPath(), deploy.resolve("configs/common_conf"));
		Path root = deploy.resolve("configs/" + app);
		copy(new File("deploy/configs/" + app).toPath(), root);
		Path client = root.resolve("conf/mxsd_client.xml");
		String mailboxes = new String(Files.readAllBytes(client), StandardCharsets.UTF_8);
		// The mailbox port in mxsd_client.xml becomes startMailboxes' port, or else a free port
		// where no server runs.
		Files.write(client, mailboxes.replace(":4141", ":" + (mailboxPort == 0 ? freePort() : mailboxPort)).getBytes(StandardCharsets.UTF_8));
		File configurations = root.resolve("protocol/autobak/configurations").toFile();
		// Every shipped configuration is deleted, so the adapter under test is the only one
		// loaded.
		for (File f : configurations.listFiles()) {
			f.delete();
		}
		Files.write(new File(configurations, id + ".xml").toPath(), xml.getBytes(StandardCharsets.UTF_8));
		for (int i = 0; i < more.length; i += 2) {
			Files.write(new File(configurations, more[i] + ".xml").toPath(), more[i + 1].getBytes(StandardCharsets.UTF_8));
		}
		// Set before main, so the launcher works from the copy.
		System.setProperty("com.dc.esb.deploy_path", deploy.toString());
		ContainerLauncherMain.main(new String[] { root.toString() });
		// Waits up to 600 × 100 ms = 60 s for the start timestamp, and returns without failing
		// when it never comes.
		for (int i = 0; i < 600 && ContainerLauncher.getStartedTimeStamp() == 0; i++) {
			Thread.sleep(100);
		}
	}

	public static void copy(Path from, Path to) throws Exception {
		try (Stream<Path> files = Files.walk(from)) {
			for (Path f : (Iterable<Path>) files::iterator) {
				// Resolving the relative path as a string keeps the copy's layout under to.
				Path t = to.resolve(from.relativize(f).toString());
				if (Files.isDirectory(f)) {
					Files.createDirectories(t);
				} else {
					// REPLACE_EXISTING allows copying over files already there.
					Files.copy(f, t, StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
	}
}
