package com.dc.esb.container.core.sclite.trans;

/**
 * Maps a property of a nested service's context to a property of the calling context.
 */
public interface IRule {

	String getSourceName();

	String getTargetName();

	PropertyType getTargetType();
}
