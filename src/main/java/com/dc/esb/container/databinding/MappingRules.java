package com.dc.esb.container.databinding;

/** How many sources a mapping reads into its target: one, or several in turn. */
public enum MappingRules {
	OneOnOne, MultiOnOne
}
