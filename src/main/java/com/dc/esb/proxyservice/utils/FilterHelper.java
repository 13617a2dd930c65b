/*
 * Diagnostic helpers for keys and timings. Three key logs are opened once when the class loads,
 * and each key is appended to its log as one line. String timings are appended to the offsettime
 * file in the working directory and averaged by print. Long samples are collected until count is
 * reached; then printtime reports totals, and clear resets state and wakes one thread waiting on
 * obj. Callers set startTime before the samples they want measured.
 */
package com.dc.esb.proxyservice.utils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class FilterHelper {

	public static String fname = "offsettime";

	public static Object obj = new Object();

	private static List<Long> times = new ArrayList<Long>();
	
	public static long startTime;
	
	public static long endTime;
	
	
	/**
	 * Sample count that triggers printtime; clear sets it to 0, after which the threshold is not
	 * reached again until it is reassigned.
	 */
	public static int count = 10000;
	
	public static int curr =0;

	static File addFile = new File(
			"E:\\localWorkspace\\NewProxyService\\src\\com\\dc\\esb\\proxyservice\\install\\impl\\addf.txt");

	static File delFile = new File(
			"E:\\localWorkspace\\NewProxyService\\src\\com\\dc\\esb\\proxyservice\\install\\impl\\delf.txt");

	static File removeFile = new File(
			"E:\\localWorkspace\\NewProxyService\\src\\com\\dc\\esb\\proxyservice\\install\\impl\\removef.txt");

	static FileOutputStream addfis = null;

	static FileOutputStream delfis = null;

	static FileOutputStream removeis = null;

	static {
		// FileOutputStream truncates existing files, so each class load starts the key logs empty;
		// if opening fails, the trace is printed and the stream stays null.
		try {
			addfis = new FileOutputStream(addFile);
			delfis = new FileOutputStream(delFile);
			removeis = new FileOutputStream(removeFile);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Synchronized on the class, so a key and its newline from one thread are not interleaved with
	 * another thread's writes.
	 */
	public synchronized static void addkey(String key) {
		try {
			addfis.write(key.getBytes());
			addfis.write("\n".getBytes());
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public synchronized static void delkey(String key) {
		try {
			delfis.write(key.getBytes());
			delfis.write("\n".getBytes());
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public synchronized static void removekey(String key) {
		try {
			removeis.write(key.getBytes());
			removeis.write("\n".getBytes());
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static void writetime(String ss) {
		try {
			// Opened in append mode and closed on each call, so each value lands on its own line.
			BufferedWriter br = new BufferedWriter(new FileWriter(fname, true));
			br.write(ss + "\n");
			br.flush();
			br.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	public synchronized static void writetime(long time) {
		times.add(time);
		if (count == times.size()) {
			printtime();
		}
	}

	public static void print() {
		try {
			BufferedReader br = new BufferedReader(new FileReader(fname));
			int count = 0;
			long rs = 0;
			String line = null;
			// Each line must parse as a long; the printed mean is the integer division of the sum
			// by the line count.
			while ((line = br.readLine()) != null) {
				count++;
				rs = rs + Long.valueOf(line);
			}
			System.out.println(rs / count);
			br.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	
	public static  void printtime(){
		endTime = System.currentTimeMillis();
		// Elapsed milliseconds; for example, count 10000 over 5000 ms prints all_time 5.0 s,
		// avg_time 0.5 ms and tps 2000.
		float rs = endTime - startTime;
		System.out.println("[all_time:" + rs / 1000 + "(s)]");
		System.out.println("[avg_time:" + rs / count + "(ms)]");
		System.out.println("[tps:" + count  * 1000f / rs + "(t(transports)*1000/times(ms))]");
		clear();
	}
	
	
	
	public static void clear() {
		 startTime=0;
		 count=0;
		 times.clear();
		
		// notify wakes at most one thread waiting on obj.
		synchronized (obj) {
			obj.notify();
		}
	}

	public static void main(String... strings) {
		printtime();
	}
	
	public synchronized static String  createUUID(){
		return UUID.randomUUID().toString();
	}

}
