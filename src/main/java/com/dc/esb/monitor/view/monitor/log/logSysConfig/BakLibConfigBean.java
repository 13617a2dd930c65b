package com.dc.esb.monitor.view.monitor.log.logSysConfig;

/**
 * Holds the backup settings; the three delete flags are meant to be exclusive and bakPlanChange
 * sets exactly one of them.
 */
public class BakLibConfigBean {
	
	/**
	 * 备份路径
	 */
	private String bak_log_save_path;
	
	/**
	 * 备份频率
	 */
	private int bak_frequency =120;
	
	/**
	 * 不删除
	 */
	private boolean no_del =false;
	
	/**
	 * 备份后删除
	 */
	private boolean after_bak_del =false;
	
	/**
	 * 备份，并删除历史
	 */
	private boolean bak_history_del =false;
	
	/**
	 * 历史文件保留周期
	 */
	private int history_save_cycle=2;

	/**
	 * 获取备份路径
	 * 
	 * @return 备份路径
	 */
	public String getBak_log_save_path() {
		return bak_log_save_path;
	}

	/**
	 * 设置备份路径
	 * 
	 * @param bakLogSavePath
	 */
	public void setBak_log_save_path(String bakLogSavePath) {
		bak_log_save_path = bakLogSavePath;
	}

	/**
	 * 获取备份频率
	 * 
	 * @return 备份频率
	 */
	public int getBak_frequency() {
		return bak_frequency;
	}

	/**
	 * 设置备份频率
	 * 
	 * @param bakFrequency
	 */
	public void setBak_frequency(int bakFrequency) {
		bak_frequency = bakFrequency;
	}

	/**
	 * 获取不删除标志
	 * 
	 * @return 不删除标志(boolean)
	 */
	public boolean isNo_del() {
		return no_del;
	}

	/**
	 * 设置备份后，不删除
	 * 
	 * @param noDel
	 */
	public void setNo_del(boolean noDel) {
		no_del = noDel;
	}

	/**
	 * 获取备份后，立即删除
	 * 
	 * @return 备份后，立即删除(boolean)
	 */
	public boolean isAfter_bak_del() {
		return after_bak_del;
	}

	/**
	 * 设置备份后，立即删除
	 * 
	 * @param afterBakDel
	 */
	public void setAfter_bak_del(boolean afterBakDel) {
		after_bak_del = afterBakDel;
	}

	/**
	 * 获取备份，并删除历史，前提备份
	 * 
	 * @return 备份，并删除历史，前提备份(boolean)
	 */
	public boolean isBak_history_del() {
		return bak_history_del;
	}

	/**
	 * 设置备份，并删除历史，前提备份
	 * 
	 * @param bakHistoryDel
	 */
	public void setBak_history_del(boolean bakHistoryDel) {
		bak_history_del = bakHistoryDel;
	}

	/**
	 * 获取历史文件保留周期
	 * 
	 * @return 历史文件保留周期(int)
	 */
	public int getHistory_save_cycle() {
		return history_save_cycle;
	}

	/**
	 * 设置历史文件保留周期
	 * 
	 * @param historySaveCycle
	 */
	public void setHistory_save_cycle(int historySaveCycle) {
		history_save_cycle = historySaveCycle;
	}

}
