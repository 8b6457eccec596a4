/*
 * Finds registered tree nodes either by their concrete class or by id. Adding a node whose class
 * or id is already present replaces the earlier entry in that map.
 */
package com.serotonin.m2m2.vo.tree;

import java.util.HashMap;
import java.util.Map;

/**
 * Registry of available tree node types
 *
 */
public class TreeNodeTypeRegistry {
	private final Map<Class<? extends TreeNode>, TreeNode> nodesByClass = new HashMap<>();
	private final Map<String, TreeNode> nodesById = new HashMap<>();

	public void add(TreeNode node) {
		this.nodesByClass.put(node.getClass(), node);
		this.nodesById.put(node.getId(), node);
	}

	@SuppressWarnings("unchecked")
	public <T> T get(Class<T> clazz) {
		return (T) this.nodesByClass.get(clazz);
	}

	public TreeNode get(String id) {
		return this.nodesById.get(id);
	}
}
