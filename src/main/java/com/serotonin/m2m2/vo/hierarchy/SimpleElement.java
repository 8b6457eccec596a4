/*
 * Immutable value holding an element's type, id, name and xid, used as the entries of path lists
 * returned by pathTo and joined by PathRenderer.
 */
package com.serotonin.m2m2.vo.hierarchy;

import com.serotonin.NotImplementedException;

import java.util.List;

public class SimpleElement implements HierarchyElement {
	private final ElementType type;
	private final int id;
	private final String name;
	private final String xid;

	/**
	 * Any values are stored as given, including a null type, name or xid; toString prints them
	 * unchanged.
	 */
	public SimpleElement(ElementType type, int id, String name, String xid) {
		this.type = type;
		this.id = id;
		this.name = name;
		this.xid = xid;
	}

	@Override
	public ElementType getElementType() {
		return type;
	}

	@Override
	public int getId() {
		return id;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getXid() {
		return xid;
	}

	@Override
	public List<SimpleElement> pathTo() {
		throw new NotImplementedException();
	}

	@Override
	public void resetPathTo() {
		throw new NotImplementedException();
	}

	@Override
	public String toString() {
		return "SimpleElement [type=" + type + ", id=" + id + ", name=" + name + ", xid=" + xid + "]";
	}
}
