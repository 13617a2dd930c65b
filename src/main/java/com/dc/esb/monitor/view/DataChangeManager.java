/*
 * Static publish/subscribe hub for data-change events, keyed by the string constants below.
 * Listeners added through addPropertyChangeListener are also recorded under the current HTTP
 * session id, so removeSessionListeners can detach all of a session's listeners in one call.
 * firePropertyChange notifies every listener registered for that name, whatever session added it.
 */
package com.dc.esb.monitor.view;

import com.dc.esb.monitor.view.util.FacesUtils;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.servlet.http.HttpSession;

public class DataChangeManager {

    /**
     * One support object is shared by the whole application, with the class object as event
     * source.
     */
    private final static PropertyChangeSupport pcs = new PropertyChangeSupport(
            DataChangeManager.class);

    public final static String SVC_BASE_CHANGE = "SVC_BASE_CHANGE";
    public final static String SVC_BUSS_CHANGE = "SVC_BUSS_CHANGE";
    public final static String ROUTER_CHANGE = "ROUTER_CHANGE";
    public final static String SVCSYS_CHANGE = "SVCSYS_CHANGE";

    public final static String GROUP_ADD_DEL = "GROUP_ADD_DEL";
    public final static String GROUP_UPDATE = "GROUP_UPDATE";

    public static void addPropertyChangeListener(String propertyName,
            PropertyChangeListener listener) {
        put(new PropertyListener(propertyName, listener));
        pcs.addPropertyChangeListener(propertyName, listener);
    }

    /**
     * Keyed by HTTP session id. Entries are removed in removeSessionListeners, and their listeners
     * are detached from pcs.
     */
    private static Hashtable<String, List<PropertyListener>> session_listener = new Hashtable<String, List<PropertyListener>>();

    private static void put(PropertyListener p) {
        HttpSession httpSession = FacesUtils.getHttpSession(true);
        String sid = httpSession.getId();
        List<PropertyListener> list = session_listener.get(sid);
        if (list == null) {
            list = new ArrayList<PropertyListener>();
            session_listener.put(sid, list);
        }
        list.add(p);

    }

    public static void removeSessionListeners(HttpSession httpSession) {
        if (httpSession == null) {
            return;
        }
        List<PropertyListener> list = session_listener.remove(httpSession.getId());
        if (list == null) {
            return;
        }
        for (PropertyListener p : list) {
            removePropertyChangeListener(p.getPropertyName(), p.getListener());
        }
    }

    /**
     * Detaches from pcs only and leaves the session record as it is; a later
     * removeSessionListeners then removes an absent listener, which PropertyChangeSupport ignores.
     */
    public static void removePropertyChangeListener(String propertyName,
            PropertyChangeListener listener) {
        pcs.removePropertyChangeListener(propertyName, listener);
    }

    public static void firePropertyChange(String propertyName) {
        // PropertyChangeSupport skips events whose old and new values are equal, so the distinct
        // placeholders 1 and 2 make every call reach the listeners.
        pcs.firePropertyChange(propertyName, 1, 2);
    }
}
