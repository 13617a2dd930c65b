package com.zalneno.dcflexwork.offline.engineInfo;

import java.io.Serializable;
import java.sql.Timestamp;

/**
 * 流程节点信息
 */
public class NodeInfo implements Serializable {
    /** 节点ID */
    private long id = 0;
    /** 节点名称 */
    private String name;
    /** 节点类型 */
    private int type;
    /** 节点在设计器中的位置 */
    private int x;
    private int y;
    /** 节点图标 */
    private String icon;
    /** 所属流程定义 */
    private String processdefinitionname;
    /** 启动条件及其描述 */
    private String condition;
    private String conditionDescription;
    /** 节点的第一、第二属性(如子流程ID) */
    private String firstproperty;
    private String secondproperty;
    /**
     * LocalModelManager.writeNode and readNode copy every field by hand, so a new field is not
     * saved to the XML unless both are extended.
     */
    private String formName;
    private String nodecomment;
    /**
     * priority, type, x and y are read back through toInt, so missing or unreadable text becomes
     * 0.
     */
    private int priority;
    /**
     * Saved with Timestamp.toString and read with Timestamp.valueOf; unreadable text reads back as
     * null.
     */
    private Timestamp startTime;
    private Timestamp endTime;
    /**
     * A null String field is written as an empty element and reads back as an empty string.
     */
    private String time;
    private String extend;

    /**
     * The ID stays 0 until setID is called.
     */
    public NodeInfo() {
    }

    public NodeInfo(long id) {
        this.id = id;
    }

    public long getID() {
        return id;
    }

    /**
     * Same value as getID; both spellings read one field.
     */
    public long getId() {
        return id;
    }

    public void setID(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getX() {
        return x;
    }

    public void setX(int x) {
        this.x = x;
    }

    public int getY() {
        return y;
    }

    public void setY(int y) {
        this.y = y;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getProcessdefinitionname() {
        return processdefinitionname;
    }

    public void setProcessdefinitionname(String processdefinitionname) {
        this.processdefinitionname = processdefinitionname;
    }

    public String getCondition() {
        return condition;
    }

    public void setCondition(String condition) {
        this.condition = condition;
    }

    public String getConditionDescription() {
        return conditionDescription;
    }

    public void setConditionDescription(String conditionDescription) {
        this.conditionDescription = conditionDescription;
    }

    public String getFirstproperty() {
        return firstproperty;
    }

    public void setFirstproperty(String firstproperty) {
        this.firstproperty = firstproperty;
    }

    public String getSecondproperty() {
        return secondproperty;
    }

    public void setSecondproperty(String secondproperty) {
        this.secondproperty = secondproperty;
    }

    public String getFormName() {
        return formName;
    }

    public void setFormName(String formName) {
        this.formName = formName;
    }

    public String getNodeComment() {
        return nodecomment;
    }

    public void setNodeComment(String nodecomment) {
        this.nodecomment = nodecomment;
    }

    /**
     * Same field as getNodeComment; either spelling reads and writes it.
     */
    public String getNodecomment() {
        return nodecomment;
    }

    public void setNodecomment(String nodecomment) {
        this.nodecomment = nodecomment;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public Timestamp getStartTime() {
        return startTime;
    }

    public void setStartTime(Timestamp startTime) {
        this.startTime = startTime;
    }

    public Timestamp getEndTime() {
        return endTime;
    }

    public void setEndTime(Timestamp endTime) {
        this.endTime = endTime;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getExtend() {
        return extend;
    }

    public void setExtend(String extend) {
        this.extend = extend;
    }
}
