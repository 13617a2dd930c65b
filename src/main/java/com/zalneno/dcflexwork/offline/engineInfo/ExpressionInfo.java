/*
 * Serializable holder for a named expression string that is tied either to one activity or to a
 * transition between a from-ID and a to-ID, depending on which constructor is used.
 */
package com.zalneno.dcflexwork.offline.engineInfo;

import java.io.Serializable;

public class ExpressionInfo implements Serializable
{
    private String name;

    private String activityID;

    private String fromID;

    private String toID;

    private String expr;

    /**
     * Activity form: fromID and toID stay null.
     */
    public ExpressionInfo(String name, String activityID, String expr) {
        this.name = name;
        this.activityID = activityID;
        this.expr = expr;
    }

    public ExpressionInfo(String name, String fromID, String toID, String expr) {
        this.name = name;
        // The transition form also stores fromID as activityID, so getActivityID returns the
        // source node for both forms.
        this.activityID = fromID;
        this.fromID = fromID;
        this.toID = toID;
        this.expr = expr;
    }

    public ExpressionInfo() {
        ;
    }

    public String getFromID()
    {
        return this.fromID;
    }

    public String getToID()
    {
        return this.toID;
    }

    public String getExpr()
    {
        return this.expr;
    }

    public String getActivityID()
    {
        return this.activityID;
    }

    public String getName()
    {
        return this.name;
    }

    public void setExpr(String strexpr)
    {
        this.expr = strexpr;
    }

    /**
     * Changes only activityID, so after this call a transition's activityID and fromID can differ.
     */
    public void setActivityID(String actid)
    {
        this.activityID = actid;
    }

    public void setFromID(String fromid)
    {
        this.fromID = fromid;
    }

    public void setToID(String toID)
    {
        this.toID = toID;
    }

    public void setName(String name)
    {
        this.name = name;
    }

}
