/*
 * Probes one socket, held directly as elem, and on failure replaces it with a new socket to the
 * same address and port. The address, port and read timeout are copied from the given socket at
 * construction and reused for every reconnect.
 */
package com.dc.esb.container.protocol.tcp;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;

public abstract class SingleSocketOutputDetector<Socket> extends SocketOutputDetector<java.net.Socket> {
	private static final MyLog log = MyLogHelper.getFactory().getLog(SingleSocketOutputDetector.class);
	protected String dAddress = "";
	protected int dPort = -1;
	protected int dReadTimeout = 0;

	public SingleSocketOutputDetector(java.net.Socket dsocket, int detectRating, int retryRating, int connTimeout, int detectReadTimeout) {
		super(dsocket, detectRating, retryRating, connTimeout, detectReadTimeout);
		dPort = dsocket.getPort();
		dAddress = ( (InetSocketAddress) dsocket.getRemoteSocketAddress()).getAddress().getHostAddress();
		try {
			dReadTimeout = dsocket.getSoTimeout();
		} catch ( SocketException e ) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void abort() {
	  // Closing the socket after clearing the flag makes a read blocked on it fail with an
	  // exception.
	  super.abort();
		if ( elem != null ) {
			if ( !elem.isClosed() ) {
				try {
					elem.close();
				} catch ( IOException e ) {
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	protected boolean onException() {
	  boolean successed = false;
	  try {
			// If the new connect below fails, elem stays null, and a later call skips the close.
			if ( elem != null && !elem.isClosed() ) {
				elem.close();
				elem = null;
			}
		} catch ( IOException e ) {
			e.printStackTrace();
		}
		try {
			elem = TCPSourceHandler.createClientSocket( dAddress, dPort, dReadTimeout, connTimeout );
			successed = true;
		} catch ( IOException e ) {
			log.error( "Reconnect to [" + dAddress + "/" + dPort + "] failed!", e );
		}
		return successed;
	}

	@Override
	protected void detect() throws IOException {
		if ( log.isDebugEnabled() )
			log.debug( "Detecting output connectivity of " + elem );
	  int read = -1;
    try {
      // This one-byte read is bounded by the socket's SO timeout. A timeout means the connection
      // is still up; end of stream raises IOException so the base loop reconnects.
      read = elem.getInputStream().read();
      if ( read == -1 )
      throw new IOException( "Reach the end of InputStream of socket " + elem );
    } catch ( SocketTimeoutException e ) {
      // 读超时说明连接仍然可用
    }
	}

}
