package com.dc.esb.console.service.beans;

/**
 * Base of the console service beans.
 */
public class Bean {
}
