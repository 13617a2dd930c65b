/*
 * Entry point of the log application once MainStart has built the class loader. main takes an
 * exclusive lock file in the working directory so only one instance runs. It then registers a
 * shutdown hook and starts: preloaders, then all components, then the REST service. stop undoes
 * this by stopping components and the selector manager, and it schedules a JVM exit. The lock is
 * released only by the shutdown hook.
 */
package com.dc.esb.log.launcher;

import com.dc.esb.container.ConfigException;
import com.dc.esb.container.launcher.preload.PreLoaderManager;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.dualasyn.FileLockImpl;
import com.dc.esb.dualasyn.component.ComponentConfig;
import com.dc.esb.dualasyn.interfaces.exception.ServerException;
import com.dc.esb.log.server.LogAppServer;
import com.dc.messageserver.core.impl.transport.SelectorManager;
import com.dc.messageserver.core.interfaces.ConfigurationException;
import com.renribex.impls.esb.ESBConfig;

import java.io.File;
import java.io.IOException;

public class LogLauncher {
    private static MyLog log = MyLogHelper.getFactory().getLog(LogLauncher.class);
    private static String lockFileName = "file.lock";
    private static String lockFilePath = System.getProperty("user.dir");

	public static void main(final String[] args) throws ServerException,
			ConfigException, ConfigurationException, IOException {

        // The lock lives in the working directory, for example /opt/log/file.lock when user.dir is
        // /opt/log. Two instances launched from different directories do not see each other's
        // lock.
        String filepath = lockFilePath + File.separator + lockFileName;
        final FileLockImpl lock = new FileLockImpl(filepath);
        boolean isFree = lock.obtain();
        if (isFree) {
            final LogLauncher launcher = new LogLauncher();
            // The hook runs on any JVM exit, including the System.exit that stop schedules.
            // Exceptions from stop are swallowed so the lock release in finally still happens.
            Runtime.getRuntime().addShutdownHook(new Thread() {
                @Override
                public void run() {
                    try {
                        launcher.stop();
                    } catch (Exception e) {
                    } finally {
                        try { lock.release(); } catch (IOException e) {}
                    }
                }
            });
            // The hook is registered before start, so a failure during start still releases the
            // lock on exit.
            launcher.start();
        } else {
            System.err.println("There is already a logApp in running with a same lock on file " + filepath);
        }
	}

	public void start() throws IOException, ConfigException {
		System.out.println("==> Begin to start logApp.");
		// the install root that MainStart sets: conf/ (settings, components, collectors) and launcher/preload.xml
		ESBConfig.setRoot(System.getProperty("com.dc.install_path"));
		// Preloading must run before components start, since the components may rely on what the
		// preloaders set up.
		PreLoaderManager.getInstance().startLoading();
		startComponent();
		LogAppServer.startRestService();
		System.out.println("==> Start logApp successfully!");
	}

	/**
	 * Static, so it can be called without the instance the hook holds. Components stop before the
	 * selector manager is closed.
	 */
	public static void stop() {
		System.out.println("==> Begin to stop logApp.");
		stopComponent();
		stopOthers();

		// exit the JVM after a short grace period
		Thread t = new Thread(new Runnable() {
			public void run() {
				try {
					Thread.sleep(5000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				System.exit(0);
			}
		});
		t.start();
		System.out.println("==> Stop logApp successfully!");
	}

	public static void stopOthers() {
		try {
			// Failures here are only printed, so stop always goes on to schedule the exit.
			SelectorManager.getInstance().close();
		} catch (Exception e1) {
			e1.printStackTrace();
		}

	}

	private void startComponent() {
		ComponentConfig.getInstance().start();
		if (log.isInfoEnabled())
			log.info("start all components finish!");
	}

	private static void stopComponent() {
		ComponentConfig.getInstance().stop();
		if (log.isInfoEnabled())
			log.info("stop all components finish!");
	}
}
