/*
 * Wraps one message-server host and port and reads that server's persistence definitions over RMI.
 * The map is fetched on first use and cached. The select-list items for a page are then built from
 * the map's keys and cached as well, and lookups by name read the same map.
 */
package com.dc.esb.monitor.view.mon.queuemng;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.messageserver.console.RMIClient;
import com.dc.messageserver.core.impl.config.FilePersistenceBean;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.faces.model.SelectItem;

public class QueueHost {
    public static final MyLog logger = MyLogHelper.getFactory().getLog(QueueHost.class);

    private String host;
    private int port;
    private List<SelectItem> persistenceItems;
    /**
     * Raw map from persistence name to a FilePersistenceBean, filled by the first successful RMI
     * call.
     */
    private Map persistences;


    public QueueHost(){}

    public QueueHost(String host, int port){
        this.host = host;
        this.port = port;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    /**
     * Starts as "1"; this class only stores and returns it.
     */
    private String modType="1";

    /**
     * Built once from the map keys, each used as both value and label. If the map could not be
     * fetched, the resulting exception is logged and the list stays empty but non-null, so it is
     * not rebuilt later.
     */
    public List<SelectItem> getPersistenceItems() {
        if(persistenceItems == null ){
          persistenceItems = new ArrayList<SelectItem>();
             try{
                  Map perister = this.getPersistences();
                  for(Object key:perister.keySet()) {

                      perister.get(key);
                      persistenceItems.add(new SelectItem((String)key, (String)key));
                  }
             }catch(Exception e){
                logger.error("",e);
             }
        }
        return persistenceItems;
    }

    public void setPersistenceItems(List<SelectItem> persistenceItems) {
        this.persistenceItems = persistenceItems;
    }
    /**
     * A failed RMI call is logged and leaves the field null, so the next call tries the server
     * again.
     */
    public Map getPersistences() {
        if(persistences == null){
            try {
                RMIClient client = RMIClient.getInstance(host, port);
                persistences = client.getPersistences();
            } catch (Exception e) {
                logger.error("",e);
            }
        }
        return persistences;
    }

    /**
     * Reads the cached map; it throws if the map could not be fetched and returns null for an
     * unknown name.
     */
    public FilePersistenceBean getPersistenceInfo(String name){
        Map perister = this.getPersistences();
        FilePersistenceBean type = (FilePersistenceBean)perister.get(name);

        return type;
    }


    public void setPersistences(Map persistences) {
        this.persistences = persistences;
    }

    public void setModType(String modType) {
        this.modType = modType;
    }

    public String getModType() {
        return modType;
    }
}
