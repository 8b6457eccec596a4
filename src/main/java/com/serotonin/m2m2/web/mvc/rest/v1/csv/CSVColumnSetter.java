/*
 * Method annotation kept at run time so reflection can find a model's CSV setters and match each
 * column by order and header.
 */
package com.serotonin.m2m2.web.mvc.rest.v1.csv;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a setter that reads the CSV column named header, at position order.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface CSVColumnSetter {
    int order();

    String header();
}
