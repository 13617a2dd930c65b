package com.dc.esb.monitorApp.data.thread;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The threads of this JVM (name, state, daemon) as one JSON answer.
 */
public class ThreadResource {

	private int count;

	private List<Map<String, String>> threads = new ArrayList<Map<String, String>>();

	public void scanAllThreads() {
		// Clearing first makes a rescan replace the list rather than append to it.
		threads.clear();
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			Map<String, String> info = new java.util.LinkedHashMap<String, String>();
			info.put("name", t.getName());
			info.put("state", t.getState().name());
			info.put("daemon", String.valueOf(t.isDaemon()));
			threads.add(info);
		}
		// count is the thread total at scan time, and it stays 0 until scanAllThreads runs.
		count = threads.size();
	}

	public int getCount() {
		return count;
	}

	public String toJson() {
		return new Gson().toJson(this);
	}
}
