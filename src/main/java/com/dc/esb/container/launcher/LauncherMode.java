/*
 * Reports whether the container runs in product mode; ContainerLauncherMode implements it.
 */
package com.dc.esb.container.launcher;

public interface LauncherMode {
    public boolean isProductMode();
}
