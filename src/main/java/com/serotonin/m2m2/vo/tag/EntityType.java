/*
 * Kinds of entity that can carry tags; each name prefixes taggable ids.
 */
package com.serotonin.m2m2.vo.tag;

public enum EntityType {
    dataflow,
    dataSource,
    device,
    event,
    folder,
    logicBlock,
    point,
    publisher,
    schedule,
;
}
