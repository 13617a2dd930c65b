package com.dc.esb.container.protocol.multipkg;

import com.dc.esb.container.protocol.multipkg.impl.DefaultMultiPackageFactory;

/** The factory of the multi-package check points and data packages. */
public class FactoryBuilder {
    /**
     * One factory shared by every caller, created when the class loads.
     */
    private static final MultiPackageFactory factory = new DefaultMultiPackageFactory();

    public static MultiPackageFactory getFactory() {
        return factory;
    }
}
