package com.dc.esb.container.service;

/**
 * Three kinds a service can be classed as: base, business or proxy.
 */
public enum ServiceType {
	BASE,
	BUSINESS,
	PROXY
}
