/*
 * Stand-in for the metadata governance library (com.dc.governance), which no registry serves:
 * the configuration of the data store modes (mode.xml).
 */
package com.dc.governance.metadata.interfaces.config;

public interface IDataStoreModeConfig {
}
