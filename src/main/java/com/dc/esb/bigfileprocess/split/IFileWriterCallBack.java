/*
 * Notified with the finished handle once all of a file's packages are written.
 */
package com.dc.esb.bigfileprocess.split;

public interface IFileWriterCallBack {

	public void callBack(FileWriterHandle fileWriterHandle);
}
