/*
 * Wraps a CompositeData message tree as an IServiceDataObject that holds either the raw message
 * bytes or the parsed tree. The bytes are unpacked lazily by getCD through NewConvertUtil, and
 * setCD discards any held bytes. get and set take slash paths, put under "body/" unless they name
 * a section. changeToCdPath turns a path into a dot path using the segments compliePath extracts
 * with two regexes; get then walks the tree by that path, and set adds an AtomData there or builds
 * a Field for a "field/@value" path. clone copies the bytes when they are still returned,
 * otherwise deep-copies the tree through a cloner class loaded from configuration.
 */
package com.dc.esb.container.databinding.channel;

import com.dc.eai.data.Array;
import com.dc.eai.data.AtomData;
import com.dc.eai.data.CompositeData;
import com.dc.eai.data.Field;
import com.dc.eai.data.FieldAttr;
import com.dc.eai.data.FieldType;
import com.dc.esb.container.core.data.IServiceDataObject;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.impls.util.NewConvertUtil;
import com.renribex.impls.esb.ESBConfig;
import com.renribex.interfaces.esb.IESBConfig;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CompositeDataSDOImpl implements IServiceDataObject {

	private static MyLog log = MyLogHelper.getFactory().getLog(CompositeDataSDOImpl.class);

	/**
	 * Parsed tree. Once it is non-null, getBytes returns null, so serializers pack the tree
	 * instead of the bytes.
	 */
	private CompositeData cd = null;

	/**
	 * Raw message bytes, unpacked into cd on the first getCD call.
	 */
	private byte[] msg = null;

	/**
	 * Created by the first clone call on this instance and reused after that; stays null if the
	 * configured class cannot be loaded.
	 */
	private ICompositeDataCloner cloner = null;

	/**
	 * Configuration key whose value names the ICompositeDataCloner class to load.
	 */
	private static final String COMPOSITEDATA_CLONER_IMPL = "compositedata.cloner.impl";

	private static final String DEFAULT_COMPOSITEDATA_CLONER_IMPL = "com.dc.esb.container.databinding.channel.CompositeDataCloneParseImpl";

	public void setCD(CompositeData cd) {
		this.cd = cd;
		// Clears the bytes so an old message is not returned by getBytes next to the new tree.
		msg = null;
	}

	public CompositeData getCD() {
		// Unpacks only when no tree exists yet. msg is kept, but getBytes stops returning it from
		// now on.
		if (cd == null && msg != null) {
			NewConvertUtil util = new NewConvertUtil();
			cd = util.unpack(msg);
		}
		return cd;
	}

	public void setBytes(byte[] msg) {
		this.msg = msg;
	}

	public byte[] getBytes() {
		// Returns null once any tree is held, whether set or unpacked, so reading a message
		// through get also makes later packing rebuild it from the tree.
		if (cd != null)
			return null;
		return msg;
	}

	public void add(String path, IServiceDataObject data) {
		// A CompositeDataSDOImpl contributes its own tree; any other implementation must be an
		// AtomData or the cast fails.
		this.getCD().addObject(path, data instanceof CompositeDataSDOImpl
				? ((CompositeDataSDOImpl) data).getCD() : (AtomData) data);
	}

	/**
	 * 正则解析PATH
	 */
	public static final Pattern contPattern;
	public static final Pattern typePattern;
	public static final String atomtype = "(sys-header|app-header|local-header|body|array|struct)";
	public static final String number = "(0|[1-9]\\d*)";
	public static final String numberz = "[1-9]\\d*";
	public static final String text = "(\\w|_)+\\d*";
	/**
	 * Numeric data step: "data.N" with N from 0, or "data[N]" with N from 1.
	 */
	public static final String numberdata = new StringBuffer(
			"(data\\.").append(number).append("|data\\[").append(numberz).append("\\])").toString();
	public static final String textdata =
	new StringBuffer("data\\[\\@?name=(\\'\\'|\\'").append(text).append("\\')\\]").toString();
	public static final String field =
	new StringBuffer("(field\\[\\@?").append(text).append("=\\'").append("(").append(number + "|").append(text)
			.append(")").append("\\'\\]|field\\.").append(number).append("|field\\[")
			.append(numberz).append( "\\])").toString();
	public static final String atom =
	new StringBuffer("(").append(field).append("|field|array|struct)").toString();

	/**
	 * Removed from each matched step, so only its data part is left to read.
	 */
	public static final String rplatom = "\\/" + atom;
	/**
	 * A whole step is matched against this to tell a numeric data part from a named one.
	 */
	public static final String rplnumber = numberdata + "\\/" + atom;
	static {
		// One step of a path: a data part, a slash, then a field, array or struct part.
		String cont =
				new StringBuffer("(").append(numberdata).append("|").append(textdata)
						.append(")\\/").append(atom).toString();
		// A section name followed by a data part. compliePath uses its matches only to limit how
		// many steps are read.
		String type =
		new StringBuffer(atomtype).append("\\/").append("(").append(numberdata).append("|")
				.append(textdata).append(")").toString();
		if (log.isInfoEnabled()) {
			log.info(cont);
			log.info(type);
		}
		contPattern = Pattern.compile(cont);
		typePattern = Pattern.compile(type);
	}

	public Object get(String path) {
		Object object = null;
		if (path != null) {
			// A path without a section prefix is read from the body section.
			if (!path.startsWith("sys-header") && !path.startsWith("app-header")
					&& !path.startsWith("local-header") && !path.startsWith("body"))
				path = "body/" + path;
			if (log.isDebugEnabled())
				log.debug("path:" + path);
			String cdPath = changeToCdPath(path);
			if (log.isDebugEnabled())
				log.debug("返回cdPath:" + cdPath + "\n");
			try {
				Object cd = getCD();
				// Walks the tree one dot-separated token at a time, starting from the root.
				StringTokenizer token = new StringTokenizer(cdPath, ".");
				while (token.hasMoreTokens()) {
					String name = token.nextToken();
					// On an array the current token is ignored and the next token is parsed as the
					// index. On a struct the token names the child. Any other node leaves cd
					// unchanged.
					if (((AtomData) cd).isArray()) {
						int index = Integer.parseInt(token.nextToken());
						Array array = (Array) cd;
						cd = array.getObject(index);
					} else if (((AtomData) cd).isStruct()) {
						cd = ((CompositeData) cd).getObject(name);
					}

				}
				object = cd;
			} catch (Exception e) {
				log.error("aa", e);
			}
			if (log.isDebugEnabled())
				log.debug("返回对象" + cdPath + " ==:" + object);
			if (object != null) {
				// A path ending in "field/@name" returns a property of the Field instead of the
				// Field itself. Index plus 7 skips "field/@", so ".../field/@type" yields the
				// field type name; value, scale and length are also matched ignoring case, and any
				// other name is looked up with getAttribute.
				int index = path.lastIndexOf("field/@");
				if (index != -1) {
					if (object instanceof Field) {
						Field field = (Field) object;
						String name = path.substring(index + 7);
						if (name != null) {
							if ("value".equalsIgnoreCase(name.trim().toString())) {
								return field.getValue();
							} else {
								if ("type".equalsIgnoreCase(name.trim().toString())) {
									return field.getFieldType().getName();
								} else if ("scale".equalsIgnoreCase(name.trim().toString())) {
									return field.getAttr().getScale();
								} else if ("length".equalsIgnoreCase(name.trim().toString())) {
									return field.getAttr().getLength();
								} else {
									return field.getAttribute(name.trim().toString());
								}
							}

						} else
							return object;
					} else
						return object;
				}

			}
		}
		return object;
	}

	public List<IServiceDataObject> getList(String path) {
		return null;
	}

	public IServiceDataObject remove(String path) {
		return null;
	}

	public void set(String path, Object value) {
		if (path != null) {
			if (!path.startsWith("sys-header") && !path.startsWith("app-header")
					&& !path.startsWith("local-header") && !path.startsWith("body"))
				path = "body/" + path;
			String cdPath = changeToCdPath(path);
			// AtomData values are inserted at the converted path as they are.
			if (value instanceof AtomData) {
				if (log.isDebugEnabled()) {
					log.debug("添加对象[ " + cdPath + " ]:\n" + value);
				}
				this.getCD().addObject(cdPath, (AtomData) value);
			} else {
				// Plain values are stored only for paths ending in "field/@value"; other paths
				// leave the tree unchanged.
				if (path.endsWith("field/@value")) {
					if (log.isInfoEnabled())
						log.info("the type of value is " + value.getClass().getName());
					Field field = null;
					// Drops "@value" and keeps "field/", so "@type", "@scale" and "@length" can be
					// appended to read the existing field's attributes.
					path = path.substring(0, path.length() - 6);
					if (get(path) != null) {
						String pathWithType = path + "@type";
						String pathWithScale = path + "@scale";
						String pathWithLength = path + "@length";
						String fieldAttrType = (String) get(pathWithType);
						String fieldAttrLen = String.valueOf(get(pathWithLength));
						String fieldWithScale = String.valueOf(get(pathWithScale));
						fieldWithScale = fieldWithScale == null ? "0" : fieldWithScale;
						// An existing field keeps its type, length and scale. The value is cast to
						// the matching Java type and fails on a mismatch.
						FieldType enum1 = FieldType.getEnum(fieldAttrType);
						field = new Field(new FieldAttr(enum1, Integer.parseInt(fieldAttrLen),
								Integer.parseInt(fieldWithScale)));
						if (enum1.equals(FieldType.FIELD_STRING)) {
							field.setValue((String) value);
						} else if (enum1.equals(FieldType.FIELD_INT)) {
							field.setValue((Integer) value);
						} else if (enum1.equals(FieldType.FIELD_DOUBLE)) {
							field.setValue((Double) value);
						} else if (enum1.equals(FieldType.FIELD_FLOAT)) {
							field.setValue((Float) value);
						} else {
							log.error("unsupport field value of type named "
									+ value.getClass().getName());
						}
					} else {
						// With no existing field, the type comes from the value's class, with
						// length 5 and, for Float and Double, scale 5.
						if (value instanceof String) {
							field = new Field(new FieldAttr(FieldType.FIELD_STRING, 5));
							field.setValue((String) value);
						} else if (value instanceof Integer) {
							field = new Field(new FieldAttr(FieldType.FIELD_INT, 5));
							field.setValue((Integer) value);
						} else if (value instanceof Float) {
							field = new Field(new FieldAttr(FieldType.FIELD_FLOAT, 5, 5));
							field.setValue((Float) value);
						} else if (value instanceof Double) {
							field = new Field(new FieldAttr(FieldType.FIELD_DOUBLE, 5, 5));
							field.setValue((Double) value);
						} else {
							log.error("unsupport field value of type named "
									+ value.getClass().getName());
						}
					}
					// Unsupported value types leave field null, so nothing is added.
					if (field != null) {
						this.getCD().addObject(cdPath, field);
					}
				}
			}
		}
	}

	public String changeToCdPath(String path) {
		List<String> paths = compliePath(path);
		if (log.isDebugEnabled())
			log.debug("分解的Path=" + paths);
		StringBuffer sb = new StringBuffer();
		// Joins the steps with dots, except that a step starting with "[" is attached directly.
		// For example, ["ACCT","[0]","NAME"] gives "ACCT[0].NAME".
		for (int i = 0; i < paths.size(); i++) {
			String subPath = paths.get(i);
			if (i != 0 && !subPath.startsWith("[")) {
				sb.append(".").append(subPath);
			} else {
				sb.append(subPath);
			}
		}
		return sb.toString();
	}

	public List<String> compliePath(String path) {
		List<String> params = new ArrayList<String>(0);
		Matcher m = contPattern.matcher(path);
		Matcher pm = typePattern.matcher(path);
		// Loops only while both patterns still find a match, so the number of steps is limited by
		// whichever pattern matches fewer times.
		while (m.find() && pm.find()) {
			String value = m.group();
			if (log.isDebugEnabled())
				log.debug("CompliePath value=" + value);
			int re = value.lastIndexOf("']/array");
			// Puts an index into the name of a named array step. For example,
			// "data[@name='LIST']/array" becomes "data[@name='LIST[0]']/array", which yields
			// "LIST[0]" below.
			if (re != -1) {
				value = value.replaceAll("']/array", "[0]']/array");
			}
			String ss = value.replaceAll(rplatom, "");
			if (value.matches(rplnumber)) {
				// numeric data segment: "data.N" keeps N, "data[N]" is 1-based and becomes N-1
				String v = ss;
				if (v.indexOf(".") > -1) {
					v = v.substring(v.indexOf(".") + 1);
					v = "[" + v + "]";
				} else {
					v = "["
							+ (Integer.valueOf(v.substring(v.indexOf("[") + 1, v.indexOf("]"))
									.trim()) - 1) + "]";
				}
				params.add(v.trim());
			} else {
				// For a named step, takes the text between the first and last quote, so
				// data[@name='ACCT']/field gives "ACCT", and data[name=''] gives an empty name.
				int l = ss.indexOf("'");
				int r = ss.lastIndexOf("'");
				String v = ss.substring(l + 1, r).trim();
				params.add(v);
			}
		}
		return params;
	}

	public boolean isEmpty() {
		return false;
	}

	public IServiceDataObject clone() {
		CompositeData newCD = null;
		// Double-checked lazy load. The class comes from configuration or falls back to the
		// default; if loading fails, the error is only logged and clone returns an empty object.
		if (cloner == null) {
			synchronized (this) {
				if (cloner == null) {
					IESBConfig config = ESBConfig.getConfig();
					String clonerImpl = null;
					if (config != null) {
						clonerImpl = config.getProperty(COMPOSITEDATA_CLONER_IMPL);
					}
					clonerImpl =
							clonerImpl == null || clonerImpl.length() == 0 ? DEFAULT_COMPOSITEDATA_CLONER_IMPL
									: clonerImpl;
					try {
						cloner = (ICompositeDataCloner) Class.forName(clonerImpl).newInstance();
					} catch (Exception e) {
						log.error(e);
					}
				}
			}
		}
		IServiceDataObject newSDO = new CompositeDataSDOImpl();
		if (cloner != null) {
			byte[] msg = getBytes();
			if (msg != null) {
				// Copies the bytes so the clone does not share the array with this object.
				byte[] newmsg = new byte[msg.length];
				System.arraycopy(msg, 0, newmsg, 0, msg.length);
				((CompositeDataSDOImpl) newSDO).setBytes(newmsg);
			} else {
				// No bytes are returned once a tree exists, so the tree is deep-copied by the
				// cloner instead.
				newCD = cloner.cloneCD(getCD());
				((CompositeDataSDOImpl) newSDO).setCD(newCD);
			}
		}
		return newSDO;
	}

	public static void main(String[] args) throws Exception {
		// Manual check: loads a message from a local file, clones it as bytes and prints the clone
		// as serialized by ChannelSDOHelperImpl.
		FileInputStream fis = new FileInputStream("E:\\user\\temp\\CD.xml");
		byte[] content = new byte[fis.available()];
		fis.read(content);
		CompositeDataSDOImpl sdo = new CompositeDataSDOImpl();
		sdo.setBytes(content);
		CompositeDataSDOImpl sdo2 = (CompositeDataSDOImpl) sdo.clone();
		System.out.println(new ChannelSDOHelperImpl().save(sdo2, new Properties()));

	}

}
