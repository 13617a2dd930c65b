/*
 * Drives a modal confirm dialog shared through the managed bean "confirmBean". A caller passes an
 * ICommonAction and a message to the static setExecutor, which stores them on that bean and
 * toggles the dialog on. confirm then runs the action's delete, clears it and toggles the dialog
 * off. Because both steps toggle one flag, each setExecutor should be matched by one confirm.
 */
package com.dc.esb.monitor.view.beans;

import com.dc.esb.monitor.interfaces.ICommonAction;
import com.dc.esb.monitor.view.util.FacesUtils;
import com.dc.esb.monitor.view.util.MessageBundleLoader;

import javax.faces.event.ActionEvent;

public class ConfirmBean {

	public ConfirmBean() {
		
	}
	/**
	 * 本类的唯一标识
	 */
	public final static String BEANID = "confirmBean";
	
	/**
	 * 模态对话框是否显示
	 */
	private boolean modalRendered = false;
	/**
	 * 在点击确认按钮时，需要执行的删除代码的类
	 */
	private ICommonAction executor;
	
	/**
	 * Read once, when the class loads, from the bundle key delete.text.
	 */
	public final static String DELETE_CONFIRM_MESSAGE = MessageBundleLoader.getMessage("delete.text");
	
	/**
	 * 模态对话框的提示信息，使用时一般需要重新进行设定
	 */
	private String confirmMessage = DELETE_CONFIRM_MESSAGE;
	
	/**
	 * Flips the flag rather than setting it, so an extra call inverts the dialog's state.
	 */
	public void toggleModal(ActionEvent event){
		modalRendered = !modalRendered;
	}


	/**
	 * 执行删除
	 */
	public void confirm(ActionEvent event){
		
		try {
			// executor is null if confirm runs without a prior setExecutor; then only the dialog
			// is toggled.
			if (executor != null){
				executor.delete(event);
			}
		} finally{ 
			// In finally, so the action is cleared and the dialog toggled even when delete throws;
			// the exception still propagates.
			executor = null;
			toggleModal(event);
		}
	}
	
	public boolean isModalRendered() {
		return modalRendered;
	}

	/**
	 * 设定执行删除实际操作的类
	 * @param executor 删除类
	 * @return 提示是否成功
	 */
	public static boolean setExecutor(ICommonAction executor){
		return setExecutor(executor, DELETE_CONFIRM_MESSAGE);
	}
	/**
	 * 设定执行删除实际操作的类
	 * @param executor 删除类
	 * @param confirmMessage 需要提示的信息
	 */
	public static boolean setExecutor(ICommonAction executor,String confirmMessage){
		// Returns false without changing anything when FacesUtils finds no bean under BEANID.
		ConfirmBean cfb = (ConfirmBean)FacesUtils.getManagedBean(BEANID);
		if ( cfb== null) return false;
		cfb.executor  = executor;
		cfb.setConfirmMessage(confirmMessage);
		cfb.toggleModal(null);
		return true;
	}
	public void setModalRendered(boolean modalRendered) {
		this.modalRendered = modalRendered;
	}
	public String getConfirmMessage() {
		return confirmMessage;
	}

	public void setConfirmMessage(String confirmMessage) {
		this.confirmMessage = confirmMessage;
	}

	
}
