/*
 * Mutable bean carrying one protocol's settings: an id, protocol name, mode, IO direction and
 * server-side flag, plus key-value lists for common, request and response settings and a list of
 * Param entries. Two accessor pairs, getID/setID and getId/setId, read and write the same id
 * field, and getServerSide and isServerSide return the same flag. Getters hand back the stored
 * list objects themselves, and setters keep the reference they are given. So changes a caller
 * makes to a list are seen by this config.
 */
package com.dc.esb.monitor.impls.pm.config;

import com.dc.esb.container.core.protocol.AdvancedConfig;
import com.dc.esb.container.core.protocol.AdvancedProtocolConfig;
import com.dc.esb.container.core.protocol.ICommonProtocolConfig;
import com.dc.esb.container.core.protocol.ProtocolConfig;
import com.dc.esb.monitor.view.configMng.nodeMng.Param;
import com.dc.esb.rest.model.KeyValue;

import java.util.ArrayList;
import java.util.List;

public class CommonProtocolConfig extends AdvancedConfig implements ProtocolConfig, AdvancedProtocolConfig , ICommonProtocolConfig{
	private String id ;
	private String protocolName;
	private int mode ;
	private int IODirection ;
	private boolean isServerSide ; 

    /**
     * Starts null, unlike the three KeyValue lists, so getOtherConfigration returns null until its
     * setter runs.
     */
    private List<Param> otherConfigration;

    /**
     * Begins as an empty list so a caller can add entries without calling the setter first; the
     * same holds for reqConfig and respConfig.
     */
    private List<KeyValue> commonConfig = new ArrayList<KeyValue>();

    private List<KeyValue> reqConfig = new ArrayList<KeyValue>();

    private List<KeyValue> respConfig = new ArrayList<KeyValue>();
	
	public String getID() {
		return id;
	}

	public int getMode() {
		return mode;
	}

	public String getProtocolName() {
		return protocolName;
	}

	public boolean getServerSide() {
		return isServerSide;
	}

	public void setID(String iD) {
		id = iD;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	public void setProtocolName(String protocolName) {
		this.protocolName = protocolName;
	}

	public void setServerSide(boolean isServerSide) {
		this.isServerSide = isServerSide;
	}

    public CommonProtocolConfig() {

    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public List<KeyValue> getCommonConfig() {
        return commonConfig;
    }

    public void setCommonConfig(List<KeyValue> commonConfig) {
        this.commonConfig = commonConfig;
    }

    public List<KeyValue> getReqConfig() {
        return reqConfig;
    }

    public void setReqConfig(List<KeyValue> reqConfig) {
        this.reqConfig = reqConfig;
    }

    public List<KeyValue> getRespConfig() {
        return respConfig;
    }

    public void setRespConfig(List<KeyValue> respConfig) {
        this.respConfig = respConfig;
    }

    public boolean isServerSide() {
        return isServerSide;
    }

	public int getIODirection() {
		return IODirection;
	}

	public void setIODirection(int direction) {
		IODirection = direction;
	}

    public List<Param> getOtherConfigration() {
        return otherConfigration;
    }

    public void setOtherConfigration(List<Param> otherConfigration) {
        this.otherConfigration = otherConfigration;
    }

}
