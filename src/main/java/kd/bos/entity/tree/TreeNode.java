package kd.bos.entity.tree;

import java.util.ArrayList;
import java.util.List;

/**
 * A node of a tree shown to the user: id, parent id, text, whether it shows open, and children.
 */
public class TreeNode {

	private String parentid;
	private String id;
	private String text;
	private boolean isOpened;
	private List<TreeNode> children;

	/**
	 * A new node starts closed and has no children.
	 */
	public TreeNode(String parentid, String id, String text) {
		this.parentid = parentid;
		this.id = id;
		this.text = text;
	}

	public String getParentid() {
		return parentid;
	}

	public void setParentid(String parentid) {
		this.parentid = parentid;
	}

	public String getId() {
		return id;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public boolean isIsOpened() {
		return isOpened;
	}

	public void setIsOpened(boolean isOpened) {
		this.isOpened = isOpened;
	}

	/** The children in the order added; null while there are none. */
	public List<TreeNode> getChildren() {
		return children;
	}

	public void addChild(TreeNode child) {
		// Created on the first child, so leaf nodes carry no empty list.
		if (children == null) {
			children = new ArrayList<>();
		}
		children.add(child);
	}
}
