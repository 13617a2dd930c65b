/*
 * Backs the message-processor screens: it lists stored processors, filters them by id prefix,
 * opens a blank or loaded model for editing, saves it and deletes checked rows. Every database and
 * service step is delegated to a single MsgProcessManager. The shared list field is reloaded by
 * init after each change. Its check flags drive delete, confirmDelete and isDeleteDisabled.
 * Navigation methods return LIST_PAGE or INFO_PAGE, or "" to stay on the current view. The inner
 * AddPage holds the model being edited, and its save chooses between adding and updating.
 */
package com.dc.esb.monitor.impls.messageprocess;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.impls.service.GlobalParam;
import com.dc.esb.monitor.interfaces.ICommonAction;
import com.dc.esb.monitor.interfaces.IModule;
import com.dc.esb.monitor.view.Page;
import com.dc.esb.monitor.view.Util;
import com.dc.esb.monitor.view.beans.ConfirmBean;
import com.dc.esb.monitor.view.util.FacesUtils;
import com.renribex.interfaces.esb.AdminServiceException;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javax.faces.event.ActionEvent;
import javax.faces.model.SelectItem;

public class MessageBean implements IModule, ICommonAction {
    public final static MyLog logger = MyLogHelper.getFactory().getLog(MessageBean.class);
    public static final String LIST_PAGE = "listPage";
    public static final String INFO_PAGE = "infoPage";
    private int pageSize = 10;
    private AddPage addPage;
    /**
     * Replaced on each init call, so check marks and any filter from query are lost whenever the
     * list is reloaded.
     */
    private List<MessageModel> list = new LinkedList<MessageModel>();
    private String messageProcessServiceId;
    private MsgProcessManager manager = new MsgProcessManager();

    public MessageBean() {
        init();
    }

    public void init() {
        // A null parameter map asks for every stored processor, unfiltered.
        list = manager.getProcessors(null);
    }

    public void query(ActionEvent event) {
        // Reloading first makes the filter apply to the full set rather than to the previous
        // filtered result; a null id leaves the full list, and an empty id matches every row.
        init();
        if (messageProcessServiceId == null) {
            return;
        }
        // case-insensitive prefix match on the service id
        List<MessageModel> l = new ArrayList<MessageModel>();
        // The backwards loop reverses the order of the matches, e.g. [a1, a2, b] with filter "A"
        // becomes [a2, a1].
        for (int i = list.size() - 1; i > -1; i--) {
            MessageModel m = list.get(i);
            if (m.getMessageProcessServiceId().toLowerCase().startsWith(messageProcessServiceId.toLowerCase())) {
                l.add(m);
            }
        }
        list = l;
    }

    public String toAddPage() {
        AddPage addPage = getAddPage();
        MessageModel model = new MessageModel();
        // Marking the model as new makes save refuse an id that is already stored instead of
        // overwriting it.
        model.setNewguy(true);
        addPage.setMessageModel(model);

        return INFO_PAGE;
    }

    public String toEditPage() {
        AddPage addPage = getAddPage();
        // The id comes from the objectId request parameter; a missing record or a load failure
        // shows a warning and returns "" to stay on the list.
        String id = FacesUtils.getRequestParameter("objectId");
        try {
            MessageModel editObject = manager.getProcessor(id);
            if (editObject == null) {
                Util.showMsg(IModule.sysBundle.getString("warn.unableLoadItem", id));
                return "";
            }
            // Clearing the new flag lets save update the stored record with the same id.
            editObject.setNewguy(false);
            addPage.setMessageModel(editObject);
            return INFO_PAGE;
        } catch (AdminServiceException e) {
            Util.showMsg(IModule.sysBundle.getString("warn.unableLoadItem", id));
            return "";
        }
    }

    @Override
    public void delete(ActionEvent event) {
        // Ids are gathered before any delete so the loop does not depend on the list that init
        // replaces; the first failure shows its message and skips the remaining ids.
        List<String> list = new ArrayList<String>();
        for (MessageModel each : getList()) {
            if (each.isCheck()) {
                list.add(each.getMessageProcessServiceId());
            }
        }
        for (String id : list) {
            try {
                manager.deleteMsgProcessor(id);
            } catch (AdminServiceException e) {
                Util.showMsg(e.getMessage());
                break;
            }
        }
        // Reloads even after a failure so the list shows what was actually removed.
        this.init();
    }

    public AddPage getAddPage() {
        // Created once and reused, so toAddPage and toEditPage overwrite the same page's model.
        if (addPage == null) {
            addPage = new AddPage(null, null, null);
        }

        return addPage;
    }


    public String backPage() {
        this.init();
        return LIST_PAGE;
    }

    public String getMessageProcessServiceId() {
        return messageProcessServiceId;
    }

    public void setMessageProcessServiceId(String messageProcessServiceId) {
        this.messageProcessServiceId = messageProcessServiceId;
    }

    /**
     * Returns true when no row is checked, including an empty list.
     */
    public boolean isDeleteDisabled() {
        for (MessageModel each : getList()) {
            if (each.isCheck()) {
                return false;
            }
        }
        return true;
    }

    public class AddPage extends Page {

        private MessageModel messageModel;

        public AddPage(String pagePath, Page previousPage, Page nextPage) {
            super(pagePath, previousPage, nextPage);
        }

        /**
         * Blank ids are rejected; an id with no stored processor is added whatever its new flag; a
         * stored id is a duplicate for a new model and an update otherwise.
         */
        public String save() {
            boolean flag = false;
            try {
                if (this.getMessageModel().getMessageProcessServiceId() == null || this.getMessageModel().getMessageProcessServiceId().trim().length() == 0) {
                    Util.showMsg(IModule.sysBundle.getString("warn.invalidName", this.getMessageModel().getMessageProcessServiceId()));
                    return "";
                }
                if (manager.getProcessor(this.getMessageModel().getMessageProcessServiceId()) == null) {
                    if (manager.addMsgProcessor(this.getMessageModel())) {
                        flag = true;
                    }
                } else {
                    if (this.getMessageModel().isNewguy()) {
                        Util.showMsg(IModule.sysBundle.getString("warn.alreadyExsits", this.getMessageModel().getMessageProcessServiceId()));
                        return "";
                    } else {
                        if (manager.updateMsgProcessor(this.getMessageModel())) {
                            flag = true;
                        }
                    }
                }
            } catch (AdminServiceException e) {
                // Only the message is shown here; flag stays false, so the generic error below is
                // shown as well.
                Util.showMsg(e.getMessage());
            }
            // Refreshes the outer list after every attempt so the list page reflects the result.
            init();
            if (flag) {
                Util.showInfoMsg(IModule.sysBundle.getString("info.updateItem", this.getMessageModel().getMessageProcessServiceId()));
                return LIST_PAGE;
            } else {
                Util.showMsg(IModule.sysBundle.getString("error.updateItem", this.getMessageModel().getMessageProcessServiceId()));
                return "";
            }
        }

        public MessageModel getMessageModel() {
            return messageModel;
        }

        public void setMessageModel(MessageModel messageModel) {
            this.messageModel = messageModel;
        }
    }

    public void confirmDelete(ActionEvent event) {
        List<String> l = new ArrayList<String>();

        // Requires at least one checked row before registering this bean with ConfirmBean under
        // the delete prompt; otherwise only a tip is shown.
        for (int i = 0; i < list.size(); i++) {
            MessageModel model = list.get(i);
            if (model.isCheck()) {
                l.add(model.getMessageProcessServiceId());
            }
        }

        if (l.size() < 1) {
            Util.showUiMessage(IModule.sysBundle.getString("tips.moreThanOneItem"));
            return;
        }

        ConfirmBean.setExecutor(this, IModule.sysBundle.getString("confirm.delete"));
    }

    public List<MessageModel> getList() {
        return list;
    }

    public int getPageSize() {
        return pageSize;
    }

    /**
     * Offers the current inbound and outbound locations plus ESB_PUBLIC_SVC, which
     * MsgProcessManager broadcasts to every location.
     */
    public List<SelectItem> getCurentLocations() {
        List<SelectItem> list = new ArrayList<SelectItem>();
        list.add(new SelectItem(GlobalParam.getInstance().getCurInLoc(), "默认接入容器"));
        list.add(new SelectItem(GlobalParam.getInstance().getCurOutLoc(), "默认接出容器"));
        list.add(new SelectItem("ESB_PUBLIC_SVC", "所有节点"));
        return list;
    }

}
