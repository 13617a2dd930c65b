package com.dc.esb.monitor.view.monitor.log.logSysConfig;

public class BakLibConfig {
	/**
     * User form managed bean
     */
    private BakLibConfigManage formProcessor;

    /**
     * DataBean object to contain data, will be used by
     * FormManageBean as form element container.
     */
    private BakLibConfigBean elementContainer = new BakLibConfigBean();

    /**
     * Default Constructor.
     */
    public BakLibConfig() {
        // The processor shares this container, but its constructor replaces its own reference with
        // a copy loaded from the database.
        formProcessor = new BakLibConfigManage(elementContainer);
    }

    /**
     * Getter for FormProcessor.
     * 
     * @return FormManageBean as form process.
     */
    public BakLibConfigManage getFormProcessor() {
        return formProcessor;
    }

    /**
     * Setter for FormProcessor.
     * 
     * @param formProcessor
     *            FormManageBean as form process.
     */
    public void setFormProcessor(BakLibConfigManage formProcessor) {
        this.formProcessor = formProcessor;
    }

}
