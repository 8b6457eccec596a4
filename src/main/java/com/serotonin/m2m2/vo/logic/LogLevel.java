/*
 * Seven log levels, from trace to fatal plus none, in declaration order.
 */
package com.serotonin.m2m2.vo.logic;

public enum LogLevel {
	trace, debug, info, warn, error, fatal, none
}
