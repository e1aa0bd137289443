/*
 * Models one node of a contract label tree. IdTitle supplies the id and title; this class adds a
 * parent id, a lazily created child list, a link count, a selection flag, a type, a sort position,
 * a comment and an edit-lock flag. Every setter returns the item itself, so calls can be chained.
 * The getters marked XmlAttribute expose the scalar fields as JAXB attributes, and compareTo
 * orders items by sort position.
 */
package ru.seltevo.bgbilling.kernel.contract.label.common.bean;

import jakarta.xml.bind.annotation.XmlAttribute;

import java.util.ArrayList;
import java.util.List;

import ru.seltevo.common.model.IdTitle;
import ru.seltevo.common.model.TreeNode;

@SuppressWarnings("serial")
public class ContractLabelItem extends IdTitle implements TreeNode<ContractLabelItem>, Comparable<ContractLabelItem> {

    /**
     * Starts at -1. The DAO sets 0 for its in-memory root items and the stored parent id for rows
     * it reads.
     */
    private int parentId = -1;
    private int contractLinkCount = 0;
    private boolean selected = false;
    private ContractLabelType contractLabelType = null;
    /**
     * Stays null until addChild or setChildren runs, so getChildren returns null for a leaf.
     */
    private List<ContractLabelItem> children;
    private int sortPosition;
    private String comment;
    private boolean forbiddenEdit;

    /**
     * Creates the list on first use, so an item without children carries no empty list.
     */
    public void addChild(ContractLabelItem child) {
        if (children == null) {
            children = new ArrayList<>();
        }
        children.add(child);
    }

    /**
     * Orders ascending by sort position alone, with equal positions comparing as 0. For example,
     * positions 3 and 5 give -1.
     */
    @Override
    public int compareTo(ContractLabelItem o) {
        if (this.getSortPosition() > o.getSortPosition()) {
            return 1;
        } else if (this.getSortPosition() < o.getSortPosition()) {
            return -1;
        } else {
            return 0;
        }
    }

    public List<ContractLabelItem> getChildren() {
        return children;
    }

    @XmlAttribute
    public String getComment() {
        return comment;
    }

    @XmlAttribute
    public ContractLabelType getContractLabelType() {
        return contractLabelType;
    }

    @XmlAttribute
    public int getContractLinkCount() {
        return contractLinkCount;
    }

    @XmlAttribute
    public int getParentId() {
        return parentId;
    }

    @XmlAttribute
    public int getSortPosition() {
        return sortPosition;
    }

    /**
     * Treats a null child list the same as an empty one, so it is safer to use than testing
     * getChildren().
     */
    public boolean isEmpty() {
        return children == null ? true : children.isEmpty();
    }

    @XmlAttribute
    public boolean isForbiddenEdit() {
        return forbiddenEdit;
    }

    @XmlAttribute
    public boolean isSelected() {
        return selected;
    }

    /**
     * Expects the child list to exist already, which only addChild or setChildren guarantee.
     * Removal goes through List.remove and so relies on the children's equals.
     */
    public ContractLabelItem removeChild(ContractLabelItem child) {
        children.remove(child);
        return this;
    }

    public ContractLabelItem setChildren(List<ContractLabelItem> children) {
        this.children = children;
        return this;
    }

    public ContractLabelItem setComment(String comment) {
        this.comment = comment;
        return this;
    }

    public ContractLabelItem setContractLabelType(ContractLabelType contractLabelType) {
        this.contractLabelType = contractLabelType;
        return this;
    }

    public ContractLabelItem setContractLinkCount(int contractLinkCount) {
        this.contractLinkCount = contractLinkCount;
        return this;
    }

    public ContractLabelItem setForbiddenEdit(boolean forbiddenEdit) {
        this.forbiddenEdit = forbiddenEdit;
        return this;
    }

    /**
     * Overrides only to narrow the return type, so the fluent chain keeps working after the id is
     * set. setTitle does the same for the title.
     */
    @Override
    public ContractLabelItem setId(int id) {
        super.setId(id);
        return this;
    }

    public ContractLabelItem setParentId(int parentId) {
        this.parentId = parentId;
        return this;
    }

    public ContractLabelItem setSelected(boolean selected) {
        this.selected = selected;
        return this;
    }

    public ContractLabelItem setSortPosition(int sortPosition) {
        this.sortPosition = sortPosition;
        return this;
    }

    @Override
    public ContractLabelItem setTitle(String title) {
        super.setTitle(title);
        return this;
    }

}
