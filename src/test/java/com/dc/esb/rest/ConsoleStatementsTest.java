package com.dc.esb.rest;

import static com.dc.esb.rest.RestResourcesTest.first;
import static com.dc.esb.rest.RestResourcesTest.get;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.impls.service.GlobalParam;
import com.dc.esb.monitor.view.CommonDataAdpt;
import com.dc.esb.monitor.view.ConsoleTomcatTest;
import com.dc.esb.monitor.view.cluster.noticeresult.NotifyResultBean;
import com.dc.esb.monitor.view.configMng.nodeMng.Param;
import com.dc.esb.monitor.view.monitorParamMng.MonitorParamBean;
import com.dc.esb.monitor.view.serviceMng.Service;
import com.dc.esb.rest.resource.BaseService;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Scanner;

import org.apache.log4j.Logger;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The console's statements of notice results, monitor parameters, base services and the database
 * operation log, and the REST resources' bean validation, on the console started as RestResourcesTest
 * starts it.
 */
public class ConsoleStatementsTest {

	@BeforeClass
	public static void console() throws Exception {
		RestResourcesTest.console();
		// The console's log settings: the logger of the statements' log goes to JDBCAppender.
		MyLogHelper.getFactory().setRoot("deploy/configs/console/log4j.properties");
	}

	@AfterClass
	public static void stop() throws Exception {
		// Detaches the JDBC appender so nothing logs to the console database once the console is
		// stopped.
		Logger.getLogger("esb.dbprocessor.log").removeAllAppenders();
		RestResourcesTest.stop();
	}

	/** A notice result is stored and listed by its loops; a monitor parameter is added, found, changed and deleted. */
	@Test
	public void noticeResultsAndMonitorParametersAreStoredAndRead() throws Exception {
		String id = "n" + System.nanoTime();
		CommonDataAdpt adpt = new CommonDataAdpt();
		try {
			NotifyResultBean result = new NotifyResultBean();
			result.setSourceClient(id);
			result.setTargetClient("center-2");
			result.setCommand("UPDATE_TOPIC");
			result.setSendMessage("msg".getBytes("UTF-8"));
			result.setSummary("通知失败");
			// These adapter calls return null on success.
			assertEquals(null, adpt.addNotifyResult(result));
			NotifyResultBean filter = new NotifyResultBean();
			filter.setSourceClient(id);
			List<NotifyResultBean> list = adpt.queryNotifyResultList(filter);
			assertEquals(1, list.size());
			assertEquals("UPDATE_TOPIC", list.get(0).getCommand());
			assertEquals("msg", new String(list.get(0).getSendMessage(), "UTF-8"));
			// The time comes back as a string; only its leading year digits are checked.
			assertTrue(list.get(0).getTime().startsWith("20"));

			MonitorParamBean param = new MonitorParamBean();
			param.setClusterType(id);
			param.setLocationId("local_in");
			param.setParamName("threshold");
			param.setParamValue("10");
			assertEquals(null, adpt.addMonitorParam(param));
			MonitorParamBean query = new MonitorParamBean();
			query.setClusterType(id);
			List<MonitorParamBean> params = adpt.queryMonitorParamByCondition(query);
			assertEquals(1, params.size());
			assertEquals("local_in", params.get(0).getLocationId());
			param.setParamValue("20");
			assertEquals(null, adpt.updateMonitorParam(param));
			// Read straight from the table, so the update is checked independently of the
			// adapter's query.
			assertEquals("20", first("select paramvalue from MONITORPARA where clustertype = ?", id));
			assertEquals(null, adpt.deleteMonitorParam(param));
			assertEquals(0, adpt.queryMonitorParamByCondition(query).size());
		} finally {
			ConsoleTomcatTest.db("delete from esb_cluster_notify_result where sourceclient = ?", id);
			ConsoleTomcatTest.db("delete from MONITORPARA where clustertype = ?", id);
		}
	}

	/**
	 * A base service of baseService/getService has its own parameters and those of its parent (its
	 * parameter tables, which the answer's JSON leaves out: Gson writes no anonymous class).
	 */
	@Test
	public void aBaseServiceHasItsParametersAndItsParentsParameters() throws Exception {
		String id = "bs" + System.nanoTime();
		ConsoleTomcatTest.db("insert into serviceinfo (serviceid, servicetype, location) values (?, 'BASE', '"
				+ GlobalParam.getInstance().getCurInLoc() + "')", id);
		// The own parameter names its parent as "p" + id; the inherited row is stored under that
		// parent id.
		ConsoleTomcatTest.db("insert into baseservices (id, serviceid, name, value, parent) values ('1', ?, 'own', 'v1', 'p" + id + "')", id);
		ConsoleTomcatTest.db("insert into baseservices (id, serviceid, name, value) values ('2', ?, 'inherited', 'v2')", "p" + id);
		try {
			assertTrue(get("baseService/getService?name=" + id + "&projectid=", 200).contains("\"name\": \"" + id + "\""));
			BaseService resource = new BaseService();
			Service service = new Service(id);
			List<?> own = resource.getBsParams(service).getData();
			assertEquals(1, own.size());
			assertEquals("v1", ((Param) own.get(0)).getValue());
			List<?> inherited = resource.getExtendParams(service).getData();
			assertEquals(1, inherited.size());
			assertEquals("v2", ((Param) inherited.get(0)).getValue());
		} finally {
			ConsoleTomcatTest.db("delete from serviceinfo where serviceid = ?", id);
			// The leading '%' matches both id and "p" + id, so the parent's rows go too.
			ConsoleTomcatTest.db("delete from baseservices where serviceid like concat('%', ?)", id);
		}
	}

	/** A logged-in user's change (a topic added) lands in the operation log, which lists it with the user. */
	@Test
	public void aConsoleChangeIsLoggedWithItsUser() throws Exception {
		String user = "u" + System.nanoTime();
		// The modulo keeps the topic name to at most 8 digits after "t".
		String name = "t" + (System.nanoTime() % 100000000);
		ConsoleTomcatTest.db("insert into esb_users (username, password) values (?, md5('secret'))", user);
		try {
			// Only name=value is kept from Set-Cookie; its attributes after ';' are dropped.
			String cookie = send("../login", "username=" + user + "&password=secret", null).getHeaderField("Set-Cookie").split(";")[0];
			HttpURLConnection add = send("topicManage/addTopic", "name=" + name
					+ "&callback=cb&publisher=pub&subscriber=sub&redelivery=0&dynamic=1&service=" + name, cookie);
			assertEquals(200, add.getResponseCode());
			String body = "";
			// The log entry is polled for up to 100 × 100 ms = 10 s rather than read once.
			for (int i = 0; i < 100 && !body.contains("\"total\": 1"); i++) {
				Thread.sleep(100);
				// A window from 2000 to 2100 takes in any run time; %20 is the space in each
				// timestamp.
				body = get("operateLogQuery/getOperateLog?operUser=" + user + "&operTime=2000-01-01%2000:00:00&endOperTime=2100-01-01%2000:00:00", 200);
			}
			assertTrue(body, body.contains("\"total\": 1") && body.contains("\"operType\": \"INSERT\"")
					&& body.contains("\"operTable\": \"topic\"") && body.contains("'" + name + "'"));
		} finally {
			ConsoleTomcatTest.db("delete from topic where name = ?", name);
			// dblog_info rows are found through the user's dblog ids, so they go before dblog.
			ConsoleTomcatTest.db("delete from dblog_info where operid in (select operid from dblog where operuser = ?)", user);
			ConsoleTomcatTest.db("delete from dblog where operuser = ?", user);
			ConsoleTomcatTest.db("delete from esb_users where username = ?", user);
		}
	}

	/** A parameter marked @NotNull and not given is refused with its message. */
	@Test
	public void aMissingNotNullParameterIsRefusedWithItsMessage() throws Exception {
		HttpURLConnection conn = send("rta/addAlarm", "", null);
		assertEquals(400, conn.getResponseCode());
		// A 400 answer's body is on the error stream; "\\A" reads it whole as one token.
		String body = new Scanner(conn.getErrorStream(), "UTF-8").useDelimiter("\\A").next();
		assertTrue(body, body.contains("[data] param can not be null"));
	}

	private static HttpURLConnection send(String path, String form, String cookie) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(RestResourcesTest.base + path).openConnection();
		// Redirects are not followed, so the login answer and its Set-Cookie stay readable.
		conn.setInstanceFollowRedirects(false);
		conn.setRequestMethod("POST");
		if (cookie != null)
			conn.setRequestProperty("Cookie", cookie);
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		OutputStream out = conn.getOutputStream();
		out.write(form.getBytes("UTF-8"));
		out.close();
		// Forces the request to be sent and answered before the connection is returned.
		conn.getResponseCode();
		return conn;
	}
}
