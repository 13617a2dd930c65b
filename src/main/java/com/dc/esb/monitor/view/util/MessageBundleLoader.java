package com.dc.esb.monitor.view.util;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.impls.util.VarResourceBundle;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.faces.component.UIViewRoot;
import javax.faces.context.FacesContext;

/**
 * Looks up the console's texts in the message bundle, in the locale of the current view, or the
 * default locale outside a JSF request. A key that the bundle lacks, or a missing bundle, gives
 * the key itself.
 */
public class MessageBundleLoader {

	private static final MyLog log = MyLogHelper.getFactory().getLog(MessageBundleLoader.class);

	/** The console's message bundle, the same as Util.MESSAGE_PATH. */
	public static final String MESSAGE_PATH = "com.dc.esb.monitor.view.resources.messages";

	private MessageBundleLoader() {
	}

	private static Locale getLocale() {
		FacesContext context = FacesContext.getCurrentInstance();
		if (context != null) {
			UIViewRoot root = context.getViewRoot();
			// A view without a locale also falls back to the default locale.
			if (root != null && root.getLocale() != null) {
				return root.getLocale();
			}
		}
		return Locale.getDefault();
	}

	public static String getMessage(String key) {
		try {
			// ResourceBundle caches the bundle, so this lookup on every call does not reload it.
			return new VarResourceBundle(ResourceBundle.getBundle(MESSAGE_PATH, getLocale())).getString(key);
		} catch (MissingResourceException e) {
			if (log.isWarnEnabled()) {
				log.warn(e.getMessage());
			}
			return key;
		}
	}
}
