/*
 * Security handler whose encrypt and decrypt both ignore the key and return the data array
 * unchanged.
 */
package com.renribex.impls.esb.client.sec;

import com.renribex.interfaces.esb.security.ISecurityHandler;

public class ClientSecurityHandlerImpl implements ISecurityHandler
{

    public byte[] decrypt(byte[] key, byte[] data)
    {
        return data;
    }

    public byte[] encrypt(byte[] key, byte[] data)
    {
        return data;
    }

}
