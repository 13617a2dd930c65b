/*
 * Reads conf/detect_config.xml under the ESB install root into one shared DetectXMLStructue. The
 * root's in_use and detect_message attributes are read first. Only when in_use is true is each
 * child element turned into a ServerNode: common attributes first, then the request and response
 * settings for its mode. HealthDetectStart calls getInstance, then parse, then reads the result
 * through getDetectXmlStructe.
 */
package com.dc.esb.dualasyn.health.impls;

import com.renribex.impls.esb.ESBConfig;

import java.io.File;
import java.util.Iterator;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

//该类是对xml文件的解析
public class DetectXmlParse {
	private static DetectXmlParse instance = null;
	/**
	 * Static and created by the first constructor call, so every parse call fills the same object,
	 * and a second parse appends the servers again.
	 */
	private static DetectXMLStructue detectXmlStructe = null;
	private final String configurationFileName  = "detect_config.xml";
	
	private DetectXmlParse() {
		if (detectXmlStructe == null) {
			detectXmlStructe = new DetectXMLStructue();
		}
	}

	public static synchronized DetectXmlParse getInstance() {
		if (instance == null) {
			instance = new DetectXmlParse();
		}
		return instance;
	}

	public DetectXMLStructue getDetectXmlStructe() {
		return detectXmlStructe;
	}

	/**
	 * Errors never escape this method. A missing file, a missing attribute, a non-numeric number
	 * or an unknown type or mode prints a stack trace and ends parsing. The flags and any servers
	 * added before the failing element are kept.
	 */
	public void parse() {
		String location = ESBConfig.getConfig().getInstallRoot();
		String filePath = location + File.separator + "conf"+File.separator + configurationFileName;

		try {
			File file = new File(filePath);
			SAXReader reader = new SAXReader();
			Document xmlDoc = reader.read(file);
			Element root = xmlDoc.getRootElement();

			// 获取属性in_use
			Attribute in_use = root.attribute("in_use");
			String inuse = in_use.getText();
			// Only "true", in any letter case, enables detection; any other text, such as "yes",
			// disables it and no servers are read.
			boolean used = Boolean.parseBoolean(inuse);
			detectXmlStructe.setUsed(used);

			// 获取属性detect_message
			Attribute detect_message = root.attribute("detect_message");
			String message = detect_message.getText();
			detectXmlStructe.setDetect_message(message);

			// Every child of the root is treated as a server, whatever its element name.
			if (used) {
				// 得到根节点的子节点.server.
				Iterator iter = root.elementIterator();
				// 得到每一个server
				while (iter.hasNext()) {
					ServerNode newServer = new ServerNode();
					Element server = (Element) iter.next();
					// 获取type属性值
					Attribute attr_type = server.attribute("type");
					String type = attr_type.getText();
					newServer.setType(type);
					// 获取ip
					Attribute attr_ip = server.attribute("ip");
					String ip = attr_ip.getText();
					newServer.setIp(ip);
					// 获取端口
					Attribute attr_port = server.attribute("port");
					String port = attr_port.getText();
					// port, delay and period must be plain decimal integers: "8080" parses, while
					// "8080 " with a trailing space throws and aborts the parse.
					newServer.setPort(Integer.parseInt(port));
					// 监测延迟启动时间
					Attribute attr_delay = server.attribute("delay");
					String delay = attr_delay.getText();
					newServer.setDelay(Integer.parseInt(delay));
					// 监测发送间隔时间
					Attribute attr_period = server.attribute("period");
					String period = attr_period.getText();
					newServer.setPeriod(Integer.parseInt(period));
					// 获取属性name
					Attribute attr_name = server.attribute("name");
					String name = attr_name.getText();
					newServer.setName(name);
					// The type decides which modes are allowed: long accepts lenfixed, lendynamic
					// and sign, and short also accepts length:unknown. Any other type aborts the
					// parse.
					if ("long".equalsIgnoreCase(type)) {
						// 获取mode属性值
						Attribute attr_mode = server.attribute("mode");
						String mode = attr_mode.getText();
						newServer.setMode(mode);
						// 获得request 和 response 节点
						Element request = server.element("request");
						Element response = server.element("response");
						// The request and response children are read only by the chosen mode:
						// lenfixed reads length, lendynamic reads begin and end, and sign reads an
						// endflag string from each. A mode that needs them fails on the null
						// element if one is absent.
						if ("lenfixed".equalsIgnoreCase(mode)) {
							// 定长模式
							Attribute attr_length_request = request
									.attribute("length");
							String length_request = attr_length_request
									.getText();
							newServer.setLength_request(Integer
									.parseInt(length_request));

							Attribute attr_length_reponse = response
									.attribute("length");
							String length_response = attr_length_reponse
									.getText();
							newServer.setLength_response(Integer
									.parseInt(length_response));
						} else if ("lendynamic".equalsIgnoreCase(mode)) {
							// 不定长模式
							Attribute attr_begin_request = request
									.attribute("begin");
							String begin_request = attr_begin_request.getText();
							newServer.setBegin_request(Integer
									.parseInt(begin_request));

							Attribute attr_end_request = request
									.attribute("end");
							String end_request = attr_end_request.getText();
							newServer.setEnd_request(Integer
									.parseInt(end_request));

							Attribute attr_begin_response = response
									.attribute("begin");
							String begin_response = attr_begin_response
									.getText();
							newServer.setBegin_response(Integer
									.parseInt(begin_response));

							Attribute attr_end_response = response
									.attribute("end");
							String end_response = attr_end_response.getText();
							newServer.setEnd_response(Integer
									.parseInt(end_response));
						} else if ("sign".equalsIgnoreCase(mode)) {
							// 标识位模式
							Attribute attr_endflag_request = request
									.attribute("endflag");
							String endflag_request = attr_endflag_request
									.getText();
							newServer.setEndflag_request(endflag_request);

							Attribute attr_endflag_response = response
									.attribute("endflag");
							String endflag_response = attr_endflag_response
									.getText();
							newServer.setEndflag_response(endflag_response);
						} else {
							// Mode matching ignores case, so "LenFixed" works; any other value,
							// including length:unknown under type long, aborts the parse.
							throw new Exception("mode error!");
						}
					} else if ("short".equalsIgnoreCase(type)) {
						// 获取mode属性值
						Attribute attr_mode = server.attribute("mode");
						String mode = attr_mode.getText();
						newServer.setMode(mode);
						// 获得request 和 response 节点
						Element request = server.element("request");
						Element response = server.element("response");
						// length:unknown reads nothing more, so request and response may be
						// omitted for it.
						if ("length:unknown".equalsIgnoreCase(mode)) {
							// 无法确定长度
						} else if ("lenfixed".equalsIgnoreCase(mode)) {
							// 定长模式
							Attribute attr_length_request = request
									.attribute("length");
							String length_request = attr_length_request
									.getText();
							newServer.setLength_request(Integer
									.parseInt(length_request));

							Attribute attr_length_reponse = response
									.attribute("length");
							String length_response = attr_length_reponse
									.getText();
							newServer.setLength_response(Integer
									.parseInt(length_response));
						} else if ("lendynamic".equalsIgnoreCase(mode)) {
							// 不定长模式
							Attribute attr_begin_request = request
									.attribute("begin");
							String begin_request = attr_begin_request.getText();
							newServer.setBegin_request(Integer
									.parseInt(begin_request));

							Attribute attr_end_request = request
									.attribute("end");
							String end_request = attr_end_request.getText();
							newServer.setEnd_request(Integer
									.parseInt(end_request));

							Attribute attr_begin_response = response
									.attribute("begin");
							String begin_response = attr_begin_response
									.getText();
							newServer.setBegin_response(Integer
									.parseInt(begin_response));

							Attribute attr_end_response = response
									.attribute("end");
							String end_response = attr_end_response.getText();
							newServer.setEnd_response(Integer
									.parseInt(end_response));
						} else if ("sign".equalsIgnoreCase(mode)) {
							// 标识位模式
							Attribute attr_endflag_request = request
									.attribute("endflag");
							String endflag_request = attr_endflag_request
									.getText();
							newServer.setEndflag_request(endflag_request);

							Attribute attr_endflag_response = response
									.attribute("endflag");
							String endflag_response = attr_endflag_response
									.getText();
							newServer.setEndflag_response(endflag_response);
						} else {
							throw new Exception("mode error!");
						}
					} else {
						throw new Exception("type error!");
					}
					// Reached only when every attribute the type and mode need has been read, so a
					// partly parsed server is never added.
					detectXmlStructe.addServerNodes(newServer);
				}
			}
		} catch (DocumentException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
}
