/*
 * Plain holder that pairs serialized stack bytes with serialized service data bytes, with no
 * checks on either value.
 */
package com.dc.esb.proxyservice.debug;

/**
 * 调试信息
 */
public class DebugInfo {

    private byte[] stackInfo;
    private byte[] sdo;

    public DebugInfo() {

    }

    public DebugInfo(byte[] stackInfo, byte[] sdo) {
        this.stackInfo = stackInfo;
        this.sdo = sdo;
    }

    public byte[] getStackInfo() {
        return stackInfo;
    }

    public void setStackInfo(byte[] stackInfo) {
        this.stackInfo = stackInfo;
    }

    public byte[] getSdo() {
        return sdo;
    }

    public void setSdo(byte[] sdo) {
        this.sdo = sdo;
    }

}
