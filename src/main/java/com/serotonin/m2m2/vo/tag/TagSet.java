/*
 * A HashMap from tag names to arbitrary values, marked deprecated.
 */
package com.serotonin.m2m2.vo.tag;

import java.util.HashMap;

@Deprecated
public class TagSet extends HashMap<String, Object> {
    private static final long serialVersionUID = 1L;
}
