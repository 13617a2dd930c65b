/*
 * Regenerates the container's channel configuration files once at servlet start-up and reports
 * whether that generated configuration is in use. init resolves a root directory, then drives four
 * singleton transformers in a fixed order: mode, convert, mapping, dict. Each transformer is given
 * that root before its transform runs. The static isOpen answers for the whole class: a
 * configuration property decides it when set, and otherwise it reflects whether init has run.
 */
package com.dc.esb.container.transform;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.renribex.impls.esb.ESBConfig;

import java.util.concurrent.atomic.AtomicBoolean;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;

public class ConfigTransformServlet extends HttpServlet {


	private static MyLog log = MyLogHelper.getFactory().getLog(
			ConfigTransformServlet.class);


	/**
	 * Starts false and is set to true at the very start of init, before any transform runs, so it
	 * reports that init was entered even if a later transform fails.
	 */
	private static AtomicBoolean isOpen = new AtomicBoolean();

	/**
	 * Read once when the class loads; when non-blank it takes precedence over the init flag in
	 * isOpen.
	 */
	private static String useMetadataRuntime = ESBConfig.getConfig()
			.getProperty("esb.container.metadata.runtime");
	
	@Override
	public void init() throws ServletException {
		//if Servlet turns on ,ConvertConfigTransformer should be open.
		super.init();
		isOpen.compareAndSet(false, true);
		String eaiHome ="";
		try {
			// Resolves the bundled frameworkdist resource to a filesystem path; if the resource is
			// absent or cannot be turned into a path, the thrown exception sends control to the
			// EAI_HOME init parameter instead.
			eaiHome = this.getServletContext().getResource("/frameworkdist")
					.toURI().getPath();
		} catch (Throwable e) {
			eaiHome = this.getServletConfig().getInitParameter("EAI_HOME");
			if (log.isDebugEnabled()) {
				log.debug("set EAI_HOME use initparam.");
			}
			// A blank fallback path aborts start-up, since every transformer builds its output
			// paths from this root.
			if (eaiHome == null || eaiHome.trim().length() == 0) {
				throw new ServletException("no suitable EAI_HOME!");
			}
		}
		try {
			// Each transformer is a shared singleton, so setting its path here also changes it for
			// any other caller; the first failure skips the remaining transforms and fails servlet
			// initialisation.
			transformModeConfig(eaiHome);
			transformConvertConfig(eaiHome);
			transformMappingConfig(eaiHome);
			transformDictConfig(eaiHome);
		} catch (Exception e) {
			log.error(e);
			throw new ServletException(e);
		}

	}
	
	private boolean transformConvertConfig(String eaiHome) throws Exception {
		if (log.isDebugEnabled()) {
			log.debug("begin to transform convert config.");
		}
		ConvertConfigTransformer configTransformer = ConvertConfigTransformer
				.getInstance();
		configTransformer.setChannelPath(eaiHome);
		configTransformer.transform();
		if (log.isDebugEnabled()) {
			log.debug("end to transform convert config.");
		}
		return true;

	}
	private boolean transformMappingConfig(String eaiHome)throws Exception{
		if (log.isDebugEnabled()) {
			log.debug("begin to transform mapping config.");
		}
		MappingConfigTransformer mappingTransformer = MappingConfigTransformer
				.getInstance();
		mappingTransformer.setChannelPath(eaiHome);
		mappingTransformer.transform();
		if (log.isDebugEnabled()) {
			log.debug("end to transform mapping config.");
		}
		return true;
	}
	private boolean transformModeConfig(String eaiHome)throws Exception{
		if (log.isDebugEnabled()) {
			log.debug("begin to transform mode config.");
		}
		ChannelModeTransformer modeTransformer = ChannelModeTransformer
				.getInstance();
		modeTransformer.setChannelPath(eaiHome);
		modeTransformer.transform();
		if (log.isDebugEnabled()) {
			log.debug("end to transform mode config.");
		}
		return true;
	}
	private boolean transformDictConfig(String eaiHome) throws Exception{
		if (log.isDebugEnabled()) {
			log.debug("begin to transform dict config.");
		}
		DictConfigTransformer dictTransformer = DictConfigTransformer.getInstance();
		dictTransformer.setChannelPath(eaiHome);
		dictTransformer.transform();
		if (log.isDebugEnabled()) {
			log.debug("end to transform dict config.");
		}
		return true;
	}



	public static boolean isOpen() {
		// The property is inverted: "true" in any case makes this return false, while any other
		// non-blank text, such as "yes", parses to false and makes it return true.
		if (useMetadataRuntime != null
				&& useMetadataRuntime.trim().length() != 0) {
			boolean useMetaDatatime = true;
			try {
				useMetaDatatime = Boolean
						.parseBoolean(useMetadataRuntime);
			} catch (Exception e) {
				log.warn(
						"attribute [esb.container.metadata.runtime] illeagle ",
						e);
				log.info("Module of packing and unpacking will use metadata runtime.");
			}
			return !useMetaDatatime;
		}
		// Without the property, the answer is whether init has been entered in this class loader.
		return isOpen.get();
	}

}
