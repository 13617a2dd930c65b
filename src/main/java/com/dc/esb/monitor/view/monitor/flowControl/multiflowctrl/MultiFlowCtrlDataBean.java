/*
 * Holds one flow-control dimension record: an id, a dimension key or comma list, a priority, a
 * type code and a used flag that defaults to "true". It also holds editing flags and a list of
 * DimensionBean entries, which are neither exposed nor copied. Records come from JSON rows in
 * RestFlowUtil.query or from the constructors. Display getters turn the dimension key and type
 * code into Chinese labels, and getDimensionForCN maps a single label back. validate checks type,
 * dimension and priority, and valueCopy pushes the exposed values into another instance.
 */
package com.dc.esb.monitor.view.monitor.flowControl.multiflowctrl;

import com.dc.esb.monitor.view.CommonValidator;
import com.dc.esb.monitor.view.monitor.DataBean;
import com.google.gson.annotations.Expose;

import java.util.List;

public class MultiFlowCtrlDataBean extends DataBean {
	@Expose
    private String dimension = "";

    @Expose
    private String priority = "";

    @Expose
    private String type = "";

    @Expose
    private String used = "true";
    
    @Expose
    private String dimensionid = "";
    
    public String getDimensionid() {
		return dimensionid;
	}

	public void setDimensionid(String dimensionid) {
		this.dimensionid = dimensionid;
	}

	private boolean isdimensionEdit = false;
    private boolean typeEdit = false;

    private List<DimensionBean> disDimensionList;

    private final static String CHANNEL_SYSTEM = "realChannel";

    private final static String CHANNEL_ID = "immuneChannelid";

    private final static String SERVICE_ID = "immuneServiceid";

    private final static String SERVICE_SYSTEM = "logicSystem";

    private final static String ICHANNEL_SYSTEM = "渠道系统";

    private final static String ICHANNEL_ID = "渠道";

    private final static String ISERVICE_ID = "服务";

    private final static String ISERVICE_SYSTEM = "服务系统";

    private final static String TYPE_SINGLE = "单一维度";

    private final static String TYPE_COMBINE = "组合维度";

    public String getDimension() {
        return dimension;
    }

    public void setDimension(String dimension) {
        this.dimension = dimension;
    }

    public String getPriority() {
        return priority;
    }

    public void setPriority(String priority) {
        this.priority = priority;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getUsed() {
        return used;
    }

    public void setUsed(String used) {
        this.used = used;
    }

    public boolean isIsdimensionEdit() {
        return isdimensionEdit;
    }

    public void setIsdimensionEdit(boolean isdimensionEdit) {
        this.isdimensionEdit = isdimensionEdit;
    }

    public boolean isTypeEdit() {
        return typeEdit;
    }

    public void setTypeEdit(boolean typeEdit) {
        this.typeEdit = typeEdit;
    }

    /**
     * Set through its setter, but getDimension_display below computes its result from dimension
     * rather than reading this field.
     */
    private String dimension_display = "";

    public void setDimension_display(String dimensionDisplay) {
        dimension_display = dimensionDisplay;
    }
    
    /**
     * Single key to label, or, for a comma list, each token mapped and rejoined, e.g.
     * 'immuneChannelid,logicSystem' gives '渠道,服务系统'. Unknown values pass through unchanged.
     */
    public String getDimension_display() {
        if (CHANNEL_SYSTEM.equals(dimension))
            return ICHANNEL_SYSTEM;
        else if (CHANNEL_ID.equals(dimension))
            return ICHANNEL_ID;
        else if (SERVICE_ID.equals(dimension))
            return ISERVICE_ID;
        else if (SERVICE_SYSTEM.equals(dimension))
            return ISERVICE_SYSTEM;
        else if (dimension.indexOf(",") != -1) {
            String[] temp = dimension.split(",");
            for (int i = 0; i < temp.length; i++) {
                if (temp[i].equals(CHANNEL_SYSTEM))
                    temp[i] = ICHANNEL_SYSTEM;
                if (temp[i].equals(CHANNEL_ID))
                    temp[i] = ICHANNEL_ID;
                if (temp[i].equals(SERVICE_ID))
                    temp[i] = ISERVICE_ID;
                if (temp[i].equals(SERVICE_SYSTEM))
                    temp[i] = ISERVICE_SYSTEM;
            }
            StringBuffer sb = new StringBuffer();
            for (int j = 0; j < temp.length; j++) {
                sb.append(temp[j] + ",");
            }
            // Removes the comma appended after the last token.
            String tempStr = sb.toString().substring(0,
                    sb.toString().length() - 1);
            return tempStr;
        } else
            return dimension;
    }

    /**
     * Handles only a single label, e.g. '渠道' gives 'immuneChannelid'. Unlike getDimension_display,
     * a comma list is returned unchanged.
     */
    public String getDimensionForCN() {
        if (ICHANNEL_SYSTEM.equals(this.dimension))
            return CHANNEL_SYSTEM;
        else if (ICHANNEL_ID.equals(this.dimension))
            return CHANNEL_ID;
        else if (ISERVICE_ID.equals(this.dimension))
            return SERVICE_ID;
        else if (ISERVICE_SYSTEM.equals(this.dimension))
            return SERVICE_SYSTEM;
        return dimension;
    }

    /**
     * Type '0' shows the single-dimension label and '1' the combined one. Only when the type is
     * neither does a dimension of 'default' yield 'default'; otherwise the raw type is returned.
     */
    public String getType_display() {
        if ("0".equals(type)) {
            return TYPE_SINGLE;
        } else if ("1".equals(type)) {
            return TYPE_COMBINE;
        } else if ("default".equals(dimension)) {
            return "default";
        }
        return type;
    }

    public List<DimensionBean> getDisDimensionList() {
        return disDimensionList;
    }

    public void setDisDimensionList(List<DimensionBean> disDimensionList) {
        this.disDimensionList = disDimensionList;
    }

    @Override
    public void valueCopy(DataBean dataBean) {
        MultiFlowCtrlDataBean bean = (MultiFlowCtrlDataBean) dataBean;
        super.valueCopy(dataBean);
        bean.dimensionid=this.dimensionid;
        bean.dimension = this.dimension;
        bean.priority = this.priority;
        bean.type = this.type;
        bean.used = this.used;
    }




	public MultiFlowCtrlDataBean(String dimensionid,String dimension, String priority, String type, String used) {
		super();
		this.dimension = dimension;
		this.priority = priority;
		this.type = type;
		this.used = used;
		this.dimensionid = dimensionid;
	}
	
	

	/**
	 * dimensionid is not a parameter, so it keeps its empty-string initial value.
	 */
	public MultiFlowCtrlDataBean(String dimension, String priority, String type,
			String used) {
		super();
		this.dimension = dimension;
		this.priority = priority;
		this.type = type;
		this.used = used;
		this.dimensionid = dimensionid;
	}

	public MultiFlowCtrlDataBean() {
        super();
    }

    @Override
    public String validate() {
        super.validate();
        if (!"1".equals(type)) {
            String typeValidateMsg = CommonValidator.isSpatialStr(type);
            if (null != typeValidateMsg
                    && !typeValidateMsg.equals("")) {
                return typeValidateMsg;
            }
            String dimensionValidateMsg = CommonValidator
                    .isSpatialStr(dimension);
            if (null != dimensionValidateMsg
                    && !dimensionValidateMsg.equals("")) {
                return dimensionValidateMsg;
            }
        }
        if (!CommonValidator.isIntNumber(priority)) {
            return "维度优先级必须为非零整型！";
        }
        return null;
    }
}
