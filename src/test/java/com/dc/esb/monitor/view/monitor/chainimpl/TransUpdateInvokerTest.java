package com.dc.esb.monitor.view.monitor.chainimpl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dc.esb.monitor.view.ConsoleTomcatTest;
import com.dc.esb.monitor.view.monitor.DataBean;
import com.dc.esb.monitor.view.monitor.trans.transconfig.TransConfigChainProvider;
import com.dc.esb.rest.RunningEsb;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Transaction config as TransConfigManageBean saves and deletes a scheme, with the ESB and the
 * console of RunningEsb running: the chain of TransConfigChainProvider writes esb2_trans_ctrl and
 * TransUpdateInvoker tells the current in and out locations (UPDJOURNALCONFIGCOMMAND, which the
 * console's UpdateJournalConfigInvoker sends to the loop), whose UPDJournalConfigInvoker keeps the
 * scheme in the container's conf/translog/autobak/translog_conf.xml.
 */
public class TransUpdateInvokerTest {

	/**
	 * A channel id unique to this run, so rows and policy entries of other runs never match.
	 */
	private static final String CHANNEL = "journal" + System.nanoTime();

	@BeforeClass
	public static void start() throws Exception {
		RunningEsb.start();
	}

	@AfterClass
	public static void stop() throws Exception {
		// Removes the row even when the test failed before its delete ran.
		ConsoleTomcatTest.db("delete from esb2_trans_ctrl where channelid = ?", CHANNEL);
		RunningEsb.stop();
	}

	@Test
	public void savedSchemeIsKeptByInAndOutAndItsDeleteRemovesIt() throws Exception {
		Map<String, Object> map = scheme("insert");
		Map<String, String> columns = new HashMap<String, String>();
		columns.put("FlowType", "4");
		columns.put("ChannelId", CHANNEL);
		columns.put("ServiceId", "all");
		columns.put("FlowLevel", "1");
		columns.put("FlowLocation", "3");
		// The save map is the scheme's key map plus the full column values.
		map.put("db_processcolumns", columns);
		map = DataBean.save(TransConfigChainProvider.createTokenAssignSaveChain(), map);
		// The chain's errormessage becomes the assertion message when executestate is not success.
		assertEquals(String.valueOf(map.get("errormessage")), "success", map.get("executestate"));
		for (String container : new String[] { "in", "out" }) {
			// Matching ">id<" as element text keeps a longer channel id that contains this one
			// from counting.
			assertTrue(container, policies(container).contains(">" + CHANNEL + "<"));
		}

		map = DataBean.delete(TransConfigChainProvider.createTokenAssignDeleteChain(), scheme("delete"));
		assertEquals(String.valueOf(map.get("errormessage")), "success", map.get("executestate"));
		for (String container : new String[] { "in", "out" }) {
			assertFalse(container, policies(container).contains(">" + CHANNEL + "<"));
		}
	}

	/** The map that the bean hands its chain: the table, the operation and the scheme's key. */
	private static Map<String, Object> scheme(String operation) {
		Map<String, Object> map = new HashMap<String, Object>();
		// executestate starts as success and is read back after the chain has run.
		map.put("executestate", "success");
		map.put("db_tablename", "ESB2_TRANS_CTRL");
		map.put("db_operationtype", operation);
		Map<String, String> key = new HashMap<String, String>();
		key.put("FlowType", "4");
		key.put("ChannelId", CHANNEL);
		key.put("ServiceId", "all");
		map.put("db_sqlconditions", key);
		return map;
	}

	private static String policies(String container) throws Exception {
		File file = RunningEsb.deployed("configs/" + container + "/conf/translog/autobak/translog_conf.xml");
		// A missing file counts as empty, so the delete check also passes when the container
		// removed the file.
		return file.isFile() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
	}
}
