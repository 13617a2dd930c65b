/*
 * Polls an HTTP endpoint and starts or stops a local system service depending on the reply. main
 * reads url, timeOut, connectNum and intervalTime from a classpath properties file. Every
 * intervalTime milliseconds it posts "DETECT" through sendSyn and compares the reply with
 * "SUCCESSED". keepalivedFlag records whether the start command last succeeded: while it is false,
 * one good probe runs the start command; while it is true, connectNum failures in a row run the
 * stop command. exeCmd runs a command and throws on a non-zero exit, which leaves the flag as it
 * was.
 */
package com.dalnovex.esb;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Properties;

public class VerifyConnect {

	// 同步发送，响应
	public static String sendSyn(byte[] request, int timeOut, String url1) {
		byte[] result = null;
		String ss = null;
		OutputStream os = null;
		BufferedInputStream bis = null;
		HttpURLConnection conn = null;
		ByteArrayOutputStream baos = null;
		URL url = null;

		try {
			url = new URL(url1);
			conn = (HttpURLConnection) url.openConnection();
			// Output must be enabled before getOutputStream; writing a body makes
			// HttpURLConnection send the request as a POST.
			conn.setDoOutput(true);
			// Bounds each read in milliseconds; 0 means no limit.
			conn.setReadTimeout(timeOut);

			// 将请求写入到连接对象中传输
			os = conn.getOutputStream();
			os.write(request);
			os.flush();

			// 读取回写数据
			bis = new BufferedInputStream(conn.getInputStream());
			int len = -1;
			baos = new ByteArrayOutputStream();
			byte[] cache = new byte[8192];

			// Copies the whole response body in 8192-byte chunks until the end of the stream.
			while ((len = bis.read(cache)) != -1) {
				baos.write(cache, 0, len);
			}
			baos.flush();
			result = baos.toByteArray();

			if (result != null) {
				// 按utf-8编码转换为字符串
				ss = new String(result, "utf-8");
			}

		} catch (Exception e) {
			// Any failure, including a status code of 400 or above that makes getInputStream
			// throw, comes back as message text instead of an exception.
			return String.valueOf(e.getMessage());
		} finally {
			try {
				if (baos != null) {
					baos.close();
				}
				if (bis != null) {
					bis.close();
				}
				if (os != null) {
					os.close();
				}
				if (conn != null) {
					conn.disconnect();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return ss;
	}
	
	public static void main(String[] args) {
		Properties pp = new Properties();
		InputStream inputStream = Thread.currentThread().getContextClassLoader()
				.getResourceAsStream("ConnectProperties.properties");
		try {
			pp.load(inputStream);
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		// All four keys must be present and numeric, otherwise parsing throws and main ends.
		String url = (String)pp.get("url");
		System.out.println(url);
		int timeOut = Integer.parseInt((String)pp.get("timeOut"));
		System.out.println(timeOut);
		int connectNum = Integer.parseInt((String)pp.get("connectNum"));
		System.out.println(connectNum);
		long intervalTime = Long.parseLong((String)pp.get("intervalTime"));
		System.out.println(intervalTime);
		// Counts failed probes in a row; any success resets it to 0.
		int failCount = 0;
		boolean keepalivedFlag = false;
		String commandStr;
		String resultS;
		while(true) {
			try {
				boolean connectFlag = true;
				// Only getBytes can raise the UnsupportedEncodingException caught below, and the
				// loop then just carries on.
				resultS = VerifyConnect.sendSyn("DETECT".getBytes("utf-8"), timeOut, url);
				// A failed probe returns the exception text, or "null" when it has none, and
				// counts as a failure here.
				if(!resultS.equalsIgnoreCase("SUCCESSED")) {
					failCount ++;
					connectFlag = false;
				}else {
					failCount = 0;
					connectFlag = true;
				}
				if(keepalivedFlag) {
					// Example with connectNum 3 and the service started: failures one and two
					// still print connect success, and the third runs the stop command. If stop
					// fails, the flag stays true and stop is retried on every further failure.
					if(failCount >= connectNum) {
						System.out.println("connect fail");
						commandStr = "sudo service keepalived stop";
						try {
							VerifyConnect.exeCmd(commandStr);
							keepalivedFlag = false;
						} catch (Exception e) {
							System.out.println("run command \'" + commandStr + "\' fail :\n" + e.getMessage());
							keepalivedFlag =true;
						}
					}else {
						System.out.println("connect success");
					}
				}else {
					// While stopped, failures are ignored and a single success triggers the start
					// command.
					if(connectFlag) {
						commandStr = "sudo  service keepalived start";
						try {
							VerifyConnect.exeCmd(commandStr);
							keepalivedFlag = true;
						} catch (Exception e) {
							System.out.println("run command \'" + commandStr + "\' fail :\n" + e.getMessage());
							keepalivedFlag =false;
						}
					}
				}
			} catch (UnsupportedEncodingException e) {
			}catch (Throwable e) {
				// For any other throwable, waits one interval and then rethrows, which ends main.
				try {
					Thread.sleep(intervalTime);
				} catch (InterruptedException e1) {
				}
				throw e;
			}
			try {
				Thread.sleep(intervalTime);
			} catch (InterruptedException e) {
			}
		}
	}
	
	//执行指定命令，并打印命令的输出
	public static void exeCmd(String commandStr) throws Exception {
		BufferedReader br = null;
		try {
			// exec splits the string on whitespace and runs it without a shell.
			Process p = Runtime.getRuntime().exec(commandStr);
			br = new BufferedReader(new InputStreamReader(p.getInputStream()));
			String line = null;
			StringBuilder sb = new StringBuilder();
			// Standard output is read to its end before waitFor is called.
			while ((line = br.readLine()) != null) {
				sb.append(line + "\n");
			}
			System.out.println(sb.toString());
			int exitStatus = p.waitFor();
			// A non-zero exit becomes an exception, so main keeps its flag unchanged.
			if (exitStatus != 0) {
				throw new Exception("command exited with status " + exitStatus);
			}
		} catch (Exception e) {
			throw e;
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (Exception e) {
					throw e;
				}
			}
		}
	}
}
