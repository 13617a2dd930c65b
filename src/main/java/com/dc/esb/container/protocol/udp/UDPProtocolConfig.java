/*
 * JAXB-bound UDP protocol configuration read from the "protocol.udp" element, with enum
 * attributes, nested common, request and response elements, and an advanced parameter block. The
 * ProtocolConfig methods expose each enum as its ordinal and set it back through values()[n], so
 * the int codes follow the enum declaration order. Absent attributes read as 0 or false. The
 * common, request and response objects start non-null and are replaced by unmarshalled values or
 * setters.
 */
package com.dc.esb.container.protocol.udp;

import com.dc.esb.container.core.protocol.AdvancedConfig;
import com.dc.esb.container.core.protocol.ProtocolConfig;
import com.dc.esb.container.protocol.AdvancedParam;
import com.dc.esb.container.protocol.udp.enume.IoDirectionEnum;
import com.dc.esb.container.protocol.udp.enume.ModeEnum;
import com.dc.esb.container.protocol.udp.enume.ServerSideEnum;
import com.dc.esb.container.protocol.udp.enume.WorkModeEnum;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "protocol.udp")
@XmlAccessorType(XmlAccessType.FIELD)
public class UDPProtocolConfig extends AdvancedConfig implements ProtocolConfig,
		Serializable {
	private static final long serialVersionUID = 1195067383459738201L;
	@XmlAttribute
	private String id;
	@XmlAttribute(name = "ioDirection")
	private IoDirectionEnum ioDirection;
	@XmlAttribute(name = "mode")
	private ModeEnum mode;
	@XmlAttribute
	private String protocolName;
	@XmlAttribute(name = "side")
	private ServerSideEnum serverSide;
	@XmlElement(name = "common")
	private UDPCommConfig common=new UDPCommConfig();
	@XmlElement(name = "request")
	private UDPRequestConfig request=new UDPRequestConfig();
	@XmlElement(name = "response")
	private UDPResponseConfig response=new UDPResponseConfig();
	@XmlAttribute(name = "workMode")
	private WorkModeEnum workMode;
	
	@XmlElement
	private AdvancedParam advanced;

	public AdvancedParam getAdvancedParams() {
		return advanced;
	}

	public void setAdvancedParams(AdvancedParam advanced) {
		this.advanced = advanced;
	}

	@Override
	public String getID() {
		return this.id;
	}

	@Override
	public int getIODirection() {
		// A null attribute reads as 0, the same as the first constant's ordinal.
		return this.ioDirection != null ? this.ioDirection.ordinal() : 0;
	}

	@Override
	public int getMode() {
		return this.mode != null ? this.mode.ordinal() : 0;
	}

	@Override
	public String getProtocolName() {
		return this.protocolName;
	}

	@Override
	public boolean getServerSide() {
		if (this.serverSide != null)
			return Boolean.valueOf(this.serverSide.toString());
		return false;
	}

	@Override
	public void setID(String id) {
		this.id = id;
	}

	@Override
	public void setIODirection(int ioDirection) {
		// An index outside the enum's range throws ArrayIndexOutOfBoundsException, unlike
		// setWorkMode.
		this.ioDirection = IoDirectionEnum.values()[ioDirection];
	}

	@Override
	public void setMode(int mode) {
		this.mode = ModeEnum.values()[mode];
	}

	@Override
	public void setProtocolName(String protocolName) {
		this.protocolName = protocolName;
	}

	@Override
	public void setServerSide(boolean isServerSide) {
		// Stores the TRUE or FALSE constant so that getServerSide's name check gives back the same
		// boolean.
		this.serverSide = isServerSide ? ServerSideEnum.TRUE
				: ServerSideEnum.FALSE;
	}

	/**
	 * @return the id
	 */
	public String getId() {
		// Reads the same field as getID.
		return id;
	}

	/**
	 * @param id
	 *            the id to set
	 */
	public void setId(String id) {
		this.id = id;
	}

	/**
	 * @return the ioDirection
	 */
	public IoDirectionEnum getIoDirection() {
		return ioDirection;
	}

	/**
	 * @param ioDirection
	 *            the ioDirection to set
	 */
	public void setIoDirection(IoDirectionEnum ioDirection) {
		this.ioDirection = ioDirection;
	}

	/**
	 * @return the common
	 */
	public UDPCommConfig getCommon() {
		return common;
	}

	/**
	 * @param common
	 *            the common to set
	 */
	public void setCommon(UDPCommConfig common) {
		this.common = common;
	}

	/**
	 * @return the request
	 */
	public UDPRequestConfig getRequest() {
		return request;
	}

	/**
	 * @param request
	 *            the request to set
	 */
	public void setRequest(UDPRequestConfig request) {
		this.request = request;
	}

	/**
	 * @return the response
	 */
	public UDPResponseConfig getResponse() {
		return response;
	}

	/**
	 * @param response
	 *            the response to set
	 */
	public void setResponse(UDPResponseConfig response) {
		this.response = response;
	}

	/**
	 * @param mode
	 *            the mode to set
	 */
	public void setMode(ModeEnum mode) {
		this.mode = mode;
	}

	/**
	 * @param serverSide
	 *            the serverSide to set
	 */
	public void setServerSide(ServerSideEnum serverSide) {
		this.serverSide = serverSide;
	}

	/**
	 * @return the workMode
	 */
	public int getWorkMode() {
		// Null reads as 0.
		return workMode == null ? 0 : workMode.ordinal();
	}

	/**
	 * @param workMode
	 *            the workMode to set
	 */
	public void setWorkMode(int workMode) {
		// Any value at or above the number of constants falls back to the first constant; a
		// negative value still throws.
		this.workMode = (workMode >= WorkModeEnum.values().length) ? WorkModeEnum.values()[0] : WorkModeEnum.values()[workMode];
	}

}
