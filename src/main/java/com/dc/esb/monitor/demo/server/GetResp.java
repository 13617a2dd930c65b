/*
 * Demo web-service endpoint: getResp prints the request and returns the same fixed XML reply
 * whatever it receives, and main just prints that reply.
 */
package com.dc.esb.monitor.demo.server;

public class GetResp {

	public String getResp(String req) {
		System.out.println("WS Service received message : \n" + req);
		String resp = "<getRespRequest xmlns=\"http://server.esbdemo.dc.com\"><body>WS Success</body></getRespRequest>";
		System.out.println("WS Service send back the message : \n" + resp);
		return resp;
	}

	public static void main(String[] arg) {
		System.out.println("<getRespRequest xmlns=\"http://server.esbdemo.dc.com\"><body>WS Success</body></getRespRequest>");
	}
}
