package com.dc.esb.rest;

import static com.dc.esb.rest.RestResourcesTest.first;
import static com.dc.esb.rest.RestResourcesTest.post;
import static com.dc.esb.rest.RestResourcesTest.send;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A project's delete (DELETE_PROJECT to OUT, then IN) and the monitor's alarms (UPDATE_MONITOR_DIMENSION
 * to IN) through the console's REST resources, with the ESB running (RunningEsb): each change is
 * committed once the containers answer success, and the containers carry it out.
 */
public class ProjectAndAlarmCommandsTest {

	@BeforeClass
	public static void start() throws Exception {
		RunningEsb.start();
	}

	@AfterClass
	public static void stop() throws Exception {
		RunningEsb.stop();
	}

	/** The project's row is deleted and OUT and IN remove the project's folder. */
	@Test
	public void aProjectIsDeletedInBothContainers() throws Exception {
		String name = "p" + System.nanoTime();
		File in = RunningEsb.deployed("configs/in/projects/" + name);
		File out = RunningEsb.deployed("configs/out/projects/" + name);
		// Both folders exist beforehand, so 615 shows that the containers removed them. mkdirs
		// fails if a folder is already there.
		assertTrue(in.mkdirs() && out.mkdirs());
		try {
			// The project row carries the running node's id, so the delete reaches the running
			// containers.
			post("project/addorupdate", "{\"name\":\"" + name + "\",\"nodeid\":\"" + RunningEsb.NODE + "\",\"state\":\"1\"}");
			String body = send("DELETE", "project/deleteProject?projectid=" + name, null);
			assertTrue(body, body.contains("卸载工程成功"));
			assertEquals(null, first("select name from ESB_PROJECTS where name = ?", name));
			assertFalse(in.exists() || out.exists());
		} finally {
			RunningEsb.db("delete from ESB_PROJECTS where name = ?", name);
		}
	}

	/** An alarm's row and IN's conf/rta-config.xml follow its add, modify and delete. */
	@Test
	public void anAlarmIsAddedModifiedAndDeletedInIn() throws Exception {
		String name = "a" + System.nanoTime();
		File config = RunningEsb.deployed("configs/in/conf/rta-config.xml");
		try {
			String body = post("rta/addAlarm", alarm(name, "10"));
			assertTrue(body, body.contains("success"));
			assertTrue(first("select content from rta_alarm where name = ?", name).contains("\"value\":\"10\""));
			// The attributes must appear in this exact order and spacing.
			assertTrue(read(config).contains("name=\"" + name + "\" type=\"0\" target=\"failRate\" value=\"10\" channel=\"demo_tcp\""));
			body = post("rta/modifyAlarm", alarm(name, "20"));
			assertTrue(body, body.contains("success"));
			assertTrue(first("select content from rta_alarm where name = ?", name).contains("\"value\":\"20\""));
			assertTrue(read(config).contains("name=\"" + name + "\" type=\"0\" target=\"failRate\" value=\"20\""));
			// The remove body names the alarm only.
			body = post("rta/removeAlarm", "{\"alarms\":{\"" + name + "\":{\"name\":\"" + name + "\"}}}");
			assertTrue(body, body.contains("success"));
			assertEquals(null, first("select name from rta_alarm where name = ?", name));
			// Once removed, the alarm's name appears nowhere in IN's configuration.
			assertFalse(read(config).contains(name));
		} finally {
			RunningEsb.db("delete from rta_alarm where name = ?", name);
		}
	}

	/**
	 * The JSON body of an alarm. Only the value differs between add and modify.
	 */
	private static String alarm(String name, String value) {
		return "{\"alarms\":{\"" + name + "\":{\"name\":\"" + name + "\",\"type\":\"0\",\"target\":\"failRate\",\"value\":\"" + value
				+ "\",\"dims\":{\"channel\":\"demo_tcp\",\"channelSys\":\"\",\"service\":\"demo_service\",\"serviceSys\":\"\",\"loop\":\"127.0.0.1\"}}}}";
	}

	/**
	 * Unlike a missing-safe read, this throws when the file does not exist.
	 */
	private static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}
}
