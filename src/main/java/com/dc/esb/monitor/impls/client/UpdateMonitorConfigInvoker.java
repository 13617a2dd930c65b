package com.dc.esb.monitor.impls.client;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.model.MonitorConfigCtrModel;
import com.dc.esb.monitor.model.MonitorConfigModel;
import com.renribex.impls.esb.ESBConfig;
import com.renribex.interfaces.esb.AdminServiceException;
import com.renribex.interfaces.esb.admin.ICompInvoker;
import com.google.gson.Gson;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * The loops that the monitor application reads data from, changed at the console's word
 * (UPDATE_MONITOR_CONFIG from the cluster screen's monitor switch, ClusterSvc): the JSON
 * MonitorConfigCtrModel's modelAdd loops are kept (a loop of the same name replaced) and its
 * modelDel loops dropped, by loop name, in conf/monitorConfig.json (a MonitorConfigModel). Answers
 * SUCCESS, or FAILED when the body holds no change.
 */
public class UpdateMonitorConfigInvoker implements ICompInvoker {
	private static final MyLog log = MyLogHelper.getFactory().getLog(UpdateMonitorConfigInvoker.class);

	@Override
	public byte[] invoke(byte[] body, Properties headers) throws AdminServiceException {
		Gson gson = new Gson();
		MonitorConfigCtrModel change = gson.fromJson(new String(body, StandardCharsets.UTF_8), MonitorConfigCtrModel.class);
		// A body with neither list is refused before the file is read or written.
		if (change == null || (change.getModelAdd() == null && change.getModelDel() == null)) {
			log.error("监控配置为空:" + new String(body, StandardCharsets.UTF_8));
			return FAILED;
		}
		File file = new File(ESBConfig.getConfig().getInstallRoot() + File.separator + "conf", "monitorConfig.json");
		// The read, merge and write of the file form one step, so two updates at once in this
		// process cannot each read the old file and have the later write drop the other's loops.
		synchronized (UpdateMonitorConfigInvoker.class) {
			try {
				// Without the file an empty configuration is the start, and the write creates the
				// file.
				MonitorConfigModel config = file.isFile()
						? gson.fromJson(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8), MonitorConfigModel.class)
						: new MonitorConfigModel();
				List<MonitorConfigModel.Loop> loops = new ArrayList<MonitorConfigModel.Loop>();
				if (config.getLoops() != null) {
					loops.addAll(config.getLoops());
				}
				// Deletes go before adds, so a loop named in both modelDel and modelAdd ends up
				// kept, as the add's copy.
				remove(loops, change.getModelDel());
				// Dropping the added names first makes an add replace a loop of the same name
				// instead of keeping both.
				remove(loops, change.getModelAdd());
				if (change.getModelAdd() != null && change.getModelAdd().getLoops() != null) {
					loops.addAll(change.getModelAdd().getLoops());
				}
				config.setLoops(loops);
				Files.write(file.toPath(), gson.toJson(config).getBytes(StandardCharsets.UTF_8));
				log.info("监控配置已更新:" + file);
				return SUCCESS;
			} catch (Exception e) {
				log.error("监控配置更新失败:" + file, e);
				return FAILED;
			}
		}
	}

	/**
	 * Removes every loop whose name equals one in model; walking backward keeps a removal from
	 * skipping the next entry.
	 */
	private static void remove(List<MonitorConfigModel.Loop> loops, MonitorConfigModel model) {
		if (model == null || model.getLoops() == null) {
			return;
		}
		for (MonitorConfigModel.Loop gone : model.getLoops()) {
			for (int i = loops.size() - 1; i >= 0; i--) {
				if (loops.get(i).getLoopName().equals(gone.getLoopName())) {
					loops.remove(i);
				}
			}
		}
	}
}
