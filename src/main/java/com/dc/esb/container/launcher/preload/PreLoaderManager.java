/*
 * Reads the preloader list from launcher/preload.xml under the install root, instantiates each
 * configured class, sorts them by priority and runs their preload steps. One lazily created
 * instance holds that list. startLoading triggers the one-time read through initLoader and then
 * calls each loader in sorted order.
 */
package com.dc.esb.container.launcher.preload;

import com.dc.esb.container.ConfigException;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.renribex.impls.esb.ESBConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

public class PreLoaderManager {

	private static PreLoaderManager plm = null;

	private String preLoadXML = "preload.xml";
	
	/**
	 * Resolved when the single instance is constructed, so ESBConfig must be configured before the
	 * first getInstance call.
	 */
	private String launcherPath = ESBConfig.getConfig().getInstallRoot() + File.separator +"launcher";
	
	private boolean alreadyInit = false;
	
	private List<IPreLoader> preloaders = new ArrayList<IPreLoader>();
	
	private static MyLog log = MyLogHelper.getFactory().getLog(PreLoaderManager.class);

	
	public static PreLoaderManager getInstance() {
		if (plm == null) {
			plm = new PreLoaderManager();
		}
		return plm;
	}

	/**
	 * 构造函数设置为私有访问，保证单例.
	 */
	private PreLoaderManager() {
		//private init
	}
	
	/**
	 * alreadyInit is set only after a successful read and sort, so a DocumentException leaves it
	 * false and the next startLoading reads the file again.
	 */
	private void initLoader() throws DocumentException, ConfigException {
		if (alreadyInit) {
			return;
		}
		SAXReader reader = new SAXReader();
		//禁止解析外部实体
		try {
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (SAXException e) {
			e.printStackTrace();
		}
		Document doc = reader.read(new File(launcherPath + File.separator + preLoadXML));
		Element root = doc.getRootElement();
		
		List<Node> nodes = root.selectNodes("/preloaders/preloader");
		if (nodes != null && nodes.size() > 0) {
			for (Node n : nodes) {
				//得到当前Node的类名 并赋值操作 priority
				try {
					// A missing impl attribute, an unknown class, a class that is not an
					// IPreLoader or a non-numeric priority throws here and drops only that entry;
					// a blank or absent priority keeps the loader's own value.
					String impl = n.selectSingleNode("@impl").getText().trim();
					IPreLoader loader = (IPreLoader) Class.forName(impl).newInstance();
					
					Node pn = n.selectSingleNode("@priority");
					if (pn != null && !"".equals(pn.getText().trim())) {
						loader.setPriority(Integer.parseInt(pn.getText().trim()));
					}
					preloaders.add(loader);
				} catch (Exception e) {
					e.printStackTrace();
					//do nothing, just escape problem loader.
				}
				
			}
		}
		Collections.sort(preloaders, new Comparator<IPreLoader>() {
			@Override
			public int compare(IPreLoader o1, IPreLoader o2) {
				// Ascending order: priorities 1 and 5 compare as -4, so the priority 1 loader runs
				// first.
				return o1.getPriority() - o2.getPriority();
			}
		});
		alreadyInit = true;
		
		if (log.isDebugEnabled()) {
			if (preloaders.size() == 0) {
				log.debug("No preloader is loaded!");
			} else {
				log.debug("Load Preloaders by the following orders: ");
				for (IPreLoader loader : preloaders) {
					log.debug("[ Loader=" + loader + ", Priority=" + loader.getPriority() + " ]");
				}
			}
		}
		
	}
	
	public void startLoading() throws ConfigException {
		try {
			initLoader();
		} catch (DocumentException e) {
			throw new ConfigException(e);
		}
		
		// A failing preload is printed and the loop moves on to the next loader.
		for (IPreLoader loader : preloaders) {
			try {
				if (log.isDebugEnabled()) {
					log.debug("Loading " + loader.getClass().getSimpleName() + "#");
				}
				loader.preload();
			} catch (Exception e) {
				e.printStackTrace();
			} 
		}
	}
	
	/**
	 * Returns the internal list itself, so a caller's changes affect what later startLoading calls
	 * run.
	 */
	public List<IPreLoader> getPreLoaders() {
		return preloaders;
	}
	
}
