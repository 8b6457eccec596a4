/*
 * Describes one navigation tree entry: a label that is either a literal String or a Translatable,
 * folder and draggable flags, and two key/value maps. The node type and any template path sit in
 * the data map next to entries added through addData, while drag data is kept in its own map.
 */
package com.serotonin.m2m2.vo.tree;

import java.util.HashMap;
import java.util.Map;

/**
 * 
 * Data object to feed the navigation tree
 *
 */

public class TreeItem {
	
	private Object label;
	private boolean folder;
	private boolean draggable;
	/**
	 * Holds a nodeType entry from construction onward; the one-argument constructor leaves the
	 * label null.
	 */
	private final Map<String, Object> data = new HashMap<>();
	private final Map<String, Object> dragData = new HashMap<>();
	
	public TreeItem(String nodeType) {
		this.data.put("nodeType", nodeType);
	}
	
	public TreeItem(String label, String nodeType, String templatePath, boolean folder) {
		this((Object)label, nodeType, templatePath, folder);
	}
	
	public TreeItem(Translatable label, String nodeType, String templatePath, boolean folder) {
		this((Object)label, nodeType, templatePath, folder);
	}
	
	/**
	 * Both public label constructors reach this one through an Object cast, so getLabel returns
	 * either a String or a Translatable.
	 */
	private TreeItem(Object label, String nodeType, String templatePath, boolean folder) {
		this.label = label;
		this.data.put("nodeType", nodeType);
		// A null template path is left out of the map here, whereas setTemplatePath stores
		// whatever it is given, null included.
		if (templatePath != null)
			this.data.put("templatePath", templatePath);
		this.folder = folder;
	}
	
	public TreeItem withLiteralLabel(String literal) {
		this.label = literal;
		return this;
	}
	
	public TreeItem withTranslatableLabel(String key, Object...args) {
		this.label = new Translatable(key, args);
		return this;
	}
	
	public void setFolder(boolean folder) {
		this.folder = folder;
	}
	
	public void setDraggable(boolean draggable) {
		this.draggable = draggable;
	}
	
	public void setTemplatePath(String templatePath) {
		this.data.put("templatePath", templatePath);
	}
	
	public void setDragData(String key, Object value) {
		this.dragData.put(key, value);
	}

	public Object getLabel() {
		return label;
	}

	public boolean isFolder() {
		return folder;
	}

	public boolean isDraggable() {
		return draggable;
	}

	public Map<String, Object> getData() {
		return data;
	}

	public void addData(String key, Object value) {
		this.data.put(key, value);
	}
	
	public Map<String, Object> getDragData() {
		return dragData;
	}

	public void addDragData(String key, Object value) {
		this.dragData.put(key, value);
	}
	
}
