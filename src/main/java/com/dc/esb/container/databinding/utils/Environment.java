/*
 * Declares string constants naming the mapping id, transaction id and channel variables.
 */
package com.dc.esb.container.databinding.utils;

public class Environment {
    public final static String MAPPINGID_VARIABLE = "mappingid";
    public final static String TRANID_VARIABLE = "tranid";
    public final static String CHANNEL_VARIABLE = "channel";

}
