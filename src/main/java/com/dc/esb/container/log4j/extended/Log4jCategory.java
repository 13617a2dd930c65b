/*
 * Names three log categories: normal, transaction and service.
 */
package com.dc.esb.container.log4j.extended;

public enum Log4jCategory {
    NORMAL, TRANSACTION, SERVICE
}
