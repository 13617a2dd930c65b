/*
 * Applies application addresses sent as JSON to the node configuration, as a stateArray of
 * applications that each have a name and a url. A Flowctr entry sets the main and backup flow
 * control addresses, and a Monitor entry sets the monitor server host. The config is then written
 * with comments and reloaded.
 */
package com.dc.esb.monitor.impls.client;

import com.renribex.impls.esb.ESBConfig;
import com.renribex.impls.esb.admin.AbstractAutoRunInvoker;
import com.renribex.interfaces.esb.admin.ICompInvoker;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class LoadAppInvoker extends AbstractAutoRunInvoker {
	private static String FLOWCTR = "Flowctr";
	private static String MONITOR = "Monitor";
	private static String reg = ".*\\/\\/([^\\/\\:]*).*";

	public class Result {
		private List<Application> stateArray = new ArrayList<Application>();

		public List<Application> getStateArray() {
			return stateArray;
		}

		public void setStateArray(List<Application> stateArray) {
			this.stateArray = stateArray;
		}

		class Application {
			private String name;
			private String node;
			private String project;
			private String url;
			private String loop;

			public String getName() {
				return name;
			}

			public void setName(String name) {
				this.name = name;
			}

			public String getNode() {
				return node;
			}

			public void setNode(String node) {
				this.node = node;
			}

			public String getProject() {
				return project;
			}

			public void setProject(String project) {
				this.project = project;
			}

			public String getUrl() {
				return url;
			}

			public void setUrl(String url) {
				this.url = url;
			}

			public String getLoop() {
				return loop;
			}

			public void setLoop(String loop) {
				this.loop = loop;
			}
		}
	}

	@Override
	public byte[] autoRun(byte[] body, Properties headers) {
		if ((body == null || body.length == 0) && log.isDebugEnabled()) {
			log.debug("容器="+ESBConfig.getConfig().getNodeType()+"为获取到任何应用参数");
		}
		try {
			// An empty body parses to null and changes nothing; a null body throws inside the try
			// and is only printed.
			Result app = new Gson().fromJson(
					new String(body, "utf-8"), Result.class);
			if (app != null) {
				List<Result.Application> list = app.getStateArray();
				if (list != null && list.size() > 0) {
					ESBConfig config = ESBConfig.getConfig();
					for (Result.Application application : list) {
						String appName = application.getName();
						String url = application.getUrl();
						if (FLOWCTR.equalsIgnoreCase(appName)) {
							if (log.isDebugEnabled()) {
								log.debug("开始设置主备流控ip:" + url);
							}
							// One or two addresses separated by |: hostA|hostB sets mainDataIP to
							// hostA and subDataIP to hostB, while a single address leaves
							// subDataIP as it was.
							String[] split = url.split("\\|");
							config.setPoperValue("mainDataIP", split[0]);
							if(split.length >= 2){
								config.setPoperValue("subDataIP", split[1]);
							}
						} else if (MONITOR.equalsIgnoreCase(appName)) {
							url = url.replaceAll(reg, "$1");
							config.setPoperValue("monitor.server.ip", url);
						}
					}
					// Runs whenever the list had at least one entry, even if no name matched.
					config.updateConfigWithComment();
					config.upreload();
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		// SUCCESS is returned even when parsing or saving failed.
		return ICompInvoker.SUCCESS;
	}
}
