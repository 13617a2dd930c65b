package com.dc.esb.project.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * An identify rule of a flow: where the value is read (sourceName, in a message of msgType with
 * namespace), how several values are joined (connChar), and the targets chosen by expression.
 */
public class IdentifyRule {
    private String sourceName;
    private String msgType;
    private String namespace;
    private String connChar;
    /**
     * Targets keep their order from the input, and the list starts empty when none are given.
     */
    private List<Target> targets = new ArrayList<Target>();

    public String getSourceName() {
        return sourceName;
    }

    public String getMsgType() {
        return msgType;
    }

    public String getNamespace() {
        return namespace;
    }

    public String getConnChar() {
        return connChar;
    }

    public List<Target> getTargets() {
        return targets;
    }

    /**
     * A target service or system, chosen when its expression matches.
     */
    public static class Target {
        private String expression;
        private String targetName;

        public String getExpression() {
            return expression;
        }

        public String getTargetName() {
            return targetName;
        }
    }
}
