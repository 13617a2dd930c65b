/*
 * Appends each admin message body to a journal file at conf/journal.dat under the install root.
 * The constructor finds that file once and creates it if needed, keeping it in a static field that
 * all instances share. invoke opens the file for append, writes the raw bytes and closes it. It
 * logs failures instead of throwing and returns null as its reply.
 */
package com.renribex.impls.esb.admin.invokers;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.renribex.impls.esb.ESBConfig;
import com.renribex.interfaces.esb.AdminServiceException;
import com.renribex.interfaces.esb.admin.ICompInvoker;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

public class LogInvoker implements ICompInvoker {

	/**
	 * Set by the first constructor call and reused by every later instance.
	 */
	private static File journal;

	private static final MyLog log = MyLogHelper.getFactory()
			.getLog(LogInvoker.class);

	/**
	 * A count of recorded messages across all instances, which goes up only while info logging is
	 * enabled.
	 */
	private static int count = 0;

	public LogInvoker() {
		initJournalFile();
	}

	public byte[] invoke(byte[] body, Properties headers)
			throws AdminServiceException {
		FileOutputStream fo= null;
		try {
			// Append mode keeps earlier records. Each call opens a new stream, and the finally
			// block closes it even when the write fails.
			fo= new FileOutputStream(journal, true);
			fo.write(body);
			if (log.isInfoEnabled()) {
				synchronized (this) {
					log.info("Record " + ++count + " message(s) successfully!");
				}
			}
		} catch (FileNotFoundException e) {
			if (log.isErrorEnabled()) {
				log.error("Cann't find journal file : " + e);
			}
		} catch (IOException e) {
			if (log.isErrorEnabled()) {
				log.error("Cann't write message to journal file : " + e);
			}
		}finally {
			try {
				if (fo != null) {
					fo.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	private void initJournalFile() {
		if (journal == null) {
			String instroot = ESBConfig.getConfig().getInstallRoot();
			if (instroot == null && log.isErrorEnabled()) {
				log.error("无法加载ESBClient配置,请检查[-Dcom.bis.install_path]参数");
			}

			// The path resolves to installRoot/conf/journal.dat.
			journal = new File(instroot + File.separator + "conf",
					"journal.dat");
			if (!journal.exists()) {
				try {
					journal.createNewFile();
				} catch (IOException e) {
					if (log.isErrorEnabled()) {
						log.error("Create journal file fail " + e);
					}
				}
			}
		}
	}
}
