/*
 * Holds a message key with its format arguments, storing null instead of a null or empty argument
 * array.
 */
package com.serotonin.m2m2.vo.tree;

public class Translatable {
	private final String key;
	private final Object[] args;
	
	public Translatable(String key, Object...args) {
		this.key = key;
		if (args == null || args.length == 0)
			this.args = null;
		else
			this.args = args;
	}
	
	public String getKey() {
		return key;
	}
	
	public Object[] getArgs() {
		return args;
	}

}
