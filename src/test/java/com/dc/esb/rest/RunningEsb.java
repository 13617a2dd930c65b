package com.dc.esb.rest;

import static org.junit.Assert.assertTrue;

import com.dc.esb.container.launcher.preload.PreLoaderManager;
import com.dc.esb.container.protocol.Containers;
import com.dc.esb.monitor.impls.service.GlobalParam;
import com.dc.esb.monitor.view.ConsoleTomcatTest;
import com.dc.esb.monitor.view.configMng.nodeMng.DefaultNodeConfig;
import com.dc.esb.startup.standalone.StartMOMThread;
import com.renribex.impls.esb.ESBConfig;
import com.renribex.impls.esb.client.ClientConfig;
import com.renribex.impls.esb.client.ConsumerClient;
import com.renribex.interfaces.esb.client.IServiceHandler;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

/**
 * The running ESB that the console's admin commands reach: the message server (in this JVM) and
 * {@code ESBStartup IN OUT ROUTER} in a JVM of its own, as the README starts them (on a copy of
 * deploy/ under target/, so the containers' writes stay out of the tree), and the console started as
 * RestResourcesTest starts it, with what StartJSFServer does past its licence check
 * ({@link #pastLicenceCheck}). The console works on the centre node {@link #NODE} (its setting
 * identify.node), whose loop center-1 (the router's cluster) is on this machine; the current in, out
 * and kernel locations are local_in, local_out and local_router on the shipped queues. The rows of
 * this run are removed by {@link #stop}.
 */
public final class RunningEsb {

	/** The centre node, the prefix of the router's cluster.identify. */
	public static final String NODE = "center";

	/**
	 * The factory, server address and connection factory separated by '#', stored as the url of
	 * each paddress row.
	 */
	static final String QUEUES = "com.dc.messageclient.jndi.MessageServerInitialContextFactory#tcp://127.0.0.1:4141#ConnectionFactory";

	private static Process esb;

	/** The applications of {@link #esb} started in managed mode (esb.management=true), e.g. "in". */
	public static String[] managed = {};

	/**
	 * Rows (a statement and its one value) stored after start has cleared its tables, before the
	 * managed applications start.
	 */
	public static String[][] managedRows = {};

	/** How long the managed applications' requests wait for their answer (their SLEEP_TIME, in ms). */
	public static String sleepTime = "20000";

	private RunningEsb() {
	}

	/**
	 * The console's start as ConsoleTomcatTest runs it (its exit held back), then, once it answers,
	 * what StartJSFServer does past its licence check.
	 */
	public static void main(String[] args) throws Exception {
		// Started before ConsoleTomcatTest.main so that it can wait for the console's page while
		// the console starts.
		new Thread(() -> {
			try {
				// Waits at most 600 rounds of 100 ms (60 s) for the login page, then goes on
				// whether or not it answered.
				for (int i = 0; i < 600; i++) {
					try {
						// the port that Tomcat's catalina.properties sets as it starts
						new URL("http://127.0.0.1:" + System.getProperty("com.dc.esb.tomcat_port") + "/esbconsole/login.jsp").openStream().close();
						break;
					} catch (Exception e) {
						Thread.sleep(100);
					}
				}
				// the console's node (identify.node) when the start gives one, set before the default
				// nodes are read (of that node), as the console's own setting is
				if (System.getProperty("identify.node") != null)
					ESBConfig.getConfig().setPoperValue("identify.node", System.getProperty("identify.node"));
				pastLicenceCheck();
				DefaultNodeConfig.getInstance().init();
				System.out.println("past the licence check");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}).start();
		ConsoleTomcatTest.main(args);
	}

	/**
	 * StartJSFServer's start past its licence check: the console's client, its mailboxes and listeners,
	 * with the handler of its setting com.renribex.esb.client.service.invoker.
	 */
	static void pastLicenceCheck() throws Exception {
		ConsumerClient.getInstance().setConfig(ClientConfig.getInstance());
		// The setting names the handler's class, which is built through its no-argument
		// constructor.
		IServiceHandler handler = (IServiceHandler) Class.forName(ESBConfig.getConfig().getProperty("com.renribex.esb.client.service.invoker")).newInstance();
		ConsumerClient.getInstance().startProviderListener(handler, ESBConfig.createThreadPool("pool-StartJSFServer-ProviderListener"), null);
	}

	/**
	 * The message server, IN, OUT and ROUTER (their output in target/running-esb.log), the centre
	 * node with its loop and the queues, then the console (its preloaders, ConsoleLoadLoop among them).
	 * The router also leads the answers of the loops given (see {@link #esb}).
	 */
	public static void start(String... loops) throws Exception {
		System.setProperty("com.dc.esb.deploy_path", "deploy");
		new StartMOMThread("deploy/mom", null).run();
		// Without managed applications ESBStartup starts before the rows; with them it starts
		// last, once the console is up.
		if (managed.length == 0)
			esb = esb(loops);
		// Only configurations_node among the local_ tables here, so a test's own configurations
		// rows stay.
		clean(false);
		for (String[] q : new String[][] { { "in", "in.in" }, { "out", "out.in" }, { "router", "router.in" } })
			ConsoleTomcatTest.db("insert into paddress (addressid, url, queuename, locationdepend) values (concat(?, '" + q[0] + "'), '" + QUEUES + "', '" + q[1] + "', '')", NODE);
		// The in (1), out (2) and kernel (4) nodes on their queues, as node management stores them.
		for (String[] n : new String[][] { { "local_in", "1", "in", "router" }, { "local_out", "2", "out", "router" }, { "local_router", "4", "router", "router" } }) {
			// Each entry closes the paramname quote and opens paramvalue. "node.type', '1" stores
			// paramname node.type, paramvalue 1, paramtype 'false'.
			for (String param : new String[] { "node.type', '" + n[1], "inner.node.in', '" + NODE + n[2], "inner.node.out', '" + NODE + n[3], "inner.sessioncount', '5" })
				ConsoleTomcatTest.db("insert into configurations (location, paramname, paramvalue, paramtype) values (?, '" + param + "', 'false')", n[0]);
			// The address ids match the paddress rows above: local_in reads centerin and writes
			// centerrouter.
			ConsoleTomcatTest.db("insert into configurations_node (location, inaddressid, outaddressid, sessioncount, deliverymode) values (?, '"
					+ NODE + n[2] + "', '" + NODE + n[3] + "', '5', '2')", n[0]);
		}
		ConsoleTomcatTest.db("insert into globalnode (nodeid, nodename, type) values (?, 'centre', '1')", NODE);
		ConsoleTomcatTest.db("insert into loopinfo (loopid, loopname, nodeid, loopip, type, mi, ditest, ri, moi) values ('center-1', 'loop', ?, '127.0.0.1', '1', '0', '1', '0', '0')", NODE);
		RestResourcesTest.console();
		// Set after console(), which reads the settings, and before the preloaders that read the
		// node.
		ESBConfig.getConfig().setPoperValue("identify.node", NODE);
		PreLoaderManager.getInstance().startLoading();
		pastLicenceCheck();
		GlobalParam.getInstance().setCurInLoc("local_in");
		GlobalParam.getInstance().setCurOutLoc("local_out");
		GlobalParam.getInstance().setCurKernelLoc("local_router");
		// a managed node asks the console as it starts, so the console is up first, as a user starts them
		for (String[] row : managedRows)
			db(row[0], row[1]);
		if (managed.length > 0)
			esb = esb(loops);
	}

	/**
	 * ESBStartup IN OUT ROUTER on a copy of deploy/ under target/ (so the containers' writes stay out
	 * of the tree), once they have started; the router leads the answers of each loop given to the
	 * loop's AdminService.in, as a user adds a loop's route to its conf/mxsd_process.xml (a copy of
	 * the shipped centre loop center-1's under the loop's id).
	 */
	public static Process esb(String... loops) throws Exception {
		// Made absolute because the child JVM gets it as its deploy path.
		Path deploy = new File("target/running-esb/deploy").getAbsoluteFile().toPath();
		if (Files.exists(deploy)) {
			try (Stream<Path> files = Files.walk(deploy)) {
				// Paths in reverse order put each file before its directory, so a directory is
				// empty when it is deleted.
				files.sorted(java.util.Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
			}
		}
		for (String dir : new String[] { "bin", "configs/in", "configs/out", "configs/router", "configs/common_conf" }) {
			Containers.copy(new File("deploy", dir).toPath(), deploy.resolve(dir));
		}
		File routes = deploy.resolve("configs/router/conf/mxsd_process.xml").toFile();
		// Takes the center-1 Service block with its leading tab and trailing newline. (?s) lets .
		// cross lines, and the lazy .*? stops at that block's own </Service>.
		String centre = read(routes).replaceAll("(?s).*(\t<Service name=\"center-1\">.*?</Service>\n).*", "$1");
		for (String loop : loops)
			Files.write(routes.toPath(), read(routes).replace("</Services>", centre.replace("center-1", loop) + "</Services>").getBytes(StandardCharsets.UTF_8));
		for (String app : managed) {
			Path settings = deploy.resolve("configs/" + app + "/conf/mxsd_process.properties");
			// Each replace acts only where the shipped text is exactly as written. For app "in"
			// the cluster becomes center-in.
			Files.write(settings, read(settings.toFile()).replace("esb.management=false", "esb.management=true").replace("#identify.node=", "identify.node=").replace("cluster.identify=127.0.0.1", "cluster.identify=center-" + app)
					.replace("SLEEP_TIME=20000", "SLEEP_TIME=" + sleepTime).getBytes(StandardCharsets.UTF_8));
		}
		// IN logs the console's answer to its flow number request (TRANSLOGFLOWNO_INIT_COMMAND)
		Files.write(deploy.resolve("configs/in/log4j.properties"), "\nlog4j.logger.com.dc.esb.journallog.ClientTransLogFlownoCheck=DEBUG\n"
				.getBytes(StandardCharsets.UTF_8), java.nio.file.StandardOpenOption.APPEND);
		Path env = deploy.resolve("bin/env.properties");
		Files.write(env, new String(Files.readAllBytes(env), StandardCharsets.UTF_8)
				.replace("${DEPLOY_PATH}/../target", new File("target").getAbsolutePath()).getBytes(StandardCharsets.UTF_8));
		File log = new File("target/running-esb.log");
		// The first -startup.jar in target/ is the class path, so at least one must be there.
		File[] jars = new File("target").listFiles((dir, name) -> name.endsWith("-startup.jar"));
		Process esb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Dcom.dc.esb.deploy_path=" + deploy,
				"-Desb.command.port=" + Containers.freePort(), "-cp", jars[0].getPath(),
				"com.dc.esb.startup.standalone.ESBStartup", "IN", "OUT", "ROUTER").redirectErrorStream(true).redirectOutput(log).start();
		// ended with the test's JVM, also when the test ends without stop()
		Runtime.getRuntime().addShutdownHook(new Thread(esb::destroy));
		// Waits at most 900 rounds of 100 ms (90 s). It needs the router's line and the started
		// line at least twice, since a split into more than two pieces means two or more
		// occurrences.
		for (int i = 0; i < 900 && !(read(log).contains("Start Core-Router Success")
				&& read(log).split("ESB Container is started sucessfully").length > 2); i++) {
			// Fails as soon as ESBStartup ends before those lines appear, rather than waiting out
			// the rounds.
			assertTrue("ESBStartup ended, see " + log, esb.isAlive());
			Thread.sleep(100);
		}
		return esb;
	}

	/** Removes the rows of this run and stops ESBStartup, also after a start that failed half way. */
	public static void stop() throws Exception {
		try {
			clean(true);
			RestResourcesTest.stop();
		} finally {
			// Reached even when clean or the console's stop throws, so the process is not left
			// running.
			if (esb != null) {
				esb.destroy();
				esb.waitFor(30, TimeUnit.SECONDS);
			}
		}
	}

	/**
	 * Removes the rows that start stores, all of the default nodes' (at stop), or those whose keys
	 * start stores again (at start, where an earlier run stopped before its end: a test's own rows
	 * of the default nodes stay).
	 */
	private static void clean(boolean all) throws Exception {
		// At stop four tables lose their local_ rows; at start only configurations_node does.
		for (String table : all ? new String[] { "configurations", "configurations_node", "paddressext", "services" } : new String[] { "configurations_node" })
			ConsoleTomcatTest.db("delete from " + table + " where location like concat(?, '%')", "local_");
		if (all)
			ConsoleTomcatTest.db("delete from mailbox where routername = ?", "local_router");
		ConsoleTomcatTest.db("delete from paddress where addressid like concat(?, '%')", NODE);
		ConsoleTomcatTest.db("delete from loopinfo where nodeid = ?", NODE);
		ConsoleTomcatTest.db("delete from globalnode where nodeid = ?", NODE);
	}

	/**
	 * Runs one statement with one value on the console database as ConsoleTomcatTest.db does, but
	 * without reading the console's settings again, so that its node stays set.
	 */
	static void db(String sql, String value) throws Exception {
		ConsoleTomcatTest.execute(sql, value);
	}

	/** The file of the copy of deploy/ that IN, OUT and ROUTER run on. */
	public static File deployed(String path) {
		return new File("target/running-esb/deploy", path);
	}

	private static String read(File log) throws Exception {
		// A file that is not there yet reads as empty, so the log can be polled before ESBStartup
		// writes it.
		return log.isFile() ? new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8) : "";
	}
}
