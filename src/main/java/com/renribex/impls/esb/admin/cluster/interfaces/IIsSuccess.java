package com.renribex.impls.esb.admin.cluster.interfaces;

/**
 * Decides from the raw bytes of a reply whether the reply means success.
 */
public interface IIsSuccess
{
    public boolean isSuccess( byte[] data );
}
