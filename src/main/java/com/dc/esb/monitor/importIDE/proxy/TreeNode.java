/*
 * Holds a dom4j element and a list of child nodes, forming a tree in which each child may carry a
 * branch flag string and a condition element. Children are keyed by the element's "name"
 * attribute, so adding a child whose name matches an existing one replaces it in place and keeps
 * the old child's branch flag and condition. The query methods scan the children to find the one
 * modelled as "ProxyCondition", the children flagged "true" and the first child flagged "false".
 */
package com.dc.esb.monitor.importIDE.proxy;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Element;

public class TreeNode {

    private String id;
    private Element prop;
    private TreeNode parent;
    private List<TreeNode> children = new ArrayList<TreeNode>();
    /**
     * Defaults to the empty string, so a node that is never flagged matches neither getWhens nor
     * getOtherwise.
     */
    private String isWhen = "";
    private Element condition;

    public TreeNode() {
    }

    public TreeNode(Element prop){
        this.prop = prop;
    }
    /**
     * The name comes from the element, not the id field. The no-argument constructor leaves prop
     * null, so setProp must run before getId, toString or addNode are used.
     */
    public String getId() {
        return prop.attributeValue("name");
    }

    public Element getProp() {
        return prop;
    }

    public void setProp(Element prop) {
        this.prop = prop;
    }

    public TreeNode getParent() {
        return parent;
    }

    public void setParent(TreeNode parent) {
        this.parent = parent;
    }

    public List<TreeNode> getChildren() {
        return children;
    }

    public void setChildren(List<TreeNode> children) {
        this.children = children;
    }

    public String isWhen() {
        return isWhen;
    }

    public void setWhen(String when) {
        isWhen = when;
    }

    public Element getCondition() {
        return condition;
    }

    public void setCondition(Element condition) {
        this.condition = condition;
    }



    /**
     * Does a linear scan by name and replaces only the first match. Example: with children A and
     * B, adding a new B' puts B' at index 1, copies B's flag into it and moves B's condition onto
     * it. Any flag or condition already set on B' is overwritten. The parent link is not set here.
     */
    public void addNode(TreeNode node) {
        int index = -1;
        for (int i=0; i<children.size();i++) {
            if (children.get(i).getId().equals(node.getId())) {
                index = i;
                break;
            }
        }
        if (index != -1) {
            // 同名节点替换旧节点，并继承旧节点的分支标记和条件
            TreeNode old = children.get(index);
            node.setWhen(old.isWhen());
            Element condition = old.getCondition();
            // Clears the old node's condition so the element is held only by the node that
            // replaces it.
            old.setCondition(null);
            node.setCondition(condition);
            children.set(index, node);
        }
        else
        {
            children.add(node);
        }
    }

    /**
     * Every child scanned must have a modelName attribute, because equals is called on its value.
     */
    public Element getConditionNode() {
        for(TreeNode node : children) {
            System.out.println(node.getProp().attributeValue("modelName"));
            if (node.getProp().attributeValue("modelName").equals("ProxyCondition")) {
                return node.getProp();
            }
        }
        return null;
    }

    public List<TreeNode> getWhens() {
        List<TreeNode> whens = new ArrayList<TreeNode>();
        for (TreeNode node : children) {
            if (node.isWhen().equals("true")) {
                whens.add(node);
            }
        }
        return whens;
    }

    public TreeNode getOtherwise() {
        for (TreeNode node : children) {
            if (node.isWhen().equals("false")) {
                return node;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return prop.attributeValue("name");
    }

}
