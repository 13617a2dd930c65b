/*
 * Standalone entry point that runs health detection for an install directory given as the first
 * argument. It configures log4j from conf/log4j.properties in that directory, parses the detection
 * settings and starts a detector thread for each supported server.
 */
package com.dc.esb.dualasyn.health.impls;

import java.io.File;
import java.util.ArrayList;

import org.apache.log4j.PropertyConfigurator;

//健康检测启动类
public class HealthDetectStart {

	public static void main(String[] args) {
		// Requires args[0]; running without an argument throws ArrayIndexOutOfBoundsException
		// here.
		String filePath = args[0] + File.separator + "conf" + File.separator +"log4j.properties";
		System.setProperty("log4j.configuration", "file:" + filePath);
		System.setProperty("com.dc.install_path", args[0]);
		PropertyConfigurator.configure(filePath);

		DetectXmlParse detectXml = DetectXmlParse.getInstance();
		detectXml.parse();

		DetectXMLStructue xmlStructure = detectXml.getDetectXmlStructe();
		if (xmlStructure.isUsed()) {
			String message = xmlStructure.getDetect_message();
			ArrayList<ServerNode> serverNodes = xmlStructure.getServerNodes();
			// Only long with lendynamic and short with length:unknown start a detector; every
			// other combination, including an unknown type, is skipped silently.
			for (int i = 0; i < serverNodes.size(); i++) {
				ServerNode serverNode = serverNodes.get(i);
				String type = serverNode.getType();
				if ("long".equalsIgnoreCase(type)) {
					String mode = serverNode.getMode();
					if ("lenfixed".equalsIgnoreCase(mode)) {
						//该功能暂未提供
					} else if ("lendynamic".equalsIgnoreCase(mode)) {
						new LongConnectionHealthDetectImpl(serverNode, message).start();
					} else if ("sign".equalsIgnoreCase(mode)) {
						//该功能暂未提供
					}

				} else if ("short".equalsIgnoreCase(type)) {
					String mode = serverNode.getMode();
					if ("length:unknown".equalsIgnoreCase(mode)) {
						new ShortConnectionHealthDetectImpl(serverNode, message).start();
					} else if ("lenfixed".equalsIgnoreCase(mode)) {
						//该功能暂未提供
					} else if ("lendynamic".equalsIgnoreCase(mode)) {
						//该功能暂未提供
					} else if ("sign".equalsIgnoreCase(mode)) {
						//该功能暂未提供
					}

				}
			}
		}
	}

}
