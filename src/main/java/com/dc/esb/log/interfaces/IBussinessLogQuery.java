package com.dc.esb.log.interfaces;

import java.util.Map;

/**
 * Business log lookup fed the condition map built by getBussCondition.
 */
public interface IBussinessLogQuery {
    byte[] queryLog(Map condition);
}
