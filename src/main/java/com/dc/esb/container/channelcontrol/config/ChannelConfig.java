/*
 * Keeps the channel list as a lazily created singleton. On construction it loads the list from
 * channels/ChannelList.xml under the install root, or, when that file is missing, seeds it from
 * ProtocolMappingManager's channel names, all in START state. saveConfig writes the in-memory list
 * back as <channels><channel channelName=.. channelState=../></channels>, the same shape
 * loadConfig reads, so changes made through the setters persist only after saveConfig. Lookups
 * scan the list linearly by name.
 */
package com.dc.esb.container.channelcontrol.config;

import com.dc.esb.container.channelcontrol.Channel;
import com.dc.esb.container.channelcontrol.ChannelControler;
import com.dc.esb.container.protocol.ProtocolMappingManager;
import com.renribex.impls.esb.ESBConfig;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;

public class ChannelConfig {

	/**
	 * Created on the first getInstance call; the synchronized accessor keeps two threads from
	 * building separate copies.
	 */
	private static ChannelConfig config = null;
	// 渠道集合
	private List<Channel> channels = new ArrayList<Channel>();
	private String root = ESBConfig.getConfig().getInstallRoot();
	/**
	 * Resolved at field initialization, before the constructor creates f from it.
	 */
	private String channels_path = root + File.separator + "channels"
			+ File.separator + "ChannelList.xml";
	private static final String _channels = "channels";
	private static final String _channel = "channel";
	private static final String _channelName = "channelName";
	private static final String _channelState = "channelState";
	private File f = null;

	public static synchronized ChannelConfig getInstance() {
		if (config == null) {
			config = new ChannelConfig();
		}
		return config;
	}

	private ChannelConfig() {
		f = new File(channels_path);
		try {
			// A load failure is only printed, so the instance is still created, holding the list
			// as the failed load left it.
			loadConfig();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void loadConfig() throws Exception {

		// The list is cleared only when the file exists; loadFirst appends to whatever is already
		// held.
		if (!f.exists()) {
			loadFirst();
			return;
		}

		channels.clear();
		SAXReader reader = new SAXReader();
		// the channel list never carries a DOCTYPE; refuse one to block external entities
		reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		Document doc = reader.read(new FileReader(f));
		Element root = doc.getRootElement();
		String path = _channel;
		// The relative path reads only direct children of the root named channel; a missing
		// attribute leaves that field unset.
		List cls = root.selectNodes(path);
		Iterator i = cls.iterator();
		while (i.hasNext()) {
			Element e = (Element) i.next();
			if (e == null) {
				continue;
			}
			Channel channel = new Channel();
			if (e.attribute(_channelName) != null) {
				channel.setChannelName(e.attributeValue(_channelName));
			}
			if (e.attribute(_channelState) != null) {
				channel.setChannelState(e.attributeValue(_channelState));
			}
			channels.add(channel);
		}
	}

	/*
	 * 初始化
	 */
	public void loadFirst() {
		Map<String, String[]> channles = ProtocolMappingManager.getInstance()
				.getAllChannel();
		for (String channelName : channles.keySet()) {
			Channel c = new Channel();
			c.setChannelName(channelName);
			c.setChannelState(ChannelControler.START);
			channels.add(c);
		}
	}

	public void saveConfig() throws Exception {
		Document doc = DocumentHelper.createDocument();
		Element root = doc.addElement(_channels);
		Iterator<Channel> i = channels.iterator();
		while (i.hasNext()) {
			Channel c = i.next();
			Element channel = root.addElement(_channel);
			if (c.getChannelName() != null) {
				channel.addAttribute(_channelName, c.getChannelName());
			}
			if (c.getChannelState() != null) {
				channel.addAttribute(_channelState, c.getChannelState());
			}

		}

		OutputFormat formater = OutputFormat.createPrettyPrint();
		formater.setEncoding("utf-8");

		// The first save of a seeded list creates the directory and the file.
		if (!f.exists()) {
			f.getParentFile().mkdirs();
			f.createNewFile();
		}
		FileWriter fw = new FileWriter(f);
		XMLWriter writer = new XMLWriter(fw, formater);
		writer.write(doc);
		writer.close();
		fw.close();
	}

	/**
	 * Returns the live list, so a caller's changes show up in lookups and in the next save.
	 */
	public List<Channel> getChannels() {
		return channels;
	}

	public void setChannels(List<Channel> channels) {
		// Replaces the list that saveConfig writes and every lookup scans.
		this.channels = channels;
	}

	public boolean containsChannel(String channelName) {
		if (channelName == null) {
			return false;
		}
		Iterator<Channel> i = channels.iterator();
		while (i.hasNext()) {
			Channel c = i.next();
			if (channelName.equals(c.getChannelName())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the first match's state, or null when the name is null or absent.
	 */
	public String getChannelState(String channelName) {

		if (channelName == null) {
			return null;
		}
		Iterator<Channel> i = channels.iterator();
		while (i.hasNext()) {
			Channel c = i.next();
			if (channelName.equals(c.getChannelName())) {
				return c.getChannelState();
			}
		}
		return null;

	}

	public void setChannelState(String channelName, String channelState) {
		if (channelName == null) {
			return;
		}
		Iterator<Channel> i = channels.iterator();
		while (i.hasNext()) {
			Channel c = i.next();
			// There is no break, so every entry sharing that name is updated.
			if (channelName.equals(c.getChannelName())) {
				c.setChannelState(channelState);
			}
		}
	}

	public void deleteChannel(String channelName) {
		if (channelName == null) {
			return;
		}
		Iterator<Channel> i = channels.iterator();
		while (i.hasNext()) {
			Channel c = i.next();
			if (channelName.equals(c.getChannelName())) {
				// Breaking right after the removal keeps the iterator from throwing
				// ConcurrentModificationException; only the first match is removed.
				channels.remove(c);
				break;
			}
		}
	}

	private void test1() {
		Channel c1 = new Channel();
		c1.setChannelName("channel1");
		c1.setChannelState(ChannelControler.STOP);
		Channel c2 = new Channel();
		c2.setChannelName("channel2");
		c2.setChannelState(ChannelControler.STOP);
		this.channels.add(c1);
		this.channels.add(c2);
		try {
			this.saveConfig();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void test2() {
		try {
			this.loadConfig();
			for (int i = 0; i < this.channels.size(); i++) {
				System.out.println(this.channels.get(i));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Manual check: adds two STOP channels to the current list, saves it to the real channel file,
	 * then reloads and prints it.
	 */
	public static void main(String... strings) {
		ChannelConfig cc = ChannelConfig.getInstance();
		cc.test1();
		cc.test2();
	}

}
