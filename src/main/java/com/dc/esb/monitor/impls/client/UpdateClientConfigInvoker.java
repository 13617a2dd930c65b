/*
 * Applies an add or delete of one service's outbound and inbound addresses to the client
 * configuration singleton. The JSON body gives the service and its addresses, and the MXSD_OP
 * header gives the operation. invoke parses the body into a ServiceAddressModel and reads the
 * service's stored lists. It then routes them through the add helpers, which merge, or the remain
 * helpers, which subtract. Addresses are matched case-insensitively on valueOfString throughout,
 * and any other op value returns SUCCESS without touching the configuration.
 */
package com.dc.esb.monitor.impls.client;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.model.ServiceAddressModel;
import com.renribex.impls.esb.Address;
import com.renribex.impls.esb.client.ClientConfig;
import com.renribex.impls.esb.client.ServiceAddress;
import com.renribex.interfaces.esb.AdminServiceException;
import com.renribex.interfaces.esb.IAddress;
import com.renribex.interfaces.esb.admin.ICompInvoker;
import com.renribex.interfaces.esb.client.IServiceAddress;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class UpdateClientConfigInvoker implements ICompInvoker {
	private static MyLog logger = MyLogHelper.getFactory().getLog(
			UpdateClientConfigInvoker.class);

	@Override
	public byte[] invoke(byte[] body, Properties headers)
			throws AdminServiceException {

		if (logger.isDebugEnabled()){
			logger.debug("开始更新 mxsd_client.xml!");
		}

		ClientConfig config = null;
		try {
			config = (ClientConfig) ClientConfig.getInstance();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// 服务地址
		String msg = new String(body);
		if (logger.isDebugEnabled()){
			logger.debug("服务地址：" + msg);
		}

		ServiceAddressModel serviceModel = new Gson().fromJson(msg,
				ServiceAddressModel.class);

		// The op value is compared with "add" and "del" ignoring case; a missing header makes that
		// comparison throw.
		String op = headers.getProperty("MXSD_OP");

		// 服务名
		String serviceName = serviceModel.getServiceName();
		// 更新的出地址列表
		List<Address> outBoxListIncmd = serviceModel.getOutBoxList();
		// 更新的入地址列表
		List<Address> inBoxListIncmd = serviceModel.getInBoxList();

		ServiceAddress serviceAddress = new ServiceAddress();
		serviceAddress.setServiceName(serviceName);

		// 获取配置文件中serviceName的已有出地址列表
		IServiceAddress iServiceAddress = config.getServices()
				.getIServiceAddress(serviceName);
		// Both stored lists are null when the service is not yet configured, and the add path
		// treats null like an empty list.
		ArrayList<IAddress> alreadyOutBoxs = iServiceAddress != null ? iServiceAddress
				.getOutboxSet() : null;
		ArrayList<IAddress> alreadyInBoxs = iServiceAddress != null ? iServiceAddress
				.getInboxSet() : null;

		// Example: stored out [B] and command out [A, b] give [A, B], because b matches B and only
		// A is new.
		if (op.equalsIgnoreCase("add")) {
			// 更新出地址链表
			_addOutBox(outBoxListIncmd, serviceAddress, alreadyOutBoxs);
			// 重新设置入地址链表
			_addInBox(inBoxListIncmd, serviceAddress, alreadyInBoxs);

			try {
				config.addService(serviceAddress);
			} catch (Exception e) {
				logger.error(
						"添加服务地址失败！  mxsd_client.xml更新失败" + msg,
						e);
				return ICompInvoker.FAILED;
			}
		} else if (op.equalsIgnoreCase("del")) {
			// 获取更新出地址列表以后的所有的已存在出地址列表
			ArrayList<IAddress> remainOutBoxs = getRemainOutboxs(
					new ArrayList<IAddress>(alreadyOutBoxs), outBoxListIncmd);
			// 获取更新入地址列表以后的所有的已存在入地址列表
			ArrayList<IAddress> remainInBoxs = getRemainInboxs(
					new ArrayList<IAddress>(alreadyInBoxs), inBoxListIncmd);

			// 先删除原有的地址列表
			config.removeService(serviceName);

			// Delete copies the stored lists, removes the requested entries from the copies, drops
			// the whole service and re-adds it with what remains. Copying a null list throws, so
			// this path needs the service to exist. Example: stored out [A, B] and in [C],
			// deleting out [a], leave [B] and [C].
			serviceAddress.setOutAddress(remainOutBoxs);
			serviceAddress.setInAddress(remainInBoxs);
			// 需要防止删除的是最后一个地址（outBox和inBox可删除为空）
			if (remainOutBoxs.size() > 0 || remainInBoxs.size() > 0) {

				// When both remaining lists are empty the service is not re-added, so deleting its
				// last addresses removes the service entirely.
				try {
					// 添加新的地址列表
					config.addService(serviceAddress);
				} catch (Exception e) {
					logger.error(
							"添加服务地址失败！  mxsd_client.xml更新失败" + msg,
							e);
					// The restore uses the lists read before the delete; these are intact because
					// the removals ran on copies.
					ServiceAddress original = new ServiceAddress();
					original.setServiceName(serviceName);
					original.setOutAddress(alreadyOutBoxs);
					original.setInAddress(alreadyInBoxs);
					try {
						config.addService(original);
					} catch (Exception ex) {
						logger.error("恢复服务地址失败！" + msg, ex);
					}
					return ICompInvoker.FAILED;
				}
			}
		}
		
		if (logger.isDebugEnabled()){
			logger.debug("更新 mxsd_client.xml 成功！");
		}

		return ICompInvoker.SUCCESS;

	}

	/**
	 * 
	 * @param queuesInCMD
	 *            界面上配置的地址列表
	 */
	private void _addQueue(List<Address> queuesInCMD,
			ServiceAddress serviceAddress, ArrayList<IAddress> alreadyQueues,
			boolean isOutBox) {
		// 第一次向文件中写地址，服务名不存在
		if (alreadyQueues == null || alreadyQueues.size() == 0) {
			// With no stored list the command list is taken as-is, duplicates included. With a
			// stored list, only command entries matching a stored one are dropped.
			ArrayList<IAddress> temp = new ArrayList<IAddress>();
			for (Address a : queuesInCMD) {
				temp.add(a);
			}

			// 重新设置地址列表
			if (isOutBox) {
				serviceAddress.setOutAddress(temp);
			} else {
				serviceAddress.setInAddress(temp);
			}
		} else {
			// 合并新旧地址列表
			ArrayList<IAddress> queuesAfterAdd = getQueuesAfterAdd(
					alreadyQueues, queuesInCMD);

			if (isOutBox) {
				serviceAddress.setOutAddress(queuesAfterAdd);
			} else {
				// 重新设置入地址链表
				serviceAddress.setInAddress(queuesAfterAdd);
			}
		}
	}

	private void _addOutBox(List<Address> outBoxList,
			ServiceAddress serviceAddress, ArrayList<IAddress> alreadyOutBoxs) {
		_addQueue(outBoxList, serviceAddress, alreadyOutBoxs, true);
	}

	private void _addInBox(List<Address> inBoxList,
			ServiceAddress serviceAddress, ArrayList<IAddress> alreadyInBoxs) {
		_addQueue(inBoxList, serviceAddress, alreadyInBoxs, false);
	}

	/** 获取删除地址列表以外需要留下的出服务地址列表 */
	private ArrayList<IAddress> getRemainOutboxs(
			ArrayList<IAddress> alreadyOutBoxs, List<Address> delOutBoxs) {

		return _getRemainQueue(alreadyOutBoxs, delOutBoxs);
	}

	/** 获取删除地址列表以外需要留下的入服务地址列表 */
	private ArrayList<IAddress> getRemainInboxs(
			ArrayList<IAddress> alreadyInBoxs, List<Address> delInBoxs) {

		return _getRemainQueue(alreadyInBoxs, delInBoxs);
	}

	/**
	 * Removes matches in place from the given list, which the caller passes as a copy of the
	 * stored list. Throws if the list is null. Each requested address removes at most one
	 * entry, and matching ignores case on valueOfString.
	 */
	private ArrayList<IAddress> _getRemainQueue(
			ArrayList<IAddress> alreadyOutBoxs, List<Address> delOutBoxs) {
		for (IAddress a : delOutBoxs) {
			for (IAddress b : alreadyOutBoxs) {
				if (a.valueOfString().equalsIgnoreCase(b.valueOfString())) {
					// Removing from the list being iterated works only because the loop breaks
					// right away; another step would throw ConcurrentModificationException.
					alreadyOutBoxs.remove(b);
					break;
				}
			}
		}

		return alreadyOutBoxs;

	}

	/** 添加新地址后的地址列表 */
	private ArrayList<IAddress> getQueuesAfterAdd(
			ArrayList<IAddress> alreadyQueues, List<Address> newQueues) {
		// Builds a new list and leaves alreadyQueues unchanged. Unmatched command addresses come
		// first in command order, followed by every stored address.
		ArrayList<IAddress> newOutBoxs = new ArrayList<IAddress>();

		// 过滤出新增的出地址列表
		for (IAddress a : newQueues) {
			boolean exists = false;
			for (IAddress b : alreadyQueues) {
				if (a.valueOfString().equalsIgnoreCase(b.valueOfString())) {
					exists = true;
					break;
				}
			}
			if (!exists) {
				newOutBoxs.add(a);
			}
		}

		// 将原有的出地址列表添加进去
		newOutBoxs.addAll(alreadyQueues);

		return newOutBoxs;
	}

}
