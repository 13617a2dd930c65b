package com.dc.esb.rest;

import static org.junit.Assert.assertTrue;

import com.dc.esb.monitor.impls.beans.PTService;
import com.dc.esb.monitor.impls.messageprocess.MessageModel;
import com.dc.esb.monitor.impls.messageprocess.MsgProcessManager;
import com.dc.esb.monitor.impls.service.PTServiceSvc;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The texts of the message bundles that the console and the nodes read, with the ESB and the console
 * of RunningEsb: a pass-through service added and deleted names itself in the service's messages; a
 * message processor added and deleted at IN leaves no missing key in IN's log.
 */
public class MessageTextsTest {

	/**
	 * Every row this class writes starts with ID, so stop() can delete by prefix. The modulo keeps
	 * the suffix to at most five digits: a nanoTime ending in 12345 gives "h4912345", with
	 * addresses "h4912345in" and "h4912345out".
	 */
	private static final String ID = "h49" + System.nanoTime() % 100000;

	@BeforeClass
	public static void start() throws Exception {
		RunningEsb.start();
		// the pass-through service's in and out addresses, each on a queue of its own name
		for (String q : new String[] { "in", "out" }) {
			RunningEsb.db("insert into paddress (addressid, url, queuename, locationdepend) values (?, '" + RunningEsb.QUEUES + "', '', '')", ID + q);
			// This makes each address's queue name equal to its address id.
			RunningEsb.db("update paddress set queuename = addressid where addressid = ?", ID + q);
		}
	}

	@AfterClass
	public static void stop() throws Exception {
		// The deletes sit in a try so that the ESB is stopped even if one of them fails. The
		// like-prefix also covers the ids built from ID, such as ID+"c", ID+"in", ID+"out" and
		// ID+"p".
		try {
			for (String table : new String[] { "esb_ptservices where serviceid", "paddress where addressid", "baseservices where serviceid",
					"serviceinfo where serviceid", "esb_msgprocessor where serviceid" })
				RunningEsb.db("delete from " + table + " like concat(?, '%')", ID);
		} finally {
			RunningEsb.stop();
		}
	}

	/** The pass-through service screen's add and delete (PTServiceSvc): each message names the service. */
	@Test
	public void aPassThroughServiceAddedAndDeletedNamesItself() throws Exception {
		PTService service = new PTService();
		service.setServiceId(ID);
		service.setChannelId(ID + "c");
		service.setServiceLocation("local_out");
		service.setChannelLocation("local_in");
		service.setSessionCount(1);
		service.setInAddressId(ID + "in");
		service.setOutAddressId(ID + "out");
		PTServiceSvc svc = new PTServiceSvc();
		assertTrue(svc.addPTService(service));
		String added = svc.getMessage();
		// The message must carry both the service id and the channel id, in this exact bracketed
		// form.
		assertTrue(added, added.contains("新增[SVCID:[" + ID + "] CHID:[" + ID + "c]"));
		assertTrue(svc.delPTService(service));
		String deleted = svc.getMessage();
		assertTrue(deleted, deleted.contains("删除[SVCID:[" + ID + "] CHID:[" + ID + "c]"));
	}

	/** A message processor added and deleted at IN (SHARED_RESOURCE, MSGPROCESSOR): IN reads its texts. */
	@Test
	public void aMessageProcessorAddedAndDeletedAtInFindsItsTexts() throws Exception {
		MessageModel processor = new MessageModel();
		processor.setMessageProcessServiceId(ID + "p");
		processor.setContainerConfig("local_in");
		processor.setMessageType("8583");
		processor.setMessageProcessType("PACK");
		processor.setMessageProcessRule("<rule/>");
		assertTrue(new MsgProcessManager().addMsgProcessor(processor));
		assertTrue(new MsgProcessManager().deleteMsgProcessor(ID + "p"));
		File process = RunningEsb.deployed("configs/in/msgprocess/autobak/process.xml");
		// This polls at most 100 times, 100 ms apart, so IN has about 10 s to drop the processor
		// from process.xml. read gives "" for an absent file, so a missing file counts as removed.
		for (int i = 0; i < 100 && read(process).contains("serviceid=\"" + ID + "p\""); i++)
			Thread.sleep(100);
		assertTrue(read(process), !read(process).contains("serviceid=\"" + ID + "p\""));
		String log = read(new File("target/running-esb.log"));
		// A missing key would appear in IN's log as "key " followed by the key's name.
		for (String key : new String[] { "moduleName.messageProcess", "info.deleteItem", "info.updateItem" })
			assertTrue(key, !log.contains("key " + key));
	}

	/**
	 * An absent file reads as "".
	 */
	private static String read(File file) throws Exception {
		return file.isFile() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
	}
}
