/*
 * Anything that can report the numeric id it is stored under.
 */
package com.serotonin.m2m2.vo;

/**
 * Something stored with a numeric id.
 */
public interface Identifiable {
    int getId();
}
