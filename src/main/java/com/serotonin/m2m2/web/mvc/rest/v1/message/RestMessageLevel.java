/*
 * Severity levels carried by each RestValidationMessage and written to JSON by their enum names.
 */
package com.serotonin.m2m2.web.mvc.rest.v1.message;

/**
 * How serious a REST validation message is.
 */
public enum RestMessageLevel {
    ERROR, WARNING, INFORMATION
}
