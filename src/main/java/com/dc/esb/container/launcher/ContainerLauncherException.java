/*
 * Checked wrapper that reports any underlying launcher start failure as its cause.
 */
package com.dc.esb.container.launcher;

public class ContainerLauncherException extends Exception {
    public ContainerLauncherException(Exception e) {
        super(e);
    }
}
