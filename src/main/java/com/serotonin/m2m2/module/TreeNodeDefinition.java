/*
 * Lets a module add one navigation tree item, placed under the node whose id getParentId returns.
 */
package com.serotonin.m2m2.module;

import com.serotonin.m2m2.vo.tree.TreeItem;

/**
 * A navigation tree item that a module adds under the node with the given id.
 */
abstract public class TreeNodeDefinition extends ModuleElementDefinition {
    abstract public String getParentId();

    abstract public TreeItem getTreeItem();
}
