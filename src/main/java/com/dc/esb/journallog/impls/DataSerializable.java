/*
 * Carries a property table, a list of serializable objects and a small table of byte arrays as one
 * value. toBytes turns the value into a Java-serialization byte array and toObject turns it back.
 * Both conversions log a failure and return null instead of throwing, so callers must check for
 * null.
 */
package com.dc.esb.journallog.impls;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class DataSerializable implements Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * Twenty byte-array slots are allocated, but the accessors accept only indices 0 to
	 * elementNumber / 2 - 1, that is 0 to 9.
	 */
	private static final int elementNumber = 20;
	private static MyLog logger = MyLogHelper.getFactory().getLog(
			DataSerializable.class);
	private Properties prop = null;
	private List<Serializable> list = null;
	private byte[][] bytes = null;

	public DataSerializable() {
		prop = new Properties();
		list = new ArrayList<Serializable>();
		bytes = new byte[elementNumber][];
		for (int i = 0; i < elementNumber; i++)
			bytes[i] = null;
	}

	public void setProperty(String key, String value) {
		prop.put(key, value);
	}

	public String getProperty(String key) {
		return prop.getProperty(key);
	}

	public Properties getProperties() {
		return prop;
	}

	public void setProperties(Properties prop) {
		this.prop = prop;
	}

	public void addToList(Serializable object) {
		list.add(object);
	}

	public Serializable getFromList(int idx) {
		return list.get(idx);
	}

	public List getList() {
		return list;
	}

	public void setList(List list) {
		this.list = list;
	}

	/**
	 * An index outside 0..9 is ignored silently; storing null clears a slot.
	 */
	public void setByteArray(int index, byte[] array) {
		if ((index < elementNumber / 2) && (index >= 0))
			bytes[index] = array;
	}

	/**
	 * Returns null both for an empty slot and for an out-of-range index, so the two cases cannot
	 * be told apart.
	 */
	public byte[] getByteArray(int index) {
		if ((index < elementNumber / 2) && (index >= 0))
			return bytes[index];
		return null;
	}

	/**
	 * Writes the whole object, including the properties, the list contents and the byte slots.
	 * Every list element must itself be serializable, or an IOException is logged and null is
	 * returned.
	 */
	public static byte[] toBytes(DataSerializable objData) {

		ObjectOutputStream out;
		byte[] result = null;

		ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
		out = null;
		try {
			out = new ObjectOutputStream(byteStream);
			out.writeObject(objData);
			out.flush();
			result = byteStream.toByteArray();
		} catch (IOException e) {
			logger.error(e);
			result = null;
		}
		return result;
	}

	/**
	 * A null array fails in the ByteArrayInputStream constructor, which sits before the try block.
	 * Stream or class-loading errors give null. Data holding some other type fails the cast with a
	 * ClassCastException that is not caught.
	 */
	public static DataSerializable toObject(byte[] byteData) {
		ObjectInputStream in = null;
		DataSerializable result = null;

		ByteArrayInputStream byteStream = new ByteArrayInputStream(byteData);
		try {
			in = new ObjectInputStream(byteStream);
			result = (DataSerializable) in.readObject();
		} catch (IOException e) {
			logger.error(e);
			result = null;
		} catch (ClassNotFoundException e) {
			logger.error(e);
			result = null;
		}
		return result;
	}
}
